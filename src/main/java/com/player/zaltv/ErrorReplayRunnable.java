/*
 * When run, restarts playback at the activity's current channel position unless the static stopped
 * flag is set.
 */
package com.player.zaltv;

final class ErrorReplayRunnable
  implements Runnable
{
  final PlayerActivity activity;
  
  ErrorReplayRunnable(PlayerActivity playerActivity)
  {
    this.activity = playerActivity;
  }
  
  @Override
  public final void run()
  {
    if (!PlayerActivity.isStopped)
    {
      this.activity.playChannelAt(this.activity.currentChannelPos);
    }
  }
}
