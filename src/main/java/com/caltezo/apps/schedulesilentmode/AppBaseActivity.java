/*
 * Shared base for the app's activities. onCreate fills the context, extras, resources, preferences
 * store and database helper that subclasses and the helpers below read, so a subclass must call
 * super.onCreate before using them. Static helpers hide the soft keyboard and open the app's store
 * listing. Instance helpers check connectivity, show toasts and build a configurable message
 * dialog whose buttons act on string action codes, and showUpdateAlert feeds that dialog from
 * stored preferences. The four response callbacks are empty hooks for subclasses.
 */
package com.caltezo.apps.schedulesilentmode;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;

import app.AppController;
import app.AppConstants;
import app.PrefsStore;

import app.db.DatabaseHelper;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.List;

public class AppBaseActivity extends AppCompatActivity {
    public boolean isBusy = false;
    Context context;
    public Bundle extras;
    Resources resources;
    public PrefsStore prefs;
    /**
     * Kept so showToast can cancel the previous toast before it shows a new one.
     */
    Toast toast;
    public DatabaseHelper db;
    LinearLayoutManager layoutManager;
    /**
     * Reused by showMessageDialog to resize the message scroller; it is shared by the activity,
     * not kept per dialog.
     */
    LinearLayout.LayoutParams layoutParams;


    /**
     * Hides the soft keyboard for either a dialog or the activity; when isDialog is true, dialog
     * must be non-null because its focus and window are read.
     */
    public static void hideKeyboard(Activity activity, boolean isDialog, Dialog dialog) {
        InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        View currentFocusedView;
        if (isDialog) {
            currentFocusedView = dialog.getCurrentFocus();
            // The keyboard is hidden directly only when a focused EditText, or a subclass of it,
            // is attached to a window; otherwise the window's soft input mode is set so the
            // keyboard stays hidden.
            if (currentFocusedView != null && currentFocusedView.getWindowToken() != null && EditText.class.isAssignableFrom(currentFocusedView.getClass()))
                inputMethodManager.hideSoftInputFromWindow(currentFocusedView.getWindowToken(), 0);
            else
                dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        } else {
            currentFocusedView = activity.getCurrentFocus();
            if (currentFocusedView != null && currentFocusedView.getWindowToken() != null && EditText.class.isAssignableFrom(currentFocusedView.getClass()))
                inputMethodManager.hideSoftInputFromWindow(currentFocusedView.getWindowToken(), 0);
            else
                activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        }
    }

    /**
     * Opens this app's store listing. It prefers the market: URI handled by the store app with
     * package com.android.vending, and falls back to the https details page in whatever app
     * handles it.
     */
    public static void openPlayStore(Context context) {
        final String appPackageName = context.getPackageName();
        Intent rateIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName));
        PackageManager manager = context.getPackageManager();
        // Lists every activity that can handle the market: URI, with no filter flags.
        List<ResolveInfo> infos = manager.queryIntentActivities(rateIntent, 0);
        boolean playStore = false;
        for (ResolveInfo info : infos) {
            if (info.activityInfo.applicationInfo.packageName.equals("com.android.vending")) {
                ActivityInfo activity = info.activityInfo;
                ComponentName name = new ComponentName(activity.applicationInfo.packageName, activity.name);

                // NEW_TASK is needed when context is not an activity; the other two flags bring an
                // existing store task to the listing instead of stacking screens on top of it.
                rateIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                rateIntent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                rateIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // Naming the store's component stops any other market: handler from taking the
                // intent.
                rateIntent.setComponent(name);
                context.startActivity(rateIntent);
                playStore = true;
                break;
            }
        }
        // Reached when no resolved activity belongs to the store package, including when the list
        // is empty.
        if (!playStore) {
            rateIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName));
            context.startActivity(rateIntent);
        }
    }

    /**
     * The response callbacks do nothing here. Subclasses override the ones they need.
     */
    public void onRequestFailed(int requestType, String responseMessage) {
    }

    public void onStringResponse(int requestType, String response) {
    }

    public void onArrayResponse(int requestType, JSONArray response) {
    }

    public void onObjectResponse(int requestType, JSONObject response) {
    }

    /**
     * Uses the context set in onCreate; it returns true only when an active network exists and
     * reports that it is connected.
     */
    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Builds and shows a dialog. Every String argument must be non-null, because equalsIgnoreCase
     * and switch are called on each of them. An empty text hides its view or button. An action
     * code that no switch matches makes that control do nothing.
     */
    public void showMessageDialog(String title, String message, String positiveBtnText, String negativeBtnText,
                                  final String positiveAction, final String negativeAction, final String closeAction) {
        final Dialog dialog = new Dialog(context, R.style.Theme_Dialog_FullScreen);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The title Update Alert, in any case, selects the update layout, whose scroller is set to
        // a third of the screen height; for example, 1920 px gives 640 px.
        // AppConstants.screenHeight is filled by SplashScreen.
        if (title.equalsIgnoreCase("Update Alert")) {
            dialog.setContentView(R.layout.dialog_update_message);
            ScrollView svMessage = dialog.findViewById(R.id.svMessage);
            layoutParams = (LinearLayout.LayoutParams) svMessage.getLayoutParams();
            layoutParams.height = AppConstants.screenHeight / 3;
            svMessage.setLayoutParams(layoutParams);
        } else
            dialog.setContentView(R.layout.dialog_message);
        // Back presses and outside taps can't close it, so only the button actions dismiss it.
        dialog.setCancelable(false);

        TextView tvTitle = dialog.findViewById(R.id.tvTitle), tvMessage = dialog.findViewById(R.id.tvMessage);
        Button btnYes = dialog.findViewById(R.id.btnYes);
        ImageView ivClose = dialog.findViewById(R.id.ivClose);
        // The close icon is hidden here, so its listener takes effect only once the icon is
        // visible.
        ivClose.setVisibility(View.GONE);
        Button btnNo = dialog.findViewById(R.id.btnNo);
        if (title.equalsIgnoreCase(""))
            tvTitle.setVisibility(View.GONE);
        else
            tvTitle.setText(title);
        if (message.equalsIgnoreCase(""))
            tvMessage.setVisibility(View.GONE);
        else
            tvMessage.setText(message);

        if (positiveBtnText.equalsIgnoreCase(""))
            btnYes.setVisibility(View.GONE);
        else
            btnYes.setText(positiveBtnText);
        if (negativeBtnText.equalsIgnoreCase(""))
            btnNo.setVisibility(View.GONE);
        else
            btnNo.setText(negativeBtnText);

        btnYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // finish dismisses the dialog and ends the activity. moveToPlayStore opens the
                // listing without dismissing, so the dialog is still there on return.
                switch (positiveAction) {
                    case "finish":
                        dialog.dismiss();
                        finish();
                        break;
                    case "dismiss":
                        dialog.dismiss();
                        break;
                    case "moveToPlayStore":
                        openPlayStore(context);
                        break;
                }
            }
        });

        ivClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // logout and dismiss both just dismiss. The three move codes click the Yes button,
                // so its positiveAction decides what happens.
                switch (closeAction) {
                    case "logout":
                        dialog.dismiss();
                        break;
                    case "dismiss":
                        dialog.dismiss();
                        break;
                    case "moveToPlayStore":
                    case "moveToLogin":
                    case "moveToPlayStoreAndMoveToLogin":
                        btnYes.performClick();
                        break;
                }
            }
        });

        btnNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only dismiss is handled for the negative button.
                switch (negativeAction) {
                    case "dismiss":
                        dialog.dismiss();
                        break;
                }
            }
        });

        dialog.show();
    }

    /**
     * Cancels any toast still showing from this activity, so new messages replace old ones instead
     * of queueing; the toast is placed at gravity with zero offsets.
     */
    public void showToast(String message, int length, int gravity) {
        if (toast != null)
            toast.cancel();

        toast = Toast.makeText(context, message, length);
        toast.setGravity(gravity, 0, 0);
        toast.show();
    }

    /**
     * Shows the update dialog with the stored message. When shouldForceUpdate is true, Cancel gets
     * empty text and is hidden. That leaves only Update, which opens the store without dismissing,
     * so the dialog can't be closed.
     */
    public void showUpdateAlert() {
        String negativeButtonText, negativeAction;
        try {
            if (prefs.getBoolean(context, "shouldForceUpdate")) {
                negativeButtonText = "";
                negativeAction = "";
            } else {
                negativeButtonText = "Cancel";
                negativeAction = "dismiss";
            }
            showMessageDialog("Update Alert", prefs.getString(context, "updatesMessage"), "Update",
                    negativeButtonText, "moveToPlayStore", negativeAction, "moveToPlayStore");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setting the context reference
        context = this;
        // extras is null when the launching intent carries none.
        extras = getIntent().getExtras();
        resources = getResources();
        prefs = AppController.getPrefs();
        // Each activity instance gets its own helper.
        db = new DatabaseHelper(context);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The action bar's home/up item closes this activity; every other item goes to the default
        // handling.
        if (id != android.R.id.home) {
            return super.onOptionsItemSelected(item);
        }
        finish();
        return true;
    }

}
