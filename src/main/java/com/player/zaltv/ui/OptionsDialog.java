/*
 * Shows a title-less dialog with a number field and an OK button. OK reads the field, parses it as
 * an int and passes it to the hosting activity, which must implement PlayerEventListener because
 * of the cast. Empty text sends nothing. Nothing here dismisses the dialog after OK.
 */
package com.player.zaltv.ui;

import android.app.DialogFragment;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.player.zaltv.R;
import com.player.zaltv.ui.components.PlayerEventListener;

/**
 * Asks for a channel number; OK hands it to the activity's PlayerEventListener.
 */
public class OptionsDialog extends DialogFragment {
    public static OptionsDialog newInstance() {
        return new OptionsDialog();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_options, container, false);
        // The field is final so the click listener below can capture it. It is read at click time,
        // not when the view is created.
        final EditText numberInput = view.findViewById(R.id.channel_number_input);
        view.findViewById(R.id.channel_number_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The field takes up to five digits, so a non-empty text always parses.
                String text = numberInput.getText().toString();
                // An empty field returns quietly instead of reaching parseInt, which would throw
                // on an empty string.
                if (!TextUtils.isEmpty(text)) {
                    ((PlayerEventListener) getActivity()).onChannelNumberEntered(Integer.parseInt(text));
                }
            }
        });
        return view;
    }
}
