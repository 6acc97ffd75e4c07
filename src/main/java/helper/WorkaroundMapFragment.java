/*
 * A map fragment that lays a transparent, full-size FrameLayout over the map view to watch
 * touches. On a down or up event the overlay calls the listener, then passes the event on. The
 * overlay does not take the touch, so it reaches the map below and the map still pans and zooms.
 * setTouchListener must be called before the first touch, since the overlay calls the listener
 * without a null check.
 */
package helper;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.maps.SupportMapFragment;

public class WorkaroundMapFragment extends SupportMapFragment {
  private OnMapTouchListener touchListener;

  @Override
  public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, @Nullable Bundle savedInstanceState) {
    // The overlay is added as the last child, so it sits on top and gets each event before the map
    // view beneath it.
    View layout = super.onCreateView(inflater, parent, savedInstanceState);

    // Create a FrameLayout to intercept touch events
    FrameLayout touchInterceptLayout = new TouchInterceptLayout(getActivity());
    touchInterceptLayout.setBackgroundColor(getResources().getColor(android.R.color.transparent));

    ((ViewGroup) layout).addView(touchInterceptLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

    return layout;
  }

  public void setTouchListener(OnMapTouchListener listener) {
    touchListener = listener;
  }

  // Interface to notify when the User has touched the map
  public interface OnMapTouchListener {
    void onMapTouch();
  }

  // FrameLayout that intercepts touch events and notifies the listener
  public class TouchInterceptLayout extends FrameLayout {

    public TouchInterceptLayout(Context context) {
      super(context);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
      // Only the first finger's down and the last finger's up match; moves and other pointer
      // actions pass through without a callback.
      int action = event.getAction();

      switch (action) {
        case MotionEvent.ACTION_DOWN:
        case MotionEvent.ACTION_UP:
          // Notify the listener
          touchListener.onMapTouch();
          break;
      }

      // Continue normal dispatching
      return super.dispatchTouchEvent(event);
    }
  }
}
