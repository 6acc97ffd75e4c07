package helper;

import android.content.Context;

import com.caltezo.apps.schedulesilentmode.R;
import com.google.android.gms.ads.a_2;
import com.google.android.gms.ads.f0.b_2;
import com.google.android.gms.ads.f0.d_2;
import com.google.android.gms.ads.f_2;
import com.google.android.gms.ads.l;
import com.google.android.gms.ads.n;

public class RewardedAdManager {
  public static RewardedAdListener listener;
  private Context context;
  private static RewardedAdManager instance;
  /**
   * Holds the last loaded ad, or null before a load finishes and after a failure or close.
   */
  public static b_2 rewardedAd;
  public static RewardedAdManager getInstance() {
    if (instance == null) {
      instance = new RewardedAdManager();
    }
    return instance;
  }

  public void loadRewardedAd() {
    // initialize must be called first, because this method uses the stored context.
    f_2 adRequest = new f_2.a_2().d();
    b_2.a(context, context.getString(R.string.admob_rewarded_video_ad), adRequest, new d_2() {
      @Override
      public void a(n loadAdError) {
        rewardedAd = null;
        if (listener != null) {
          listener.onAdFailedToLoad(loadAdError);
        }
      }

      @Override
      public void b(b_2 ad) {
        rewardedAd = ad;
        ad.b(new l() {
          @Override
          public void a() {
            // After a dismissal the ad is dropped and the next one is loaded at once, so an ad is
            // usually ready to show.
            rewardedAd = null;
            loadRewardedAd();
            if (listener != null) {
              listener.onAdClosed();
            }
          }

          @Override
          public void b(a_2 adError) {
            if (listener != null) {
              listener.onAdFailedToShow(adError);
            }
          }

          @Override
          public void d() {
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
   * The context is kept for the life of the process, so pass an application context rather than an
   * activity.
   */
  public void initialize(Context context) {
    this.context = context;
    loadRewardedAd();
  }

  public interface RewardedAdListener {
    void onAdLoaded();
    void onAdClosed();
    void onAdFailedToLoad(n loadAdError);
    void onAdFailedToShow(a_2 adError);
    void onAdImpression();
  }
}
