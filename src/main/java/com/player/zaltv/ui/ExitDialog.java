/*
 * Builds a title-less menu dialog whose four buttons report their index in OPTION_BUTTONS to the
 * hosting activity. The host must implement Listener: each click casts getActivity() to Listener,
 * so a host that does not implement it fails with a ClassCastException only when a button is
 * pressed. Reordering OPTION_BUTTONS changes which number each button sends.
 */
package com.player.zaltv.ui;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.player.zaltv.R;

/**
 * The menu Back opens over the player. Its options go to the activity's Listener.
 */
public class ExitDialog extends DialogFragment {
    /** Button ids, in option order. */
    private static final int[] OPTION_BUTTONS = {
            R.id.exit_option_guide, R.id.exit_option_channel_number, R.id.exit_option_settings,
            R.id.exit_option_exit
    };

    public static ExitDialog newInstance() {
        return new ExitDialog();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Theme 0 keeps the default theme for the no-title style.
        setStyle(STYLE_NO_TITLE, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_exit, container, false);
        for (int i = 0; i < OPTION_BUTTONS.length; i++) {
            // The loop index is copied into a final local because the anonymous listener can only
            // capture effectively final values. For example, the button at index 2 always reports
            // option 2.
            final int option = i;
            view.findViewById(OPTION_BUTTONS[i]).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((Listener) getActivity()).onExitDialogOption(option);
                }
            });
        }
        return view;
    }

    public interface Listener {
        /**
         * 0 TV guide, 1 go to a channel number, 2 settings, 3 exit.
         */
        void onExitDialogOption(int option);
    }
}
