/*
 * Owns the app's ad state for the whole process and keeps it refilled. onCreate records the screen
 * size and reads the ads-free flag. It then starts loading one Google interstitial, one app-open
 * ad and one Audience Network interstitial. Each shown or dismissed ad triggers loading its
 * successor, and a connectivity broadcast reloads all three. Activity callbacks track the current
 * activity, which the process-level ON_START handler uses as the host for the app-open ad. Screens
 * hear about ads and reconnection only through the static adEventListener and connectionListener
 * fields, which hold one subscriber each.
 */
package app;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdSettings;
import com.facebook.ads.AudienceNetworkAds;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.caltezo.apps.schedulesilentmode.R;
import com.caltezo.apps.schedulesilentmode.SplashScreen;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;

import helper.NetworkUtil;
import helper.RewardedAdManager;

public class AppController extends Application implements LifecycleObserver, Application.ActivityLifecycleCallbacks {
    public static final String TAG = AppController.class.getSimpleName();
    /**
     * Assigned first thing in onCreate, so getInstance returns null only if called before the
     * Application is created.
     */
    private static AppController instance;
    /**
     * Holds at most one loaded app-open ad; non-null means ready to show, and it is cleared only
     * when the ad is dismissed.
     */
    private com.google.android.gms.ads.appopen.AppOpenAd appOpenAd = null;
    /**
     * One store shared by the whole process, created at class load, so it is usable before
     * onCreate runs.
     */
    private static PrefsStore prefs = new PrefsStore();
    /**
     * Null while no Google interstitial is loaded, and again as soon as one starts showing.
     */
    public static com.google.android.gms.ads.interstitial.InterstitialAd interstitialAd;
    private static InterstitialAd facebookInterstitialAd;
    public static AdEventListener adEventListener;
    public static ConnectionListener connectionListener;
    /**
     * True from the moment an app-open ad reports it is on screen until it is dismissed; this
     * keeps showAppOpenAd from presenting a second one.
     */
    private static boolean appOpenAdShowing = false;
    /**
     * Last activity that was started or resumed, used as the host for the app-open ad.
     */
    private Activity currentActivity;
    private com.google.android.gms.ads.appopen.AppOpenAd.AppOpenAdLoadCallback appOpenAdCallback;

    /**
     * Notified when an interstitial from either SDK is dismissed, and when the Google one is
     * shown. A Google show failure is also reported as a dismissal, so a waiting screen can carry
     * on.
     */
    public interface AdEventListener {
        void onAdShown();
        void onAdDismissed();
    }
    /**
     * Called after a connectivity change that leaves the device connected, once the ads have been
     * asked to reload.
     */
    public interface ConnectionListener {
        void onConnectionRestored();
    }

    private AdRequest buildAdRequest() {
        return new AdRequest.Builder().build();
    }

    public static PrefsStore getPrefs() {
        return prefs;
    }

    public static synchronized AppController getInstance() {
        return instance;
    }

    public static boolean isSkipAds() {
        return skipAds;
    }

    /**
     * Starts an asynchronous load for the interstitial unit in the string resource. The ad reaches
     * the static field only when the callback fires, so showInterstitialAd does nothing until
     * then.
     */
    private void loadInterstitialAd() {
        AdRequest adRequest = new AdRequest.Builder().build();

        com.google.android.gms.ads.interstitial.InterstitialAd.load(
                AppController.this,
                getString(R.string.interstitial),
                adRequest,
                new com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback() {
                    @Override
                    public void onAdFailedToLoad(com.google.android.gms.ads.LoadAdError loadAdError) {
                        // No retry here; the next attempt comes from the connectivity receiver.
                        interstitialAd = null;
                    }

                    @Override
                    public void onAdLoaded(com.google.android.gms.ads.interstitial.InterstitialAd ad) {
                        interstitialAd = ad;
                        // These callbacks drive the refill: the next ad is requested as soon as
                        // this one is on screen, not after it closes.
                        interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                            @Override
                            public void onAdDismissedFullScreenContent() {
                                if (adEventListener != null)
                                    adEventListener.onAdDismissed();
                            }

                            @Override
                            public void onAdShowedFullScreenContent() {
                                // Cleared before reloading, so a second showInterstitialAd call
                                // cannot show the same ad while the new one loads.
                                interstitialAd = null;
                                loadInterstitialAd();
                                if (adEventListener != null)
                                    adEventListener.onAdShown();
                            }

                            @Override
                            public void onAdFailedToShowFullScreenContent(com.google.android.gms.ads.AdError adError) {
                                interstitialAd = null;
                                // Treated as a dismissal for listeners, so a screen waiting for
                                // the ad to close still proceeds.
                                loadInterstitialAd();
                                if (adEventListener != null)
                                    adEventListener.onAdDismissed();
                            }
                        });
                    }
                });


    }

    /**
     * Shared by the first Audience Network interstitial and by each replacement built after a
     * dismissal.
     */
    static InterstitialAdListener facebookAdListener;

    /**
     * Sets the process-wide flag that onStart checks before showing an app-open ad; nothing is
     * written back to preferences here.
     */
    public static void setSkipAds(boolean isAdsFreeVersion) {
        skipAds = isAdsFreeVersion;
    }

    public static boolean skipAds = false;

    /**
     * Shows only a Google interstitial that has finished loading; otherwise it returns without
     * effect, so callers can invoke it unconditionally.
     */
    public static void showInterstitialAd(Activity activity) {
        if (interstitialAd != null) {
            interstitialAd.show(activity);
        }
    }

    /**
     * Requests a portrait app-open ad for the unit in the string resource. The ad is stored only
     * on success; a failed load leaves the field null until the next call.
     */
    public void loadAppOpenAd() {
        // Do not load ad if there is an unused ad.
        if (isAppOpenAdLoaded()) {
            return;
        }

        appOpenAdCallback =
                new com.google.android.gms.ads.appopen.AppOpenAd.AppOpenAdLoadCallback() {
                    @Override
                    public void onAdLoaded(com.google.android.gms.ads.appopen.AppOpenAd ad) {
                        super.onAdLoaded(ad);
                        // Stored for the next foreground start; nothing shows it right away.
                        appOpenAd = ad;
                    }

                    @Override
                    public void onAdFailedToLoad(com.google.android.gms.ads.LoadAdError loadAdError) {
                        super.onAdFailedToLoad(loadAdError);
                    }
                };
        AdRequest request = buildAdRequest();
        com.google.android.gms.ads.appopen.AppOpenAd.load(
                AppController.this,
                getString(R.string.openAppID),
                request, /* orientation= */
                com.google.android.gms.ads.appopen.AppOpenAd.APP_OPEN_AD_ORIENTATION_PORTRAIT,
                appOpenAdCallback);
    }


    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;

        registerActivityLifecycleCallbacks(this);
        // The ads-free key has no special default in PrefsStore, so it reads false until stored.
        setSkipAds(prefs.getBoolean(this, AppConstants.adsFreeKey));
        // Display size in pixels as reported by Display.getSize, copied into AppConstants for
        // other classes to read.
        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();  // Gets the display size
        Point size = new Point();
        display.getSize(size);
        AppConstants.screenHeight = size.y;
        AppConstants.screenWidth = size.x;

        RewardedAdManager.getInstance().initialize(this);

        loadInterstitialAd();
        loadAppOpenAd();
        AudienceNetworkAds.initialize(AppController.this);
        AdSettings.addTestDevice("YOUR_TEST_DEVICE_HASH");

        // Created before its listener exists, so the first load call must wait until the listener
        // below is assigned.
        facebookInterstitialAd = new InterstitialAd(AppController.this, getString(R.string.facebook_interstitial));

        facebookAdListener = new InterstitialAdListener() {
            @Override
            public void onInterstitialDisplayed(Ad ad) {
                Log.e(TAG, "Interstitial ad displayed.");
            }

            @Override
            public void onInterstitialDismissed(Ad ad) {
                Log.e(TAG, "Interstitial ad dismissed.");
                // A dismissed Audience Network ad is destroyed and replaced by a new instance that
                // starts loading at once with the same listener.
                facebookInterstitialAd.destroy();
                facebookInterstitialAd=null;
                facebookInterstitialAd = new InterstitialAd(AppController.this, getString(R.string.facebook_interstitial));
                facebookInterstitialAd.loadAd(
                        facebookInterstitialAd.buildLoadAdConfig()
                                .withAdListener(facebookAdListener)
                                .build());
                Log.e(TAG, "Interstitial ad dismissed. 2");
                // Listeners hear of the dismissal only after the replacement load has started.
                if (adEventListener != null)
                    adEventListener.onAdDismissed();
            }

            // Load errors are only logged; a new attempt comes from the connectivity receiver or a
            // later dismissal.
            @Override
            public void onError(Ad ad, AdError adError) {
                // Ad failed to load
                Log.e(TAG, "Interstitial ad failed to load: " + adError.getErrorMessage());
            }

            @Override
            public void onAdLoaded(Ad ad) {
                // Ad is loaded and ready to be displayed!
                Log.d(TAG, "Interstitial ad is loaded and ready to be displayed!");

            }

            @Override
            public void onAdClicked(Ad ad) {
                // Ad clicked callback
                Log.d(TAG, "Interstitial ad clicked!");
            }

            @Override
            public void onLoggingImpression(Ad ad) {
                // Ad impression logged callback
                Log.d(TAG, "Interstitial ad impression logged!");
            }
        };

        facebookInterstitialAd.loadAd(
                facebookInterstitialAd.buildLoadAdConfig()
                        .withAdListener(facebookAdListener)
                        .build());
        // Registered on the Application context, and not unregistered anywhere in this class.
        registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        // Added last; from here on, process-level ON_START events reach onStart through
        // AppController_LifecycleAdapter.
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
    }

    // Show the app open ad when the app comes to the foreground
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onStart() {
        // The splash screen is excluded, and ads-free users never get the ad. If none is loaded,
        // showAppOpenAd starts a load instead.
        if (!(currentActivity instanceof SplashScreen) && !skipAds)
            showAppOpenAd(currentActivity);
    }

    @Override
    public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {

    }

    @Override
    public void onActivityStarted(@NonNull Activity activity) {
        // Updated on both start and resume, so currentActivity follows whichever activity came
        // forward last.
        currentActivity = activity;
    }

    @Override
    public void onActivityResumed(@NonNull Activity activity) {
        currentActivity = activity;
    }

    @Override
    public void onActivityPaused(@NonNull Activity activity) {
    }

    @Override
    public void onActivityStopped(@NonNull Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(@NonNull Activity activity) {
        // Cleared when any activity is destroyed, even one that is not current, until the next
        // start or resume sets it again.
        currentActivity = null;
    }

    /**
     * True from a successful load until the loaded ad is dismissed.
     */
    public boolean isAppOpenAdLoaded() {
        return (appOpenAd != null);
    }

    /**
     * Shows the stored app-open ad on the given activity. When none is ready, or one is already on
     * screen, it calls loadAppOpenAd instead, which does nothing if an ad is already stored.
     */
    public void showAppOpenAd(Activity activity) {
        if (!appOpenAdShowing && isAppOpenAdLoaded()) {
            appOpenAd.setFullScreenContentCallback(
                    new FullScreenContentCallback() {
                        @Override
                        public void onAdDismissedFullScreenContent() {
                            // The ad is released only on dismissal, and a fresh one is then
                            // requested for the next foreground start.
                            appOpenAd = null;
                            appOpenAdShowing = false;
                            loadAppOpenAd();
                        }

                        @Override
                        public void onAdShowedFullScreenContent() {
                            appOpenAdShowing = true;
                            // Resets the shared interstitial counter to 0 and stamps the current
                            // time. Unset, these keys read 50 and 0 through PrefsStore.
                            prefs.putInt(activity, "currentInterstitialCounterForAllActions", 0);
                            prefs.putLong(activity, "currentTimeInterstitialForAllActions", System.currentTimeMillis());
                        }

                        // On a show failure the stored ad and the flag stay as they were, so the
                        // next foreground start tries the same ad again.
                        @Override
                        public void onAdFailedToShowFullScreenContent(com.google.android.gms.ads.AdError adError) {
                            super.onAdFailedToShowFullScreenContent(adError);
                        }
                    });
            appOpenAd.show(activity);
        } else {
            // Also reached while an ad is showing; loadAppOpenAd then returns at once, because the
            // showing ad is still stored.
            loadAppOpenAd();
        }
    }

    BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String status = NetworkUtil.getConnectionStatusMessage(context);

            // Compared with the exact text from NetworkUtil, so any other status message counts as
            // connected.
            if (!status.equals("Not connected to Internet")) {
                loadAppOpenAd();
                // Unlike the app-open load, this load and the Audience Network load below do not
                // check for an ad already loaded, so every connected broadcast starts fresh
                // requests.
                loadInterstitialAd();
                facebookInterstitialAd.loadAd(
                        facebookInterstitialAd.buildLoadAdConfig()
                                .withAdListener(facebookAdListener)
                                .build());
                if (connectionListener != null)
                    connectionListener.onConnectionRestored();
            }
        }

    };
}
