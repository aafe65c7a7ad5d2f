package com.brarizo.deutschewitzexxl;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import air.com.nwg.deutscheWitze.R;

/**
 * The navigation drawer of fragment_main. A row's position is the screen id that
 * MainActivity.getFragmentForId takes (0 to 62); rows without a case there are headers or other
 * entries. The first category (id 2) is selected when the drawer is set up.
 */
public class NavigationDrawerFragment extends Fragment {

    /**
     * Remembers the checked row when the activity is re-created.
     */
    private static final String STATE_SELECTED_POSITION = "selected_navigation_drawer_position";

    public ListView drawerListView;
    private NavigationDrawerCallbacks callbacks;
    private ActionBarDrawerToggle drawerToggle;
    private DrawerLayout drawerLayout;
    private View fragmentContainerView;
    private int currentSelectedPosition = 2;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            callbacks = (NavigationDrawerCallbacks) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement NavigationDrawerCallbacks");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        if (savedInstanceState != null) {
            currentSelectedPosition = savedInstanceState.getInt(STATE_SELECTED_POSITION);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
        drawerListView = view.findViewById(R.id.navList);
        drawerListView.setAdapter(new ArrayAdapter<>(getContext(),
                android.R.layout.simple_list_item_activated_1,
                getResources().getStringArray(R.array.nav_drawer_items)));
        drawerListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        drawerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View row, int position, long id) {
                selectItem(position);
            }
        });
        drawerListView.setItemChecked(currentSelectedPosition, true);
        return view;
    }

    /**
     * Called by MainActivity once its layout is set. fragmentId is the drawer view in drawerLayout;
     * the home button of the action bar opens and closes it. Then the first screen (or the one
     * checked before a re-creation) is selected; this comes after MainActivity has stored its
     * default title, so the screen's title is the one shown.
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout) {
        fragmentContainerView = getActivity().findViewById(fragmentId);
        this.drawerLayout = drawerLayout;

        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        // The app menu is left out while the drawer is open (MainActivity.onCreateOptionsMenu).
        drawerToggle = new ActionBarDrawerToggle(getActivity(), drawerLayout,
                R.string.navigation_drawer_open, R.string.navigation_drawer_close) {
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                getActivity().invalidateOptionsMenu();
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                getActivity().invalidateOptionsMenu();
            }
        };
        drawerLayout.addDrawerListener(drawerToggle);
        drawerToggle.syncState();
        selectItem(currentSelectedPosition);
    }

    public boolean isDrawerOpen() {
        return drawerLayout != null && fragmentContainerView != null
                && drawerLayout.isDrawerOpen(fragmentContainerView);
    }

    /**
     * Checks the row, closes the drawer and tells MainActivity, which shows screen id position.
     */
    public void selectItem(int position) {
        currentSelectedPosition = position;
        if (drawerListView != null) {
            drawerListView.setItemChecked(position, true);
        }
        if (drawerLayout != null && fragmentContainerView != null) {
            drawerLayout.closeDrawer(fragmentContainerView);
        }
        if (callbacks != null) {
            callbacks.onNavigationDrawerItemSelected(position);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (drawerToggle != null && drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_SELECTED_POSITION, currentSelectedPosition);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        callbacks = null;
    }

    /**
     * Implemented by the activity that holds the drawer.
     */
    public interface NavigationDrawerCallbacks {
        /**
         * Called when a row is selected; position is the screen id.
         */
        void onNavigationDrawerItemSelected(int position);
    }
}
