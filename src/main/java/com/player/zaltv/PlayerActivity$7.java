package com.player.zaltv;

import com.player.zaltv.ui.ProgressBar;

final class PlayerActivity$7
  implements ProgressBar.OnProgressBarChangedListener
{
  final PlayerActivity playerActivity;
  
  PlayerActivity$7(PlayerActivity activity)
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
