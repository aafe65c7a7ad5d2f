/*
 * Switches the search to all quotes when its radio button is tapped. It stores "all" as
 * search_settings, changes the hint, refills visibleAllQuotes from allQuotes, puts allAdapter on
 * the list and reapplies the last query through filterQuotes, which then reads the new setting. It
 * ends by dismissing the fragment's shareDialog, which at that moment holds the search-settings
 * dialog.
 */
package com.brarizo.deutschewitzexxl;

import air.com.nwg.deutscheWitze.R;

import android.view.View;
import android.widget.SimpleAdapter;

import java.util.HashMap;

//Searchoption All ausgewaehlt
class SearchAllListener implements View.OnClickListener {
    final SearchSettingsListener listener;

    SearchAllListener(SearchSettingsListener listener) {

        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        listener.fragment.prefs.edit().putString("search_settings", "all").commit();

        listener.searchView.setQueryHint(listener.fragment.getString(R.string.search_all));

        listener.fragment.visibleAllQuotes.clear();

        for (int j=0; j<listener.fragment.allQuotes.size(); j++){

            listener.fragment.visibleAllQuotes.add((HashMap)listener.fragment.allQuotes.get(j));
        }

        listener.fragment.listView.setAdapter(listener.fragment.allAdapter);

        if(listener.fragment.allAdapter != null) ((SimpleAdapter)(listener.fragment.allAdapter)).notifyDataSetChanged();

        listener.fragment.filterQuotes(listener.fragment.lastQuery);

        //Dialog der Suchoptionen schliessen
        listener.fragment.shareDialog.dismiss();
    }
}
