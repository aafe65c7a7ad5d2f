/*
 * Runs MainActivity under Robolectric in the German locale to check how ads follow the consent
 * form's answer and the remove-ads purchase, where the banner sits, when the interstitial
 * placeholder and the rate and invitation dialogs appear, how the IABTCF preference strings decide
 * ad consent, and the app.consent request flow. Most tests start through launchAnswering, which
 * launches via AppDriver and clicks one button of the latest AlertDialog. Between steps they
 * settle the main looper so that posted work arrives. Default preferences and BillingClient's
 * static owned-purchase list are shared state, and refund empties the purchase list after each
 * test.
 */
package com.brarizo.deutschewitzexxl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.ViewGroup;

import com.android.billingclient.api.TestPurchases;
import com.brarizo.deutschewitzexxl.util.BillingDataSource;
import com.google.android.gms.ads.AdView;
import com.google.android.ump.ConsentInformation;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import air.com.nwg.deutscheWitze.R;
import app.consent.ConsentForm;
import app.consent.ConsentHelper;
import app.consent.ConsentInfo;
import app.consent.ConsentUpdate;
import app.ui.CommunityInvitationDialog;
import app.ui.RateAppDialog;

/** Remove ads, ads, consent, the rate and invitation dialogs, app.consent. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "de")
public class AdsConsentTest {

    /**
     * Runs after every test: the owned purchases live in a static list on BillingClient, so a
     * remove-ads purchase made here would otherwise still be owned in the next test in the same
     * JVM.
     */
    @After
    public void refund() {
        TestPurchases.refund();
    }

    /** Starts the app and answers the consent form it shows. */
    private static MainActivity launchAnswering(int button) {
        // Null extras gives a plain launcher start, and AppDriver follows any restart the app
        // makes itself, so the activity returned is the one on screen.
        MainActivity activity = AppDriver.launch(null);
        // The consent form is taken as the latest AlertDialog; checking its positive button for
        // "Akzeptieren" fails at once if another dialog came later, before the wrong dialog gets
        // clicked.
        AlertDialog form = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Akzeptieren", form.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        // Callers pass BUTTON_POSITIVE to accept or BUTTON_NEGATIVE to decline; the 300 ms settle
        // lets what the answer starts reach the main looper before the test looks at the banner.
        form.getButton(button).performClick();
        AppDriver.settle(300);
        return activity;
    }

    /**
     * Counts as shown only with exactly one child that is an AdView and a laid-out container of
     * nonzero height, so an AdView in a zero-height container still counts as not shown.
     */
    private static boolean bannerShown(MainActivity activity) {
        return activity.adContainer.getChildCount() == 1 && activity.adContainer.getChildAt(0) instanceof AdView
                && activity.adContainer.getHeight() > 0;
    }

    /** Plain Dialogs: the invitation, the rate dialog and the interstitial placeholder. */
    private static long plainDialogs() {
        // The exact class test leaves out AlertDialog and other Dialog subclasses, so the consent
        // form is not counted; getShownDialogs covers every dialog shown so far, closed ones
        // included.
        return ShadowDialog.getShownDialogs().stream().filter(d -> d.getClass() == Dialog.class).count();
    }

    private static SharedPreferences prefs() {
        // The application's default preferences, read here for remove_ads, ads_counter and the
        // IABTCF_ keys.
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    @Test
    public void removeAdsStaysUnpaidUntilATestPaysAndEndsWithARefund() throws Exception {
        // Marking the invitation as never again keeps it out, so the plain-dialog count after the
        // two navigations further down can be zero.
        RuntimeEnvironment.getApplication().getSharedPreferences("community_invitation", 0).edit().putBoolean("dontshowagain", true).commit();
        MainActivity activity = launchAnswering(DialogInterface.BUTTON_POSITIVE);
        activity.navigationDrawer.selectItem(57);
        // Pressing the menu item does not by itself set remove_ads; the flag must stay false and
        // the banner stay until a test pays.
        shadowOf(activity).clickMenuItem(R.id.action_settings1);
        AppDriver.settle(200);
        assertFalse(prefs().getBoolean("remove_ads", false));
        assertTrue(bannerShown(activity));

        // The returned data source serves as the PurchasesUpdatedListener for pay, so the purchase
        // goes through the app's own billing code; settling first lets work posted by getInstance
        // run before the purchase arrives.
        BillingDataSource billing = BillingDataSource.getInstance(activity.getApplication(), MainActivity.productIds,
                MainActivity.subscriptionIds, MainActivity.extraProductIds, activity);
        AppDriver.settle(100);
        // pay adds an unacknowledged purchase of this product to the owned list and reports the
        // whole list with response code OK.
        TestPurchases.pay(billing, "com.brarizo.removeadswitze");
        // follow swaps in the new MainActivity if the purchase made the app finish and start
        // again, and returns the same one otherwise.
        activity = AppDriver.follow(activity);
        assertTrue(prefs().getBoolean("remove_ads", false));
        assertEquals(0, activity.adContainer.getChildCount());
        // Two navigations with remove_ads set must bring no plain dialog, so neither the
        // interstitial placeholder nor the rate dialog appears.
        activity.navigationDrawer.selectItem(3);
        activity.navigationDrawer.selectItem(4);
        AppDriver.settle(200);
        assertEquals(0, plainDialogs());

        // Once the owned list is empty, a fresh launch must read remove_ads as false again and
        // show the banner.
        TestPurchases.refund();
        activity = AppDriver.launch(null);
        assertFalse(prefs().getBoolean("remove_ads", false));
        assertTrue(bannerShown(activity));
    }

    @Test
    public void consentFormStartsAdsOnlyWhenAcceptedAndComesBackFromTheMenu() {
        // Declining leaves the container empty, adHeight at 0 and no permission request.
        MainActivity activity = launchAnswering(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(0, activity.adContainer.getChildCount());
        assertEquals(0, activity.adHeight);
        assertNull(shadowOf(activity).getLastRequestedPermission());

        // The consent form can be opened again from this menu item; accepting it there makes
        // hasAdConsent true and shows the banner without a restart.
        shadowOf(activity).clickMenuItem(R.id.action_settings7);
        AppDriver.settle(200);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.settle(300);
        assertTrue(activity.hasAdConsent(activity));
        assertTrue(bannerShown(activity));

        // Decided before: no form, the notification permission is asked and the banner comes at once.
        activity = AppDriver.launch(null);
        assertTrue(bannerShown(activity));
        // The last request must hold exactly one permission, POST_NOTIFICATIONS.
        assertEquals(Arrays.asList(Manifest.permission.POST_NOTIFICATIONS),
                Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
        shadowOf(activity).clickMenuItem(R.id.action_settings7);
        AppDriver.settle(200);
        // Declining from the menu empties the ad container on the running activity.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppDriver.settle(200);
        assertEquals(0, activity.adContainer.getChildCount());
    }

    @Test
    public void bannerKeepsScreensAboveItAndInterstitialShowsEveryThirdNavigation() {
        // With the invitation turned off, the single plain dialog expected after the second
        // navigation below can only be the interstitial placeholder.
        RuntimeEnvironment.getApplication().getSharedPreferences("community_invitation", 0).edit().putBoolean("dontshowagain", true).commit();
        MainActivity activity = launchAnswering(DialogInterface.BUTTON_POSITIVE);
        // adHeight is in dp while view sizes are pixels: at density 2.0 the 50 dp banner is 100 px
        // tall, and the list's bottom margin must match it so that the last row stays above the
        // banner.
        float density = activity.getResources().getDisplayMetrics().density;
        assertEquals(50, activity.adHeight);
        assertEquals(Math.round(50 * density), activity.adContainer.getHeight());
        ViewGroup.MarginLayoutParams list = (ViewGroup.MarginLayoutParams) activity.findViewById(R.id.listSprueche).getLayoutParams();
        assertEquals(Math.round(50 * density), list.bottomMargin);

        activity.navigationDrawer.selectItem(9551);
        AppDriver.settle(300);
        assertEquals(0, plainDialogs());
        ViewGroup.MarginLayoutParams fab = (ViewGroup.MarginLayoutParams) activity.findViewById(R.id.fabCancelAddJokeBtn).getLayoutParams();
        // Both parts are rounded on their own before adding, e.g. at density 2.625 round(39.375) +
        // round(131.25) = 39 + 131 = 170, where rounding 170.625 at once would give 171.
        assertEquals(Math.round(15 * density) + Math.round(50 * density), fab.bottomMargin);

        // This navigation must bring exactly one plain dialog and leave ads_counter at 0, with -1
        // as the default so that a missing key fails.
        activity.navigationDrawer.selectItem(61);
        AppDriver.settle(300);
        assertEquals(1, plainDialogs());
        assertEquals(0, prefs().getInt("ads_counter", -1));
    }

    @Test
    public void rateAndInvitationDialogsComeOnNavigationWhenDue() {
        // One launch, with the first launch 172,800,000 ms (two days) back, makes the rate dialog
        // due.
        RuntimeEnvironment.getApplication().getSharedPreferences("apprater", 0).edit().putLong("launch_count", 1)
                .putLong("date_firstlaunch", System.currentTimeMillis() - 2 * 24 * 60 * 60 * 1000L).commit();
        MainActivity activity = launchAnswering(DialogInterface.BUTTON_NEGATIVE);
        activity.navigationDrawer.selectItem(3);
        activity.navigationDrawer.selectItem(4);
        AppDriver.settle(200);
        // The rate dialog is found by its yesRate view rather than taken as the latest dialog,
        // since another dialog may have been shown after it.
        Dialog rate = ShadowDialog.getShownDialogs().stream().filter(d -> d.findViewById(R.id.yesRate) != null).findFirst().get();
        // "Yes" must open the store link with ACTION_VIEW and set dontshowagain, so the dialog is
        // not offered again.
        rate.findViewById(R.id.yesRate).performClick();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(activity.getString(R.string.app_link), store.getDataString());
        assertTrue(activity.getSharedPreferences("apprater", 0).getBoolean("dontshowagain", false));

        // Three more navigations bring the invitation; "later" closes it without setting
        // dontshowagain, so maybeShowInvitationDialog shows it again at once, and "yes" there
        // opens CommunityLoginFragment and sets the flag.
        for (int id = 5; id <= 7; id++) activity.navigationDrawer.selectItem(id);
        AppDriver.settle(200);
        Dialog invitation = ShadowDialog.getShownDialogs().stream().filter(d -> d.findViewById(R.id.yesInvite) != null).findFirst().get();
        invitation.findViewById(R.id.laterInvite).performClick();
        assertFalse(invitation.isShowing());
        assertFalse(activity.getSharedPreferences("community_invitation", 0).getBoolean("dontshowagain", false));
        CommunityInvitationDialog.maybeShowInvitationDialog(activity);
        ShadowDialog.getLatestDialog().findViewById(R.id.yesInvite).performClick();
        AppDriver.settle(200);
        assertTrue(activity.currentFragment instanceof CommunityLoginFragment);
        assertTrue(activity.getSharedPreferences("community_invitation", 0).getBoolean("dontshowagain", false));
    }

    @Test
    public void dialogsAreDueOnTheirLaunchCountsAndDates() {
        Context app = RuntimeEnvironment.getApplication();
        // A plain Activity, so that only the dialog helpers act and MainActivity's own start-up
        // dialogs are kept out.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Two calls on fresh preferences both give false; once date_firstlaunch lies 86,400,000 ms
        // (one day) back, the next call gives true.
        assertFalse(RateAppDialog.shouldShowRateDialog(app));
        assertFalse(RateAppDialog.shouldShowRateDialog(app));
        app.getSharedPreferences("apprater", 0).edit().putLong("date_firstlaunch", System.currentTimeMillis() - 24 * 60 * 60 * 1000L).commit();
        assertTrue(RateAppDialog.shouldShowRateDialog(app));
        RateAppDialog.showRateDialog(activity, app.getSharedPreferences("apprater", 0).edit());
        // "No" makes the rate dialog not due any more.
        ShadowDialog.getLatestDialog().findViewById(R.id.noRate).performClick();
        assertFalse(RateAppDialog.shouldShowRateDialog(app));

        assertTrue(CommunityInvitationDialog.shouldShowInvitationDialog(app));
        app.getSharedPreferences("community_invitation", 0).edit().putBoolean("dontshowagain", true).commit();
        assertFalse(CommunityInvitationDialog.shouldShowInvitationDialog(app));
        // With neither dialog due, the two maybe-calls must leave the number of shown dialogs
        // unchanged.
        long shown = ShadowDialog.getShownDialogs().size();
        RateAppDialog.maybeShowRateDialog(activity);
        CommunityInvitationDialog.maybeShowInvitationDialog(activity);
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void adConsentNeedsPurposeOneAndGoogleAsVendor() {
        // Built but not set up, so no lifecycle runs; the instance is used only to call the
        // consent checks with the application context.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).get();
        Context app = RuntimeEnvironment.getApplication();
        // 755 characters with a '1' only at the last one, so only position 755 (counting from 1)
        // is set; "0".repeat(755) sets none.
        String google = "0".repeat(754) + "1";
        // Expected: every purpose set gives both true; purpose 1 alone gives ad consent but not
        // personalized; a missing position 755 in either vendor string, purpose 1 unset, or
        // strings of only 7 characters all give false.
        String[][] cases = {
                // purposes, purposes by legitimate interest, vendors, vendors by LI -> ad consent, non-personalized
                {"1111111111", "0111111111", google, google, "true", "true"},
                {"1000000000", "0111111111", "0".repeat(755), google, "false", "false"},
                {"1000000000", "0111111111", google, google, "true", "false"},
                {"1000000000", "0111111111", google, "0".repeat(755), "false", "false"},
                {"0111111111", "0111111111", google, google, "false", "false"},
                {"1111111", "0111111", google, google, "false", "false"},
                {"0000000000", "0000000000", "0".repeat(755), "0".repeat(755), "false", "false"},
        };
        for (String[] c : cases) {
            prefs().edit().putString("IABTCF_PurposeConsents", c[0]).putString("IABTCF_PurposeLegitimateInterests", c[1])
                    .putString("IABTCF_VendorConsents", c[2]).putString("IABTCF_VendorLegitimateInterests", c[3]).commit();
            // The row printed as the message tells which case failed.
            assertEquals(Arrays.toString(c), Boolean.parseBoolean(c[4]), activity.hasAdConsent(app));
            assertEquals(Arrays.toString(c), Boolean.parseBoolean(c[5]), activity.hasPersonalizedConsent(app));
        }
        // With no IABTCF keys at all, ad consent is false.
        prefs().edit().clear().commit();
        assertFalse(activity.hasAdConsent(app));
    }

    @Test
    public void appConsentRequestsThroughTheServiceLocator() {
        // The update callback stays null on the first request while the form callback gets a form;
        // showing and accepting it runs the dismiss callback and lets the provider request ads.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ConsentForm[] loaded = new ConsentForm[1];
        ConsentUpdate[] updated = new ConsentUpdate[1];
        ConsentHelper.requestConsent(activity, update -> updated[0] = update, form -> loaded[0] = form);
        AppDriver.settle(100);
        assertNull(updated[0]);
        boolean[] dismissed = new boolean[1];
        loaded[0].show(activity, () -> dismissed[0] = true);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.settle(0);
        assertTrue(dismissed[0]);
        assertTrue(ConsentHelper.getConsentProvider(activity).canRequestAds());

        // After consent is obtained the form callback must not run, since it would set loaded[0]
        // to null; the update reports OBTAINED with ads allowed.
        ConsentHelper.requestConsent(activity, update -> updated[0] = update, form -> loaded[0] = null);
        AppDriver.settle(100);
        assertNotNull(loaded[0]);
        assertEquals(ConsentInformation.ConsentStatus.OBTAINED, updated[0].getConsentStatus());
        assertTrue(updated[0].isAdsAllowed());
        // reset drops the stored decision, so canRequestAds turns false again.
        ConsentHelper.getConsentProvider(activity).reset();
        assertFalse(ConsentHelper.getConsentProvider(activity).canRequestAds());

        // A default ConsentInfo does not allow ads; with only Build.FINGERPRINT changed to the
        // value set here, the same builder gives one that does.
        assertFalse(new ConsentInfo.Builder(activity).build().isAdsAllowed());
        ShadowBuild.setFingerprint("generic/sdk_phone/generic:14");
        assertTrue(new ConsentInfo.Builder(activity).build().isAdsAllowed());
    }
}
