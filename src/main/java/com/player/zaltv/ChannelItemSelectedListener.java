package com.player.zaltv;

import android.view.View;
import android.widget.AdapterView;

final class ChannelItemSelectedListener
  implements AdapterView.OnItemSelectedListener
{
  final PlayerActivity playerActivity;
  
  ChannelItemSelectedListener(PlayerActivity activity)
  {
    this.playerActivity = activity;
  }
  
  @Override
  public final void onItemSelected(AdapterView<?> parent, View view, int position, long id)
  {
    // The static field records every selection change. A guide update is scheduled only while the
    // guide pane is visible.
    PlayerActivity.channelIndex = position;
    if (this.playerActivity.isGuidePaneVisible) {
      this.playerActivity.scheduleGuideUpdate();
    }
  }
  
  @Override
  public final void onNothingSelected(AdapterView<?> parent) {}
}
