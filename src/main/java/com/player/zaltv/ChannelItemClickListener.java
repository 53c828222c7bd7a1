package com.player.zaltv;

import android.view.View;
import android.widget.AdapterView;

import com.player.zaltv.ui.ChannelListView;

final class ChannelItemClickListener
  implements AdapterView.OnItemClickListener
{
  final PlayerActivity playerActivity;
  
  ChannelItemClickListener(PlayerActivity activity)
  {
    this.playerActivity = activity;
  }
  
  @Override
  public final void onItemClick(AdapterView<?> parent, View view, int position, long id)
  {
    // With the guide pane visible in touch mode, a tap only records the position and defers the
    // guide update.
    if ((this.playerActivity.isGuidePaneVisible) && (this.playerActivity.channelList.isInTouchMode()))
    {
      this.playerActivity.pendingChannel = position;
      this.playerActivity.scheduleGuideUpdate();
    }
    else if ((position == this.playerActivity.currentChannelPos) && (this.playerActivity.channels.isCurrentChannelAt(position)) && (this.playerActivity.channelList.isShown()))
    {
      this.playerActivity.channelList.hideContainer();
    }
    else
    {
      // In grid mode, the list also closes after playback starts.
      this.playerActivity.hideControls();
      this.playerActivity.playChannelAt(position);
      if (this.playerActivity.channelList.getViewMode() == ChannelListView.MODE_GRID) {
        this.playerActivity.channelList.hideContainer();
      }
      this.playerActivity.applySystemUiFlags();
    }
  }
}
