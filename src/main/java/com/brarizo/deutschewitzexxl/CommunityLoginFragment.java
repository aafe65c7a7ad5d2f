package com.brarizo.deutschewitzexxl;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.HashMap;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import air.com.nwg.deutscheWitze.R;
import app.ui.JsonParser;
import ui.AsyncWorker;

/**
 * Community login form. MainActivity returns it for the community ids 52 to 55 while no
 * community_token is stored, under the id that was requested. A successful login stores the token
 * and the user name and then shows the requested screen itself, because selecting the same drawer
 * id again does nothing. An unknown user name is registered by the server with the given password.
 */
public class CommunityLoginFragment extends Fragment {
    // the fragment initialization parameters
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String firstParam;
    private String secondParam;
    /**
     * The screen id MainActivity pushed onto fragmentIds for this login screen; it is shown again
     * after the login.
     */
    private int requestedId = 52;
    /**
     * Non-null while a login request is running; another tap on the button is ignored until
     * handleResult clears it.
     */
    private LoginTask loginTask = null;
    private View rootView;
    private EditText usernameEdit;
    private EditText passwordEdit;
    private Button loginBtn;
    private TextView messageTxt;
    private OnLoginListener listener;

    public CommunityLoginFragment() {
        // Required empty public constructor
    }

    public static CommunityLoginFragment newInstance(String param1, String param2) {
        CommunityLoginFragment fragment = new CommunityLoginFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            listener = (OnLoginListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement OnLoginListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            firstParam = getArguments().getString(ARG_PARAM1);
            secondParam = getArguments().getString(ARG_PARAM2);
        }
        setHasOptionsMenu(true);

        // getFragmentForId pushes the requested id just before it returns this screen.
        MainActivity mainActivity = (MainActivity) getActivity();
        if (mainActivity.fragmentIds.size() > 0) {
            requestedId = mainActivity.fragmentIds.get(mainActivity.fragmentIds.size() - 1);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        try {
            if (menu.findItem(R.id.action_search) != null) {
                MenuItem searchItem = menu.findItem(R.id.action_search);
                MenuItem searchCategoryItem = menu.findItem(R.id.action_search_category);
                searchItem.setVisible(false);
                searchCategoryItem.setVisible(false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_community_login, container, false);
        usernameEdit = (EditText) rootView.findViewById(R.id.login_username_et);
        passwordEdit = (EditText) rootView.findViewById(R.id.login_password_et);
        loginBtn = (Button) rootView.findViewById(R.id.login_btn);
        messageTxt = (TextView) rootView.findViewById(R.id.login_message_txt);

        loginBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AddJokeFragment.hideKeyboard(getActivity());
                if (loginTask != null) {
                    return;
                }

                loginTask = new LoginTask();
                loginTask.executeWithParams(new String[]{usernameEdit.getText().toString(), passwordEdit.getText().toString()});
            }
        });

        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    /**
     * Posts user name and password to login.php. The server checks empty fields and the password
     * and answers with a message for them.
     */
    class LoginTask extends AsyncWorker {
        JsonParser client = new JsonParser();

        @Override
        protected void onPreExecute() {
            loginBtn.setEnabled(false);
            messageTxt.setText("");
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            return login((String[]) objects);
        }

        @Override
        protected void onPostExecute(Object result) {
            handleResult((JSONObject) result);
        }

        protected JSONObject login(String... params) {
            try {
                HashMap<String, String> postParams = new HashMap<String, String>();
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
                if (!prefs.contains("user_lang")) {
                    String lang = Locale.getDefault().getLanguage();
                    prefs.edit().putString("user_lang", lang).apply();
                }

                postParams.put("pk", "YOUR_COMMUNITY_PK");
                postParams.put("username", params[0]);
                postParams.put("password", params[1]);
                postParams.put("user_lang", prefs.getString("user_lang", "novalue"));
                postParams.put("os_type", "android");

                JSONObject json = client.request("https://api.example/DeutscheWitze/php/mobile/community/login.php", "POST", postParams);
                if (json != null) {
                    Log.d("JSON result", json.toString());
                    return json;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        protected void handleResult(JSONObject json) {
            int success = 0;
            String message = "";
            String token = "";
            String username = "";

            if (json != null) {
                try {
                    success = json.getInt("success");
                    message = json.getString("message");
                    if (success == 1) {
                        token = json.getString("community_token");
                        username = json.getString("community_username");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    success = 0;
                }
            }

            loginTask = null;
            if (getActivity() == null) return;
            loginBtn.setEnabled(true);

            if (success == 1) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
                prefs.edit().putString("community_token", token).putString("community_username", username).apply();

                // The login screen's own entry is replaced by the requested screen, which
                // getFragmentForId pushes again; this screen is removed from the container.
                MainActivity mainActivity = (MainActivity) getActivity();
                if (mainActivity.fragmentIds.size() > 0) {
                    mainActivity.fragmentIds.remove(mainActivity.fragmentIds.size() - 1);
                    mainActivity.fragmentTitles.remove(mainActivity.fragmentTitles.size() - 1);
                }
                getParentFragmentManager().beginTransaction().remove(CommunityLoginFragment.this).commit();
                mainActivity.currentFragment = null;
                mainActivity.showFragment(mainActivity.getFragmentForId(requestedId), requestedId);
                mainActivity.updateTitle();
            } else {
                // A server message wins; without one there was no usable response.
                if (!message.equals("")) {
                    messageTxt.setText(message);
                } else {
                    messageTxt.setText(R.string.no_internet_conn);
                }
            }
        }
    }

    /**
     * This interface must be implemented by activities that contain this fragment.
     */
    public interface OnLoginListener {
    }
}
