/*
 * Ignores long clicks on the surface, returning false so Android treats the press as not handled.
 */
package com.player.zaltv;

import android.view.View;

final class SurfaceLongClickListener
  implements View.OnLongClickListener
{
  final PlayerActivity playerActivity;
  
  SurfaceLongClickListener(PlayerActivity activity)
  {
    this.playerActivity = activity;
  }
  
  @Override
  public final boolean onLongClick(View view)
  {
    return false;
  }
}
