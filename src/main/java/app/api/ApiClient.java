/*
 * Sends form POST requests to one fixed base URL through a single static AsyncHttpClient shared by
 * all callers. Each sendRequest clears the client's headers and reapplies the timeout before
 * posting, so a header set for one request does not carry into the next.
 */
package app.api;

import android.content.Context;

import app.AppController;
import app.PrefsStore;

import com.caltezo.apps.schedulesilentmode.AppBaseActivity;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.ResponseHandlerInterface;

public class ApiClient {
    /**
     * Applied to the client on every request, in milliseconds: 60000 is one minute.
     */
    public static int timeoutMs = 60000;
    public static String baseUrl = "https://server.example/AutoHusherMode/";
    private static AsyncHttpClient client = new AsyncHttpClient();

    public static void setContentType(String value) {
        client.addHeader("Content-Type", value);
    }

    public static void resetClient() {
        client.removeAllHeaders();
    }

    /**
     * Plain concatenation: the base URL already ends with a slash, so the query should be a path
     * without a leading one.
     */
    public static String buildUrl(String query) {
        return baseUrl + query;
    }

    public static void postRequest(AppBaseActivity activity, String query, RequestParams params, ResponseHandlerInterface responseHandler) {
        sendRequest( activity, query, params, responseHandler, true);
    }

    /**
     * @param contentTypeUrlEncoded whether to send the "application/x-www-form-urlencoded" Content-Type header
     */
    public static void sendRequest(final AppBaseActivity activity, String query, RequestParams params, ResponseHandlerInterface responseHandler, boolean contentTypeUrlEncoded) {
        PrefsStore prefsStore = AppController.getPrefs();
        Context context = AppController.getInstance().getApplicationContext();
        resetClient();
        if (contentTypeUrlEncoded)
            setContentType("application/x-www-form-urlencoded");
        applyTimeout();
        if (params == null)
            params = new RequestParams();
        // Added to every request, including caller-supplied params, which are changed in place.
        params.put("installedVersionCode", 10);
        client.post(buildUrl(query), params, responseHandler);
    }

    private static void applyTimeout() {
        client.setTimeout( timeoutMs);
    }
}
