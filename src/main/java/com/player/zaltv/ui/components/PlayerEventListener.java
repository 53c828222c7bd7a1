package com.player.zaltv.ui.components;

public interface PlayerEventListener {
    /**
     * A 1-based channel number typed in the channel number dialog.
     */
    void onChannelNumberEntered(int number);
}
