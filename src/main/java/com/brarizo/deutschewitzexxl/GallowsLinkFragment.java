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

/**
 * Screen with a single link that opens an address taken from a string resource with ACTION_VIEW.
 * In dark mode the link is recoloured.
 */
public class GallowsLinkFragment extends Fragment {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";


    private String firstParam;
    private String category;
    private boolean darkMode = false;
    private GallowsFragmentListener listener;
    private View rootView;

    @Override
    public void B0() {
        super.B0();
        listener = null;
    }

    public GallowsLinkFragment() {}

    public void q0(Context activity) {
        super.q0(activity);
        try {
            listener = (GallowsLinkFragment.GallowsFragmentListener) activity;
        } catch (ClassCastException e) {
            // The host must implement GallowsFragmentListener, or attaching fails with this
            // ClassCastException.
            throw new ClassCastException(activity.toString() + " must implement OnFragmentInteractionListener");
        }

    }

    public void t0(Bundle savedInstanceState) {
        super.t0(savedInstanceState);
        if (t() != null) {
            firstParam = t().getString(ARG_PARAM1);
            category = t().getString(ARG_PARAM2);
        }
        H1(true);

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(v());
        // Read once in t0, so a change to the preference only takes effect for a new instance.
        darkMode = pref.getBoolean("darkmode_active", false);
    }

    public void w0(Menu menu, MenuInflater inflater) {
        super.w0(menu, inflater);
        try {
            if (menu.findItem(R.id.action_search) != null) {
                MenuItem search_item1 = menu.findItem(R.id.action_search);
                MenuItem search_item2 = menu.findItem(R.id.action_search_category);
                search_item1.setVisible(false);
                search_item2.setVisible(false);
            }
        } catch (Exception e) {e.printStackTrace();}
    }

    public View x0(LayoutInflater inflater, ViewGroup container,
                                   Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_menu62, container, false);

        return rootView;
    }

    /**
     * The click listener and colours are set on every Q0 call. Setting the click listener again
     * replaces the previous one.
     */
    public void Q0() {
        super.Q0();
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(v());
        final String user_lang = prefs.getString("user_lang", "novalue");

        LinearLayout galgenLinkBtn = (LinearLayout) rootView.findViewById(R.id.galgenLink);
        galgenLinkBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The address comes from a string resource, so it can differ between resource
                // configurations.
                Uri uriUrl = Uri.parse(V(R.string.mehr_von_nwg_txt11));
                Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl);
                O1(launchBrowser);
            }
        });

        // Only dark mode changes colours. Otherwise the layout's own colours stay.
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
