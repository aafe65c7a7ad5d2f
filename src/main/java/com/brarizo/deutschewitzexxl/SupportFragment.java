/*
 * Shows a support screen whose button opens a chooser for mail apps addressed to the app's support
 * address, and recolours it black and white when the dark mode preference is on. onCreate reads
 * the dark mode flag and the arguments, and onCreateView inflates a fresh layout each time.
 * onResume then wires the click handler and applies the colours, so the view has to exist before
 * every resume. The search actions in the options menu are hidden while this screen is shown.
 */
package com.brarizo.deutschewitzexxl;

import android.content.Context;
import android.content.Intent;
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
 * The host activity must implement SupportFragmentListener, checked in onAttach.
 */
public class SupportFragment extends Fragment {

    private SupportFragmentListener listener;
    /**
     * Set on every onCreateView and read in onResume for the button and colour lookups.
     */
    private View rootView;

    private boolean darkMode = false;

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String firstParam;
    private String secondParam;


    public SupportFragment(){

    }

    @Override
    public void onResume(){
        super.onResume();

        LinearLayout sendmail = (LinearLayout) rootView.findViewById(R.id.supportmailbtn);
        sendmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The address comes from a string resource and the subject and body are left
                // empty; ACTION_SENDTO with a mailto URI narrows the chooser to mail apps.
                String uriText = "mailto:"+ getString(R.string.supportmail)+"?subject="
                        + Uri.encode("") + "&body=" + Uri.encode("");
                Uri uri = Uri.parse(uriText);

                Intent sendIntent = new Intent(Intent.ACTION_SENDTO);
                sendIntent.setData(uri);
                startActivity(Intent.createChooser(sendIntent, getString(R.string.supportmailtxt)));
            }
        });

        // The colours are set in code only, so with the flag off the layout's own colours stay.
        if(darkMode){

            TextView supportTxt1 = rootView.findViewById(R.id.supportTxt1);
            TextView supportTxt2 = rootView.findViewById(R.id.supportTxt2);
            TextView supportTxt3 = rootView.findViewById(R.id.supportTxt3);

            rootView.findViewById(R.id.mainLL).setBackgroundColor(Color.parseColor("#000000"));
            rootView.findViewById(R.id.spruch_card1).setBackgroundColor(Color.parseColor("#000000"));
            rootView.findViewById(R.id.supportmailbtn).setBackgroundColor(Color.parseColor("#000000"));

            supportTxt1.setTextColor(Color.parseColor("#FFFFFF"));
            supportTxt2.setTextColor(Color.parseColor("#FFFFFF"));
            supportTxt3.setTextColor(Color.parseColor("#FFFFFF"));

        }

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try{
            listener = (SupportFragmentListener) context;
        }catch(ClassCastException e){
            throw new ClassCastException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach(){
        super.onDetach();
        listener = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        if(getArguments() != null){
            firstParam = getArguments().getString(ARG_PARAM1);
            secondParam = getArguments().getString(ARG_PARAM2);
        }
        // Needed so onCreateOptionsMenu is called to hide the search actions.
        setHasOptionsMenu(true);

        darkMode = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("darkmode_active",false);

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        try{
            if( menu.findItem(R.id.action_search) != null ) {

                MenuItem searchItem = menu.findItem(R.id.action_search);
                MenuItem searchCat = menu.findItem(R.id.action_search_category);
                searchItem.setVisible(false);
                searchCat.setVisible(false);

            }

        }catch(Exception e){
            e.printStackTrace();
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstance){
        rootView = inflater.inflate(R.layout.fragment_menu_support,container,false);
        return rootView;
    }



    public interface SupportFragmentListener{
    }
}
