/*
 * Opens the search-scope dialog from the search-category menu item. It builds the dialog into the
 * fragment's shareDialog field and recolours it in dark mode. It wires the OK button and the two
 * radio buttons to SearchDialogOkListener, SearchAllListener and SearchCategoryListener, each of
 * which holds this listener to reach the fragment and the SearchView. After show(), the radio
 * button matching the stored search_settings is checked.
 */
package com.brarizo.deutschewitzexxl;

import air.com.nwg.deutscheWitze.R;

import android.app.Dialog;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.RadioButton;

import androidx.appcompat.widget.SearchView;

class SearchSettingsListener  implements MenuItem.OnMenuItemClickListener {
    /**
     * Read by the three click listeners through their listener field.
     */
    final QuoteCategoryFragment fragment;
    final SearchView searchView;

    SearchSettingsListener(QuoteCategoryFragment fragment, SearchView searchView) {

        this.fragment = fragment;
        this.searchView = searchView;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        fragment.shareDialog = new Dialog(fragment.getContext());
        fragment.shareDialog.setContentView(R.layout.search_settings_dialog);
        fragment.shareDialog.setTitle(fragment.getString(R.string.search_txt1));

        if(fragment.darkMode) {
            RadioButton rb1 = (RadioButton) fragment.shareDialog.findViewById(R.id.radio_search_all);
            RadioButton rb2 = (RadioButton) fragment.shareDialog.findViewById(R.id.radio_search_cat);

            fragment.shareDialog.getWindow().setBackgroundDrawableResource(R.color.md_black_1000);

            fragment.shareDialog.findViewById(R.id.searchSettingsMainWrapper).setBackgroundColor(Color.parseColor("#000000"));
            fragment.shareDialog.findViewById(R.id.searchCategory).setBackgroundColor(Color.parseColor("#000000"));

            rb1.setTextColor(Color.parseColor("#FFFFFF"));
            rb2.setTextColor(Color.parseColor("#FFFFFF"));

            // Disabled radio buttons get a light grey tint and enabled ones blue. The first
            // matching state spec wins, so the negated enabled state has to come first.
            ColorStateList colorStateList = new ColorStateList(
                    new int[][]{

                            new int[]{-android.R.attr.state_enabled},
                            new int[]{android.R.attr.state_enabled},
                    },
                    new int[]{

                            Color.parseColor("#CCCCCC"),
                            Color.BLUE //enabled
                    }
            );
            rb1.setButtonTintList(colorStateList);
            rb1.invalidate();

            rb2.setButtonTintList(colorStateList);
            rb2.invalidate();
        }

        Button dialogSearchButtonOK = (Button) fragment.shareDialog.findViewById(R.id.dialogSearchButtonOK);
        // if button is clicked, close the custom dialog
        dialogSearchButtonOK.setOnClickListener(new SearchDialogOkListener(this));

        fragment.shareDialog.show();

        final RadioButton rb1 = (RadioButton) fragment.shareDialog.findViewById(R.id.radio_search_all);
        rb1.setOnClickListener(new SearchAllListener(this));

        final RadioButton rb2 = (RadioButton) fragment.shareDialog.findViewById(R.id.radio_search_cat);
        rb2.setOnClickListener(new SearchCategoryListener(this));

        String searchSettings = fragment.prefs.getString("search_settings", "cat");

        // Any value other than "cat" checks the all-quotes button. Checking from code does not
        // fire the OnClickListeners, so opening the dialog switches nothing.
        if(searchSettings.equals("cat")) {
            rb2.setChecked(true);
        }else {
            rb1.setChecked(true);
        }
        // Returning false does not consume the click, so the menu carries on with its normal
        // handling.
        return false;
    }
}
