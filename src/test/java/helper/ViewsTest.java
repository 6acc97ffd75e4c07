/*
 * Checks that the pager swipes only while paging is on, and that the event form's map container is
 * square and a drag on it does not scroll the form. open retargets any intent at the activity
 * class, builds the activity and idles the main looper so layout has run before sizes are read.
 * drag sends a finger down, ten moves and a lift through normal touch dispatch.
 */
package helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.caltezo.apps.schedulesilentmode.AddEditEventActivity;
import com.caltezo.apps.schedulesilentmode.R;
import com.caltezo.apps.schedulesilentmode.WelcomeSlidesActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The welcome slides' pager, the event form's square map container and its map touch workaround. */
@RunWith(RobolectricTestRunner.class)
public class ViewsTest {
    private static <T extends AppCompatActivity> T open(Class<T> type, Intent intent) {
        // setClass sends the given intent, with its extras, to the activity under test.
        T activity = Robolectric.buildActivity(type, intent.setClass(RuntimeEnvironment.getApplication(), type)).setup().get();
        // Runs posted work so views have their laid-out sizes.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** A finger put down at (x, y) of target, moved by (dx, dy) in steps, then lifted. */
    private static void drag(View target, float x, float y, float dx, float dy) {
        long t = SystemClock.uptimeMillis();
        // Every event shares down time t; the moves come at 20 ms steps and the lift at 220 ms.
        target.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++)
            target.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, x + dx * i / 10, y + dy * i / 10, 0));
        target.dispatchTouchEvent(MotionEvent.obtain(t, t + 220, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
    }

    @Test
    public void slidesPagerSwipesOnlyWhilePagingIsOn() {
        WelcomeSlidesActivity slides = open(WelcomeSlidesActivity.class, new Intent());
        CustomViewPager pager = slides.findViewById(R.id.vpSlides);
        float w = pager.getWidth(), h = pager.getHeight();
        pager.setPagingEnabled(false);
        // A swipe from 80% across, leftward by 60% of the width, advances one page when paging is
        // on; with it off the page stays at 0.
        drag(pager, w * 0.8f, h / 2, -w * 0.6f, 0);
        assertEquals(0, pager.getCurrentItem());
        pager.setPagingEnabled(true);
        drag(pager, w * 0.8f, h / 2, -w * 0.6f, 0);
        assertEquals(1, pager.getCurrentItem());
    }

    @Test
    public void placeEventMapIsSquareAndATouchOnItStopsTheFormScrolling() {
        // Extras that open the form to add a new place event.
        Intent add = new Intent().putExtra("isEditMode", false).putExtra("eventID", -1).putExtra("eventType", "Place Events");
        AddEditEventActivity form = open(AddEditEventActivity.class, add);
        View square = form.findViewById(R.id.slMap), scroll = form.findViewById(R.id.svMain);
        View root = form.getWindow().getDecorView();
        assertTrue(square.getWidth() > 0);
        // The laid-out map container's width and height are equal.
        assertEquals(square.getWidth(), square.getHeight());

        int[] at = new int[2];
        square.getLocationInWindow(at);
        // Sent through the root so the touch reaches the map through normal dispatch; an upward
        // drag of 200 px from its centre must leave the form unscrolled.
        drag(root, at[0] + square.getWidth() / 2f, at[1] + square.getHeight() / 2f, 0, -200);
        assertEquals(0, scroll.getScrollY());
        scroll.getLocationInWindow(at);
        // The same drag elsewhere in the form scrolls it.
        drag(root, at[0] + 5, at[1] + scroll.getHeight() - 5, 0, -200);
        assertTrue(scroll.getScrollY() > 0);
    }
}
