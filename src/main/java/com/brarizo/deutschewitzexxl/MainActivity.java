/*
 * Runs the app's single-activity UI: the navigation drawer passes numeric ids that
 * getFragmentForId turns into fragments and showFragment swaps into the container, while the
 * parallel lists fragmentIds and fragmentTitles hold the history that onBackPressed replays. Ads
 * sit behind the UMP consent flow: requestConsentInfo loads a form through ConsentInfoCallback,
 * which ends in initAds, and each banner or interstitial load first checks the remove_ads flag and
 * the IABTCF strings in default SharedPreferences. The chosen language is kept as user_lang and
 * applied in attachBaseContext before onCreate builds text-to-speech and the views. A daily
 * notification is rescheduled through AlarmManager on every resume.
 */
package com.brarizo.deutschewitzexxl;

import android.Manifest;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.text.Html;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuItemCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import air.com.nwg.deutscheWitze.R;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.ump.ConsentForm;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;
import com.brarizo.deutschewitzexxl.util.BillingDataSource;

import app.ui.CommunityInvitationDialog;
import app.ui.RateAppDialog;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity
        implements
        NavigationDrawerFragment.NavigationDrawerCallbacks,
        QuoteCategoryFragment.InteractionListener,
        GallowsLinkFragment.GallowsFragmentListener,
        ShareImageFragment.OnFragmentInteractionListener,
        SupportFragment.SupportFragmentListener,
        OwnSayingsFragment.OnFragmentInteractionListener,
        SettingsFragment.OnFragmentInteractionListener,
        JokeOfTheDayFragment.JokeOfTheDayListener,
        menuGeschichte.OnFragmentInteractionListener,
        CommunityLoginFragment.OnLoginListener,
        CommunityJokesFragment.CommunityFragmentListener,
        AddJokeFragment.OnFragmentInteractionListener,
        CommunityProfileFragment.ProfileFragmentListener,
        CommunityWitzDetailsFragment.OnFragmentInteractionListener,
        TextToSpeech.OnInitListener {

    /**
     * Product passed to launchBillingFlow; the same id is listed in productIds so
     * BillingDataSource is set up with it.
     */
    private static String removeAdsProductId = "com.brarizo.removeadswitze";
    /**
     * These three arrays are handed to BillingDataSource.getInstance in onCreate; subscriptionIds
     * and extraProductIds hold no ids.
     */
    final static String[] productIds = new String[]{
            "com.brarizo.removeadswitze"
    };
    final static String[] subscriptionIds = new String[]{
            // put your subscription ids here
    };
    final static String[] extraProductIds = new String[]{
            // put your extra product ids here for iap that is not subscription
    };

    /**
     * Created in loadBannerAdIfConsented and added to adContainer; null before that and after
     * setRemoveAds, initAds or onDestroy tear it down.
     */
    private AdView bannerAd;
    /**
     * Set only by the load callback in loadInterstitial; null means nothing is ready, in which
     * case showInterstitial starts a load instead of showing.
     */
    private InterstitialAd interstitialAd;

    /**
     * Fragment managing the behaviors, interactions and presentation of the navigation drawer.
     */
    public NavigationDrawerFragment navigationDrawer;
    /**
     * Parsed once in onCreate from the asset file that readSpruecheJson picks by user_lang; stays
     * null if parsing throws JSONException.
     */
    public JSONObject spruecheJson;
    /**
     * Assigned in requestConsentInfo; initAds may call reset on it, so requestConsentInfo must
     * have run before initAds is reached.
     */
    ConsentInformation consentInfo;
    ConsentForm consentForm;
    /**
     * Both dialog flags are computed in initViews and cleared after their dialog is offered once
     * from onNavigationDrawerItemSelected, so each dialog is offered at most once per activity
     * instance.
     */
    public boolean rateDialogDue;
    public boolean invitationDialogDue;
    public FrameLayout adContainer;
    /**
     * Used to store the last screen title. For use in {@link #updateTitle()}.
     */
    public CharSequence title;
    /**
     * Lets onNavigationDrawerItemSelected check only the first selection for a fragment already
     * restored into the container.
     */
    boolean firstFragmentShown;
    private TextToSpeech textToSpeech;
    /**
     * Set by onInit; true only after a language was accepted by the engine. onPause stops speech
     * only when it is true.
     */
    public boolean ttsReady;
    private BillingDataSource billingDataSource;
    /**
     * -1 means nothing has been shown yet, which onNavigationDrawerItemSelected treats as always
     * different from the selected id.
     */
    private int currentFragmentId = -1;
    /**
     * Parallel history lists: every getFragmentForId call that returns a fragment appends one id
     * and one title, so both lists stay the same length and index i of one matches index i of the
     * other.
     */
    public ArrayList<Integer> fragmentIds = new ArrayList<>();
    public ArrayList<String> fragmentTitles = new ArrayList<>();
    /**
     * Passed as arguments when ids 9552 and 9553 are built; callers must set them before asking
     * for those fragments.
     */
    public String communityId = "-1";
    public String profileId = "-1";
    /**
     * The fragment showFragment last put on screen; it is hidden or removed by the next
     * showFragment call and restored from the saved state in onCreate.
     */
    public Fragment currentFragment = null;
    /**
     * Ids 52 to 54 whose fragments have been created once; their instances are kept and hidden
     * instead of removed when another fragment is shown.
     */
    public ArrayList<Integer> loadedFragmentIds = new ArrayList<>();
    InputStream assetStream;
    /**
     * Cached instances for ids 52, 53 and 54, reused by getFragmentForId once the id is in
     * loadedFragmentIds.
     */
    private Fragment newestFragment = null;
    private Fragment popularFragment = null;
    private Fragment queueFragment = null;
    /**
     * Time of the last back press that showed the leave toast; a second press within 5000 ms of it
     * closes the activity.
     */
    private long lastBackPressTime;
    /**
     * Set in onCreate from launch extras and acted on in initViews, which opens id 49 or id 9552
     * once the views exist.
     */
    private boolean witzOfDayRequested = false;
    private boolean communityRequested = false;
    private int communityIdValue = -1;
    private boolean darkModeActive = false;
    /**
     * Guards the layout listener in loadBannerAdIfConsented so a banner is requested once per
     * layout wait; initAds clears it before asking for a reload.
     */
    public boolean adsRequested = false;
    /**
     * Height in dp of the last adaptive banner size, set in loadBannerAd.
     */
    public int adHeight = 0;
    /**
     * Set by the first initAds call whatever its outcome; later calls take the reload path and the
     * settings menu uses it to tell whether ads were started.
     */
    private boolean adsInitialized = false;

    /**
     * Notification permission (Android 13+)
     */
    private final ActivityResultLauncher<String> notificationPermissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), result -> onNotificationPermissionResult(result));

    private void loadBannerAd() {
        // An AdView's ad unit id can be set only once, so the empty-id check limits each AdView to
        // one setup; loadBannerAdIfConsented always supplies a fresh AdView before calling here.
        if (bannerAd.getAdUnitId() == null || bannerAd.getAdUnitId().equals("")) {
            bannerAd.setAdUnitId(getString(R.string.banner_ad_unit_id));
            // buildAdSize reads adContainer's width, which is why callers wait for a layout pass
            // before loading.
            final AdSize adSize = buildAdSize();
            bannerAd.setAdSize(adSize);
            adHeight = adSize.getHeight();
            AdRequest adRequest;
            // Without the purposes hasPersonalizedConsent requires, the request carries the npa
            // extra so AdMob serves non-personalized ads; otherwise a plain request is built.
            if (!hasPersonalizedConsent(getApplicationContext())) {
                Bundle extras = new Bundle();
                extras.putString("npa", "1");
                adRequest = new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, extras).build();
            } else {
                adRequest = new AdRequest.Builder().build();
            }
            bannerAd.setBackgroundColor(Color.TRANSPARENT);
            bannerAd.loadAd(adRequest);
            // The listener callbacks have empty bodies, so banner load failures and clicks have no
            // effect on app state.
            bannerAd.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                }

                @Override
                public void onAdFailedToLoad(LoadAdError loadAdError) {
                }

                @Override
                public void onAdLoaded() {
                }

                @Override
                public void onAdClicked() {
                }

                @Override
                public void onAdOpened() {
                }
            });
            bannerAd.loadAd(adRequest);
        }
    }

    private void initViews() {
        // Inflation must happen before the drawer and ad container are looked up; onCreate calls
        // this only after the intent extras have set the request flags read below.
        setContentView(R.layout.fragment_main);
        adContainer = findViewById(R.id.ad_view_container);

        navigationDrawer =
                (NavigationDrawerFragment)
                        getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        title = getTitle();
        DrawerLayout drawerLayout = findViewById(R.id.drawer_layout);
        // The drawer fragment comes from the layout, so setUp needs both its id and the
        // DrawerLayout that was just inflated.
        navigationDrawer.setUp(
                R.id.navigation_drawer,
                drawerLayout);
        rateDialogDue = RateAppDialog.shouldShowRateDialog(this);
        invitationDialogDue = CommunityInvitationDialog.shouldShowInvitationDialog(this);
        if (witzOfDayRequested) {
            // Id 49 builds JokeOfTheDayFragment; the same number is used as the drawer list
            // position to check.
            showFragment(getFragmentForId(49), 49);
            navigationDrawer.drawerListView.setItemChecked(49, true);
        }
        if (communityRequested) {
            // communityId must be set before getFragmentForId, because case 9552 passes it to
            // CommunityWitzDetailsFragment; an extra that failed to parse arrives here as "-1".
            communityId = String.valueOf(communityIdValue);
            showFragment(getFragmentForId(9552), 9552);
        }
        // The dark theme was already chosen before super.onCreate; these calls also paint the
        // drawer, list and action bar black and write the title in white HTML.
        if (darkModeActive) {
            ListView navList = findViewById(R.id.navList);
            drawerLayout.setBackgroundColor(Color.parseColor("#000000"));
            if (navList != null) {
                navList.setBackgroundColor(Color.parseColor("#000000"));
            }
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#000000")));
            setTitle(Html.fromHtml("<font color=\"white\">" + getString(R.string.app_name) + "</font>"));
        }
    }

    private void showNotificationRationale() {
        // Shown when the system says a rationale is due; only the positive button launches the
        // permission request, the negative one closes the dialog without a request.
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.fcm_txt_1))
                .setMessage(getString(R.string.fcm_txt_2))
                .setPositiveButton(
                        getString(R.string.fcm_txt_3),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                notificationPermissionLauncher.launch(
                                        Manifest.permission.POST_NOTIFICATIONS);
                            }
                        })
                .setNegativeButton(getString(R.string.fcm_txt_4), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .show();
    }

    /**
     * Runs from attachBaseContext before onCreate. On first use user_lang is "novalue", so the
     * system language is stored and used; Locale.setDefault then makes later Locale.getDefault()
     * calls, including the one in onCreate, report the chosen language.
     */
    private Context wrapContextLocale(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        String lang = sp.getString("user_lang", "novalue");
        String sysLang = Locale.getDefault().getLanguage();
        if (lang.equals("novalue")) {
            sp.edit().putString("user_lang", sysLang).apply();
            lang = sysLang;
        }
        Locale targetLocale = new Locale(lang);
        Locale.setDefault(targetLocale);
        // From API 24 a new configuration context carries the locale; older versions change the
        // existing resources in place and return the same context.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return createLocalizedContext(context, targetLocale);
        } else {
            return updateLegacyLocale(context, targetLocale);
        }
    }

    private Context createLocalizedContext(Context context, Locale locale) {
        Configuration config = context.getResources().getConfiguration();
        config.setLocale(locale);
        return context.createConfigurationContext(config);
    }

    private Context updateLegacyLocale(Context context, Locale locale) {
        Resources resources = context.getResources();
        Configuration config = resources.getConfiguration();
        config.locale = locale;
        resources.updateConfiguration(config, resources.getDisplayMetrics());
        return context;
    }

    final void requestNotificationPermission() {
        // Below API 33 notifications need no runtime permission, so nothing happens; an already
        // granted permission also skips both the rationale and the request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                if (shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)) {
                    showNotificationRationale();
                } else {
                    notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
                }
            }
        }
    }

    private void onNotificationPermissionResult(Boolean granted) {
        // Only a denial gives feedback; a grant is silent.
        if (!granted) {
            Toast.makeText(this, getString(R.string.fcm_txt_5), Toast.LENGTH_LONG).show();
        }
    }

    private AdSize buildAdSize() {
        // Width comes from the laid-out container; if it is still 0 the whole window width is used
        // instead. Dividing pixels by density gives dp, e.g. 1080 px at density 2.625 becomes 411
        // dp after the int cast, and that width picks the adaptive banner height for the current
        // orientation.
        float density = getResources().getDisplayMetrics().density;
        float adWidthPixels = adContainer.getWidth();
        if (adWidthPixels == 0) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                android.view.WindowMetrics metrics = getWindowManager().getCurrentWindowMetrics();
                Rect bounds = metrics.getBounds();
                adWidthPixels = bounds.width();
            } else {
                DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
                adWidthPixels = displayMetrics.widthPixels;
            }
        }
        int adWidth = (int) (adWidthPixels / density);
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    private Notification buildNotification(String title, String text) {
        // Channels exist only from API 26; creating a channel whose id already exists is allowed,
        // so calling this on every build is harmless, and the same id is set on the builder below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            CharSequence notificationChannelName = getString(R.string.notification_channel_title);
            String notificationChannelInfo = getString(R.string.notification_channel_desc);
            NotificationChannel mChannel = new NotificationChannel("dwitze_kanal_1", notificationChannelName, NotificationManager.IMPORTANCE_LOW);
            mChannel.setDescription(notificationChannelInfo);
            mChannel.enableLights(true);
            mChannel.setLightColor(Color.YELLOW);
            mChannel.enableVibration(true);
            mChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
            mNotificationManager.createNotificationChannel(mChannel);
        }

        Notification.Builder builder = new Notification.Builder(this);
        builder.setContentTitle(title);
        builder.setContentText(text);

        PendingIntent contentIntent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // The tap intent carries WitzDesTages=true, which onCreate turns into
            // witzOfDayRequested so the joke-of-the-day fragment opens. From API 23 FLAG_IMMUTABLE
            // is added, since newer platforms require a mutability flag; request code 0 with
            // FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes its extras.
            contentIntent = PendingIntent.getActivity(this, 0,
                    new Intent(getApplicationContext(), MainActivity.class).putExtra("WitzDesTages", "true"),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } else {
            contentIntent = PendingIntent.getActivity(this, 0,
                    new Intent(getApplicationContext(), MainActivity.class).putExtra("WitzDesTages", "true"),
                    PendingIntent.FLAG_UPDATE_CURRENT);
        }
        builder.setContentIntent(contentIntent);

        builder.setSmallIcon(notificationIconRes());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setChannelId("dwitze_kanal_1");
        }
        // The accent colour tints the small icon and header on versions that support notification
        // colour.
        builder.setColor(ContextCompat.getColor(this, R.color.md_yellow_500));

        return builder.build();
    }

    private int notificationIconRes() {
        return R.drawable.pushicon_silhouette;
    }

    /**
     * Positions are 1-based into a string of '0' and '1' characters. For "1011", purpose 3 reads
     * charAt(2) and is true; purpose 5 exceeds the length of 4 and is false. A null or empty
     * string yields false for any id; purposeId must be at least 1.
     */
    private boolean hasConsentAt(String consentString, int purposeId) {
        if (consentString == null) return false;
        return consentString.length() >= purposeId && consentString.charAt(purposeId - 1) == '1';
    }

    /**
     * Every listed purpose must have its consent bit set; once they all pass, the vendor consent
     * flag alone decides the result, so an empty list returns that flag.
     */
    private boolean hasAllPurposes(List<Integer> purposeIds, String consentString, boolean hasVendorConsent) {
        for (Integer purposeId : purposeIds) {
            if (!this.hasConsentAt(consentString, purposeId)) {
                return false;
            }
        }

        return hasVendorConsent;
    }

    /**
     * Each purpose passes through either a legitimate-interest bit plus vendor legitimate
     * interest, or a consent bit plus vendor consent. The loop returns false at the first purpose
     * that passes neither way and true once the iterator is exhausted, so an empty list returns
     * true. Example: purpose 7 with consent bit '0' but interest bit '1' and
     * hasVendorLegitimateInterests true passes.
     */
    private boolean hasAllConsentsOrInterests(List<Integer> purposeIds, String consentString, String legitimateInterestsString,
                                  boolean hasVendorConsent, boolean hasVendorLegitimateInterests) {
        Iterator<Integer> iter = purposeIds.iterator();

        int purposeId;
        boolean hasConsentOrLegitInterest;
        do {
            if (!iter.hasNext()) {
                return true;
            }

            purposeId = iter.next();
            hasConsentOrLegitInterest = (this.hasConsentAt(legitimateInterestsString, purposeId)
                    && hasVendorLegitimateInterests) || (this.hasConsentAt(consentString, purposeId)
                    && hasVendorConsent);
        } while (hasConsentOrLegitInterest);

        return false;
    }

    public boolean hasAdConsent(Context context) {
        // The IABTCF keys are the standard TCF values that the UMP SDK writes to default
        // SharedPreferences; a missing key becomes "", which makes every hasConsentAt check false
        // and the method return false.
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        String consentString = sharedPrefs.getString("IABTCF_PurposeConsents", "");
        String vendorConsentString = sharedPrefs.getString("IABTCF_VendorConsents", "");
        String vendorLITString = sharedPrefs.getString("IABTCF_VendorLegitimateInterests", "");
        String purposeLITString = sharedPrefs.getString("IABTCF_PurposeLegitimateInterests", "");
        // Vendor flags are read at position 755 of the vendor strings and reused for every purpose
        // below.
        boolean hasGoogleVendorConsent = hasConsentAt(vendorConsentString, 755);
        boolean hasGoogleVendorLIT = hasConsentAt(vendorLITString, 755);

        // Purposes that need consent
        List<Integer> purposes = new ArrayList<>();
        purposes.add(1);

        // Purposes that need consent or legitimate interest
        List<Integer> vendorPurposes = new ArrayList<>();
        vendorPurposes.add(2);
        vendorPurposes.add(7);
        vendorPurposes.add(9);
        vendorPurposes.add(10);

        // Purpose 1 must be consented outright, while 2, 7, 9 and 10 may rest on consent or
        // legitimate interest; both parts must hold.
        boolean hasBasicConsent = hasAllPurposes(purposes, consentString, hasGoogleVendorConsent);
        boolean hasConsentsOrInterests = hasAllConsentsOrInterests(vendorPurposes, consentString, purposeLITString,
                hasGoogleVendorConsent, hasGoogleVendorLIT);

        return hasBasicConsent && hasConsentsOrInterests;
    }

    /**
     * Uses the same inputs as hasAdConsent but also requires outright consent for purposes 3 and
     * 4; because its list contains purpose 1 and the same second list, a true result here implies
     * hasAdConsent is true as well.
     */
    public boolean hasPersonalizedConsent(Context context) {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        String consentString = sharedPrefs.getString("IABTCF_PurposeConsents", "");
        String vendorConsentString = sharedPrefs.getString("IABTCF_VendorConsents", "");
        String vendorLITString = sharedPrefs.getString("IABTCF_VendorLegitimateInterests", "");
        String purposeLITString = sharedPrefs.getString("IABTCF_PurposeLegitimateInterests", "");
        boolean hasGoogleVendorConsent = hasConsentAt(vendorConsentString, 755);
        boolean hasGoogleVendorLIT = hasConsentAt(vendorLITString, 755);

        // Purposes that need consent
        List<Integer> purposes = new ArrayList<>();
        purposes.add(1);
        purposes.add(3);
        purposes.add(4);

        // Purposes that need consent or legitimate interest
        List<Integer> vendorPurposes = new ArrayList<>();
        vendorPurposes.add(2);
        vendorPurposes.add(7);
        vendorPurposes.add(9);
        vendorPurposes.add(10);

        boolean hasBasicConsent = hasAllPurposes(purposes, consentString, hasGoogleVendorConsent);
        boolean hasConsentsOrInterests = hasAllConsentsOrInterests(vendorPurposes, consentString, purposeLITString,
                hasGoogleVendorConsent, hasGoogleVendorLIT);

        return hasBasicConsent && hasConsentsOrInterests;
    }

    public void cancelNotification() {
        // The intent is built like the one in scheduleNotification, with the same receiver and
        // request code 0; PendingIntent matching ignores extras, so this finds the scheduled alarm
        // and cancel removes it. Any exception from the cancel is only printed.
        Notification notification = buildNotification(getString(R.string.notification_title), getString(R.string.notification_desc));
        Intent notificationIntent = new Intent(this, NotificationPublisher.class);
        notificationIntent.putExtra(NotificationPublisher.NOTIFICATION_ID, 1);
        notificationIntent.putExtra(NotificationPublisher.NOTIFICATION, notification);
        PendingIntent pendingIntent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            pendingIntent = PendingIntent.getBroadcast(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } else {
            pendingIntent = PendingIntent.getBroadcast(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        try {
            alarmManager.cancel(pendingIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps a drawer or internal id to a fragment and, as a side effect, appends the id and its
     * title to the history lists and sets title. Only id 57 returns null, starting the purchase
     * flow and leaving history and title untouched; any id without a case, such as 0 or 24, gets
     * the default category fragment.
     */
    public Fragment getFragmentForId(int id) {
        Fragment fragment;
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        String communityToken = sharedPrefs.getString("community_token", "");

        switch (id) {
            case 3:
                // Ids 3 to 48 build category lists from their category string resource, numbered
                // one lower than the id; "Kategorie" is the argument key.
                fragment = QuoteCategoryFragment.newInstance("Kategorie", getString(R.string.category_change_fragment_txt2));
                fragmentIds.add(id);
                fragmentTitles.add(getString(R.string.main_app_bar_title_txt_2));
                title = getString(R.string.main_app_bar_title_txt_2);
                break;
            case 4:
                fragment = QuoteCategoryFragment.newInstance("Kategorie", getString(R.string.category_change_fragment_txt3));
                fragmentIds.add(id);
                fragmentTitles.add(getString(R.string.main_app_bar_title_txt_3));
                title = getString(R.string.main_app_bar_title_txt_3);
                break;
            case 5:
                fragment = QuoteCategoryFragment.newInstance("Kategorie", getString(R.string.category_change_fragment_txt4));
                fragmentIds.add(id);
                fragmentTitles.add(getString(R.string.main_app_bar_title_txt_4));
                title = getString(R.string.main_app_bar_title_txt_4);
                break;
            case 6:
                fragment = QuoteCategoryFragment.newInstance("Kategorie", getString(R.string.category_change_fragment_txt5));
                fragmentIds.add(id);
                fragmentTitles.add(getString(R.string.main_app_bar_title_txt_5));
                title = getString(R.string.main_app_bar_title_txt_5);
                break;
            case 7:
                fragment = QuoteCategoryFragment.newInstance("Kategorie", getString(R.string.category_change_fragment_txt6));
                fragmentIds.add(id);
                fragmentTitles.add(getString(R.string.main_app_bar_title_txt_6));
                title = getString(R.string.main_app_bar_title_txt_6);
                break;
            case 8:
                fragment = QuoteCategoryFragment.newInstance("Kategorie", getString(R.string.category_change_fragment_txt7));
                fragmentIds.add(id);
                fragmentTitles.add(getString(R.string.main_app_bar_title_txt_7));
                title = getString(R.string.main_app_bar_title_txt_7);
                break;
            case 9:
                fragment = QuoteCategoryFragment.newInstance("Kategorie", getString(R.string.category_change_fragment_txt8));
                fragmentIds.add(id);
                fragmentTitles.add(getString(R.string.main_app_bar_title_txt_8));
                title = getString(R.string.main_app_bar_title_txt_8);
                break;
            case 10:
                fragment = QuoteCategoryFragment.newInstance("Kategorie", getString(R.string.category_change_fragment_txt9));
                fragmentIds.add(id);
                fragmentTitles.add(getString(R.string.main_app_bar_title_txt_9));
                title = getString(R.string.main_app_bar_title_txt_9);
                break;
            case 11:
                fragment = QuoteCategoryFragment.newInstance("Kategorie", getString(R.string.category_change_fragment_txt10));
                fragmentIds.add(id);
                fragmentTitles.add(getString(R.string.main_app_bar_title_txt_10));
                title = getString(R.string.main_app_bar_title_txt_10);
                break;
            case 12:
                fragment = QuoteCategoryFragment.newInstance("Kategorie", getString(R.string.category_change_fragment_txt11));
                fragmentIds.add(id);
                fragmentTitles.add(getString(R.string.main_app_bar_title_txt_11));
                title = getString(R.string.main_app_bar_title_txt_11);
                break;
            case 13:
                fragment = QuoteCategoryFragment.newInstance("Kategorie", getString(R.string.category_change_fragment_txt12));
                fragmentIds.add(id);
                fragmentTitles.add(getString(R.string.main_app_bar_title_txt_12));
                title = getString(R.string.main_app_bar_title_txt_12);
                break;
            case 14:
                fragment = QuoteCategoryFragment.newInstance("Kategorie", getString(R.string.category_change_fragment_txt13));
                fragmentIds.add(id);
                fragmentTitles.add(getString(R.string.main_app_bar_title_txt_13));
                title = getString(R.string.main_app_bar_title_txt_13);
                break;
            case 15:
                fragment = QuoteCategoryFragment.newInstance("Kategorie", getString(R.string.category_change_fragment_txt14));
                fragmentIds.add(id);
                fragmentTitles.add(getString(R.string.main_app_bar_title_txt_14));
                title = getString(R.string.main_app_bar_title_txt_14);
                break;
            case 16:
                fragment = QuoteCategoryFragment.newInstance("Kategorie", getString(R.string.category_change_fragment_txt15));
                fragmentIds.add(id);
                fragmentTitles.add(getString(R.string.main_app_bar_title_txt_15));
                title = getString(R.string.main_app_bar_title_txt_15);
                break;
            case 17:
                fragment = QuoteCategoryFragment.newInstance("Kategorie", getString(R.string.category_change_fragment_txt16));
                fragmentIds.add(id);
                fragmentTitles.add(getString(R.string.main_app_bar_title_txt_16));
                title = getString(R.string.main_app_bar_title_txt_16);
                break;
            case 18:
                fragment = QuoteCategoryFragment.newInstance("Kategorie", getString(R.string.category_change_fragment_txt17));
                fragmentIds.add(id);
                fragmentTitles.add(getString(R.string.main_app_bar_title_txt_17));
                title = getString(R.string.main_app_bar_title_txt_17);
                break;
            case 19:
                fragment = QuoteCategoryFragment.newInstance("Kategorie", getString(R.string.category_change_fragment_txt18));
                fragmentIds.add(id);
                fragmentTitles.add(getString(R.string.main_app_bar_title_txt_18));
                title = getString(R.string.main_app_bar_title_txt_18);
                break;
            case 20:
                fragment = QuoteCategoryFragment.newInstance("Kategorie", getString(R.string.category_change_fragment_txt19));
                fragmentIds.add(id);
                fragmentTitles.add(getString(R.string.main_app_bar_title_txt_19));
                title = getString(R.string.main_app_bar_title_txt_19);
                break;
            case 21:
                fragment = QuoteCategoryFragment.newInstance("Kategorie", getString(R.string.category_change_fragment_txt20));
                fragmentIds.add(id);
                fragmentTitles.add(getString(R.string.main_app_bar_title_txt_20));
                title = getString(R.string.main_app_bar_title_txt_20);
                break;
            case 22:
                fragment = QuoteCategoryFragment.newInstance("Kategorie", getString(R.string.category_change_fragment_txt21));
                fragmentIds.add(id);
                fragmentTitles.add(getString(R.string.main_app_bar_title_txt_21));
                title = getString(R.string.main_app_bar_title_txt_21);
                break;
            case 23:
                fragment = QuoteCategoryFragment.newInstance("Kategorie", getString(R.string.category_change_fragment_txt22));
                fragmentIds.add(id);
                fragmentTitles.add(getString(R.string.main_app_bar_title_txt_22));
                title = getString(R.string.main_app_bar_title_txt_22);
                break;
            case 25:
                fragment = QuoteCategoryFragment.newInstance("Kategorie", getString(R.string.category_change_fragment_txt23));
                fragmentIds.add(id);
                fragmentTitles.add(getString(R.string.main_app_bar_title_txt_23));
                title = getString(R.string.main_app_bar_title_txt_23);
                break;
            case 26:
                fragment = QuoteCategoryFragment.newInstance("Kategorie", getString(R.string.category_change_fragment_txt24));
                fragmentIds.add(id);
                fragmentTitles.add(getString(R.string.main_app_bar_title_txt_24));
                title = getString(R.string.main_app_bar_title_txt_24);
                break;
            case 27:
                fragment = QuoteCategoryFragment.newInstance("Kategorie", getString(R.string.category_change_fragment_txt25));
                fragmentIds.add(id);
                fragmentTitles.add(getString(R.string.main_app_bar_title_txt_25));
                title = getString(R.string.main_app_bar_title_txt_25);
                break;
            case 28:
                fragment = QuoteCategoryFragment.newInstance("Kategorie", getString(R.string.category_change_fragment_txt26));
                fragmentIds.add(id);
                fragmentTitles.add(getString(R.string.main_app_bar_title_txt_26));
                title = getString(R.string.main_app_bar_title_txt_26);
                break;
            case 29:
                fragment = QuoteCategoryFragment.newInstance("Kategorie", getString(R.string.category_change_fragment_txt27));
                fragmentIds.add(id);
                fragmentTitles.add(getString(R.string.main_app_bar_title_txt_27));
                title = getString(R.string.main_app_bar_title_txt_27);
                break;
            case 30:
                fragment = QuoteCategoryFragment.newInstance("Kategorie", getString(R.string.category_change_fragment_txt28));
                fragmentIds.add(id);
                fragmentTitles.add(getString(R.string.main_app_bar_title_txt_28));
                title = getString(R.string.main_app_bar_title_txt_28);
                break;
            case 31:
                fragment = QuoteCategoryFragment.newInstance("Kategorie", getString(R.string.category_change_fragment_txt29));
                fragmentIds.add(id);
                fragmentTitles.add(getString(R.string.main_app_bar_title_txt_29));
                title = getString(R.string.main_app_bar_title_txt_29);
                break;
            case 32:
                fragment = QuoteCategoryFragment.newInstance("Kategorie", getString(R.string.category_change_fragment_txt30));
                fragmentIds.add(id);
                fragmentTitles.add(getString(R.string.main_app_bar_title_txt_30));
                title = getString(R.string.main_app_bar_title_txt_30);
                break;
            case 33:
                fragment = QuoteCategoryFragment.newInstance("Kategorie", getString(R.string.category_change_fragment_txt31));
                fragmentIds.add(id);
                fragmentTitles.add(getString(R.string.main_app_bar_title_txt_31));
                title = getString(R.string.main_app_bar_title_txt_31);
                break;
            case 34:
                fragment = QuoteCategoryFragment.newInstance("Kategorie", getString(R.string.category_change_fragment_txt32));
                fragmentIds.add(id);
                fragmentTitles.add(getString(R.string.main_app_bar_title_txt_32));
                title = getString(R.string.main_app_bar_title_txt_32);
                break;
            case 35:
                fragment = QuoteCategoryFragment.newInstance("Kategorie", getString(R.string.category_change_fragment_txt33));
                fragmentIds.add(id);
                fragmentTitles.add(getString(R.string.main_app_bar_title_txt_33));
                title = getString(R.string.main_app_bar_title_txt_33);
                break;
            case 36:
                fragment = QuoteCategoryFragment.newInstance("Kategorie", getString(R.string.category_change_fragment_txt34));
                fragmentIds.add(id);
                fragmentTitles.add(getString(R.string.main_app_bar_title_txt_34));
                title = getString(R.string.main_app_bar_title_txt_34);
                break;
            case 37:
                fragment = QuoteCategoryFragment.newInstance("Kategorie", getString(R.string.category_change_fragment_txt35));
                fragmentIds.add(id);
                fragmentTitles.add(getString(R.string.main_app_bar_title_txt_35));
                title = getString(R.string.main_app_bar_title_txt_35);
                break;
            case 38:
                fragment = QuoteCategoryFragment.newInstance("Kategorie", getString(R.string.category_change_fragment_txt36));
                fragmentIds.add(id);
                fragmentTitles.add(getString(R.string.main_app_bar_title_txt_36));
                title = getString(R.string.main_app_bar_title_txt_36);
                break;
            case 39:
                fragment = QuoteCategoryFragment.newInstance("Kategorie", getString(R.string.category_change_fragment_txt37));
                fragmentIds.add(id);
                fragmentTitles.add(getString(R.string.main_app_bar_title_txt_37));
                title = getString(R.string.main_app_bar_title_txt_37);
                break;
            case 40:
                fragment = QuoteCategoryFragment.newInstance("Kategorie", getString(R.string.category_change_fragment_txt38));
                fragmentIds.add(id);
                fragmentTitles.add(getString(R.string.main_app_bar_title_txt_38));
                title = getString(R.string.main_app_bar_title_txt_38);
                break;
            case 41:
                fragment = QuoteCategoryFragment.newInstance("Kategorie", getString(R.string.category_change_fragment_txt39));
                fragmentIds.add(id);
                fragmentTitles.add(getString(R.string.main_app_bar_title_txt_39));
                title = getString(R.string.main_app_bar_title_txt_39);
                break;
            case 42:
                fragment = QuoteCategoryFragment.newInstance("Kategorie", getString(R.string.category_change_fragment_txt40));
                fragmentIds.add(id);
                fragmentTitles.add(getString(R.string.main_app_bar_title_txt_40));
                title = getString(R.string.main_app_bar_title_txt_40);
                break;
            case 43:
                fragment = QuoteCategoryFragment.newInstance("Kategorie", getString(R.string.category_change_fragment_txt41));
                fragmentIds.add(id);
                fragmentTitles.add(getString(R.string.main_app_bar_title_txt_41));
                title = getString(R.string.main_app_bar_title_txt_41);
                break;
            case 44:
                fragment = QuoteCategoryFragment.newInstance("Kategorie", getString(R.string.category_change_fragment_txt42));
                fragmentIds.add(id);
                fragmentTitles.add(getString(R.string.main_app_bar_title_txt_42));
                title = getString(R.string.main_app_bar_title_txt_42);
                break;
            case 45:
                fragment = QuoteCategoryFragment.newInstance("Kategorie", getString(R.string.category_change_fragment_txt43));
                fragmentIds.add(id);
                fragmentTitles.add(getString(R.string.main_app_bar_title_txt_43));
                title = getString(R.string.main_app_bar_title_txt_43);
                break;
            case 46:
                fragment = QuoteCategoryFragment.newInstance("Kategorie", getString(R.string.category_change_fragment_txt44));
                fragmentIds.add(id);
                fragmentTitles.add(getString(R.string.main_app_bar_title_txt_44));
                title = getString(R.string.main_app_bar_title_txt_44);
                break;
            case 47:
                fragment = QuoteCategoryFragment.newInstance("Kategorie", getString(R.string.category_change_fragment_txt45));
                fragmentIds.add(id);
                fragmentTitles.add(getString(R.string.main_app_bar_title_txt_45));
                title = getString(R.string.main_app_bar_title_txt_45);
                break;
            case 48:
                fragment = QuoteCategoryFragment.newInstance("Kategorie", getString(R.string.category_change_fragment_txt46));
                fragmentIds.add(id);
                fragmentTitles.add(getString(R.string.main_app_bar_title_txt_46));
                title = getString(R.string.main_app_bar_title_txt_46);
                break;
            case 49:
                // Id 49 is the joke-of-the-day screen that notification taps and initViews open.
                fragment = JokeOfTheDayFragment.newInstance("Kategorie", "Neueste");
                fragmentIds.add(id);
                fragmentTitles.add(getString(R.string.main_app_bar_title_txt_47));
                title = getString(R.string.main_app_bar_title_txt_47);
                break;
            case 50:
                fragment = menuGeschichte.newInstance("Kategorie", "Geschichte");
                fragmentIds.add(id);
                fragmentTitles.add(getString(R.string.main_app_bar_title_txt_48));
                title = getString(R.string.main_app_bar_title_txt_48);
                break;
            case 52:
                // Ids 52 to 54 need a stored community token; without one they show the login
                // fragment under the login title but still record their own id in the history.
                if (!communityToken.equals("")) {
                    // The first visit creates and caches the list; later visits return the same
                    // instance, which showFragment then shows again instead of adding it twice.
                    if (!loadedFragmentIds.contains(id)) {
                        fragment = CommunityJokesFragment.newInstance("Kategorie", "Neueste");
                        newestFragment = fragment;
                        loadedFragmentIds.add(id);
                    } else {
                        fragment = newestFragment;
                    }
                    fragmentIds.add(id);
                    fragmentTitles.add(getString(R.string.main_app_bar_title_txt_50));
                    title = getString(R.string.main_app_bar_title_txt_50);
                    break;
                } else {
                    fragment = CommunityLoginFragment.newInstance("", "");
                    fragmentIds.add(id);
                    fragmentTitles.add(getString(R.string.main_app_bar_title_txt_49));
                    title = getString(R.string.main_app_bar_title_txt_49);
                    break;
                }
            case 53:
                if (!communityToken.equals("")) {
                    if (!loadedFragmentIds.contains(id)) {
                        fragment = CommunityJokesFragment.newInstance("Kategorie", "Beliebteste");
                        popularFragment = fragment;
                        loadedFragmentIds.add(id);
                    } else {
                        fragment = popularFragment;
                    }
                    fragmentIds.add(id);
                    fragmentTitles.add(getString(R.string.main_app_bar_title_txt_51));
                    title = getString(R.string.main_app_bar_title_txt_51);
                    break;
                } else {
                    fragment = CommunityLoginFragment.newInstance("", "");
                    fragmentIds.add(id);
                    fragmentTitles.add(getString(R.string.main_app_bar_title_txt_49));
                    title = getString(R.string.main_app_bar_title_txt_49);
                    break;
                }
            case 54:
                if (!communityToken.equals("")) {
                    if (!loadedFragmentIds.contains(id)) {
                        fragment = CommunityJokesFragment.newInstance("Kategorie", "Warteschlange");
                        queueFragment = fragment;
                        loadedFragmentIds.add(id);
                    } else {
                        fragment = queueFragment;
                    }
                    fragmentIds.add(id);
                    fragmentTitles.add(getString(R.string.main_app_bar_title_txt_52));
                    title = getString(R.string.main_app_bar_title_txt_52);
                    break;
                } else {
                    fragment = CommunityLoginFragment.newInstance("", "");
                    fragmentIds.add(id);
                    fragmentTitles.add(getString(R.string.main_app_bar_title_txt_49));
                    title = getString(R.string.main_app_bar_title_txt_49);
                    break;
                }
            case 55:
                // Id 55 opens the user's own profile ("me"); unlike 52 to 54 it is rebuilt on
                // every visit.
                if (!communityToken.equals("")) {
                    fragment = CommunityProfileFragment.newInstance("Profil", "me");
                    fragmentIds.add(id);
                    fragmentTitles.add(getString(R.string.main_app_bar_title_txt_53));
                    title = getString(R.string.main_app_bar_title_txt_53);
                    break;
                } else {
                    fragment = CommunityLoginFragment.newInstance("", "");
                    fragmentIds.add(id);
                    fragmentTitles.add(getString(R.string.main_app_bar_title_txt_49));
                    title = getString(R.string.main_app_bar_title_txt_49);
                    break;
                }
            case 57:
                // Returning null tells onNavigationDrawerItemSelected to leave the current screen
                // and ads counter unchanged.
                launchPurchase();
                return null;
            case 58:
                fragment = QuoteCategoryFragment.newInstance("Kategorie", "Favoriten");
                fragmentIds.add(id);
                fragmentTitles.add(getString(R.string.main_app_bar_title_txt_54));
                title = getString(R.string.main_app_bar_title_txt_54);
                break;
            case 59:
                fragment = new OwnSayingsFragment();
                fragmentIds.add(id);
                fragmentTitles.add(getString(R.string.main_app_bar_title_txt_55));
                title = getString(R.string.main_app_bar_title_txt_55);
                break;
            case 60:
                fragment = new GallowsLinkFragment();
                fragmentIds.add(id);
                fragmentTitles.add(getString(R.string.main_app_bar_title_txt_56));
                title = getString(R.string.main_app_bar_title_txt_56);
                break;
            case 61:
                fragment = new SupportFragment();
                fragmentIds.add(id);
                fragmentTitles.add(getString(R.string.main_app_bar_title_txt_57));
                title = getString(R.string.main_app_bar_title_txt_57);
                break;
            case 62:
                fragment = new SettingsFragment();
                fragmentIds.add(id);
                fragmentTitles.add(getString(R.string.main_app_bar_title_txt_58));
                title = getString(R.string.main_app_bar_title_txt_58);
                break;
            // Ids from 9550 upward are not drawer rows; fragments open them through showFragment,
            // and 9552 and 9553 read communityId and profileId at build time.
            case 9550:
                fragment = new ShareImageFragment();
                fragmentIds.add(id);
                fragmentTitles.add(getString(R.string.main_app_bar_title_txt_59));
                title = getString(R.string.main_app_bar_title_txt_59);
                break;
            case 9551:
                fragment = AddJokeFragment.newInstance("", "");
                fragmentIds.add(id);
                fragmentTitles.add(getString(R.string.main_app_bar_title_txt_60));
                title = getString(R.string.main_app_bar_title_txt_60);
                break;
            case 9552:
                fragment = CommunityWitzDetailsFragment.newInstance("WitzId", communityId);
                fragmentIds.add(id);
                fragmentTitles.add(getString(R.string.main_app_bar_title_txt_61));
                title = getString(R.string.main_app_bar_title_txt_61);
                break;
            case 9553:
                fragment = CommunityProfileFragment.newInstance("Profil", profileId);
                fragmentIds.add(id);
                fragmentTitles.add(getString(R.string.main_app_bar_title_txt_62));
                title = getString(R.string.main_app_bar_title_txt_62);
                break;

            default: {
                // The default category string resource is the one numbered 1, and its title is the
                // first title resource.
                fragment = QuoteCategoryFragment.newInstance("Kategorie", getString(R.string.category_change_fragment_txt1));
                fragmentIds.add(id);
                fragmentTitles.add(getString(R.string.main_app_bar_title_txt_1));
                title = getString(R.string.main_app_bar_title_txt_1);
                break;
            }
        }
        return fragment;
    }

    public String readSpruecheJson() {
        // Reads the whole joke asset into a string: the English file when user_lang is "en", the
        // German one for every other value, including "novalue". The buffer is sized from
        // available() and filled by a single read.
        assetStream = null;
        try {
            SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            String lang = sharedPrefs.getString("user_lang", "novalue");
            String jsonFile = "sprueche.json";
            if (lang.equals("en")) {
                jsonFile = "spruecheEN.json";
            }
            assetStream = getAssets().open(jsonFile);
            int size = assetStream.available();
            byte[] buffer = new byte[size];
            assetStream.read(buffer);
            assetStream.close();
            return new String(buffer, "UTF-8");
        } catch (IOException | OutOfMemoryError ex) {
            ex.printStackTrace();
            return null;
        } finally {
            try {
                assetStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }

    public void launchPurchase() {
        // The purchase result is handled inside BillingDataSource; its outcome reaches this class
        // only through setRemoveAds and clearRemoveAds.
        billingDataSource.launchBillingFlow(this, removeAdsProductId, null);
    }

    /**
     * showForm and initAds are passed through to ConsentInfoCallback. Errors are dropped,
     * and no form is loaded when consentInfo.isConsentFormAvailable() is false. In those cases neither initAds nor
     * requestNotificationPermission runs from here.
     */
    public void requestConsentInfo(boolean showForm, boolean initAds) {
        // Request the consent status, then load the consent form
        ConsentRequestParameters consentRequest = new ConsentRequestParameters.Builder()
                .setTagForUnderAgeOfConsent(false)
                .build();

        // consentInfo is fetched again on every call, and the update runs asynchronously, so the
        // success callback reads isConsentFormAvailable only after the status has been refreshed.
        consentInfo = UserMessagingPlatform.getConsentInformation(this);
        consentInfo.requestConsentInfoUpdate(this, consentRequest, new ConsentInformation.OnConsentInfoUpdateSuccessListener() {
            @Override
            public void onConsentInfoUpdateSuccess() {
                if (consentInfo.isConsentFormAvailable()) {
                    loadConsentForm(showForm, initAds);
                }
            }
        }, new ConsentInformation.OnConsentInfoUpdateFailureListener() {
            @Override
            public void onConsentInfoUpdateFailure(FormError error) {
            }
        });
    }

    public void restartActivity() {
        // finish before startActivity gives a fresh instance that reads dark mode, language and
        // remove_ads from preferences again.
        Intent intent = new Intent(this, MainActivity.class);
        finish();
        startActivity(intent);
    }

    public void updateTitle() {
        ActionBar actionBar = getSupportActionBar();
        try {
            actionBar.setDisplayShowTitleEnabled(true);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        // title is whatever getFragmentForId or onBackPressed stored last; in dark mode the
        // activity title is also set as white HTML text.
        actionBar.setTitle(title);
        if (darkModeActive) {
            setTitle(Html.fromHtml("<font color=\"white\">" + title + "</font>"));
        }
    }

    public void scheduleNotification(int delay) {
        Notification notification = buildNotification(getString(R.string.notification_title), getString(R.string.notification_desc));
        Intent notificationIntent = new Intent(this, NotificationPublisher.class);
        notificationIntent.putExtra(NotificationPublisher.NOTIFICATION_ID, 1);
        notificationIntent.putExtra(NotificationPublisher.NOTIFICATION, notification);
        PendingIntent pendingIntent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            pendingIntent = PendingIntent.getBroadcast(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } else {
            pendingIntent = PendingIntent.getBroadcast(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        // delay is in milliseconds and is added to the elapsed-realtime clock, so the alarm is
        // unaffected by wall-clock changes, and the wakeup type fires it even while the device
        // sleeps. The PendingIntent matches the one in cancelNotification, so each call replaces
        // the previously set alarm.
        long futureInMillis = SystemClock.elapsedRealtime() + delay;
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, futureInMillis, pendingIntent);
    }

    public void changeLanguage(String languageCode) {
        // Only used when onCreate finds the stored language differs from the default. On API 24
        // and later the localized context returned is not kept, and the restarted activity gets
        // the language from attachBaseContext; older versions change the resources directly.
        Locale locale = new Locale(languageCode);
        Resources resources = getResources();
        DisplayMetrics displayMetrics = resources.getDisplayMetrics();
        Configuration configuration = resources.getConfiguration();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            createLocalizedContext(this, locale);
        } else {
            configuration.locale = locale;
            resources.updateConfiguration(configuration, displayMetrics);
        }
        Intent intent = new Intent(this, MainActivity.class);
        // langChanged=1 stops the restarted onCreate from calling this method again.
        intent.putExtra("langChanged", 1);
        finish();
        startActivity(intent);
    }

    public void showFragment(Fragment fragment, int id) {
        try {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right);
            // The id is recorded before the transaction is built, so it stays updated even when an
            // exception makes the transaction get dropped.
            currentFragmentId = id;
            // Tabs 52 to 54 take one of two paths depending on fragment.isAdded(): one adds the
            // fragment under its tag, the other does not add it again.
            if (!fragment.isAdded() && (id == 52 || id == 53 || id == 54)) {
                if (currentFragment != null) {
                    // Tags have the form "fragment_" plus the id, and substring(9) cuts off that
                    // nine-character prefix, e.g. "fragment_53" gives 53. A cached id means the
                    // outgoing fragment is hidden and kept; any other is removed. A tag not of
                    // that form makes parseInt throw, and the catch below drops the whole
                    // transaction.
                    if (currentFragment.getTag() != null && loadedFragmentIds.contains(Integer.parseInt(currentFragment.getTag().substring(9)))) {
                        transaction.hide(currentFragment);
                    } else {
                        transaction.remove(currentFragment);
                    }
                }
                currentFragment = fragment;
                transaction.add(R.id.container, fragment, "fragment_" + id);
            } else if (fragment.isAdded() && (id == 52 || id == 53 || id == 54)) {
                if (currentFragment != null) {
                    if (currentFragment.getTag() != null && loadedFragmentIds.contains(Integer.parseInt(currentFragment.getTag().substring(9)))) {
                        transaction.hide(currentFragment);
                    } else {
                        transaction.remove(currentFragment);
                    }
                }
                currentFragment = fragment;
                transaction.show(fragment);
            } else {
                if (currentFragment != null) {
                    if (currentFragment.getTag() != null && loadedFragmentIds.contains(Integer.parseInt(currentFragment.getTag().substring(9)))) {
                        transaction.hide(currentFragment);
                    } else {
                        transaction.remove(currentFragment);
                    }
                }
                currentFragment = fragment;
                // Every id other than 52 to 54 gets a newly created fragment added under its tag.
                transaction.add(R.id.container, fragment, "fragment_" + id);
            }
            // commit runs asynchronously; an exception thrown here, such as a commit after the
            // state was saved, is only printed.
            transaction.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void showInterstitial() {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Nothing happens when ads were bought or consent is missing; without a loaded ad this
        // only starts a load, so the ad can appear on a later call.
        boolean removeAds = sharedPrefs.getBoolean("remove_ads", false);
        if (!removeAds && hasAdConsent(getApplicationContext())) {
            if (interstitialAd != null) {
                interstitialAd.show(this);
            } else {
                loadInterstitial();
            }
        }
    }

    public void speakText(CharSequence text) {
        // QUEUE_FLUSH drops any speech still queued or playing before the new text starts.
        textToSpeech.speak(text, TextToSpeech.QUEUE_FLUSH, null, null);

    }

    @Override
    public void onNavigationDrawerItemSelected(int position) {
        // update the main content by replacing fragments
        if (currentFragmentId != position || currentFragmentId == -1) {
            Fragment fragment = getFragmentForId(position);
            if (fragment == null) {
                return;
            }

            SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            // ads_counter is persisted and raised on every new selection. Traced from 0: 1 does
            // nothing, 2 preloads an interstitial, 3 shows it and stores 0, so the pattern repeats
            // every three selections. The dialog checks use the local value, so they fire on the
            // same third step.
            int adsCounter = sharedPrefs.getInt("ads_counter", 0);
            adsCounter++;

            sharedPrefs.edit().putInt("ads_counter", adsCounter).apply();
            String communityToken = sharedPrefs.getString("community_token", "");
            // The invitation is offered only while no rate dialog is due and the user has no
            // community token; because it is checked first and requires rateDialogDue false, at
            // most one of the two dialogs is offered on a given selection.
            if (invitationDialogDue && !rateDialogDue && adsCounter % 3 == 0 && communityToken.equals("")) {
                CommunityInvitationDialog.maybeShowInvitationDialog(this);
                invitationDialogDue = false;
            }
            if (rateDialogDue && adsCounter % 3 == 0) {
                RateAppDialog.maybeShowRateDialog(this);
                rateDialogDue = false;
            }
            if (adsCounter % 2 == 0) {
                loadInterstitial();
            } else {
                if (adsCounter % 3 == 0) {
                    showInterstitial();
                    PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putInt("ads_counter", 0).apply();
                }
            }
            // On the first selection after a recreation, a restored fragment of the same class may
            // already fill the container; then nothing is added and the title is not updated,
            // although the history lists already grew in getFragmentForId.
            if (!firstFragmentShown) {
                firstFragmentShown = true;
                Fragment currentContainerFragment =
                        getSupportFragmentManager()
                                .findFragmentById(R.id.container);
                if (currentContainerFragment != null
                        && currentContainerFragment.getClass().equals(fragment.getClass())) {
                    return;
                }
            }
            showFragment(fragment, position);

            updateTitle();
        }
    }

    public void clearRemoveAds() {
        PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putBoolean("remove_ads", false).apply();
    }

    /**
     * With clearData true the activity restarts so every ad view is rebuilt without ads; otherwise
     * the banner is torn down in place. The interstitial field is left alone, but loadInterstitial
     * and showInterstitial both check remove_ads.
     */
    public void setRemoveAds(boolean clearData) {
        PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putBoolean("remove_ads", true).apply();
        if (clearData) {
            restartActivity();
        } else {
            if (bannerAd != null) {
                bannerAd.setVisibility(View.GONE);
                bannerAd.destroy();
                bannerAd = null;
                adContainer.removeAllViews();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // While the drawer is open, or before initViews has found it, only the base menu is built.
        if (navigationDrawer == null
                || navigationDrawer.isDrawerOpen()) {
            return super.onCreateOptionsMenu(menu);
        }
        getMenuInflater().inflate(R.menu.main, menu);
        updateTitle();
        if (darkModeActive) {
            // Dark mode recolours each item title with a white span, since the titles otherwise
            // keep the theme's default colour.
            for (int i = 0; i < menu.size(); i++) {
                MenuItem mi = menu.getItem(i);
                //for applying a color to menu item title.
                SpannableString spanString = new SpannableString(mi.getTitle());
                spanString.setSpan(new ForegroundColorSpan(Color.WHITE), 0, spanString.length(), 0);
                mi.setTitle(spanString);
            }
        }
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Menu items either start the purchase, open drawer ids 61, 60 or 62, open the app link in
        // a browser, or show the consent form again.
        if (id == R.id.action_settings1) {
            launchPurchase();
            return true;
        } else if (id == R.id.action_settings2) {
            navigationDrawer.selectItem(61);
            return true;
        } else if (id == R.id.action_settings3) {
            navigationDrawer.selectItem(60);
            return true;
        } else if (id == R.id.action_settings4) {
            Uri webpage = Uri.parse(getString(R.string.app_link));
            Intent myIntent = new Intent(Intent.ACTION_VIEW, webpage);
            startActivity(myIntent);
            return true;
        } else if (id == R.id.action_settings6) {
            navigationDrawer.selectItem(62);
            return true;
        } else if (id == R.id.action_settings7) {
            // adsShown is passed to requestConsentInfo as initAds and reaches initAds as
            // showSettings, so ads are torn down there if consent has been withdrawn meanwhile.
            boolean adsShown = adsInitialized && hasAdConsent(getApplicationContext());
            requestConsentInfo(true, adsShown);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        String text;
        long currentTime = System.currentTimeMillis();
        // Replaying history: with [0, 5, 9], previousId is 5 and getFragmentForId appends it,
        // giving [0, 5, 9, 5]; removing the second-to-last entry gives [0, 5, 5], and removing the
        // last gives [0, 5]. From [0, 5] the same steps leave [0].
        if (fragmentIds.size() > 1) {
            try {
                int previousId = fragmentIds.get(fragmentIds.size() - 2);
                // title is set before getFragmentForId, which overwrites it with the same screen's
                // title.
                title = fragmentTitles.get(fragmentTitles.size() - 2);

                showFragment(getFragmentForId(previousId), previousId);
                navigationDrawer.drawerListView.setItemChecked(previousId, true);
                fragmentIds.remove(fragmentIds.size() - 2);
                fragmentTitles.remove(fragmentTitles.size() - 2);
                if (fragmentIds.size() > 1) {
                    fragmentIds.remove(fragmentIds.size() - 1);
                    fragmentTitles.remove(fragmentTitles.size() - 1);
                }
                updateTitle();
                return;
            } catch (IndexOutOfBoundsException e) {
                return;
            }
        }
        // With one entry or none left, a press within 5000 ms of the last toast closes the
        // activity; otherwise the leave toast is shown and its time recorded.
        if (fragmentIds.size() > 1 || currentTime - lastBackPressTime <= 5000) {
            super.onBackPressed();
            return;
        } else {
            text = getString(R.string.leave_txt);
        }
        Toast toast = Toast.makeText(getBaseContext(), text, Toast.LENGTH_LONG);
        // From API 30 a text toast's getView returns null, so the message is centred only on older
        // versions.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            TextView v = toast.getView().findViewById(android.R.id.message);
            if (v != null) {
                v.setGravity(Gravity.CENTER);
            }
        }
        toast.show();
        lastBackPressTime = currentTime;
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);

        // Reload the ads once the container has been laid out in the new orientation
        final View container = findViewById(R.id.container);
        if (container != null) {
            final int height = container.getHeight();
            final int width = container.getWidth();

            switch (configuration.orientation) {

                case Configuration.ORIENTATION_LANDSCAPE:
                    container.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            // Both height and width must differ from the values captured before
                            // the change; if only one changes, the listener stays registered and
                            // waits for the next layout. On a match it removes itself first so the
                            // reload happens once.
                            if ((container.getHeight() != height) && (container.getWidth() != width)) {
                                // The height & width has changed.
                                container.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                loadInterstitial();
                                loadBannerAdIfConsented();
                            }
                        }
                    });
                    break;

                case Configuration.ORIENTATION_PORTRAIT:
                    container.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            if ((container.getHeight() != height) && (container.getWidth() != width)) {
                                // The height & width has changed.
                                container.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                loadInterstitial();
                                loadBannerAdIfConsented();
                            }
                        }
                    });
                    break;
            }
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Runs before onCreate, so every resource lookup of the activity resolves in the stored
        // language.
        super.attachBaseContext(wrapContextLocale(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        boolean firstRun;
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // The theme must be set before super.onCreate and before any views are inflated.
        darkModeActive = sharedPrefs.getBoolean("darkmode_active", false);
        if (darkModeActive) {
            setTheme(R.style.AppThemeDark);
        }
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            // Restoring currentFragment lets the next showFragment hide or remove the fragment the
            // system brought back.
            currentFragment =
                    getSupportFragmentManager().getFragment(
                            savedInstanceState,
                            "lastVisibleFragment");
        }
        // Billing is set up before any early return, so it runs even when the activity is about to
        // restart for a language change.
        billingDataSource = BillingDataSource.getInstance(getApplication(), productIds,
                subscriptionIds, extraProductIds, this);
        // hier Sprache vorab abfragen! => dann neu laden und dann erst textToSpeech initialisieren
        String lang = sharedPrefs.getString("user_lang", "novalue");
        String sysLang = Locale.getDefault().getLanguage();
        // On first run the system language is stored, but the local lang stays "novalue", so the
        // check below skips changeLanguage on that launch.
        if (lang.equals("novalue")) {
            sharedPrefs.edit().putString("user_lang", sysLang).apply();
        }
        int langChanged = getIntent().getIntExtra("langChanged", 0);
        // changeLanguage finishes this instance without building views; langChanged=1 in the
        // restart intent ends the loop.
        if (!lang.equals("novalue") && !sysLang.equals(lang) && langChanged != 1) {
            changeLanguage(lang);
        } else {
            // The activity itself is the listener, so onInit decides ttsReady once the engine is
            // ready.
            if (textToSpeech == null) {
                textToSpeech = new TextToSpeech(this, this);
            }
            if (getIntent().getExtras() != null) {
                for (String key : getIntent().getExtras().keySet()) {
                    try {
                        String value = getIntent().getExtras().getString(key);
                        // Only WitzDesTages=true and a non-empty Community value set flags; a
                        // Community value that is not a number becomes id -1.
                        if (key.equals("WitzDesTages") && value.equals("true")) {
                            witzOfDayRequested = true;
                        }
                        if (key.equals("Community") && !value.equals("")) {
                            communityRequested = true;
                            try {
                                communityIdValue = Integer.parseInt(value);
                            } catch (NumberFormatException e) {
                                communityIdValue = -1;
                            }
                        }
                    } catch (ClassCastException e) {
                        // ignore extras that are not strings
                    }
                }
            }
            // The flags above must be set first, because initViews opens the requested fragment.
            initViews();
            try {
                spruecheJson = new JSONObject(readSpruecheJson());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // With showForm false and initAds false, the form is shown only when the status is
            // REQUIRED; otherwise ConsentInfoCallback starts ads directly.
            requestConsentInfo(false, false);

            // The first launch stores ads_counter 1 and every later launch stores 0, so the first
            // launch reaches its first interstitial show one selection sooner.
            firstRun = sharedPrefs.getBoolean("first_run", true);
            if (!firstRun) {
                sharedPrefs.edit().putBoolean("first_run", false).apply();
                sharedPrefs.edit().putInt("ads_counter", 0).apply();
            } else {
                sharedPrefs.edit().putBoolean("first_run", false).apply();
                sharedPrefs.edit().putInt("ads_counter", 1).apply();
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Make sure to stop TTS!
        if (textToSpeech != null) {
            // stop halts any speech and shutdown releases the engine; a later speakText on this
            // instance would use a released engine.
            textToSpeech.stop();
            textToSpeech.shutdown();
        }
        // The banner is destroyed and its container emptied; the interstitial reference is just
        // dropped.
        if (bannerAd != null) {
            bannerAd.destroy();
            bannerAd = null;
            adContainer.removeAllViews();
        }
        if (interstitialAd != null) {
            interstitialAd = null;
        }
        super.onDestroy();
    }

    @Override
    public void onInit(int status) {

        String errorMsg = null;
        if (status == TextToSpeech.SUCCESS) {
            SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            String lang = sharedPrefs.getString("user_lang", "novalue");
            // German is always set first and replaced by English only when user_lang is "en", so
            // any other stored language speaks German. Missing data or no support leaves ttsReady
            // false and logs the message.
            int langRes = textToSpeech.setLanguage(Locale.GERMAN);
            if (lang.equals("en")) {
                langRes = textToSpeech.setLanguage(Locale.ENGLISH);
            }
            if (langRes == TextToSpeech.LANG_MISSING_DATA
                    || langRes == TextToSpeech.LANG_NOT_SUPPORTED) {
                errorMsg = "This Language is not supported";
            } else {
                ttsReady = true;
                return;
            }

        } else
            errorMsg = "Initilization Failed!";

        Log.e("TTS", errorMsg);
        ttsReady = false;

    }

    @Override
    protected void onPause() {
        if (bannerAd != null) {
            bannerAd.pause();
        }
        // Speech is cut when the activity leaves the foreground; the banner pauses so it stops
        // refreshing.
        if (textToSpeech != null && ttsReady && textToSpeech.isSpeaking()) {
            textToSpeech.stop();
        }
        super.onPause();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Only dark mode swaps in white search, clear and view icons. A missing item or view makes
        // the code throw, and the catch leaves the menu with its default icons.
        if (darkModeActive) {
            try {
                if (menu.findItem(R.id.action_search) != null) {
                    MenuItem item = menu.findItem(R.id.action_search);
                    MenuItem item2 = menu.findItem(R.id.action_search_category);
                    SearchView searchView = (SearchView) MenuItemCompat.getActionView(item);
                    searchView.setIconifiedByDefault(true);
                    ImageView searchButton = searchView.findViewById(R.id.search_button);
                    ImageView closeButton = searchView.findViewById(R.id.search_close_btn);

                    searchButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_baseline_search_white_24));
                    closeButton.setImageResource(R.drawable.ic_baseline_clear_white_24);

                    item2.setIcon(ContextCompat.getDrawable(this, R.drawable.ic_view_stream_white_24dp));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onResume() {
        super.onResume();
        SharedPreferences notificationSettings = PreferenceManager.getDefaultSharedPreferences(this);
        // push_active defaults to true. 24 * 60 * 60 * 1000 is 86,400,000 ms, which fits in an
        // int; because each call replaces the same alarm, the notification fires only after a full
        // day without the app being resumed.
        boolean notificationActive = notificationSettings.getBoolean("push_active", true);
        if (notificationActive) {
            int oneDayMillis = 24 * 60 * 60 * 1000;
            scheduleNotification(oneDayMillis);// reschedule after switching app back on from background/showing again
        }

        if (bannerAd != null) {
            bannerAd.resume();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores a reference that onCreate restores under the same key; putFragment expects
        // currentFragment to be attached to this fragment manager.
        getSupportFragmentManager()
                .putFragment(
                        outState,
                        "lastVisibleFragment",
                        currentFragment);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * With showSettings true and consent now missing, existing ads are removed first. The first
     * call starts the SDK and then loads the banner; later calls reset adsRequested and reload the
     * banner. The final consentInfo.reset() is reached only when remove_ads is off and ad consent is
     * missing.
     */
    public void initAds(boolean showSettings) {
        // showSettings is true when called from the settings menu's consent path; if consent is
        // gone, the banner and interstitial are dropped before the checks below.
        if (showSettings && !hasAdConsent(getApplicationContext())) {
            if (bannerAd != null) {
                bannerAd.destroy();
                bannerAd = null;
            }
            if (adContainer != null) {
                adContainer.removeAllViews();
            }
            if (interstitialAd != null) {
                interstitialAd = null;
            }
        }

        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        boolean removeAds = sharedPrefs.getBoolean("remove_ads", false);
        if (!adsInitialized) {
            adsInitialized = true;
            if (!removeAds && hasAdConsent(getApplicationContext())) {
                // SDK initialization is asynchronous; the banner is requested only from its
                // completion callback.
                MobileAds.initialize(this, new OnInitializationCompleteListener() {
                    @Override
                    public void onInitializationComplete(InitializationStatus initializationStatus) {
                        loadBannerAdIfConsented();
                    }
                });
                return;
            } else if (removeAds || hasAdConsent(getApplicationContext())) {
                return;
            }
        } else {
            if (!removeAds && hasAdConsent(getApplicationContext()) && !showSettings) {
                // Clearing adsRequested lets the layout listener in loadBannerAdIfConsented
                // request a banner again.
                adsRequested = false;
                loadBannerAdIfConsented();
                return;

            } else if (removeAds || hasAdConsent(getApplicationContext())) {
                return;
            }
        }
        // Resets the stored consent state, so a later requestConsentInfo asks the user again.
        consentInfo.reset();
    }

    public void loadConsentForm(final boolean showForm, final boolean initAds) {
        // A load failure is ignored, so nothing starts ads or requests notification permission on
        // that path.
        UserMessagingPlatform.loadConsentForm(this, new ConsentInfoCallback(this, showForm, initAds),
                new UserMessagingPlatform.OnConsentFormLoadFailureListener() {
                    @Override
                    public void onConsentFormLoadFailure(FormError error) {
                    }
                });
    }

    private void loadBannerAdIfConsented() {
        boolean removeAds = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("remove_ads", false);
        if (!removeAds && hasAdConsent(getApplicationContext())) {
            // An existing banner means the container is already laid out, so it is replaced by a
            // fresh AdView and loaded at once; a fresh view is needed because an ad unit id can be
            // set only once.
            if (bannerAd != null) {
                bannerAd.destroy();
                bannerAd = null;
                adContainer.removeAllViews();
                bannerAd = new AdView(this);
                adContainer.addView(bannerAd);
                loadBannerAd();
            } else {
                bannerAd = new AdView(this);
                adContainer.addView(bannerAd);
                // Load the banner once the container has its final width
                adContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        if (!adsRequested) {
                            adsRequested = true;
                            loadBannerAd();
                            adContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        }
                    }
                });
            }
        }
    }

    public void loadInterstitial() {
        boolean removeAds = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("remove_ads", false);
        if (!removeAds && hasAdConsent(getApplicationContext())) {
            // The previous ad is dropped before the new load, so showInterstitial finds nothing to
            // show until this load succeeds.
            if (interstitialAd != null) {
                interstitialAd = null;
            }
            AdRequest adRequest;
            if (!hasPersonalizedConsent(getApplicationContext())) {
                Bundle extras = new Bundle();
                extras.putString("npa", "1");
                adRequest = new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, extras).build();
            } else {
                adRequest = new AdRequest.Builder().build();
            }

            final String adUnitId = getString(R.string.interst_ad_unit_id);
            // The load is asynchronous; success stores the ad through setInterstitial and failure
            // leaves the field null.
            InterstitialAd.load(this,
                    adUnitId, adRequest, new InterstitialAdLoadCallback() {
                        @Override
                        public void onAdFailedToLoad(LoadAdError loadAdError) {
                            interstitialAd = null;
                        }

                        @Override
                        public void onAdLoaded(InterstitialAd ad) {
                            setInterstitial(ad);
                        }

                        // Writes the outer field from inside the anonymous callback; onAdLoaded is
                        // its only caller.
                        public void setInterstitial(InterstitialAd interstitialAd) {
                            MainActivity.this.interstitialAd = interstitialAd;
                        }
                    });
        }
    }


}
