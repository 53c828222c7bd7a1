/*
 * When run, opens the loader activity if the player is not stopped; otherwise it finishes the
 * activity and ignores any exception finish throws.
 */
package com.player.zaltv;

final class OpenLoaderRunnable
  implements Runnable
{
  final PlayerActivity playerActivity;
  
  OpenLoaderRunnable(PlayerActivity activity)
  {
    this.playerActivity = activity;
  }
  
  @Override
  public final void run()
  {
    if (!PlayerActivity.isStopped) {
      this.playerActivity.openLoaderActivity();
    } else {
      try
      {
        this.playerActivity.finish();
      }
      catch (Exception e) {}
    }
  }
}
