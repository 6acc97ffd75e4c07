/*
 * A lazily created singleton that loads one rewarded ad into the static rewardedAd field and
 * passes load and show events to the single static listener. initialize must be called before
 * loadRewardedAd, which needs the stored context. Callers show the ad themselves through
 * rewardedAd. After the ad is dismissed the field is cleared and the next ad is loaded at once, so
 * a fresh ad is being fetched.
 */
package helper;

import android.content.Context;

import com.caltezo.apps.schedulesilentmode.R;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;

public class RewardedAdManager {
  public static RewardedAdListener listener;
  private Context context;
  private static RewardedAdManager instance;
  public static RewardedAd rewardedAd;
  public static RewardedAdManager getInstance() {
    if (instance == null) {
      instance = new RewardedAdManager();
    }
    return instance;
  }

  public void loadRewardedAd() {
    AdRequest adRequest = new AdRequest.Builder().build();
    RewardedAd.load(context, context.getString(R.string.admob_rewarded_video_ad), adRequest, new RewardedAdLoadCallback() {
      @Override
      public void onAdFailedToLoad(LoadAdError loadAdError) {
        // Cleared on failure, so callers that check rewardedAd for null do not show a stale ad; no
        // retry happens here.
        rewardedAd = null;
        if (listener != null) {
          listener.onAdFailedToLoad(loadAdError);
        }
      }

      @Override
      public void onAdLoaded(RewardedAd ad) {
        rewardedAd = ad;
        ad.setFullScreenContentCallback(new FullScreenContentCallback() {
          @Override
          public void onAdDismissedFullScreenContent() {
            // A rewarded ad can be shown only once, so the field is cleared and a new load starts
            // before the listener hears about the close.
            rewardedAd = null;
            loadRewardedAd();
            if (listener != null) {
              listener.onAdClosed();
            }
          }

          @Override
          public void onAdFailedToShowFullScreenContent(AdError adError) {
            if (listener != null) {
              listener.onAdFailedToShow(adError);
            }
          }

          @Override
          public void onAdImpression() {
            if (listener != null) {
              listener.onAdImpression();
            }
          }
        });
        if (listener != null) {
          listener.onAdLoaded();
        }
      }
    });
  }

  /**
   * The context stored here is used for every later load, including the reloads started after each
   * dismissal.
   */
  public void initialize(Context context) {
    this.context = context;
    loadRewardedAd();
  }

  public interface RewardedAdListener {
    void onAdLoaded();
    void onAdClosed();
    void onAdFailedToLoad(LoadAdError loadAdError);
    void onAdFailedToShow(AdError adError);
    void onAdImpression();
  }
}
