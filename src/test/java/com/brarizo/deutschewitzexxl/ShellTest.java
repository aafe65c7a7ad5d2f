/*
 * Launches MainActivity under Robolectric with German qualifiers and checks the opening screen: 63
 * drawer entries, an action bar title equal to the first category string, and a joke list holding
 * exactly that category's entries from the app's own JSON.
 */
package com.brarizo.deutschewitzexxl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

import air.com.nwg.deutscheWitze.R;

/** The start, the drawer and the screens MainActivity joins. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "de")
public class ShellTest {

    @Test
    public void startShowsDrawerAndFirstCategory() throws Exception {
        MainActivity activity = AppDriver.launch(null);
        assertEquals(63, activity.navigationDrawer.drawerListView.getCount());
        String category = activity.getString(R.string.category_change_fragment_txt1);
        assertEquals(category, activity.getSupportActionBar().getTitle().toString());

        ListView list = activity.findViewById(R.id.listSprueche);
        AppDriver.await(() -> list.getCount() > 0, 3000);
        JSONArray all = new JSONObject(activity.readSpruecheJson()).getJSONObject("data").getJSONArray("sprueche");
        int expected = 0;
        // The expected count comes from the same JSON the activity reads, so it follows the data
        // file rather than a fixed number.
        for (int i = 0; i < all.length(); i++) {
            if (all.getJSONObject(i).getString("kategorie").equals(category)) expected++;
        }
        assertTrue(expected > 0);
        assertEquals(expected, list.getCount());
        List<String> shown = AppDriver.texts(list);
        // This holds only while the data file's first joke belongs to this category; on failure
        // the message lists the shown texts.
        assertTrue(shown.toString(), shown.contains(all.getJSONObject(0).getString("spruch")));
    }
}
