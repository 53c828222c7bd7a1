package com.player.zaltv.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.player.zaltv.R;
import com.player.zaltv.data.Channel;
import com.player.zaltv.data.EpgManager;
import com.player.zaltv.data.reader.epg.EpgModel;
import com.player.zaltv.util.DisplayHelper;

import java.util.ArrayList;

/**
 * Channels of one group for the ChannelListView: number, logo, name, favorite star and, in list
 * mode with the EPG on, the current programme.
 */
public class ChannelListAdapter extends BaseAdapter {
    /** Display modes. */
    public static final int DISPLAY_WITH_LOGOS = 0;
    public static final int DISPLAY_WITHOUT_LOGOS = 1;
    /** Item layouts, numbered like ChannelListView's view modes. */
    public static final int VIEW_MODE_LIST = 0;
    public static final int VIEW_MODE_GRID = 1;

    /**
     * The display mode new adapters start in; PlayerActivity flips it together with displayMode.
     */
    public static int globalDisplayMode = DISPLAY_WITH_LOGOS;
    /**
     * The item layout in use. Static, so adapters built while the grid shows keep the grid items.
     */
    public static int currentViewMode = VIEW_MODE_LIST;

    public int displayMode = globalDisplayMode;
    /**
     * The item layout ChannelListView goes back to in list mode.
     */
    public int savedViewMode = VIEW_MODE_LIST;

    private final Context context;
    private final LayoutInflater inflater;
    private ArrayList<Channel> channels;
    private boolean touchMode = false;
    private boolean showEpg = false;

    public ChannelListAdapter(ArrayList<Channel> channels, Context context) {
        this.channels = channels;
        this.context = context;
        this.inflater = LayoutInflater.from(context);
    }

    public void setChannels(ArrayList<Channel> channels) {
        this.channels = channels;
        notifyDataSetChanged();
    }

    /**
     * Takes over the global display mode and redraws the items.
     */
    public void refresh() {
        displayMode = globalDisplayMode;
        notifyDataSetChanged();
    }

    /**
     * Switches the items to the grid layout; ChannelListView calls it when it enters grid mode.
     */
    public void refreshLayout() {
        currentViewMode = VIEW_MODE_GRID;
        notifyDataSetChanged();
    }

    /**
     * Touch mode gives the items a taller, finger-sized minimum height.
     */
    public void setTouchMode(boolean touchMode) {
        if (this.touchMode != touchMode) {
            this.touchMode = touchMode;
            notifyDataSetChanged();
        }
    }

    public void setShowEpg(boolean showEpg) {
        this.showEpg = showEpg;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return channels == null ? 0 : channels.size();
    }

    @Override
    public Channel getItem(int position) {
        return channels.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ChannelViewHolder holder = convertView == null ? null : (ChannelViewHolder) convertView.getTag();
        // A view of the other layout is not reused.
        if (holder == null || holder.viewMode != currentViewMode) {
            convertView = inflater.inflate(currentViewMode == VIEW_MODE_GRID
                    ? R.layout.item_channel_grid : R.layout.item_channel_list, parent, false);
            holder = new ChannelViewHolder(convertView, currentViewMode);
            convertView.setTag(holder);
        }
        Channel channel = channels.get(position);
        convertView.setMinimumHeight(touchMode ? DisplayHelper.dpToPx(context, 56.0F) : 0);
        holder.number.setText(channel.getNumber());
        holder.name.setText(channel.getName());
        if (displayMode == DISPLAY_WITH_LOGOS) {
            holder.logo.setVisibility(View.VISIBLE);
            DisplayHelper.loadChannelLogo(context, holder.logo, channel.logoUrl, channel.getName());
        } else {
            holder.logo.setVisibility(View.GONE);
        }
        if (channel.isFavorite) {
            DisplayHelper.showFavoriteIcon(context, holder.favoriteIcon);
        } else {
            DisplayHelper.hideFavoriteIcon(context, holder.favoriteIcon);
        }
        EpgModel.EpgProgramme programme = null;
        if (showEpg && currentViewMode == VIEW_MODE_LIST) {
            programme = EpgManager.getStore().getCurrentProgramme(channel.getId());
        }
        if (programme != null) {
            holder.programme.setText(programme.getTitle());
            holder.programme.setVisibility(View.VISIBLE);
        } else {
            holder.programme.setVisibility(View.GONE);
        }
        return convertView;
    }

    /**
     * The views of one item, kept as the item view's tag.
     */
    public static class ChannelViewHolder {
        public final TextView number;
        public final TextView name;
        public final TextView programme;
        public final ImageView logo;
        public final ImageView favoriteIcon;
        final int viewMode;

        ChannelViewHolder(View view, int viewMode) {
            number = view.findViewById(R.id.item_channel_number);
            name = view.findViewById(R.id.item_channel_name);
            programme = view.findViewById(R.id.item_channel_programme);
            logo = view.findViewById(R.id.item_channel_logo);
            favoriteIcon = view.findViewById(R.id.item_channel_favorite);
            this.viewMode = viewMode;
        }
    }
}
