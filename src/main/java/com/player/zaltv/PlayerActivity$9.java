package com.player.zaltv;

import android.view.View;

final class PlayerActivity$9
  implements View.OnLongClickListener
{
  final PlayerActivity playerActivity;
  
  PlayerActivity$9(PlayerActivity activity)
  {
    this.playerActivity = activity;
  }
  
  @Override
  public final boolean onLongClick(View view)
  {
    return false;
  }
}
