/*
 * Runs the app's home screen: it lists stored events from the database, sets every stored trigger
 * again as an exact alarm, fetches remote settings, and hosts a navigation drawer that swaps in
 * settings and about fragments or opens store and share screens. Ad removal goes through Play
 * Billing: purchases from the billing listener or from onResume pass through handlePurchase, which
 * stores the ads-free flag and calls refreshPurchaseState to strip ad views. Interstitial pacing
 * lives in shared-preference counters that drawer taps and exit presses both reset, and
 * exitAdPending links an exit-time ad to the exit dialog shown in onAdShown.
 */
package com.caltezo.apps.schedulesilentmode;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.AppConstants;
import app.AppController;
import app.api.ApiClient;
import app.api.LoadingResponseHandler;
import app.welcome.AboutFragment;
import app.welcome.SettingsFragment;

import adapters.EventListAdapter;
import helper.ExitDialogHelper;
import models.EventItem;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.bumptech.glide.Glide;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.material.navigation.NavigationView;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.play.core.tasks.Task;

import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class MainActivity extends AppBaseActivity implements NavigationView.OnNavigationItemSelectedListener , AboutFragment.AboutListener,
        SettingsFragment.SettingsListener, AppController.AdEventListener, AppController.ConnectionListener {

    DrawerLayout drawerLayout;
    NavigationView navigationView;
    ImageView mobileImageView;
    FragmentManager fragmentManager;
    TextView noEventTextView;
    RecyclerView eventsRecyclerView;
    ArrayList<EventItem> events;
    EventListAdapter eventsAdapter;
    private PurchasesUpdatedListener purchasesUpdatedListener;
    private BillingClient billingClient;
    /**
     * Filled asynchronously once billing connects and the remove_ads details query succeeds;
     * launchPurchaseFlow refuses to start while it is empty.
     */
    private List<SkuDetails> productDetails;
    AdView adView;
    LinearLayout adContainer;
    /**
     * Set only when a back press shows an interstitial, so onAdShown knows to follow that ad with
     * the exit dialog; cleared after every shown ad.
     */
    boolean exitAdPending;
    /**
     * Set by any object reply; onConnectionRestored checks it so a restored connection refetches
     * settings only while no reply has arrived.
     */
    boolean configsFetched;
    /**
     * Request code for the add-event screen; onActivityResult reloads the list only for this code
     * together with RESULT_OK.
     */
    public int addEventRequestCode = 1000;
    /**
     * Runs the one-shot rating-prompt task scheduled in onCreate; onDestroy cancels it.
     */
    Timer timer = new Timer();

    /**
     * Offline, the only action is showing the update alert when the stored latestVersion is above
     * 10. Online, the request is skipped while isBusy is set, and a reply lands in
     * onObjectResponse.
     */
    private void fetchConfigs() {
        if (!isNetworkAvailable()) {
            if (10 < prefs.getInt(context, "latestVersion")) {
                showUpdateAlert();
            }
            return;
        }
        if (!isBusy)
            ApiClient.postRequest(this, "getSettingAndUpdateConfigs.php", new RequestParams(), new LoadingResponseHandler(context, 1, getString(R.string.wait), true));
    }

    /**
     * popBackStack only queues a pop, so the entry count stays fixed during the loop and one pop
     * is queued per entry; the pops run after this method returns.
     */
    private void popAllFragments() {
        for (int i = 0; i < fragmentManager.getBackStackEntryCount(); i++)
            fragmentManager.popBackStack();
    }

    /**
     * Each stored trigger time is advanced in whole weeks until it lies strictly in the future,
     * saved back, and armed again. Example: a trigger 10 days in the past gets two weeks added and
     * lands 4 days ahead; a trigger at exactly the current millisecond still moves one week
     * because the test is >=.
     */
    private void rescheduleAlarms() {
        ArrayList<EventItem> eventTriggers = db.getEventTriggers();
        for (int i = 0; i < eventTriggers.size(); i++) {
            EventItem eventTrigger = eventTriggers.get(i);
            long triggerTime = eventTrigger.getEventTriggerTime();
            while (System.currentTimeMillis() >= triggerTime)
                triggerTime += DateUtils.WEEK_IN_MILLIS;
            // Persisting the advanced time matters because PhoneCallListener.isInSchedule reads
            // these stored times to decide whether a call falls inside an event.
            db.updateEventTriggerTime(eventTrigger.getEventTriggerID(), triggerTime);
            // The trigger ID is reused as the PendingIntent request code, so this replaces any
            // alarm already set for the same trigger.
            scheduleEventAlarm(context, eventTrigger.getEventID(), eventTrigger.getEventType(),
                    eventTrigger.getEventTriggerID(), eventTrigger.getEventActionType(), triggerTime);
        }
    }

    /**
     * Marks configs as fetched for any object reply, whatever its request code, after the base
     * class has handled it.
     */
    @Override
    public void onObjectResponse(int requestCode, JSONObject jsonObject) {
        super.onObjectResponse(requestCode, jsonObject);
        configsFetched = true;
    }

    /**
     * Purchase state 1 is Play Billing's PURCHASED; any other state, such as pending, turns the
     * ads-free flag off. Play Billing refunds purchases left unacknowledged, so a new purchase is
     * acknowledged here and the UI is refreshed again when the acknowledgement answers, whatever
     * its result.
     */
    void handlePurchase(Purchase purchase) {
        if (purchase.getPurchaseState() == 1) {
            prefs.putBoolean(context, AppConstants.adsFreeKey, true);
            AppController.setSkipAds(true);
            // Needs onCreate to have assigned adContainer and navigationView, since
            // refreshPurchaseState uses both.
            refreshPurchaseState();
            // Acknowledge purchase if not acknowledged
            if (!purchase.isAcknowledged()) {
                AcknowledgePurchaseParams.Builder acknowledgePurchaseParamsBuilder =
                        AcknowledgePurchaseParams.newBuilder();
                acknowledgePurchaseParamsBuilder.setPurchaseToken(purchase.getPurchaseToken());
                AcknowledgePurchaseParams acknowledgePurchaseParams = acknowledgePurchaseParamsBuilder.build();
                AcknowledgePurchaseResponseListener acknowledgePurchaseListener = new AcknowledgePurchaseResponseListener() {
                    @Override
                    public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                        refreshPurchaseState();
                    }
                };
                billingClient.acknowledgePurchase(acknowledgePurchaseParams, acknowledgePurchaseListener);
            }
        } else {
            prefs.putBoolean(context, AppConstants.adsFreeKey, false);
            AppController.setSkipAds(false);
        }
    }

    /**
     * Items handled inside the app (home, place events, settings, about) close the drawer and
     * return true so the item shows as selected; upgrade, rating, more apps and share return false
     * early, leaving the drawer open and the selection unchanged.
     */
    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();
        hideKeyboard(this, false, null);
        // Users who still see ads advance a shared counter on every tap; the ad shows only when
        // the counter has reached the clicks interval, more than the time interval has passed
        // since the last ad, and an ad is loaded. Example: interval 3 with stored counter 2 gives
        // 3, so the ad shows and the counter resets to 0; otherwise the incremented count is
        // saved.
        if (!AppController.isSkipAds()) {
            int currentInterstitialAdShownCounter = prefs.getInt(context, "currentInterstitialCounterForAllActions") + 1;
            long currentTimeInterstitialAdShownInMillis = prefs.getLong(context, "currentTimeInterstitialForAllActions");
            int interstitialAdsClicksInterval = prefs.getInt(context, "interstitialClicksIntervalForAllActions");
            long interstitialAdsTimeInterval = prefs.getLong(context, "interstitialTimeIntervalForAllActions");
            if (currentInterstitialAdShownCounter >= interstitialAdsClicksInterval && System.currentTimeMillis() - interstitialAdsTimeInterval > currentTimeInterstitialAdShownInMillis && AppController.interstitialAd != null) {
                prefs.putInt(context, "currentInterstitialCounterForAllActions", 0);
                prefs.putLong(context, "currentTimeInterstitialForAllActions", System.currentTimeMillis());
                AppController.showInterstitialAd(this);
            } else
                prefs.putInt(context, "currentInterstitialCounterForAllActions", currentInterstitialAdShownCounter);
        }
        if (id == R.id.action_home) {
            setToolbarTitle(getString(R.string.events));
            // Returning home just empties the back stack so the event list under the fragment
            // container shows again.
            popAllFragments();
        } else if (id == R.id.action_place_events) {
            Intent placeEventsIntent = new Intent(context, EventsListActivity.class);
            placeEventsIntent.putExtra("eventType", "Place Events");
            startActivity(placeEventsIntent);
        } else if (id == R.id.action_settings) {
            // Clearing the stack first leaves only this fragment on it, so one back press returns
            // to the list.
            popAllFragments();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.flMainContainer, SettingsFragment.newInstance("", ""));
            fragmentTransaction.addToBackStack("SettingsFragment");
            fragmentTransaction.commit();
        } else if (id == R.id.action_about_app) {
            popAllFragments();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.flMainContainer, AboutFragment.newInstance("", ""));
            fragmentTransaction.addToBackStack("AboutFragment");
            fragmentTransaction.commit();
        } else if (id == R.id.actionUpgrade) {
            // Returns false so the upgrade item is not left selected.
            launchPurchaseFlow();
            return false;
        } else if (id == R.id.rating) {
            try {
                // A market: link throws when no store app handles it; the catch then tries the web
                // page and starts it only if some app can resolve it.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
            } catch (Exception e) {
                Intent intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName()));
                if (intent.resolveActivity(getPackageManager()) != null)
                    startActivity(intent);
                else
                    showToast("No app found to open play store", Toast.LENGTH_LONG, Gravity.CENTER);
            }
            return false;
        } else if (id == R.id.more_app) {
            try {
                // Same store-then-web fallback as the rating item, for the publisher's listing.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pub:Example+Apps")));
            } catch (Exception e) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("https://play.google.com/store/apps/developer?id=Example+Apps"));
                if (intent.resolveActivity(getPackageManager()) != null)
                    startActivity(intent);
                else
                    showToast("No app found to open play store", Toast.LENGTH_LONG, Gravity.CENTER);
            }
            return false;
        } else if (id == R.id.nav_share) {
            try {
                // Shares the app name and store link as plain text through a chooser; the inner
                // catch reports a failed start, the outer one drops any other error.
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getResources().getString(R.string.app_name));
                String content = getResources().getString(R.string.app_name) + "\n\n";
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, content + "https://play.google.com/store/apps/details?id=" + getPackageName());
                try {
                    startActivity(Intent.createChooser(shareIntent, "choose one"));
                } catch (Exception e) {
                    showToast("No app found to start share process", Toast.LENGTH_LONG, Gravity.CENTER);
                }
            } catch (Exception ignore) {
            }
            return false;
        }
        drawerLayout.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * Every trigger field travels to EventTrigger as an extra. Because the trigger ID is the
     * request code, each trigger keeps its own alarm and FLAG_UPDATE_CURRENT refreshes the extras
     * when the same trigger is scheduled again.
     */
    public void scheduleEventAlarm(Context context, long eventId, String eventType, int eventTriggerId, String eventActionType, long triggerTime) {
        Intent intent = new Intent(context, EventTrigger.class);
        intent.putExtra(AppConstants.eventIdKey, eventId);
        intent.putExtra(AppConstants.eventTypeKey, eventType);
        intent.putExtra(AppConstants.eventTriggerIdKey, eventTriggerId);
        intent.putExtra(AppConstants.eventActionTypeKey, eventActionType);
        intent.putExtra(AppConstants.eventTriggerTimeKey, triggerTime);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, eventTriggerId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        // API 23+ uses setExactAndAllowWhileIdle so the alarm fires in Doze; API 19–22 needs
        // setExact because set became inexact there; older releases treat set as exact.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerTime, pendingIntent);
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, triggerTime, pendingIntent);
        else
            alarmManager.set(AlarmManager.RTC_WAKEUP, triggerTime, pendingIntent);
    }

    /**
     * Relies on the support action bar set in onCreate; before that getSupportActionBar returns
     * null.
     */
    public void setToolbarTitle(String title) {
        getSupportActionBar().setTitle(title);
    }

    /**
     * Order matters: the toolbar must be the support action bar before setToolbarTitle runs, the
     * list and adapter must exist before updateEmptyView, and adContainer and navigationView must
     * be assigned before the closing refreshPurchaseState.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Setup toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // These static hooks let AppController call back into this activity for ad and
        // connectivity events; onDestroy unregisters them.
        AppController.adEventListener = this;
        AppController.connectionListener = this;
        ExitDialogHelper.showExitDialog(this);
        // Runs once, 30 s after creation, on the Timer's own thread: once the first-time counter
        // has reached the threshold and the reminder interval has passed since the last stored
        // prompt time, it records now and asks for an in-app review.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (prefs.getInt(context, "ratingDialogFirstTimeCounter") >= AppConstants.ratingThreshold) {
                    if (System.currentTimeMillis() - AppConstants.ratingReminderInterval >= prefs.getLong(context, AppConstants.ratingDialogKey)) {
                        // The time is stored before requesting, so a failed or dismissed review
                        // still waits a full interval before the next try.
                        prefs.putLong(context, AppConstants.ratingDialogKey, System.currentTimeMillis());
                        requestReview();
                    }
                }
            }
        }, 30000);
        //billing implement
        productDetails = new ArrayList<>();
        //billing implement starts
        purchasesUpdatedListener =
                new PurchasesUpdatedListener() {
                    @Override
                    public void onPurchasesUpdated(BillingResult billingResult, @Nullable List<Purchase> list) {
                        // Response code 0 is BillingResponseCode.OK; only remove_ads purchases are
                        // handled, and a cancelled or failed flow changes nothing.
                        if (billingResult.getResponseCode() == 0 && list != null) {
                            for (Purchase purchase : list) {
                                if (purchase.getSku().equals("remove_ads"))
                                    handlePurchase(purchase);
                            }
                        }
                    }
                };
        BillingClient.Builder builder = BillingClient.newBuilder(this);
        builder.setListener(purchasesUpdatedListener);
        // Play Billing requires pending purchases to be enabled before build; such purchases reach
        // handlePurchase with a state other than purchased.
        builder.enablePendingPurchases();
        billingClient = builder.build();
        // start connection to Google Play
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(@NonNull BillingResult setupResult) {
                // productDetails stays empty until this query succeeds, and launchPurchaseFlow
                // shows its toast meanwhile.
                if (setupResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    List<String> productlist = new ArrayList<>();
                    productlist.add("remove_ads");
                    SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                    params.setSkusList(productlist);
                    params.setType(BillingClient.SkuType.INAPP);
                    billingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {
                        @Override
                        public void onSkuDetailsResponse(@NonNull BillingResult billingResult, List<SkuDetails> list) {
                            // A failed query keeps the empty list set above.
                            if (billingResult.getResponseCode() == 0)
                                productDetails = list;
                        }
                    });
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });
//billing implement ends
        eventsRecyclerView = findViewById(R.id.rvEvents);
        noEventTextView = findViewById(R.id.tvNoEventAdded);
        // Setup drawer view
        drawerLayout = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawerLayout.addDrawerListener(toggle);
        toggle.syncState();
        navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        // Setup app logo in drawer header
        mobileImageView = navigationView.getHeaderView(0).findViewById(R.id.ivMobile);
        Glide.with(context).load(R.drawable.img_logo).into(mobileImageView);
        fragmentManager = getSupportFragmentManager();
        // The adapter receives this same list instance, so onActivityResult refills it in place
        // instead of replacing it.
        events = db.getEvents("");
        layoutManager = new LinearLayoutManager(context);
        eventsRecyclerView.setLayoutManager(layoutManager);
        eventsAdapter = new EventListAdapter(context, events, db);
        eventsRecyclerView.setAdapter(eventsAdapter);
        DividerItemDecoration decoration = new DividerItemDecoration(context, DividerItemDecoration.VERTICAL);
        decoration.setDrawable(getResources().getDrawable(R.drawable.draw_rv_divider));
        eventsRecyclerView.addItemDecoration(decoration);
        // Shows the no-events text when the list loaded from the database is empty.
        updateEmptyView();
        fetchConfigs();
        // Runs on every creation, so every stored trigger is set again with a future time.
        rescheduleAlarms();
        adContainer = findViewById(R.id.llAVBottom);
        adView = findViewById(R.id.avBottom);
        AdRequest adRequest =
                new AdRequest.Builder()
                        .build();
        // The banner loads even for ads-free users; refreshPurchaseState right after clears its
        // container when ads are skipped.
        adView.loadAd(adRequest);
        refreshPurchaseState();
        // The welcome slides store firstRunKey as "false" themselves, so they open only once.
        if (!prefs.getString(context, AppConstants.firstRunKey).equals("false"))
            startActivity(new Intent(context, WelcomeSlidesActivity.class));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_events, menu);
        return true;
    }

    /**
     * Cancelling the timer stops a pending rating task; the static listeners are cleared only if
     * they still point at this activity, so a newer instance's registration survives.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (timer != null)
            timer.cancel();
        if (AppController.adEventListener == this)
            AppController.adEventListener = null;
        if (AppController.connectionListener == this)
            AppController.connectionListener = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();
        //noinspection SimplifiableIfStatement
        if (id == R.id.actionAddEvent) {
            // Opened in add mode with event ID -1 and for a result, so saving an event makes
            // onActivityResult reload the list.
            Intent addEventIntent = new Intent(context, AddEditEventActivity.class);
            addEventIntent.putExtra("isEditMode", false);
            addEventIntent.putExtra("eventID", -1);
            addEventIntent.putExtra("eventType", "");
            startActivityForResult(addEventIntent, addEventRequestCode);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Back closes the drawer first, then pops fragments, and only on the bare list treats the
     * press as an exit: an interstitial when ads are on, loaded and allowed by the
     * shouldShowBeforeExitDialogAd preference, otherwise the exit dialog directly.
     */
    @Override
    public void onBackPressed() {
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else {
            if (fragmentManager.getBackStackEntryCount() > 0) {
                // The immediate pop makes the following count reflect this pop, so the title and
                // first drawer item are restored as soon as the list is back.
                fragmentManager.popBackStackImmediate();
                if (fragmentManager.getBackStackEntryCount() == 0) {
                    setToolbarTitle(getString(R.string.events));
                    navigationView.getMenu().getItem(0).setChecked(true);
                }
            } else {
                if (!AppController.isSkipAds() && AppController.interstitialAd != null &&
                        prefs.getBoolean(context, "shouldShowBeforeExitDialogAd")) {
                    AppController.showInterstitialAd(this);
                    // Resetting the shared counter and time means the drawer won't show another
                    // interstitial until both intervals pass again.
                    prefs.putInt(context, "currentInterstitialCounterForAllActions", 0);
                    prefs.putLong(context, "currentTimeInterstitialForAllActions", System.currentTimeMillis());
                    exitAdPending = true;
                } else
                    ExitDialogHelper.redisplayExitDialog(this);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a saved new event reloads; the list is refilled in place because the adapter holds
        // this instance.
        if (requestCode == addEventRequestCode && resultCode == RESULT_OK) {
            events.clear();
            events.addAll(db.getEvents(""));
            eventsAdapter.notifyDataSetChanged();
            updateEmptyView();
        }
    }

    @Override
    public void onAdShown() {
        // Every shown ad clears the flag, so only the ad started by a back press leads to the exit
        // dialog.
        if (exitAdPending)
            ExitDialogHelper.redisplayExitDialog(this);
        exitAdPending = false;
    }

    /**
     * Banner views, exit-dialog ads and the upgrade item are removed only when ads are skipped,
     * but an open settings or about fragment always has its ad container cleared, whatever the
     * flag.
     */
    public void refreshPurchaseState() {
        if (AppController.isSkipAds()) {
            adContainer.removeAllViews();
            ExitDialogHelper.removeExitAds();
            MenuItem menuItem = navigationView.getMenu().findItem(R.id.actionUpgrade);
            if (menuItem != null)
                menuItem.setVisible(false);
        }
        Fragment fragment = fragmentManager.findFragmentById(R.id.flMainContainer);
        if (fragment instanceof SettingsFragment)
            ((SettingsFragment) fragment).clearAdContainer();
        if (fragment instanceof AboutFragment)
            ((AboutFragment) fragment).clearAdContainer();
    }

    public void launchPurchaseFlow() {
        // Launch purchase flow for ads-removal package
        if (productDetails == null || productDetails.isEmpty() || productDetails.get(0) == null) {
            showToast("Packages under Process", Toast.LENGTH_LONG, Gravity.CENTER);
            return;
        }
        BillingFlowParams.Builder billingParamsBuilder = BillingFlowParams.newBuilder();
        billingParamsBuilder.setSkuDetails(productDetails.get(0));
        BillingFlowParams billingParams = billingParamsBuilder.build();
        billingClient.launchBillingFlow(this, billingParams);
    }

    @Override
    public void onAdDismissed() {

    }

    /**
     * The outcome of the review flow is ignored, and a failed request does nothing.
     */
    public void requestReview() {
        ReviewManager reviewManager = ReviewManagerFactory.create(this);
        Task<ReviewInfo> request = reviewManager.requestReviewFlow();
        request.addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                ReviewInfo reviewInfo = task.getResult();
                Task<Void> flow = reviewManager.launchReviewFlow(this, reviewInfo);
                flow.addOnCompleteListener(taskOfFlow -> {
                });
            }
        });
    }

    @Override
    public void onConnectionRestored() {
        // Retries the settings fetch when connectivity returns, but only if no reply has arrived
        // yet.
        if (!configsFetched)
            fetchConfigs();
    }

    public void updateEmptyView() {
        noEventTextView.setVisibility(events.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /**
     * Rechecks owned in-app purchases on every resume. A null list leaves the stored state
     * untouched; otherwise, after the loop, the flag is rewritten to whether any remove_ads entry
     * was found, which takes the place of whatever handlePurchase stored for it.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (billingClient != null) {
            Purchase.PurchasesResult result = billingClient.queryPurchases(BillingClient.SkuType.INAPP);
            if (result.getPurchasesList() != null) {
                boolean adsRemoved = false;
                for (Purchase purchase : result.getPurchasesList()) {
                    if (purchase.getSku().equals("remove_ads")) {
                        handlePurchase(purchase);
                        adsRemoved = true;
                    }
                }
                prefs.putBoolean(context, AppConstants.adsFreeKey, adsRemoved);
                AppController.setSkipAds(adsRemoved);
                refreshPurchaseState();
            }
        }
    }
}
