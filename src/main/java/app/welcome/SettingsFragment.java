/*
 * Edits the app's settings. onCreateView fills the switches and the SMS text field from
 * PrefsStore, and wires the response switch to enable or grey out that field. Tapping the
 * block-numbers row opens AddBlockNumbersActivity. Nothing is stored while the user edits: only
 * the save menu action copies every control's state back to the preferences, then shows a toast,
 * hides the keyboard and goes back. The context field is set in onCreate and is used by every
 * preference call, so those calls depend on onCreate having run.
 */
package app.welcome;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.AppConstants;
import app.AppController;

import com.caltezo.apps.schedulesilentmode.AddBlockNumbersActivity;
import com.caltezo.apps.schedulesilentmode.MainActivity;
import com.caltezo.apps.schedulesilentmode.R;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class SettingsFragment extends BaseFragment {
    /**
     * Holds the ad view. It is emptied when ads are skipped, either during onCreateView or later
     * through clearAdContainer.
     */
    RelativeLayout bottomAdContainer;
    AdView adView;
    Switch vibrationSwitch;
    LinearLayout blockNumbersLayout;
    Switch responseSwitch;
    Switch autoHusherSwitch;
    /**
     * Text of the automatic SMS reply; its enabled state and colour follow responseSwitch.
     */
    EditText responseEdit;


    public SettingsFragment() {}

    public static SettingsFragment newInstance(String param1, String param2) {
        SettingsFragment fragment = new SettingsFragment();
        Bundle args = new Bundle();
        args.putString("param1", param1);
        args.putString("param2", param2);
        fragment.setArguments(args);
        return fragment;
    }

    public void clearAdContainer() {
        if (AppController.isSkipAds()) {
            if (bottomAdContainer != null) {
                bottomAdContainer.removeAllViews();
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        
        // The host must implement SettingsListener, or attaching throws a RuntimeException.
        if (context instanceof SettingsListener) {
            SettingsListener listener = (SettingsListener)context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Stored in the base-class field. Preference reads and writes, showToast and the
        // block-numbers intent all use it.
        context = getActivity();

        if (getArguments() != null) {
            String param1 = getArguments().getString("param1");
            String param2 = getArguments().getString("param2");
        }
        // Enables onCreateOptionsMenu, which clears the menu and inflates the save menu in its
        // place.
        setHasOptionsMenu(true);
    }

    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();
        inflater.inflate(R.menu.menu_save, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_settings, container, false);

        ((MainActivity)getActivity()).setToolbarTitle(getString(R.string.settings));

        adView = rootView.findViewById(R.id.avBottom);
        bottomAdContainer = rootView.findViewById(R.id.rlAVBottom);

        if (AppController.isSkipAds()) {
            bottomAdContainer.removeAllViews();
        } else {
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
        }

        vibrationSwitch = rootView.findViewById(R.id.switchVibration);
        blockNumbersLayout = rootView.findViewById(R.id.llBlockNumbers);
        responseSwitch = rootView.findViewById(R.id.switchResponse);
        responseEdit = rootView.findViewById(R.id.etResponseSMS);

        autoHusherSwitch = rootView.findViewById(R.id.switchAutoHusherMode);

        // This key is a string literal both here and in onOptionsItemSelected. The two must match
        // exactly for the saved value to be read back.
        boolean isAutoHusherModeEnabled = preferences.getBoolean(context,
            "isAutoHusherModeEnabled");

        autoHusherSwitch.setChecked(isAutoHusherModeEnabled);

        vibrationSwitch.setChecked(preferences.getBoolean(context,
            AppConstants.vibrationEnabledKey));

        responseEdit.setText(preferences.getString(context,
            AppConstants.responseSmsTextKey));

        // The listener is registered before the saved value is applied with setChecked below. If
        // restoring that value changes the switch, the listener runs and sets the field's enabled
        // state and text colour to match.
        responseSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked) {
                    responseEdit.setEnabled(true);
                    responseEdit.setTextColor(context.getResources().getColor(
                        R.color.colorBlack));
                } else {
                    responseEdit.setEnabled(false);
                    responseEdit.setTextColor(context.getResources().getColor(
                        R.color.colorMedGrey));
                }
            }
        });

        responseSwitch.setChecked(preferences.getBoolean(context,
            AppConstants.responseSmsEnabledKey));

        // Block numbers are managed in a separate activity and are not written by this screen's
        // save action.
        blockNumbersLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context,
                    AddBlockNumbersActivity.class);
                startActivity(intent);
            }
        });

        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * The save action writes all four controls to preferences in a single pass; leaving the screen
     * any other way stores nothing. After saving it shows a centred toast, hides the keyboard and
     * calls the activity's onBackPressed. Any other item goes to the superclass.
     */
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        switch (item.getItemId()) {
            case R.id.actionSave:
                preferences.putBoolean(context,
                    "isAutoHusherModeEnabled", autoHusherSwitch.isChecked());
                preferences.putBoolean(context,
                    AppConstants.vibrationEnabledKey, vibrationSwitch.isChecked());
                preferences.putBoolean(context,
                    AppConstants.responseSmsEnabledKey, responseSwitch.isChecked());
                preferences.putString(context,
                    AppConstants.responseSmsTextKey, responseEdit.getText().toString());
                showToast("Settings saved successfully", Toast.LENGTH_LONG,
                    Gravity.CENTER);
                // Passing false means the dialog argument is never used, so null is accepted here.
                hideKeyboard(getActivity(), false, null);
                ((MainActivity)context).onBackPressed();
                return true;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }


    public interface SettingsListener {}
}
