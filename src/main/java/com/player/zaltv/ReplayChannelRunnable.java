/*
 * When run, restarts playback unless the player has been stopped.
 */
package com.player.zaltv;

import com.player.zaltv.data.Channel;

final class ReplayChannelRunnable
  implements Runnable
{
  final PlayerActivity playerActivity;
  
  ReplayChannelRunnable(PlayerActivity activity)
  {
    this.playerActivity = activity;
  }
  
  @Override
  public final void run()
  {
    if (!PlayerActivity.isStopped) {
      // With no pending resume, the current channel's stream is replayed directly; with one, the
      // full channel start at the current position runs instead.
      if (!this.playerActivity.needsResume)
      {
        Channel channel = this.playerActivity.channels.currentChannel;
        if (channel != null) {
          this.playerActivity.playStream(channel.getStream());
        }
      }
      else
      {
        this.playerActivity.playChannelAt(this.playerActivity.currentChannelPos);
      }
    }
  }
}
