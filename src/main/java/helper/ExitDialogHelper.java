/*
 * Builds and keeps a single exit-confirmation dialog with an optional banner ad and actions to
 * exit, rate or cancel. showExitDialog only builds it and never shows it; redisplayExitDialog
 * shows it, and removeExitAds empties its ad container. Both of those do nothing until
 * showExitDialog has run.
 */
package helper;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.AppController;

import com.caltezo.apps.schedulesilentmode.R;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;

public class ExitDialogHelper {
  /**
   * One static dialog is shared by all callers, and each call to showExitDialog replaces it.
   */
  static Dialog exitDialog;

  public static void showExitDialog(final Activity activity) {
    exitDialog = new Dialog(activity);
    exitDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    View view = View.inflate(activity, R.layout.my_exit_dialog, null);

    TextView exitTextView = view.findViewById(R.id.exit_dialog_exitTextView);
    TextView rateTextView = view.findViewById(R.id.exit_dialog_rateTextView);
    TextView noTextView = view.findViewById(R.id.exit_dialog_noTextView);
    final TextView sponsorTextView = view.findViewById(R.id.exit_dialog_sponTextView);
    final AdView adView = view.findViewById(R.id.exit_dialog_adView);

    // When ads are skipped, the ad and the sponsor label are hidden. Otherwise the label appears
    // only after an ad loads, and both are hidden if loading fails.
    if (!AppController.isSkipAds()) {
      adView.loadAd(new AdRequest.Builder().build());
      adView.setAdListener(new AdListener() {
        @Override
        public void onAdLoaded() {
          super.onAdLoaded();
          sponsorTextView.setVisibility(View.VISIBLE);
        }

        @Override
        public void onAdFailedToLoad(int i) {
          adView.setVisibility(View.GONE);
          sponsorTextView.setVisibility(View.GONE);
        }
      });
    }
    else {
      adView.setVisibility(View.GONE);
      sponsorTextView.setVisibility(View.GONE);
    }

    exitTextView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // finishAffinity closes this activity and the activities below it in the same task that
        // share its affinity.
        activity.finishAffinity();
      }
    });
    noTextView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        exitDialog.dismiss();
      }
    });
    rateTextView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // The market: link is tried first. If no app can open it, startActivity throws, and the
        // web store link is used instead, guarded by resolveActivity so that a toast replaces a
        // second failure.
        try {
          activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName())));
        } catch (Exception e) {
          Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + activity.getPackageName()));
          if (intent.resolveActivity(activity.getPackageManager()) != null) {
            activity.startActivity(intent);
          } else {
            Toast.makeText(activity, "No app found to open play store", Toast.LENGTH_LONG).show();
          }
        }
      }
    });
    exitDialog.setContentView(view);
    // A transparent window background lets the layout's own background be the visible edge of the
    // dialog.
    exitDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
  }

  public static void removeExitAds(){
    if(exitDialog != null){
      // Needs the inflated layout to hold a view with id llAVExit, since its return value is used
      // without a null check.
      LinearLayout llAVExit = exitDialog.findViewById(R.id.llAVExit);
      llAVExit.removeAllViews();
    }
  }

  public static void redisplayExitDialog(Activity activity) {
    // Calling show again on a dialog that is already showing is skipped.
    if (exitDialog != null) {
      if (!exitDialog.isShowing()) {
        exitDialog.show();
      }
    }
  }
}
