/*
 * Shows the about screen inside MainActivity. onCreateView sets the toolbar title, inflates the
 * layout, and then does one of two things based on AppController.isSkipAds(): it either empties
 * the bottom ad container or loads a default banner request into the AdView. onAttach checks that
 * the host activity implements AboutListener. clearAdContainer lets the host remove the ad later,
 * once the view exists.
 */
package app.welcome;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;

import app.AppController;

import com.caltezo.apps.schedulesilentmode.MainActivity;
import com.caltezo.apps.schedulesilentmode.R;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class AboutFragment extends BaseFragment {

    /**
     * Assigned in onCreateView and null before that, which is why clearAdContainer checks it
     * before use.
     */
    LinearLayout adContainer;

    public interface AboutListener {

    }

    public AboutFragment() {
        // Required empty public constructor
    }

    /**
     * Packs the two strings into the argument Bundle under the keys "param1" and "param2".
     * onCreate reads them back by the same keys, and the Bundle survives fragment recreation.
     */
    public static AboutFragment newInstance(String param1, String param2) {
        AboutFragment fragment = new AboutFragment();
        Bundle args = new Bundle();
        args.putString("param1", param1);
        args.putString("param2", param2);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Acts only when ads are skipped and does nothing otherwise. Before onCreateView the container
     * is still null, so the null check turns the call into a no-op.
     */
    public void clearAdContainer() {
        if (AppController.isSkipAds()) {
            if (adContainer != null) {
                adContainer.removeAllViews();
            }
        }
    }

    AdView adView;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Attaching to a host that does not implement AboutListener fails at once with a
        // RuntimeException.
        if (context instanceof AboutListener) {
            AboutListener listener = (AboutListener)context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            String param1 = getArguments().getString("param1");
            String param2 = getArguments().getString("param2");
        }
        // Needed for onCreateOptionsMenu to be called at all. That method clears the passed menu,
        // so this screen shows no action items.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ((MainActivity)getActivity()).setToolbarTitle(getString(R.string.about_app));
        rootView = inflater.inflate(R.layout.fragment_about, container, false);
        adView = rootView.findViewById(R.id.avBottom);
        adContainer = rootView.findViewById(R.id.llAVBottom);

        // Removing the container's children takes the AdView out of the layout, so no request is
        // made. Otherwise a default AdRequest is built and loaded.
        if (AppController.isSkipAds()) {
            adContainer.removeAllViews();
        } else {
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
        }
        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }
}
