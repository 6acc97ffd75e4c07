/*
 * Checks, under Robolectric, the remove-ads purchase and when each kind of ad appears:
 * interstitial, start, app-open, banner, exit-dialog and rewarded. It also checks when the review
 * prompt is asked. Each test runs offline with the welcome slides marked done and shares
 * AppController's PrefsStore with the activities. idle() drains the main looper so posted
 * callbacks and ad loads finish before any assertion. After each test the skip-ads flag is cleared
 * and ProcessLifecycleOwner is rebuilt through the reflective field() helper, because that
 * singleton outlives each test's Application.
 */
package com.caltezo.apps.schedulesilentmode;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.*;

import androidx.lifecycle.*;

import com.android.billingclient.api.*;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.*;

import org.json.JSONException;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

import app.*;
import helper.RewardedAdManager;

/** The remove-ads purchase, the ads and their counters, the rating prompt. */
@RunWith(RobolectricTestRunner.class)
public class AdsAndPurchaseTest {
    /**
     * Preference keys read directly: the number of actions since the last interstitial, and the
     * time in milliseconds an ad last showed, where 0 means none has shown yet.
     */
    private static final String COUNTER = "currentInterstitialCounterForAllActions", SHOWN = "currentTimeInterstitialForAllActions";
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * The app-wide store, so the values written here are the ones the activities read.
     */
    private final PrefsStore prefs = AppController.getPrefs();

    @Before
    public void offlineNoWelcome() {
        // Offline, MainActivity asks no config server (RemoteSettingsTest covers that); the slides stay shut.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        prefs.putString(app, AppConstants.firstRunKey, "false");
    }

    @After
    public void reset() throws Exception {
        // Skip-ads is static state in AppController; clearing it keeps one test's purchase from
        // hiding ads in the next.
        AppController.setSkipAds(false);
        freshProcessLifecycle();
    }

    /**
     * Reads a declared field of type on owner, setting it first when value is non-null. Passing
     * null therefore only reads, and this helper can never set a field to null.
     */
    private static Object field(Object owner, Class<?> type, String name, Object value) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        if (value != null)
            f.set(owner, value);
        return f.get(owner);
    }

    /** ProcessLifecycleOwner is a singleton that outlives each test's Application: make it new, as in a new process. */
    private static LifecycleOwner freshProcessLifecycle() throws Exception {
        LifecycleOwner owner = ProcessLifecycleOwner.get();
        // A new registry drops the observers and state left by earlier tests. Zero counters with
        // both sent flags true match a process with no activity started yet, so the next activity
        // start sends ON_START again.
        field(owner, ProcessLifecycleOwner.class, "mRegistry", new LifecycleRegistry(owner));
        field(owner, ProcessLifecycleOwner.class, "mStartedCounter", 0);
        field(owner, ProcessLifecycleOwner.class, "mResumedCounter", 0);
        field(owner, ProcessLifecycleOwner.class, "mPauseSent", true);
        field(owner, ProcessLifecycleOwner.class, "mStopSent", true);
        return owner;
    }

    private static MenuItem item(MainActivity main, int id) {
        return main.navigationView.getMenu().findItem(id);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Builds a one-item purchase list for remove_ads from JSON with the given purchaseState and
     * acknowledged flag and an empty signature. A JSON error here is a bug in the test itself, so
     * it is rethrown as an AssertionError.
     */
    private static List<Purchase> removeAds(int state, boolean acknowledged) {
        try {
            return List.of(new Purchase("{\"productId\":\"remove_ads\",\"purchaseToken\":\"t\",\"purchaseState\":" + state
                    + ",\"acknowledged\":" + acknowledged + "}", ""));
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void upgradeStaysUnpaidUntilAPurchaseThenAdsGo() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
        MainActivity main = controller.get();
        // Before start() the billing client has not finished connecting, so Upgrade only shows the
        // in-process toast.
        main.onNavigationItemSelected(item(main, R.id.actionUpgrade));
        assertEquals("Packages under Process", ShadowToast.getTextOfLatestToast());
        controller.start().resume().visible();
        idle(); // billing set up, the product known
        main.onNavigationItemSelected(item(main, R.id.actionUpgrade));
        idle(); // the stand-in's flow ends unpaid
        // Still one toast: the second Upgrade, run with billing ready, adds none and leaves the
        // ads-free flag false.
        assertEquals(1, ShadowToast.shownToastCount());
        assertFalse(prefs.getBoolean(app, AppConstants.adsFreeKey));

        // Only here is a purchase made: a client whose flow ends paid, telling the listener the app gave the stand-in.
        PurchasesUpdatedListener listener = (PurchasesUpdatedListener) field(
                field(main, MainActivity.class, "billingClient", null), BillingClient.class, "listener", null);
        // One OK result is reused for every billing callback below.
        BillingResult ok = BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build();
        // A one-element array lets the anonymous subclass count acknowledgements from inside its
        // methods.
        int[] acks = {0};
        // The replacement client shares the captured listener. Its launchBillingFlow reports an
        // unacknowledged state-1 remove_ads purchase at once, and acknowledgePurchase counts each
        // call before passing it on.
        field(main, MainActivity.class, "billingClient", new BillingClient(main, listener) {
            @Override
            public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
                listener.onPurchasesUpdated(ok, removeAds(1, false));
                return ok;
            }

            @Override
            public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener l) {
                acks[0]++;
                super.acknowledgePurchase(params, l);
            }
        });
        // The test marks state 2 as pending, and such a purchase must leave the ads on.
        listener.onPurchasesUpdated(ok, removeAds(2, false)); // pending
        assertFalse(AppController.isSkipAds());
        main.onNavigationItemSelected(item(main, R.id.actionUpgrade));
        idle();
        // After the flow's purchase the stored flag and the static flag are both set, the bottom
        // banner container is empty, and the Upgrade item is hidden.
        assertTrue(prefs.getBoolean(app, AppConstants.adsFreeKey));
        assertTrue(AppController.isSkipAds());
        assertEquals(0, ((ViewGroup) main.findViewById(R.id.llAVBottom)).getChildCount());
        assertFalse(item(main, R.id.actionUpgrade).isVisible());
        main.onBackPressed();
        // An exit dialog opened after the purchase holds no ad view.
        assertEquals(0, ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.llAVExit)).getChildCount());
        listener.onPurchasesUpdated(ok, removeAds(1, true));
        // Only the unacknowledged purchase from the flow is acknowledged; the already-acknowledged
        // one just reported adds no call.
        assertEquals(1, acks[0]);

        // Resume and the splash read the purchases again: none, so the ads come back.
        controller.pause().resume();
        assertFalse(AppController.isSkipAds());
        assertFalse(prefs.getBoolean(app, AppConstants.adsFreeKey));
        // Both flags are set again to show that SplashScreen, not only MainActivity, re-reads the
        // purchases and clears the flags.
        prefs.putBoolean(app, AppConstants.adsFreeKey, true);
        AppController.setSkipAds(true);
        Robolectric.buildActivity(SplashScreen.class).create();
        idle();
        assertFalse(AppController.isSkipAds());
        assertFalse(prefs.getBoolean(app, AppConstants.adsFreeKey));
    }

    @Test
    public void theStartAdShowsAtTheSplashWhichThenGoesOn() {
        // Notification policy access is granted so the test can expect the splash to go on to
        // MainActivity.
        shadowOf(app.getSystemService(NotificationManager.class)).setNotificationPolicyAccessGranted(true);
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        // Two seconds of looper time let the start ad load and show. A non-zero SHOWN time is what
        // proves it showed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(prefs.getLong(app, SHOWN) > 0);
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void anInterstitialEveryNActionsOnceTHasPassed() {
        // Sets N to 3 actions and T to 60 000 ms, with the counter at 0 and SHOWN still unset.
        prefs.putInt(app, "interstitialClicksIntervalForAllActions", 3);
        prefs.putLong(app, "interstitialTimeIntervalForAllActions", 60000);
        prefs.putInt(app, COUNTER, 0);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        MenuItem home = item(main, R.id.action_home);
        main.onNavigationItemSelected(home);
        main.onNavigationItemSelected(home);
        // Traced: two taps count to 2 with no ad. The third reaches N, shows an interstitial,
        // resets the counter to 0 and stamps SHOWN.
        assertEquals(2, prefs.getInt(app, COUNTER));
        assertEquals(0, prefs.getLong(app, SHOWN));
        main.onNavigationItemSelected(home);
        assertEquals(0, prefs.getInt(app, COUNTER));
        long shown = prefs.getLong(app, SHOWN);
        assertTrue(shown > 0);
        idle();
        assertNotNull(AppController.interstitialAd);
        // Reaching N again within T shows nothing: the counter holds at 3 instead of resetting,
        // and SHOWN keeps its earlier time.
        for (int i = 0; i < 3; i++)
            main.onNavigationItemSelected(home);
        assertEquals(3, prefs.getInt(app, COUNTER)); // T has not passed since
        assertEquals(shown, prefs.getLong(app, SHOWN));
        // With skip-ads on, a tap is not counted at all.
        AppController.setSkipAds(true);
        main.onNavigationItemSelected(home);
        assertEquals(3, prefs.getInt(app, COUNTER));
    }

    @Test
    public void theAppOpenAdShowsWhenTheAppComesBackNotOverTheSplashNorAdsFree() throws Exception {
        // Turns off the splash's own start ad, so any SHOWN time in this test can only come from
        // the app-open ad.
        prefs.putBoolean(app, "shouldShowStartAd", false);
        // This test's AppController observes it, as its onCreate did; the provider starts it, the host's part.
        freshProcessLifecycle().getLifecycle().addObserver((AppController) app);
        new ProcessLifecycleOwnerInitializer().attachInfo(app, null);
        idle(); // the app-open ad loaded
        ActivityController<SplashScreen> splash = Robolectric.buildActivity(SplashScreen.class).create().start();
        idle();
        // Coming to the foreground on the splash shows no app-open ad.
        assertEquals(0, prefs.getLong(app, SHOWN));
        // Leaving with skip-ads on and then returning on another screen still shows none.
        AppController.setSkipAds(true);
        splash.pause().stop();
        // The one-second wait outlasts ProcessLifecycleOwner's delay before it reports the process
        // stopped, so the app counts as being in the background.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ActivityController<AddBlockNumbersActivity> other = Robolectric.buildActivity(AddBlockNumbersActivity.class).create().start();
        idle();
        assertEquals(0, prefs.getLong(app, SHOWN));
        // With ads allowed again, returning from the background on an ordinary screen is the case
        // that shows the ad.
        AppController.setSkipAds(false);
        other.pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        other.start();
        idle();
        assertTrue(prefs.getLong(app, SHOWN) > 0);
    }

    @Test
    public void anInterstitialTellsItsListenerShownThenDismissed() {
        List<String> heard = new ArrayList<>();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(); // the interstitial loaded
        // The listener is a static hook, so it is cleared right after the check to keep it from
        // reaching later tests.
        AppController.adEventListener = new AppController.AdEventListener() {
            public void onAdShown() { heard.add("shown"); }
            public void onAdDismissed() { heard.add("dismissed"); }
        };
        // One idle() runs both the show and the dismissal, so the recorded order is shown and then
        // dismissed.
        AppController.showInterstitialAd(main);
        idle();
        AppController.adEventListener = null;
        assertEquals(List.of("shown", "dismissed"), heard);
    }

    @Test
    public void bannersTheExitDialogAdAndTheRewardedAdAreLoaded() {
        // Cleared first, so the later non-null check proves this MainActivity's setup loaded the
        // rewarded ad, not an earlier test.
        RewardedAdManager.rewardedAd = null;
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        assertNotNull(RewardedAdManager.rewardedAd);
        // The activity's banner view is the first child of the bottom container.
        assertSame(main.adView, ((ViewGroup) main.findViewById(R.id.llAVBottom)).getChildAt(0));
        main.onBackPressed();
        Dialog exit = ShadowDialog.getLatestDialog();
        // One ad view in the exit dialog and its sponsored label visible, the reverse of the
        // ads-free case in the purchase test.
        assertEquals(1, ((ViewGroup) exit.findViewById(R.id.llAVExit)).getChildCount());
        assertEquals(View.VISIBLE, exit.findViewById(R.id.exit_dialog_sponTextView).getVisibility());
    }

    @Test
    public void aReviewIsAskedFromTheThirdLaunchAtMostOnceIn2Days() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        TimerTask[] rating = new TimerTask[1];
        // The Timer created with the activity is cancelled so no 30-second task runs on its own.
        // The replacement only checks the delay and keeps the task for the test to run.
        controller.get().timer.cancel(); // its 30 s are not waited for: the task is run here
        controller.get().timer = new Timer(true) {
            @Override
            public void schedule(TimerTask task, long delay) {
                assertEquals(30000, delay);
                rating[0] = task;
            }
        };
        MainActivity main = controller.setup().get();
        // Traced: after two splash launches, running the task leaves the rating time at 0. After a
        // third launch the task asks and stores the time.
        Robolectric.buildActivity(SplashScreen.class).create();
        Robolectric.buildActivity(SplashScreen.class).create();
        rating[0].run();
        assertEquals(0, prefs.getLong(app, AppConstants.ratingDialogKey));
        Robolectric.buildActivity(SplashScreen.class).create();
        rating[0].run();
        // day is 86 400 000 ms, that is 24 × 3600 × 1000.
        long asked = prefs.getLong(app, AppConstants.ratingDialogKey), day = 86400000L;
        assertTrue(asked > 0);
        idle(); // the stand-in answers unsuccessfully
        // An unsuccessful review answer opens no other screen.
        assertNull(shadowOf(main).getNextStartedActivity());
        // Backdating the stored time by one day still leaves it inside the two days, so the task
        // asks nothing and the stored value stays unchanged.
        prefs.putLong(app, AppConstants.ratingDialogKey, asked - day);
        rating[0].run();
        assertEquals(asked - day, prefs.getLong(app, AppConstants.ratingDialogKey));
    }
}
