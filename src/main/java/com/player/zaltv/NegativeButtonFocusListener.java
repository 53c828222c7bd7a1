package com.player.zaltv;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.widget.Button;

final class NegativeButtonFocusListener
  implements DialogInterface.OnShowListener
{
  final PlayerActivity playerActivity;
  final AlertDialog dialog;
  
  NegativeButtonFocusListener(PlayerActivity activity, AlertDialog alertDialog)
  {
    this.playerActivity = activity;
    this.dialog = alertDialog;
  }
  
  @Override
  public final void onShow(DialogInterface dialogInterface)
  {
    // Once the dialog is shown, focus starts on the negative button, and touch-mode focusability
    // lets requestFocus succeed there too.
    Button button = this.dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
    button.setFocusable(true);
    button.setFocusableInTouchMode(true);
    button.requestFocus();
  }
}
