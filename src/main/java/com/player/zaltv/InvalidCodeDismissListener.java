/*
 * Button listener for the invalid-code dialog. Its onClick does nothing, so pressing the button
 * only closes the dialog.
 */
package com.player.zaltv;

import android.content.DialogInterface;

final class InvalidCodeDismissListener implements DialogInterface.OnClickListener {
    final LoaderActivity activity;

    InvalidCodeDismissListener(LoaderActivity act) {
        this.activity = act;
    }

    @Override
    public void onClick(DialogInterface dialog, int anInt) {
    }
}
