/*
 * Sets up the Robolectric environment so app code sees a device: storage reported as mounted,
 * every media source reporting a fixed length, and bindService returning the binders of single
 * shared service instances. setUp must run before an activity is built, because it clears the
 * instance map and registers the binders that bindService hands out. service builds each service
 * class once and keeps it, so test code and bound clients hold the same object. run then pumps the
 * main looper and feeds each started intent to its service until none are left.
 */
package com.syribex.lmajared7;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the device's part where Robolectric does not: mounted external storage, media info for
 * every data source the player opens, bound services that are the app's real ones, and the
 * delivery of the intents that components start.
 */
final class Device
{
    /** Every track the player opens lasts this long here (the bundled tone's length). */
    static final int TRACK_MILLIS = 2000;

    /**
     * Holds one created instance per service class, shared by bindService and the tests until the
     * next setUp clears it.
     */
    private static final Map<Class<?>, Service> services = new HashMap<>();

    private Device()
    {
    }

    static void setUp()
    {
        services.clear();
        // The broadcast manager outlives a test; a fresh one keeps earlier tests' services deaf
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Every source gets duration TRACK_MILLIS and no preparation delay, so a track ends
        // exactly TRACK_MILLIS after it starts playing.
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider()
        {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource dataSource)
            {
                return new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0);
            }
        });
        ShadowApplication app = shadowOf((Application) RuntimeEnvironment.getApplication());
        // The player is bound by component name alone; the cache service is bound only for an
        // intent with this action and component.
        app.setComponentNameAndServiceForBindService(new ComponentName(RuntimeEnvironment.getApplication(), AudioService.class), binder(AudioService.class));
        Intent cacheStart = new Intent("com.syribex.lmajared7.AudioCache.action.START", null, RuntimeEnvironment.getApplication(), AudioCacheService.class);
        app.setComponentNameAndServiceForBindServiceForIntent(cacheStart, cacheStart.getComponent(), binder(AudioCacheService.class));
    }

    /**
     * Builds and creates the service on its first request. That instance is returned from then on,
     * until setUp clears the map.
     */
    @SuppressWarnings("unchecked")
    static <T extends Service> T service(Class<T> cls)
    {
        Service service = services.get(cls);
        if (service == null)
        {
            service = Robolectric.buildService(cls).create().get();
            services.put(cls, service);
        }
        return (T) service;
    }

    private static IBinder binder(Class<? extends Service> cls)
    {
        // Calls onBind on the shared instance, so a bound client drives the same object the tests
        // inspect.
        return service(cls).onBind(new Intent(RuntimeEnvironment.getApplication(), cls));
    }

    /**
     * Runs the main looper and delivers every started intent to its service, until nothing is
     * left: an IntentService handles its intent in a fresh instance, as after its last stop.
     */
    @SuppressWarnings("unchecked")
    static void run() throws Exception
    {
        ShadowApplication app = shadowOf((Application) RuntimeEnvironment.getApplication());
        // Start ids count up across the loop, for services that stay alive between intents.
        int startId = 1;
        while (true)
        {
            // Idling first lets posted work start its services before the queue is read. Idling
            // again on each pass catches intents that handling the previous one started.
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = app.getNextStartedService();
            if (intent == null)
                return;
            // The intent must name its component, and that class decides below whether it gets a
            // fresh IntentService or the shared instance.
            Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            if (IntentService.class.isAssignableFrom(cls))
                Robolectric.buildIntentService((Class<? extends IntentService>) cls, intent).create().handleIntent().destroy();
            else service(cls).onStartCommand(intent, 0, startId++);
        }
    }
}
