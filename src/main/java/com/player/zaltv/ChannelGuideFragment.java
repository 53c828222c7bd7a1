/*
 * Lists one channel's programmes from the guide store, each as its start time and title, then
 * checks and scrolls to the store's current programme. The channel's name and id live in the
 * fragment's arguments, which newInstance fills and onChannelSelected overwrites. Attaching makes
 * the fragment the activity's channelSelectListener, so the activity pushes each newly selected
 * channel here. The views exist only after onCreateView, so a selection that arrives earlier only
 * updates the arguments, and the list is built from them when the view is created.
 */
package com.player.zaltv;

import android.app.Activity;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.player.zaltv.data.EpgManager;
import com.player.zaltv.data.reader.epg.EpgModel;
import com.player.zaltv.data.reader.epg.XmlTvParser;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

import java.util.ArrayList;
import java.util.List;

/**
 * The programmes of one channel, with the current one checked. Shown as a dialog, or as the
 * guide pane beside the channel list, where it follows the selected channel.
 */
public class ChannelGuideFragment extends DialogFragment implements PlayerActivity.ChannelSelectListener {
    private static final String ARG_NAME = "name";
    private static final String ARG_ID = "id";
    /**
     * Start times use a 12-hour clock with minutes and AM/PM, for example 9:05 PM.
     */
    private static final DateTimeFormatter TIME_FORMAT = DateTimeFormat.forPattern("h:mm a");

    private TextView titleView;
    private ListView programmeList;

    public static ChannelGuideFragment newInstance(String name, String id) {
        ChannelGuideFragment fragment = new ChannelGuideFragment();
        Bundle args = new Bundle();
        args.putString(ARG_NAME, name);
        args.putString(ARG_ID, id);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        ((PlayerActivity) activity).channelSelectListener = this;
    }

    @Override
    public void onDetach() {
        PlayerActivity activity = (PlayerActivity) getActivity();
        // The listener is cleared only while it still points here, so a newer guide fragment that
        // has attached since keeps its registration.
        if (activity.channelSelectListener == this) {
            activity.channelSelectListener = null;
        }
        super.onDetach();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The dialog gets no title bar, because the layout's own title view names the channel.
        setStyle(STYLE_NO_TITLE, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_channel_guide, container, false);
        titleView = view.findViewById(R.id.guide_title);
        programmeList = view.findViewById(R.id.guide_list);
        programmeList.setEmptyView(view.findViewById(R.id.guide_empty));
        // As a pane the guide only follows the channel list, which keeps the D-pad focus.
        programmeList.setFocusable(getShowsDialog());
        showProgrammes();
        return view;
    }

    @Override
    public void onChannelSelected(String name, String id) {
        // Writing into the arguments Bundle keeps the latest channel for when the view is
        // recreated, since showProgrammes reads from there.
        getArguments().putString(ARG_NAME, name);
        getArguments().putString(ARG_ID, id);
        if (programmeList != null) {
            showProgrammes();
        }
    }

    private void showProgrammes() {
        String id = getArguments().getString(ARG_ID);
        titleView.setText(getArguments().getString(ARG_NAME));
        XmlTvParser.EpgStore store = EpgManager.getStore();
        // A null list, for a channel with no guide data, leaves lines empty and current at -1, so
        // the empty view shows and no row is checked.
        List<EpgModel.EpgProgramme> programmes = store.getProgrammes(id);
        List<String> lines = new ArrayList<>();
        int current = -1;
        if (programmes != null) {
            for (EpgModel.EpgProgramme programme : programmes) {
                lines.add(programme.getStart().toString(TIME_FORMAT) + "   " + programme.getTitle());
            }
            // When the store's current programme is not an element of this list, indexOf gives -1
            // and no row is checked.
            current = programmes.indexOf(store.getCurrentProgramme(id));
        }
        // A new adapter on each call replaces all the old rows.
        programmeList.setAdapter(new ArrayAdapter<>(getActivity(), R.layout.item_guide_programme, lines));
        if (current != -1) {
            // The check marks the row and setSelection scrolls to it; if the current programme is
            // the second entry, row 1 is checked and shown.
            programmeList.setItemChecked(current, true);
            programmeList.setSelection(current);
        }
    }
}
