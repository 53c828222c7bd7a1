package com.player.zaltv.ui;

import java.util.List;

/**
 * Receives the actions picked in the channel options dialog.
 */
public interface ChannelGroupListener {
    /**
     * Returns the actions that fit the channel after this one was carried out.
     */
    List<ChannelAction> onChannelAction(int position, ChannelAction action);
}
