/*
 * Shows a channel's option list in an untitled dialog. The position, the channel name and each
 * action's type and label go into the fragment arguments, so they come back when the fragment is
 * re-created. newInstance splits the actions into parallel type and label arrays, and onCreateView
 * rebuilds ChannelAction objects from them by index. A click calls the host activity's
 * onChannelAction with the stored position, then replaces the list with the actions it returns.
 */
package com.player.zaltv.ui;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.player.zaltv.R;
import com.player.zaltv.data.Channel;

import java.util.ArrayList;
import java.util.List;

/**
 * The options of one channel. A pick goes to the activity's ChannelGroupListener; while the
 * dialog stays up it then lists the actions the listener returns.
 */
public class ChannelDialogFragment extends DialogFragment {
    private static final String ARG_POSITION = "position";
    private static final String ARG_NAME = "name";
    private static final String ARG_TYPES = "types";
    private static final String ARG_LABELS = "labels";

    public static ChannelDialogFragment newInstance(int position, Channel channel, List<ChannelAction> actions) {
        // Both arrays are sized to the action count, so index i of each describes the same action.
        int[] types = new int[actions.size()];
        String[] labels = new String[actions.size()];
        for (int i = 0; i < actions.size(); i++) {
            types[i] = actions.get(i).type;
            labels[i] = actions.get(i).label;
        }
        Bundle args = new Bundle();
        args.putInt(ARG_POSITION, position);
        // The channel is read here, so a null channel throws.
        args.putString(ARG_NAME, channel.getName());
        args.putIntArray(ARG_TYPES, types);
        args.putStringArray(ARG_LABELS, labels);
        ChannelDialogFragment fragment = new ChannelDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Drops the dialog's own title bar. The channel name goes into the layout's title view
        // instead.
        setStyle(STYLE_NO_TITLE, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_channel_options, container, false);
        ((TextView) view.findViewById(R.id.channel_options_title)).setText(getArguments().getString(ARG_NAME));
        int[] types = getArguments().getIntArray(ARG_TYPES);
        String[] labels = getArguments().getStringArray(ARG_LABELS);
        List<ChannelAction> actions = new ArrayList<>();
        for (int i = 0; i < types.length; i++) {
            // Rebuilt in the stored order, so rows keep the order newInstance received.
            actions.add(new ChannelAction(types[i], labels[i]));
        }
        final ArrayAdapter<ChannelAction> adapter = new ArrayAdapter<>(getActivity(),
                android.R.layout.simple_list_item_1, actions);
        ListView list = view.findViewById(R.id.channel_options_list);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
                // The host activity must implement ChannelGroupListener, or the cast throws. The
                // position passed is the channel's stored position, not the clicked row's.
                List<ChannelAction> next = ((ChannelGroupListener) getActivity())
                        .onChannelAction(getArguments().getInt(ARG_POSITION), adapter.getItem(position));
                // The list is refilled only while the dialog still shows. If the handler closed
                // it, the returned actions are dropped.
                if (getDialog() != null && getDialog().isShowing()) {
                    adapter.clear();
                    adapter.addAll(next);
                }
            }
        });
        return view;
    }
}
