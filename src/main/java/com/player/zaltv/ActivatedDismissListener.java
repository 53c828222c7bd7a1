/*
 * Button listener for the server-message dialog. Its onClick does nothing, so pressing the button
 * only closes the dialog.
 */
package com.player.zaltv;

import android.content.DialogInterface;

final class ActivatedDismissListener implements DialogInterface.OnClickListener {
    final LoaderActivity activity;

    ActivatedDismissListener(LoaderActivity act) {
        this.activity = act;
    }

    @Override
    public void onClick(DialogInterface dialog, int anInt) {
    }
}
