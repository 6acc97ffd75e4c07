/*
 * Checks how MainActivity fetches remote settings and how the app reacts to the network state.
 * Before each test a local ConfigServer is started on a free port, serving a JSON file in a
 * temporary folder, and ApiClient.baseUrl is pointed at it; serve rewrites that file, and with no
 * file the server answers 500. MainActivity sends its request through loopj's AsyncHttpClient.
 * await idles the main looper until the answer has been handled, and requests() reads the client's
 * thread pool, whose task count proves whether a request was sent at all. After each test the
 * server is stopped and the old base URL restored.
 */
package com.caltezo.apps.schedulesilentmode;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.*;
import android.net.*;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

import app.*;
import app.api.ApiClient;
import com.loopj.android.http.AsyncHttpClient;
import configserver.ConfigServer;
import helper.NetworkUtil;

/** Remote settings from the config server stand-in, and the connection broadcast. */
@RunWith(RobolectricTestRunner.class)
public class RemoteSettingsTest {
    /**
     * The folder and the settings file in it are deleted after each test.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final Context app = RuntimeEnvironment.getApplication();
    private final PrefsStore prefs = AppController.getPrefs();
    /**
     * Captured when the test instance is built, so that stopServer can restore it and later tests
     * are not left pointing at a stopped server.
     */
    private final String oldUrl = ApiClient.baseUrl;
    private ConfigServer server;
    private File json;

    @Before
    public void startServer() throws Exception {
        json = new File(tmp.getRoot(), "settings.json");
        // Port 0 lets the system choose a free port, which port() then reports for the base URL.
        server = ConfigServer.start(0, json);
        ApiClient.baseUrl = "http://127.0.0.1:" + server.port() + "/";
        // Stored before MainActivity is built, so the activity starts as it would on a later run.
        prefs.putString(app, AppConstants.firstRunKey, "false");
    }

    @After
    public void stopServer() {
        server.stop();
        ApiClient.baseUrl = oldUrl;
    }

    private void serve(int version, boolean force, boolean maintenance) throws Exception {
        // The version number goes into both latestVersionCode and the update message, so 11 makes
        // the message "Get 11".
        Files.writeString(json.toPath(), String.format("{\"shouldShowStartAd\":false,\"shouldShowBeforeExitDialogAd\":true,"
                + "\"interstitialClicksIntervalForAllActions\":4,\"interstitialTimeIntervalForAllActions\":5000,"
                + "\"latestVersionCode\":%d,\"forceUpdate\":%b,\"updatesMessage\":\"Get %d\","
                + "\"isMaintenanceEnabled\":%b,\"maintenanceMessage\":\"Down\"}", version, force, version, maintenance));
    }

    /** loopj answers through the main looper from its own threads: idle it until cond holds (at most tries x 50 ms). */
    private static boolean await(int tries, BooleanSupplier cond) throws InterruptedException {
        // At most tries rounds of idling plus a 50 ms sleep, so 200 tries wait about 10 s.
        for (int i = 0; i < tries && !cond.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // The condition is checked once more after the loop, so a condition met in the last round
        // still returns true.
        return cond.getAsBoolean();
    }

    /** ApiClient's AsyncHttpClient runs each request as a task of its thread pool. */
    private static ThreadPoolExecutor requests() throws Exception {
        // Reads the private static client by reflection to reach its thread pool.
        Field client = ApiClient.class.getDeclaredField("client");
        client.setAccessible(true);
        // getTaskCount counts every task ever submitted, so an unchanged count shows that no
        // request was sent.
        return (ThreadPoolExecutor) ((AsyncHttpClient) client.get(null)).getThreadPool();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void settingsAreStoredAndAnOptionalUpdateIsOffered() throws Exception {
        serve(11, false, false);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(await(200, () -> main.configsFetched));
        assertFalse(prefs.getBoolean(app, "shouldShowStartAd"));
        assertTrue(prefs.getBoolean(app, "shouldShowBeforeExitDialogAd"));
        assertEquals(4, prefs.getInt(app, "interstitialClicksIntervalForAllActions"));
        assertEquals(5000, prefs.getLong(app, "interstitialTimeIntervalForAllActions"));
        // The served latestVersionCode is stored under latestVersion.
        assertEquals(11, prefs.getInt(app, "latestVersion"));
        Dialog update = ShadowDialog.getLatestDialog();
        assertEquals("Get 11", text(update, R.id.tvMessage));
        update.findViewById(R.id.btnYes).performClick();
        // Yes opens the store page for this app's package.
        assertEquals("https://play.google.com/store/apps/details?id=" + app.getPackageName(),
                shadowOf(main).getNextStartedActivity().getDataString());
        // An optional update can be dismissed with Cancel, which closes the dialog.
        assertEquals("Cancel", text(update, R.id.btnNo));
        update.findViewById(R.id.btnNo).performClick();
        assertFalse(update.isShowing());
    }

    @Test
    public void aForcedUpdateOrMaintenanceStopsTheAnswer() throws Exception {
        serve(11, true, false);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(await(200, () -> ShadowDialog.getLatestDialog() != null));
        Dialog update = ShadowDialog.getLatestDialog();
        // A forced update hides the No button, and the answer is not marked as fetched.
        assertEquals(View.GONE, update.findViewById(R.id.btnNo).getVisibility());
        assertFalse(main.configsFetched);

        serve(12, false, true);
        MainActivity second = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(await(200, () -> ShadowDialog.getLatestDialog() != update));
        Dialog maintenance = ShadowDialog.getLatestDialog();
        assertEquals("Maintenance Mode", text(maintenance, R.id.tvTitle));
        assertEquals("Down", text(maintenance, R.id.tvMessage));
        // Both dialogs have been shown: the forced update from the first activity and the
        // maintenance notice from the second.
        assertEquals(2, ShadowDialog.getShownDialogs().size());
        maintenance.findViewById(R.id.btnYes).performClick();
        // Confirming the maintenance notice finishes the activity.
        assertTrue(second.isFinishing());
        assertFalse(second.configsFetched);
    }

    @Test
    public void offlineAStoredNewerVersionOffersTheUpdate() throws Exception {
        // A stored version of 12 with no network should still bring up the update dialog.
        prefs.putInt(app, "latestVersion", 12);
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        long sent = requests().getTaskCount();
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals("Update Alert", text(ShadowDialog.getLatestDialog(), R.id.tvTitle));
        // An unchanged task count shows that no request was sent while offline.
        assertEquals(sent, requests().getTaskCount());
    }

    @Test
    public void aFailedAnswerIsQuietAndAReturningConnectionFetchesOnce() throws Exception {
        ThreadPoolExecutor requests = requests();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get(); // no file: the stand-in answers 500
        // All submitted requests must have completed and the activity must no longer be busy
        // before anything is checked.
        assertTrue(await(200, () -> requests.getCompletedTaskCount() == requests.getTaskCount() && !main.isBusy));
        await(5, () -> false); // loopj parses the body on one more thread: let that report too
        assertNull(ShadowToast.getLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
        assertFalse(main.configsFetched);

        serve(1, false, false);
        ShadowConnectivityManager connectivity = shadowOf(app.getSystemService(ConnectivityManager.class));
        NetworkInfo mobile = app.getSystemService(ConnectivityManager.class).getActiveNetworkInfo();
        // Offline before the broadcast, so the first connectivity change must not send a request.
        connectivity.setActiveNetworkInfo(null);
        // Cleared so that reloading the ad on reconnect can be seen.
        AppController.interstitialAd = null;
        long sent = requests.getTaskCount();
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(sent, requests.getTaskCount());
        assertNull(AppController.interstitialAd);

        // The mobile network saved above is restored, so the next broadcast finds a connection and
        // fetches.
        connectivity.setActiveNetworkInfo(mobile);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertTrue(await(200, () -> main.configsFetched && !main.isBusy));
        assertEquals(4, prefs.getInt(app, "interstitialClicksIntervalForAllActions"));
        assertNotNull(AppController.interstitialAd);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        // A third broadcast after a successful fetch sends nothing more, so only one new request
        // has been counted since going offline.
        assertEquals(sent + 1, requests.getTaskCount());
    }

    @Test
    public void networkTypesAndTheirMessages() {
        // Robolectric's default active network is mobile.
        assertEquals(NetworkUtil.TYPE_MOBILE, NetworkUtil.getConnectionType(app));
        assertEquals("Mobile data enabled", NetworkUtil.getConnectionStatusMessage(app));
        ShadowConnectivityManager connectivity = shadowOf(app.getSystemService(ConnectivityManager.class));
        // Arguments are the detailed state, the Wi-Fi type, subtype 0, available and connected.
        connectivity.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertEquals(NetworkUtil.TYPE_WIFI, NetworkUtil.getConnectionType(app));
        assertEquals("Wifi enabled", NetworkUtil.getConnectionStatusMessage(app));
        connectivity.setActiveNetworkInfo(null);
        assertEquals(NetworkUtil.TYPE_NONE, NetworkUtil.getConnectionType(app));
        assertEquals("Not connected to Internet", NetworkUtil.getConnectionStatusMessage(app));
    }
}
