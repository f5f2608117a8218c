/*
 * RadioServer: a stand-in for the streaming radio server the app's live stream comes from (the real
 * one is not part of this project and is not rebuilt). A single-file JDK program on localhost:
 *
 *   java [-DmaxListeners=32] stubs/RadioServer.java [port 8317] [folder .]
 *
 *   /stream    the folder's first .wav (by name), looped at its own pace, to each listener (audio/wav)
 *   /7.html    SHOUTcast-style statistics of its own listeners, counted from its connections:
 *              CURRENT,STATUS,PEAK,MAX,UNIQUE (remote addresses),BITRATE (kbit/s),SONGTITLE
 *   /files/N   the folder's file N
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.*;
import java.nio.*;
import java.nio.file.*;
import java.util.*;
import java.util.concurrent.Executors;

import static java.nio.charset.StandardCharsets.US_ASCII;
import static java.nio.charset.StandardCharsets.UTF_8;

public class RadioServer implements HttpHandler
{
    private static final int MAX_LISTENERS = Integer.getInteger("maxListeners", 32);

    private final Path folder;
    private final List<String> listeners = new ArrayList<>(); //remote address of each open stream
    private int peak;
    private byte[] header, data; //the WAV header (its sizes made endless) and its samples
    private int byteRate;
    private String title = "";

    RadioServer(Path folder) throws IOException
    {
        this.folder = folder;
        File[] files = folder.toFile().listFiles();
        Arrays.sort(files);
        for (int i = 0; i < files.length && data == null; i++)
        {
            String name = files[i].getName();
            if (name.toLowerCase().endsWith(".wav") && loadWav(Files.readAllBytes(files[i].toPath())))
            {
                title = name.substring(0, name.length() - 4);
            }
        }
    }

    /** Finds the fmt and data chunks: a listener gets the header once, then the data in a loop. */
    private boolean loadWav(byte[] b)
    {
        ByteBuffer bytes = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 12; i + 8 <= b.length; i += 8 + bytes.getInt(i + 4) + (bytes.getInt(i + 4) & 1))
        {
            String id = new String(b, i, 4, US_ASCII);
            byteRate = id.equals("fmt ") ? bytes.getInt(i + 16) : byteRate;
            if (id.equals("data") && byteRate > 0 && i + 8 < b.length)
            {
                data = Arrays.copyOfRange(b, i + 8, Math.min(b.length, i + 8 + bytes.getInt(i + 4)));
                // An endless stream has no length, so the RIFF and data sizes get the largest value.
                header = Arrays.copyOf(b, i + 8);
                ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN).putInt(4, -1).putInt(i + 4, -1);
                return true;
            }
        }
        return false;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException
    {
        String path = exchange.getRequestURI().getPath();
        Path file = folder.resolve(path.replaceFirst("^/files/", "")).normalize();
        if (path.equals("/stream"))
        {
            stream(exchange, exchange.getRemoteAddress().getAddress().getHostAddress());
        }
        else if (path.equals("/7.html"))
        {
            send(exchange, 200, "text/html; charset=utf-8", ("<html><body>" + statistics() + "</body></html>").getBytes(UTF_8));
        }
        else if (path.startsWith("/files/") && file.startsWith(folder) && Files.isRegularFile(file))
        {
            send(exchange, 200, path.endsWith(".wav") ? "audio/wav" : "application/octet-stream", Files.readAllBytes(file));
        }
        else
        {
            send(exchange, 404, "text/plain", "not found".getBytes(UTF_8));
        }
    }

    private synchronized String statistics()
    {
        return listeners.size() + "," + (data != null ? 1 : 0) + "," + peak + "," + MAX_LISTENERS + ","
                + new HashSet<>(listeners).size() + "," + byteRate * 8 / 1000 + "," + title;
    }

    private synchronized boolean join(String address)
    {
        boolean room = data != null && listeners.size() < MAX_LISTENERS;
        if (room)
        {
            listeners.add(address);
            peak = Math.max(peak, listeners.size());
        }
        return room;
    }

    private synchronized void leave(String address)
    {
        listeners.remove(address);
    }

    private void stream(HttpExchange exchange, String address) throws IOException
    {
        if (!join(address))
        {
            send(exchange, 503, "text/plain", (data == null ? "no .wav to stream" : "server full").getBytes(UTF_8));
            return;
        }
        try (OutputStream out = exchange.getResponseBody())
        {
            exchange.getResponseHeaders().set("Content-Type", "audio/wav");
            exchange.sendResponseHeaders(200, 0);
            out.write(header);
            // Paced at the sound's own byte rate, a tenth of a second at a time.
            long start = System.currentTimeMillis(), sent = 0;
            for (int position = 0, n; ; position = (position + n) % data.length, sent += n)
            {
                n = Math.min(Math.max(1, byteRate / 10), data.length - position);
                out.write(data, position, n);
                out.flush();
                Thread.sleep(Math.max(0, start + (sent + n) * 1000 / byteRate - System.currentTimeMillis()));
            }
        }
        catch (IOException | InterruptedException e)
        {
            // the listener left
        }
        finally
        {
            leave(address);
        }
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException
    {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody())
        {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException
    {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8317;
        Path folder = Path.of(args.length > 1 ? args[1] : ".").toAbsolutePath().normalize();
        RadioServer radio = new RadioServer(folder);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", radio);
        server.setExecutor(Executors.newCachedThreadPool()); //each listener holds a thread
        server.start();
        System.out.println("RadioServer on http://localhost:" + port + "/ streaming \"" + radio.title + "\" from " + folder);
    }
}
