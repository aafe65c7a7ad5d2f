/*
 * Switches the search back to the category when its radio button is tapped. It stores "cat", sets
 * the category hint, refills visibleCategoryQuotes from categoryQuotes, shows categoryAdapter and
 * reapplies lastQuery. The commit comes first because filterQuotes reads search_settings to choose
 * its list. The settings dialog is closed through the shared shareDialog field.
 */
package com.brarizo.deutschewitzexxl;

import air.com.nwg.deutscheWitze.R;

import android.view.View;
import android.widget.SimpleAdapter;

import java.util.HashMap;

//Searchoption Category ausgewaehlt
class SearchCategoryListener implements View.OnClickListener {
    final SearchSettingsListener listener;

    SearchCategoryListener(SearchSettingsListener listener) {

        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        listener.fragment.prefs.edit().putString("search_settings", "cat").commit();

        listener.searchView.setQueryHint(listener.fragment.getString(R.string.search_category));

        listener.fragment.visibleCategoryQuotes.clear();

        for (int j=0; j<listener.fragment.categoryQuotes.size(); j++){

            listener.fragment.visibleCategoryQuotes.add((HashMap)listener.fragment.categoryQuotes.get(j));
        }

        listener.fragment.listView.setAdapter(listener.fragment.categoryAdapter);

        if(listener.fragment.categoryAdapter != null) ((SimpleAdapter)(listener.fragment.categoryAdapter)).notifyDataSetChanged();

        listener.fragment.filterQuotes(listener.fragment.lastQuery);

        //Dialog der Suchoptionen schliessen
        listener.fragment.shareDialog.dismiss();
    }
}
