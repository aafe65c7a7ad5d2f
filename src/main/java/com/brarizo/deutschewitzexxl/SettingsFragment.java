/*
 * Settings screen whose three controls take their initial state from the default
 * SharedPreferences. On a change, each writes the new value back with apply() and then calls the
 * hosting MainActivity. The push switch schedules or cancels the daily reminder, the dark mode
 * switch restarts the activity, and the language group hands the chosen code to changeLanguage.
 * The host has to be a MainActivity because onCreateView casts getActivity() to it.
 */
package com.brarizo.deutschewitzexxl;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RadioGroup;

import androidx.fragment.app.Fragment;

import air.com.nwg.deutscheWitze.R;

/**
 * Settings screen (id 62): daily reminder on/off (push_active), dark mode (darkmode_active) and
 * the language (user_lang "de" or "en"). Dark mode and language take effect through a restart of
 * MainActivity.
 */
public class SettingsFragment extends Fragment {

    public SettingsFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu is not called for the fragment and the search items
        // would stay visible.
        setHasOptionsMenu(true);
    }

    /**
     * Like the other screens without a list, this one hides both search entries.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Only action_search is checked for null; when it exists, action_search_category is hidden
        // along with it.
        if (menu.findItem(R.id.action_search) != null) {
            menu.findItem(R.id.action_search).setVisible(false);
            menu.findItem(R.id.action_search_category).setVisible(false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings, container, false);
        // The cast throws if the host is not a MainActivity; all three listeners below keep this
        // reference.
        final MainActivity mainActivity = (MainActivity) getActivity();
        final SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(mainActivity.getApplicationContext());

        // Same default and delay as MainActivity.onResume.
        CompoundButton pushSwitch = view.findViewById(R.id.settings_push_switch);
        pushSwitch.setChecked(sharedPrefs.getBoolean("push_active", true));
        pushSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                // Stored before MainActivity is called, so the preference already matches the
                // switch when the reminder is scheduled or cancelled.
                sharedPrefs.edit().putBoolean("push_active", isChecked).apply();
                if (isChecked) {
                    // 24 * 60 * 60 * 1000 = 86,400,000 ms, one day from now.
                    mainActivity.scheduleNotification(24 * 60 * 60 * 1000);
                } else {
                    mainActivity.cancelNotification();
                }
            }
        });

        CompoundButton darkModeSwitch = view.findViewById(R.id.settings_darkmode_switch);
        darkModeSwitch.setChecked(sharedPrefs.getBoolean("darkmode_active", false));
        darkModeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                sharedPrefs.edit().putBoolean("darkmode_active", isChecked).apply();
                // apply() updates the in-memory preferences at once, so a read made after the
                // restart already sees the new value.
                mainActivity.restartActivity();
            }
        });

        // Every language but English uses the German resources and asset.
        RadioGroup languageGroup = view.findViewById(R.id.settings_lang_group);
        // Any stored value other than "en", the default "de" included, checks the German button;
        // for example "fr" shows German.
        languageGroup.check(sharedPrefs.getString("user_lang", "de").equals("en")
                ? R.id.settings_lang_en : R.id.settings_lang_de);
        languageGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Any checkedId other than the English button, including -1 when the group is
                // cleared, stores "de".
                String lang = checkedId == R.id.settings_lang_en ? "en" : "de";
                sharedPrefs.edit().putString("user_lang", lang).apply();
                mainActivity.changeLanguage(lang);
            }
        });
        return view;
    }

    /**
     * Implemented by MainActivity, which hosts this screen.
     */
    public interface OnFragmentInteractionListener {
    }
}
