/*
 * Follows the launcher Intent from the splash screen to the main screen under Robolectric. With no
 * active network, the splash shows and dismisses its start ad within two seconds, then asks for Do
 * Not Disturb access. Yes opens the system access settings for a result; once access is granted
 * and that result is returned, the splash starts MainActivity and finishes. With no events stored,
 * the main screen shows its empty-state text.
 */
package com.caltezo.apps.schedulesilentmode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.widget.Button;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import app.AppController;

/** The launcher Intent reaches the main screen through the splash, its start ad and its Do Not Disturb dialog. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void launcherReachesMainScreen() {
        Context app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof AppController);
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null); // no request leaves the machine
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        // Resolves the launcher entry from the manifest, which must be SplashScreen.
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(launch, 0);
        assertEquals(SplashScreen.class.getName(), found.get(0).activityInfo.name);

        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class, launch).setup().get();
        // Two seconds of looper time let the splash timer and the start ad run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // The start ad was shown and dismissed; access is not granted yet, so the dialog asks for it.
        Button yes = ShadowDialog.getLatestDialog().findViewById(R.id.btnYes);
        yes.performClick();
        Intent settings = shadowOf(splash).getNextStartedActivityForResult().intent;
        assertEquals(android.provider.Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS, settings.getAction());
        shadowOf(app.getSystemService(NotificationManager.class)).setNotificationPolicyAccessGranted(true);
        // The result code is 0, so the splash moves on because access is now granted, not because
        // of the code.
        shadowOf(splash).receiveResult(settings, 0, null);

        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        // No events are stored yet, so the empty-state text is shown.
        assertEquals(View.VISIBLE, main.findViewById(R.id.tvNoEventAdded).getVisibility());
    }
}
