package com.player.zaltv.ui;

import com.player.zaltv.data.Channel;

import java.util.ArrayList;
import java.util.List;

/**
 * One entry of the channel options dialog. The types are the ones PlayerActivity.onChannelAction
 * handles.
 */
public class ChannelAction {
    public static final int ADD_FAVORITE = 1;
    public static final int REMOVE_FAVORITE = 2;
    public static final int LIST_VIEW = 3;
    public static final int GRID_VIEW = 4;
    public static final int TV_GUIDE = 5;
    public static final int HIDE_LOGOS = 6;
    public static final int SHOW_LOGOS = 7;
    public static final int SETTINGS = 8;
    public static final int GUIDE_PANE = 9;

    public int type;
    public String label;

    public ChannelAction(int type, String label) {
        this.type = type;
        this.label = label;
    }

    /**
     * The favorite entry follows the channel's state (none for a null channel), the view entry
     * offers the other view mode (0 list, 1 grid) and the logo entry the other display mode.
     */
    public static List<ChannelAction> forChannel(Channel channel, int viewMode) {
        List<ChannelAction> actions = new ArrayList<>();
        if (channel != null) {
            if (channel.isFavorite) {
                actions.add(new ChannelAction(REMOVE_FAVORITE, "Remove from favorites"));
            } else {
                actions.add(new ChannelAction(ADD_FAVORITE, "Add to favorites"));
            }
        }
        if (viewMode == ChannelListView.MODE_GRID) {
            actions.add(new ChannelAction(LIST_VIEW, "List view"));
        } else {
            actions.add(new ChannelAction(GRID_VIEW, "Grid view"));
        }
        actions.add(new ChannelAction(TV_GUIDE, "TV guide"));
        actions.add(new ChannelAction(GUIDE_PANE, "Guide pane on/off"));
        if (ChannelListAdapter.globalDisplayMode == ChannelListAdapter.DISPLAY_WITH_LOGOS) {
            actions.add(new ChannelAction(HIDE_LOGOS, "Hide channel logos"));
        } else {
            actions.add(new ChannelAction(SHOW_LOGOS, "Show channel logos"));
        }
        actions.add(new ChannelAction(SETTINGS, "Settings"));
        return actions;
    }

    /**
     * The label, as list adapters show it.
     */
    @Override
    public String toString() {
        return label;
    }
}
