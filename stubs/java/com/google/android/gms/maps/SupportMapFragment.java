package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Google Maps class SupportMapFragment: its view is a plain, empty FrameLayout
 * standing for the map. The end of a touch on that view (ACTION_UP) is a tap at the touch's
 * point, and performClick() a tap at the view's centre; the {@link GoogleMap} reports each to its
 * map-click listener. getMapAsync hands the map over through the main looper once the view
 * exists.
 */
public class SupportMapFragment extends Fragment {
    private GoogleMap map;
    private final List<OnMapReadyCallback> waitingCallbacks = new ArrayList<>();

    public SupportMapFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (map == null) {
            map = new GoogleMap();
        }
        FrameLayout mapView = new FrameLayout(inflater.getContext()) {
            @Override
            public boolean onTouchEvent(MotionEvent event) {
                if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                    map.tap(event.getX(), event.getY(), getWidth(), getHeight());
                }
                return true;
            }

            @Override
            public boolean performClick() {
                super.performClick();
                map.tap(getWidth() / 2f, getHeight() / 2f, getWidth(), getHeight());
                return true;
            }
        };
        mapView.setClickable(true);
        for (OnMapReadyCallback callback : waitingCallbacks) {
            handOver(callback);
        }
        waitingCallbacks.clear();
        return mapView;
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        if (map != null) {
            handOver(callback);
        } else {
            waitingCallbacks.add(callback);
        }
    }

    private void handOver(final OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(map);
            }
        });
    }
}
