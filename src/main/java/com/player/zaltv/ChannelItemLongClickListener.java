/*
 * Opens the per-channel dialog on a long press. It looks up the channel at the pressed position,
 * removes any fragment already tagged "dialog", shows a new dialog with actions chosen for that
 * channel and the list's view mode, then reapplies the activity's system UI flags.
 */
package com.player.zaltv;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.view.View;
import android.widget.AdapterView;

import com.player.zaltv.data.Channel;
import com.player.zaltv.ui.ChannelAction;
import com.player.zaltv.ui.ChannelDialogFragment;

final class ChannelItemLongClickListener
  implements AdapterView.OnItemLongClickListener
{
  final PlayerActivity playerActivity;
  
  ChannelItemLongClickListener(PlayerActivity activity)
  {
    this.playerActivity = activity;
  }
  
  @Override
  public final boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
  {
    if (this.playerActivity.channels.getChannel(position) != null)
    {
      PlayerActivity activity = this.playerActivity;
      Channel channel = activity.channels.getChannel(position);
      FragmentTransaction transaction;
      Fragment fragment;
      if (channel != null)
      {
        transaction = activity.getFragmentManager().beginTransaction();
        // Removing the old fragment in the same transaction as the new show leaves only the new
        // dialog under the tag.
        if ((fragment = activity.getFragmentManager().findFragmentByTag("dialog")) != null) {
          transaction.remove(fragment);
        }
        transaction.disallowAddToBackStack();
        activity.activeDialog = ChannelDialogFragment.newInstance(position, channel, ChannelAction.forChannel(channel, activity.channelList.getViewMode()));
        activity.activeDialog.show(transaction, "dialog");
        activity.applySystemUiFlags();
      }
    }
    // Returning true consumes the long press even when no channel exists at that position, so no
    // item click follows it.
    return true;
  }
}
