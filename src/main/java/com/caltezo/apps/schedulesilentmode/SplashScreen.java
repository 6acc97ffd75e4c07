/*
 * Launch screen that decides where the app goes first. onCreate counts launches in preferences,
 * records the screen size in AppConstants, and connects the billing client to restore the
 * remove_ads purchase into the ads-free flag. After one second it starts proceedAfterSplash, which
 * may wait for a start interstitial; once an ad is shown, onAdShown continues. Each route then
 * checks Do Not Disturb policy access on Android 6.0 and later, asking through a dialog and the
 * settings screen, before it opens MainActivity and finishes.
 */
package com.caltezo.apps.schedulesilentmode;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;

import app.AppConstants;
import app.AppController;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.util.List;

public class SplashScreen extends AppBaseActivity implements AppController.AdEventListener {
    ImageView logoView;
    private BillingClient billingClient;
    NotificationManager notificationManager;
    /**
     * Request code shared by startActivityForResult and onActivityResult, so the return from the
     * policy settings screen can be recognised.
     */
    public int notificationPolicyRequestCode = 1001;
    /**
     * Counts proceedAfterSplash runs; it starts at zero each time the activity is created.
     */
    int adCheckCount;

    // waits a few rounds for the start interstitial to load before moving on
    private void proceedAfterSplash() {
        // Worked example: the first call, one second after onCreate, makes this 1. Calls 1 to 6
        // may reschedule every 500 ms, so the seventh call, about four seconds in, takes the outer
        // else branch and never waits again.
        adCheckCount++;
        if (adCheckCount < 7) {
            // Waits only while ads aren't skipped, the start ad is wanted, and no interstitial has
            // loaded yet.
            if (!AppController.isSkipAds() && AppController.interstitialAd == null && prefs.getBoolean(context, "shouldShowStartAd"))
                new Handler().postDelayed(() -> proceedAfterSplash(), 500);
            else if (!AppController.isSkipAds() && AppController.interstitialAd != null && prefs.getBoolean(context, "shouldShowStartAd")) {
                // Doesn't navigate; onAdShown goes on to the permission check or MainActivity. The
                // shared interstitial counter is reset and the time of this showing is stored.
                AppController.interstitialAd.show(SplashScreen.this);
                prefs.putInt(context, "currentInterstitialCounterForAllActions", 0);
                prefs.putLong(context, "currentTimeInterstitialForAllActions", System.currentTimeMillis());
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !notificationManager.isNotificationPolicyAccessGranted()) {
                showNotificationPolicyDialog();
            } else {
                startActivity(new Intent(context, MainActivity.class));
                finish();
            }
        } else {
            // Last round: the ad is shown if it has loaded by now; otherwise the app moves on
            // without it.
            if (!AppController.isSkipAds() && AppController.interstitialAd != null && prefs.getBoolean(context, "shouldShowStartAd")) {
                AppController.interstitialAd.show(SplashScreen.this);
                prefs.putInt(context, "currentInterstitialCounterForAllActions", 0);
                prefs.putLong(context, "currentTimeInterstitialForAllActions", System.currentTimeMillis());
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !notificationManager.isNotificationPolicyAccessGranted()) {
                showNotificationPolicyDialog();
            } else {
                startActivity(new Intent(context, MainActivity.class));
                finish();
            }
        }
    }


    /**
     * Explains why policy access is needed, with a demo image loaded through Glide. Yes opens the
     * system notification policy access screen and waits for a result. No finishes the activity,
     * so the app closes without reaching MainActivity. The dialog can't be cancelled, so one of
     * the two must be chosen.
     */
    private void showNotificationPolicyDialog() {
        final Dialog dialog = new Dialog(context, R.style.Theme_Dialog_Half);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_dont_disturb_permissions);
        dialog.setCancelable(false);

        Button btnYes = dialog.findViewById(R.id.btnYes), btnNo = dialog.findViewById(R.id.btnNo);
        ImageView ivDemo = dialog.findViewById(R.id.ivDemo);
        Glide.with(context).load(R.drawable.img_notification_settings_demo).diskCacheStrategy(DiskCacheStrategy.ALL).into(ivDemo);

        btnYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                Intent intent = new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);
                startActivityForResult(intent, notificationPolicyRequestCode);
            }
        });

        btnNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                finish();
            }
        });

        dialog.show();
    }

    /**
     * Copies one remove_ads purchase into the stored ads-free flag and AppController's skip-ads
     * state. Only the PURCHASED state turns ads off, so a pending purchase leaves ads on.
     */
    void handlePurchase(Purchase purchase) {
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            prefs.putBoolean(context, AppConstants.adsFreeKey, true);
            AppController.setSkipAds(true);
            // An unacknowledged purchase is acknowledged with its token; the empty listener takes
            // no action on the result.
            if (!purchase.isAcknowledged()) {
                AcknowledgePurchaseParams.Builder acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder();
                acknowledgePurchaseParams.setPurchaseToken(purchase.getPurchaseToken());
                AcknowledgePurchaseParams acknowledgePurchaseParams1 = acknowledgePurchaseParams.build();
                AcknowledgePurchaseResponseListener listener = new AcknowledgePurchaseResponseListener() {
                    @Override
                    public void onAcknowledgePurchaseResponse(BillingResult billingResult) {

                    }
                };

                billingClient.acknowledgePurchase(acknowledgePurchaseParams1, listener);
            }
        } else {
            prefs.putBoolean(context, AppConstants.adsFreeKey, false);
            AppController.setSkipAds(false);
        }
    }

    @Override
    public void onAdShown() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !notificationManager.isNotificationPolicyAccessGranted()) {
            showNotificationPolicyDialog();
        } else {
            startActivity(new Intent(context, MainActivity.class));
            finish();
        }
    }

    @Override
    public void onAdDismissed() {

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The listener field is static, so it is cleared when this activity is destroyed. It is
        // cleared only if it still points here, which leaves a listener registered later by
        // another activity in place.
        if (AppController.adEventListener == this)
            AppController.adEventListener = null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The result code is ignored and access is queried again, so the dialog keeps coming back
        // until access is granted or the user taps No.
        if (requestCode == notificationPolicyRequestCode) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !notificationManager.isNotificationPolicyAccessGranted()) {
                showNotificationPolicyDialog();
            } else {
                startActivity(new Intent(context, MainActivity.class));
                finish();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_screen);
        // Registered before any ad can be shown, so onAdShown reaches this activity.
        AppController.adEventListener = this;

        // Counts launches: the stored value is read, incremented and written back each time the
        // activity is created.
        int ratingCounter = prefs.getInt(context, "ratingDialogFirstTimeCounter");
        ratingCounter++;
        prefs.putInt(context, "ratingDialogFirstTimeCounter", ratingCounter);

        BillingClient.Builder billingBuilder = BillingClient.newBuilder(this);
        // Purchase updates are ignored; existing purchases are read only once setup finishes.
        billingBuilder.setListener(new PurchasesUpdatedListener() {
            @Override
            public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {
            }
        });

        billingBuilder.enablePendingPurchases();
        billingClient = billingBuilder.build();
        billingClient.startConnection(new BillingClientStateListener() {

            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // Only a successful connection changes the flag; any other result leaves the
                // stored value as it was.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    Purchase.PurchasesResult result = billingClient.queryPurchases("inapp");
                    if (result.getPurchasesList() != null) {
                        boolean isProductFound = false;
                        // Each purchase whose SKU is remove_ads goes to handlePurchase; other SKUs
                        // are ignored.
                        for (Purchase purchase : result.getPurchasesList()) {
                            if (purchase.getSku().equals("remove_ads")) {
                                isProductFound = true;
                                handlePurchase(purchase);
                            }
                        }

                        // With no remove_ads purchase, ads are turned back on; a null list changes
                        // nothing.
                        if (!isProductFound) {
                            prefs.putBoolean(context, AppConstants.adsFreeKey, false);
                            AppController.setSkipAds(false);
                        }
                    }
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });

        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Size of the default display in pixels, stored globally for later layout maths such as
        // the update dialog's one-third height.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        AppConstants.screenHeight = size.y;
        AppConstants.screenWidth = size.x;

        logoView = findViewById(R.id.ivLogo);
        Glide.with(context).load(R.drawable.img_logo).into(logoView);
        // The logo shows for one second before the first proceedAfterSplash round.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                proceedAfterSplash();
            }
        }, 1000);
    }

}
