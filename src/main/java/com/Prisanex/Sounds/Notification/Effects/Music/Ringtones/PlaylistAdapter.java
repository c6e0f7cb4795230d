package com.Prisanex.Sounds.Notification.Effects.Music.Ringtones;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist, a row per item with its title and description. The current item's title is
 * bold and carries an icon for the player's state. A tap on a row goes to the ItemClickListener;
 * a long press opens the row's context menu, filled by the ContextMenuListener.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {
    public interface ItemClickListener {
        void onItemClick(int itemIndex);
    }

    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int itemIndex);
    }

    static final class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;

        ViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.item_title);
            description = (TextView) itemView.findViewById(R.id.item_description);
        }
    }

    private final Context context;
    private final ItemClickListener clickListener;
    private final ContextMenuListener contextMenuListener;
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener contextMenuListener,
        Playlist playlist) {
        this.context = context;
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // The whole list may differ, so every row is rebound.
        notifyDataSetChanged();
    }

    /** The item at the position, null if there is none. */
    public AudioItem getItem(int position) {
        // Null-safe for a missing playlist and for any index outside it, unlike onBindViewHolder.
        return ((playlist != null) && playlist.isValidIndex(position)) ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return (playlist != null) ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.playlist_item, parent, false);
        final ViewHolder holder = new ViewHolder(view);

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                // The position is read at tap time, so it follows moves since binding. It is
                // NO_POSITION (-1) while an update is pending, and the listener receives that as
                // is.
                clickListener.onItemClick(holder.getAdapterPosition());
            }
        });

        // The menu's choice goes to the activity's onContextItemSelected
        view.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public final void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
                // Read when the menu opens, like the click position; it can be NO_POSITION too.
                contextMenuListener.onCreateItemContextMenu(menu, holder.getAdapterPosition());
            }
        });

        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Only called when getItemCount() is above 0, which needs a playlist, so playlist is not
        // null here.
        AudioItem item = playlist.getItem(position);
        boolean current = playlist.isCurrentIndex(position);

        holder.title.setText(item.title);
        // Set in both cases because rows are recycled; a row bound as current would otherwise stay
        // bold.
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);

        Drawable stateIcon = null;
        if (current) {
            int iconResId = getStateIcon(playlist.playerState);
            // 0 means the state has no icon.
            if (iconResId != 0) {
                // Drawn in the title's colour, so it is as readable as the title
                stateIcon = ContextCompat.getDrawable(context, iconResId).mutate();
                stateIcon.setColorFilter(holder.title.getCurrentTextColor(), PorterDuff.Mode.SRC_IN);
            }
        }
        // Set even when null, so a recycled row that was current loses its icon.
        holder.title.setCompoundDrawablesWithIntrinsicBounds(stateIcon, null, null, null);

        holder.description.setText(item.description);
        // Set on every bind for the same recycling reason.
        holder.description.setVisibility(TextUtils.isEmpty(item.description) ? View.GONE : View.VISIBLE);
    }

    /** The icon marking a state of the player: play while preparing or playing, pause when paused. */
    static int getStateIcon(AudioService.PlayerState state) {
        // state must not be null; switching on null throws NullPointerException.
        switch (state) {
            case Preparing:
            case Playing:
                return android.R.drawable.ic_media_play;
            case Paused:
                return android.R.drawable.ic_media_pause;
            default:
                return 0;
        }
    }
}
