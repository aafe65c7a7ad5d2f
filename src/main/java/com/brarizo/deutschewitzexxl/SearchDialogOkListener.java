/*
 * Closes the search-settings dialog, reached through the fragment's shareDialog field, when its OK
 * button is tapped.
 */
package com.brarizo.deutschewitzexxl;

import android.view.View;

//Dialog Button KLICK OK in Suchoptionen
class SearchDialogOkListener implements View.OnClickListener {
    final SearchSettingsListener listener;

    SearchDialogOkListener(SearchSettingsListener listener) {

        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        listener.fragment.shareDialog.dismiss();
    }
}
