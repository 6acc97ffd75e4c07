/*
 * Bridges AsyncHttpClient's JSON callbacks to the calling screen. While a request runs, it shows a
 * non-cancelable progress dialog and marks the screen busy. Each parsed result goes out with the
 * request id to a fragment listener if one is set, otherwise to the AppBaseActivity given as
 * context. Any failure or null body ends in a generic error toast unless the handler is silent. A
 * JSON object reply is first read for ad settings, version and maintenance fields. These are
 * written to preferences and can stop delivery by raising a maintenance dialog or a forced update
 * alert.
 */
package app.api;

import android.app.ProgressDialog;
import android.content.Context;
import android.view.Gravity;
import android.widget.Toast;

import com.caltezo.apps.schedulesilentmode.AppBaseActivity;
import com.caltezo.apps.schedulesilentmode.R;
import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import org.json.JSONArray;
import org.json.JSONObject;

import app.welcome.BaseFragment;

public class LoadingResponseHandler extends JsonHttpResponseHandler {
    /**
     * Passed back with each result so one screen can tell its requests apart.
     */
    public int requestId = -1;
    private Context context;
    String message = "";
    ProgressDialog progressDialog;
    private AppBaseActivity activityCallback;
    private boolean silent;
    /**
     * When false, onFinish leaves the dialog up; failures and null bodies still dismiss it.
     */
    boolean dismissOnFinish = true;
    private BaseFragment listener;
    /**
     * The context must be an AppBaseActivity; the cast throws ClassCastException for any other
     * Context.
     */
    public LoadingResponseHandler(Context context, int requestId, String message, boolean silent) {
        this.context = context;
        this.requestId = requestId;
        this.message = message;
        this.activityCallback = (AppBaseActivity) context;
        this.silent = silent;
        // Built for every handler, even a silent one, but shown only from onStart.
        progressDialog = new ProgressDialog(context);
        progressDialog.setCancelable(false);
    }

    private void showProgress(String message) {
        // Skips the show when the dialog is already visible, so it is never stacked.
        if (progressDialog != null && !progressDialog.isShowing()) {
            progressDialog.setCancelable(false);
            progressDialog.setMessage(message);
            progressDialog.show();
        }
    }

    private void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Silent requests still set the busy flag; they only skip the dialog.
        if (!silent)
            showProgress(message);

        if (listener != null) {
            listener.isBusy = true;
        } else {
            activityCallback.isBusy = true;
        }
    }

    @Override
    public void onFinish() {
        // Runs once the request ends, so the busy flag set in onStart is cleared here whatever the
        // outcome.
        super.onFinish();
        if(dismissOnFinish) {
            dismissProgress();
        }
        if (listener != null) {
            listener.isBusy = false;
        } else {
            activityCallback.isBusy = false;
        }
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
        super.onFailure(statusCode, headers, responseString, throwable);
        // All three failure overloads behave the same; which one runs depends on whether the error
        // body was text, an array or an object.
        if (!silent)
            if (listener != null) {
                listener.showToast(context.getString(R.string.something_wrong), Toast.LENGTH_LONG, Gravity.CENTER);
            } else {
                activityCallback.showToast(context.getString(R.string.something_wrong), Toast.LENGTH_LONG, Gravity.CENTER);
            }
        dismissProgress();
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
        super.onFailure(statusCode, headers, throwable, errorResponse);
        if (!silent)
            if (listener != null) {
                listener.showToast(context.getString(R.string.something_wrong), Toast.LENGTH_LONG, Gravity.CENTER);
            } else {
                activityCallback.showToast(context.getString(R.string.something_wrong), Toast.LENGTH_LONG, Gravity.CENTER);
            }
        dismissProgress();
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
        super.onFailure(statusCode, headers, throwable, errorResponse);
        if (!silent)
            if (listener != null) {
                listener.showToast(context.getString(R.string.something_wrong), Toast.LENGTH_LONG, Gravity.CENTER);
            } else {
                activityCallback.showToast(context.getString(R.string.something_wrong), Toast.LENGTH_LONG, Gravity.CENTER);
            }
        dismissProgress();
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, String response) {
        super.onSuccess(statusCode, headers, response);
        // A null body counts as a failure: nothing is delivered, and the dialog closes even when
        // dismissOnFinish is false.
        if (response != null) {
            if (listener != null) {
                listener.onStringResult(requestId, response);
            } else {
                activityCallback.onStringResponse(requestId, response);
            }
        } else {
            if (!silent)
                if (listener != null) {
                    listener.showToast(context.getString(R.string.something_wrong), Toast.LENGTH_LONG, Gravity.CENTER);
                } else {
                    activityCallback.showToast(context.getString(R.string.something_wrong), Toast.LENGTH_LONG, Gravity.CENTER);
                }
            dismissProgress();
        }
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
        super.onSuccess(statusCode, headers, response);
        if (response != null) {
            if (listener != null) {
                listener.onArrayResult(requestId, response);
            } else {
                activityCallback.onArrayResponse(requestId, response);
            }
        } else {
            if (!silent)
                if (listener != null) {
                    listener.showToast(context.getString(R.string.something_wrong), Toast.LENGTH_LONG, Gravity.CENTER);
                } else {
                    activityCallback.showToast(context.getString(R.string.something_wrong), Toast.LENGTH_LONG, Gravity.CENTER);
                }
            dismissProgress();
        }
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
        super.onSuccess(statusCode, headers, response);
        if (response != null) {

            // Ad settings are stored first. Each put commits at once, so if a later key is
            // missing, the keys before it stay stored and the rest are skipped, while delivery
            // still goes ahead.
            try {
                activityCallback.prefs.putBoolean(context, "shouldShowStartAd", response.getBoolean("shouldShowStartAd"));
                activityCallback.prefs.putBoolean(context, "shouldShowBeforeExitDialogAd", response.getBoolean("shouldShowBeforeExitDialogAd"));
                activityCallback.prefs.putInt(context, "interstitialClicksIntervalForAllActions", response.getInt("interstitialClicksIntervalForAllActions"));
                activityCallback.prefs.putLong(context, "interstitialTimeIntervalForAllActions", response.getLong("interstitialTimeIntervalForAllActions"));
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                // Version fields are read in order. A missing latestVersionCode skips the
                // maintenance and update checks, but the response is still delivered.
                int latestVersion = response.getInt("latestVersionCode");
                activityCallback.prefs.putInt(context, "latestVersion", latestVersion);
                activityCallback.prefs.putBoolean(context, "shouldForceUpdate", response.getBoolean("forceUpdate"));
                activityCallback.prefs.putString(context, "updatesMessage", response.getString("updatesMessage"));

                // Maintenance takes priority over updates: the dialog is shown and the response
                // never reaches the screen.
                if (response.getString("isMaintenanceEnabled").equalsIgnoreCase("true")) {
                    activityCallback.showMessageDialog("Maintenance Mode", response.getString("maintenanceMessage"),
                            "OK", "", "finish", "",
                            "finish");
                    return;
                } else if (10 < latestVersion) { // 10 is the installed version code
                    // Example: latestVersionCode 12 with forceUpdate false shows the alert and
                    // still delivers the response; with forceUpdate true it returns after the
                    // alert.
                    activityCallback.showUpdateAlert();
                    if (activityCallback.prefs.getBoolean(context, "shouldForceUpdate"))
                        return;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }


            // Reached only when neither maintenance nor a forced update stopped the flow; closing
            // the dialog is then left to onFinish.
            if (listener != null) {
                listener.onObjectResult(requestId, response);
            } else {
                activityCallback.onObjectResponse(requestId, response);
            }
        } else {
            if (!silent)
                if (listener != null) {
                    listener.showToast(context.getString(R.string.something_wrong), Toast.LENGTH_LONG, Gravity.CENTER);
                } else {
                    activityCallback.showToast(context.getString(R.string.something_wrong), Toast.LENGTH_LONG, Gravity.CENTER);
                }
            dismissProgress();
        }
    }
}
