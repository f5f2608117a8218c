/*
 * Shows the playlist in a RecyclerView, one system simple_list_item_1 row per entry. Each
 * ViewHolder makes itself its row's click and context-menu listener and passes the row's adapter
 * position to the two listener interfaces supplied by the owner. The adapter holds the owner's
 * Playlist object by reference. setPlaylist swaps it and rebinds every row, which is also how the
 * bold marker follows the current track.
 */
package com.syribex.lmajared7;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Rows of the playlist's titles, the current track in bold. A tap plays the row; a long press
 * opens its context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder>
{
    public interface PlaylistItemClickListener
    {
        void onPlaylistItemClick(int position);
    }

    public interface PlaylistItemContextListener
    {
        void onPlaylistItemContextMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final PlaylistItemClickListener clickListener;
    private final PlaylistItemContextListener contextListener;
    /**
     * Package-private and may be null; getItemCount then reports 0 rows, so no row is bound
     * against a null playlist.
     */
    Playlist playlist;

    public PlaylistAdapter(Context context, PlaylistItemClickListener clickListener,
                           PlaylistItemContextListener contextListener, Playlist playlist)
    {
        this.context = context;
        this.clickListener = clickListener;
        this.contextListener = contextListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist)
    {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    final class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener
    {
        final TextView title;

        ViewHolder(View view)
        {
            super(view);
            // text1 is the single TextView inside android.R.layout.simple_list_item_1.
            title = (TextView) view.findViewById(android.R.id.text1);
            view.setOnClickListener(this);
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v)
        {
            // While a data change is still waiting for layout, getAdapterPosition can return
            // RecyclerView.NO_POSITION (-1), and that value is passed on as is.
            clickListener.onPlaylistItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
        {
            contextListener.onPlaylistItemContextMenu(menu, getAdapterPosition());
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        // attachToRoot is false because RecyclerView attaches the row itself; parent only supplies
        // the layout params.
        return new ViewHolder(LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_1, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position)
    {
        AudioItem item = playlist.getItem(position);
        // A position with no item shows a blank title instead of throwing.
        holder.title.setText(item != null ? item.title : "");
        // Both styles are set explicitly because recycled rows keep the typeface of whatever they
        // showed before.
        holder.title.setTypeface(null, playlist.isCurrentIndex(position) ? Typeface.BOLD : Typeface.NORMAL);
    }

    @Override
    public int getItemCount()
    {
        return playlist != null ? playlist.size() : 0;
    }
}
