/*
 * Shows a single tappable link that opens the URL held in a string resource through an ACTION_VIEW
 * intent. The host activity must implement GallowsFragmentListener, the search menu items are
 * hidden, and the dark-mode preference read in onCreate recolours the link in onStart.
 */
package com.brarizo.deutschewitzexxl;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import air.com.nwg.deutscheWitze.R;

public class GallowsLinkFragment extends Fragment {
    /**
     * Argument keys, read in onCreate into firstParam and category.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";


    private String firstParam;
    private String category;
    private boolean darkMode = false;
    private GallowsFragmentListener listener;
    private View rootView;

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the host reference taken in onAttach.
        listener = null;
    }

    /**
     * Fragments need a public no-argument constructor so the framework can recreate them.
     */
    public GallowsLinkFragment() {}

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        try {
            // The host activity must implement GallowsFragmentListener, or onAttach throws a
            // ClassCastException.
            listener = (GallowsLinkFragment.GallowsFragmentListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnFragmentInteractionListener");
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            firstParam = getArguments().getString(ARG_PARAM1);
            category = getArguments().getString(ARG_PARAM2);
        }
        setHasOptionsMenu(true);

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getContext());
        // Read once in onCreate, so a change to the preference only takes effect for a new instance.
        darkMode = pref.getBoolean("darkmode_active", false);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        try {
            // Hides both search items when the menu has the first one; any exception, such as a
            // missing category item, is only logged.
            if (menu.findItem(R.id.action_search) != null) {
                MenuItem search_item1 = menu.findItem(R.id.action_search);
                MenuItem search_item2 = menu.findItem(R.id.action_search_category);
                search_item1.setVisible(false);
                search_item2.setVisible(false);
            }
        } catch (Exception e) {e.printStackTrace();}
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                   Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_menu62, container, false);

        return rootView;
    }

    /**
     * The click listener and colours are set on every onStart call. Setting the click listener again
     * replaces the previous one.
     */
    @Override
    public void onStart() {
        super.onStart();

        LinearLayout galgenLinkBtn = (LinearLayout) rootView.findViewById(R.id.galgenLink);
        galgenLinkBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The link target comes from a string resource and is opened with ACTION_VIEW;
                // startActivity needs an installed app that can handle that URI.
                Uri uriUrl = Uri.parse(getString(R.string.mehr_von_nwg_txt11));
                Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl);
                startActivity(launchBrowser);
            }
        });

        // Only dark mode changes colours, to a black background with white text on both lines;
        // otherwise the layout's own colours stay.
        if (darkMode) {
            TextView linkTxt = (TextView) rootView.findViewById(R.id.galgenLinkTxt1);
            TextView linkTxt2 = (TextView) rootView.findViewById(R.id.galgenLinkTxt2);
            View linkView = rootView.findViewById(R.id.galgenLink);
            linkView.setBackgroundColor(Color.parseColor("#000000"));
            linkTxt.setTextColor(Color.parseColor("#FFFFFF"));
            linkTxt2.setTextColor(Color.parseColor("#FFFFFF"));
        }
    }

    public interface GallowsFragmentListener {
    }

}
