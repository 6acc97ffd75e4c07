/*
 * Runs the app from launch to the main screen instead of checking results. It starts a local
 * config server, points ApiClient at it, resolves the launcher activity, runs it, answers the Do
 * Not Disturb dialog when one shows, and builds the main screen from the intent the first activity
 * started. Then it waits for the remote settings to be stored. Native graphics mode lets save draw
 * real pixels, and save also prints each screen's visible texts.
 */
package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.caltezo.apps.schedulesilentmode.MainActivity;
import com.caltezo.apps.schedulesilentmode.R;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import app.AppController;
import app.api.ApiClient;
import configserver.ConfigServer;

/**
 * The start (mvn -Pstart test), not a test: starts the config server stand-in, launches the app the way Android
 * does, lets the splash run, reaches the main screen, and writes a PNG of each screen to target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {
    private final File screens = new File("target/screens");

    @Test
    public void start() throws Exception {
        // Port 0 lets the system pick a free port, which server.port() reports.
        ConfigServer server = ConfigServer.start(0, new File("stubs/config/settings.json"));
        // Set before any activity starts, so the app's requests go to the local server.
        ApiClient.baseUrl = "http://127.0.0.1:" + server.port() + "/";
        System.out.println("Config server stand-in at " + ApiClient.baseUrl);
        screens.mkdirs();
        try {
            Context app = RuntimeEnvironment.getApplication();
            System.out.println("Application: " + app.getClass().getName());
            Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
            // The first activity that answers the launcher intent for this package; fails if none
            // is declared.
            ResolveInfo launcher = app.getPackageManager().queryIntentActivities(launch, 0).get(0);
            launch.setClassName(app, launcher.activityInfo.name);
            Activity splash = Robolectric.buildActivity(Class.forName(launcher.activityInfo.name).asSubclass(Activity.class), launch).setup().get();
            save("1-splash", splash.getWindow().getDecorView());
            // Advances the main looper clock by two seconds, so delayed work from the first
            // activity runs.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            // Only reports whether the stored time is above zero.
            System.out.println("Start ad shown: " + (AppController.getPrefs().getLong(app, "currentTimeInterstitialForAllActions") > 0));

            Dialog dialog = ShadowDialog.getLatestDialog();
            // The dialog may not appear, in which case the grant steps are skipped.
            if (dialog != null && dialog.isShowing()) {
                save("2-do-not-disturb-dialog", dialog.getWindow().getDecorView());
                dialog.findViewById(R.id.btnYes).performClick();
                Intent settings = shadowOf(splash).getNextStartedActivityForResult().intent;
                System.out.println("Yes opens " + settings.getAction() + "; access granted there");
                // Access is granted before the result is delivered, so the first activity sees it
                // when handling the result.
                shadowOf(app.getSystemService(NotificationManager.class)).setNotificationPolicyAccessGranted(true);
                shadowOf(splash).receiveResult(settings, Activity.RESULT_OK, null);
            }

            Intent next = shadowOf(splash).getNextStartedActivity();
            MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
            // Polls up to 50 times at 100 ms, about 5 s, idling the looper each time so the
            // settings response can be stored.
            for (int i = 0; i < 50 && AppController.getPrefs().getInt(app, "interstitialClicksIntervalForAllActions") == 0; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(100);
            }
            System.out.println("Remote settings stored: click interval "
                    + AppController.getPrefs().getInt(app, "interstitialClicksIntervalForAllActions"));
            // Null when the main screen starts nothing, for example after the first run.
            Intent welcome = shadowOf(main).getNextStartedActivity();
            if (welcome != null)
                System.out.println("First run: " + welcome.getComponent().getShortClassName() + " opens over the main screen");
            save("3-main-screen", main.getWindow().getDecorView());
            System.out.println("Main screen reached: " + main.getSupportActionBar().getTitle() + ", "
                    + ((TextView) main.findViewById(R.id.tvNoEventAdded)).getText());
        } finally {
            // Stops the server even when a step fails.
            server.stop();
        }
    }

    private void save(String name, View root) throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        // createBitmap refuses sizes of zero, so a view that has not been laid out still gives a 1
        // x 1 image.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File(screens, name + ".png");
        // try-with-resources closes the file after writing.
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        StringBuilder text = new StringBuilder();
        texts(root, text);
        System.out.println("Screen " + file + ":" + text);
    }

    private static void texts(View view, StringBuilder out) {
        // A hidden or gone view stops the walk, so none of its children's texts are listed.
        if (view.getVisibility() != View.VISIBLE)
            return;
        // Only non-empty texts are added, each in brackets, giving output such as " [Title]
        // [Message]".
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            out.append(" [").append(((TextView) view).getText()).append(']');
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                texts(((ViewGroup) view).getChildAt(i), out);
    }
}
