/*
 * Binds each track of a Playlist to a row inflated from the layout the caller passes in. Each row
 * shows the track's title and description, and the row at the playlist's current index is marked
 * activated. Each row's holder hands taps and context-menu requests to the two listeners with the
 * row's adapter position, so the listeners look up the track themselves, e.g. through getItem. The
 * adapter keeps no copy of the tracks: it reads the playlist on every count and bind, and
 * setPlaylist swaps the playlist and rebinds every row.
 */
package com.melvetra.ringtonesmobilelegend;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows the tracks of a playlist, one row each, with the current track activated. A tap selects
 * a track; a long press opens its context menu.
 */
class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    /**
     * Told when a row is tapped.
     */
    interface ItemClickListener {
        void onTrackSelected(int position);
    }

    /**
     * Fills the context menu of a row. Items use the command as group id and the position as
     * item id.
     */
    interface ContextMenuListener {
        void buildContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener itemClickListener;
    private final ContextMenuListener contextMenuListener;
    private final int rowLayoutRes;
    /**
     * Not final so that setPlaylist can replace it; getItemCount and onBindViewHolder call it
     * directly, so it must not be null.
     */
    private Playlist playlist;

    PlaylistAdapter(Context context, ItemClickListener itemClickListener,
                    ContextMenuListener contextMenuListener, Playlist playlist, int rowLayoutRes) {
        this.inflater = LayoutInflater.from(context);
        this.itemClickListener = itemClickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Without this call RecyclerView would keep the old row count and stale rows for the new
        // playlist.
        notifyDataSetChanged();
    }

    AudioItem getItem(int position) {
        return playlist.itemAt(position);
    }

    @Override
    public int getItemCount() {
        return playlist.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(inflater.inflate(rowLayoutRes, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = playlist.itemAt(position);

        holder.title.setText(item.title);
        holder.description.setText(item.description);
        // GONE rather than INVISIBLE, so a track with an empty description takes no room for it;
        // the description must not be null because length() is called on it.
        holder.description.setVisibility(item.description.length() > 0 ? View.VISIBLE : View.GONE);
        // The activated state is set only here, at bind time, so rows show a new current index
        // only after they are rebound, for example through setPlaylist.
        holder.itemView.setActivated(position == playlist.currentIndex());
    }

    /**
     * One row: the track's title and description.
     */
    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
            View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;

        ViewHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.title);
            description = (TextView) view.findViewById(R.id.description);
            view.setOnClickListener(this);
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition returns RecyclerView.NO_POSITION (-1) while the row is being
            // removed or laid out, and that value is passed on unchanged.
            itemClickListener.onTrackSelected(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view,
                                        ContextMenu.ContextMenuInfo menuInfo) {
            // The listener adds the items, and the same adapter position as for taps identifies
            // the track, including the -1 case.
            contextMenuListener.buildContextMenu(menu, getAdapterPosition());
        }
    }
}
