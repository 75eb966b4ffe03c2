/*
 * Shows a playlist as rows in a RecyclerView, with one title per row and the current track in
 * bold. A tap or a long press on a row reports the row's position to the listener passed to the
 * constructor. setPlaylist swaps the data and redraws every row.
 */
package com.jalvaro.laguthevirgin;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The track list: a row per track with its title, the current track in bold. A tap plays the
 * track; a long press opens its context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackHolder> {
    /**
     * Receives the adapter position of a tapped row.
     */
    public interface OnTrackClickListener {
        void onTrackClick(int index);
    }

    /**
     * Fills the context menu of a long-pressed row, given its adapter position.
     */
    public interface OnTrackContextMenuListener {
        void onCreateTrackContextMenu(ContextMenu contextMenu, int index);
    }

    private final LayoutInflater inflater;
    private final OnTrackClickListener clickListener;
    private final OnTrackContextMenuListener menuListener;
    /**
     * May be null, and the list then shows no rows.
     */
    Playlist playlist;

    public PlaylistAdapter(final Context context, final OnTrackClickListener clickListener, final OnTrackContextMenuListener menuListener, final Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(final Playlist playlist) {
        this.playlist = playlist;
        // Every row is rebound, because the adapter cannot know which tracks changed.
        this.notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // A null playlist gives zero rows, so onBindViewHolder never reads a null playlist.
        return this.playlist == null ? 0 : this.playlist.getCount();
    }

    @Override
    public TrackHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        return new TrackHolder((TextView) this.inflater.inflate(R.layout.audio_track_row, parent, false));
    }

    @Override
    public void onBindViewHolder(final TrackHolder holder, final int position) {
        final AudioItem item = this.playlist.getItem(position);
        // A missing item still binds, with a blank title, so a reused row never keeps an old
        // title.
        holder.title.setText(item != null ? item.title : "");
        // Both branches set the style, so a recycled row that was bold becomes normal again.
        holder.title.setTypeface(null, this.playlist.isCurrent(position) ? Typeface.BOLD : Typeface.NORMAL);
    }

    final class TrackHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;

        TrackHolder(final TextView view) {
            super(view);
            this.title = view;
            view.setOnClickListener(this);
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(final View view) {
            PlaylistAdapter.this.clickListener.onTrackClick(this.getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(final ContextMenu menu, final View view, final ContextMenu.ContextMenuInfo info) {
            PlaylistAdapter.this.menuListener.onCreateTrackContextMenu(menu, this.getAdapterPosition());
        }
    }
}
