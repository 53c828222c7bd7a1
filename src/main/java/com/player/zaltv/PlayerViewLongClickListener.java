/*
 * Long clicks on the player view do nothing and return false, so the press is not consumed.
 */
package com.player.zaltv;

import android.view.View;

final class PlayerViewLongClickListener
  implements View.OnLongClickListener
{
  final PlayerActivity playerActivity;
  
  PlayerViewLongClickListener(PlayerActivity activity)
  {
    this.playerActivity = activity;
  }
  
  @Override
  public final boolean onLongClick(View view)
  {
    return false;
  }
}
