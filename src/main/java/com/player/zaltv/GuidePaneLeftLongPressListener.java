/*
 * Answers true while the guide pane is visible and its container exists, and false otherwise;
 * unlike the right-press listener, it moves no focus.
 */
package com.player.zaltv;

import com.player.zaltv.ui.ChannelListView;

final class GuidePaneLeftLongPressListener
  implements ChannelListView.DpadLeftLongPressListener
{
  final PlayerActivity playerActivity;
  
  GuidePaneLeftLongPressListener(PlayerActivity activity)
  {
    this.playerActivity = activity;
  }
  
  @Override
  public final boolean onDpadLeftLongPress()
  {
    boolean bool = false;
    if ((this.playerActivity.isGuidePaneVisible) && (this.playerActivity.fragmentContainer != null)) {
      bool = true;
    }
    return bool;
  }
}
