/*
 * Connects the custom progress bar's change callback to PlayerActivity.showVolumeDebug, through
 * the activity passed in at construction.
 */
package com.player.zaltv;

import com.player.zaltv.ui.ProgressBar;

final class VolumeProgressListener
  implements ProgressBar.OnProgressBarChangedListener
{
  /**
   * Set once in the constructor; every callback goes to this activity.
   */
  final PlayerActivity playerActivity;
  
  VolumeProgressListener(PlayerActivity activity)
  {
    this.playerActivity = activity;
  }
  
  @Override
  public final void onProgressChanged(int progress)
  {
    // Passes every progress value to the activity unchanged.
    this.playerActivity.showVolumeDebug(progress);
  }
}
