package com.player.zaltv;

import com.player.zaltv.ui.ChannelListView;

final class GuidePaneRightLongPressListener
  implements ChannelListView.DpadRightLongPressListener
{
  final PlayerActivity playerActivity;
  
  GuidePaneRightLongPressListener(PlayerActivity activity)
  {
    this.playerActivity = activity;
  }
  
  /**
   * Moves focus to the fragment container only while the guide pane is visible and the container
   * exists. It returns true only when focus was moved.
   */
  @Override
  public final boolean onDpadRightLongPress()
  {
    boolean bool = false;
    if ((this.playerActivity.isGuidePaneVisible) && (this.playerActivity.fragmentContainer != null))
    {
      this.playerActivity.fragmentContainer.requestFocus();
      bool = true;
    }
    return bool;
  }
}
