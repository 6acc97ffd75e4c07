/*
 * Shows one welcome slide, chosen by the "param1" argument ("1" to "4"), setting its title, arrows
 * and buttons to match. newInstance stores the arguments, onAttach takes the host activity as the
 * listener, onCreate reads param1 and keeps the activity, and onCreateView builds the view for
 * that slide. Arrow taps are passed to the host through OnFragmentInteractionListener. On slides 3
 * and 4 the settings button opens a system settings screen with startActivityForResult, and
 * onActivityResult checks the permissions again when the user returns to update the buttons.
 */
package app.welcome;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.caltezo.apps.schedulesilentmode.R;

/**
 * A simple {@link BaseFragment} subclass.
 * Use the {@link WelcomeSlideFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class WelcomeSlideFragment extends BaseFragment
    implements View.OnClickListener{
  /**
   * Chooses the slide in onCreateView and onClick; a value other than "1" to "4" leaves the
   * inflated layout unchanged and makes the settings button do nothing.
   */
  private String param1;

  private OnFragmentInteractionListener listener;

  public WelcomeSlideFragment() {
    // Required empty public constructor
  }

  /**
   * Use this factory method to create a new instance of
   * this fragment using the provided parameters.
   * @param param1 Parameter 1.
   * @param param2 Parameter 2.
   * @return A new instance of fragment WelcomeSlideFragment.
   */
  public static WelcomeSlideFragment newInstance(String param1, String param2) {
    // The strings go into the arguments bundle under "param1" and "param2", and the framework
    // keeps these arguments when it recreates the fragment.
    WelcomeSlideFragment fragment = new WelcomeSlideFragment();
    Bundle args = new Bundle();
    args.putString("param1", param1);
    args.putString("param2", param2);
    fragment.setArguments(args);
    return fragment;
  }

  /**
   * The listener is null before onAttach and after onDetach, so a tap in those windows does
   * nothing.
   */
  public void notifyNext() {
    if (listener != null) {
      listener.onNext();
    }
  }

  public void notifyPrevious() {
    if (listener != null) {
      listener.onPrevious();
    }
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    if (requestCode == notificationPolicyRequestCode) {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        if (!notificationManager.isNotificationPolicyAccessGranted()) {
          return;
        }
      }
      // The start button is shown only on the notification-access path, and the code then falls
      // through to hide the settings button.
      startButton.setVisibility(View.VISIBLE);
    } else if (requestCode == usageRequestCode) {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        if (activity.checkCallingOrSelfPermission(Manifest.permission.PROCESS_OUTGOING_CALLS) == PackageManager.PERMISSION_DENIED ||
                activity.checkCallingOrSelfPermission(Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_DENIED ||
                activity.checkCallingOrSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_DENIED ||
                activity.checkCallingOrSelfPermission(Manifest.permission.SEND_SMS) == PackageManager.PERMISSION_DENIED ||
                activity.checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_DENIED) {
          return;
        }
      }
    } else {
      // Unknown request codes leave every view as it is.
      return;
    }
    // Reached only when the check for the matching request code passed.
    settingsButton.setVisibility(View.GONE);
  }

  TextView titleText;
  Button settingsButton;
  Button startButton;
  ImageView rightImage, leftImage;
  /**
   * These codes tell onActivityResult which settings screen has returned, and onClick passes the
   * matching one to startActivityForResult.
   */
  public int notificationPolicyRequestCode = 1001;
  public int usageRequestCode = 1002;
  NotificationManager notificationManager;
  Activity activity;

  @Override
  public void onAttach(@NonNull Context context) {
    super.onAttach(context);
    // The host must implement the listener; otherwise attaching fails with a RuntimeException.
    if (context instanceof OnFragmentInteractionListener) {
      listener = (OnFragmentInteractionListener) context;
    } else {
      throw new RuntimeException(context.toString()
          + " must implement OnFragmentInteractionListener");
    }
  }

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // onCreateView needs this reference for the system service and the permission checks, and
    // onCreate runs before it.
    activity = getActivity();
    if (getArguments() != null) {
      param1 = getArguments().getString("param1");
    }
  }

  @Override
  public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                           @Nullable Bundle savedInstanceState) {

    // initialize
    rootView = inflater.inflate(R.layout.fragment_welcome_slide, container, false);
    // onActivityResult also reads this manager; a result can only arrive after a click on a view
    // built here, so the manager is set by then.
    notificationManager = (NotificationManager)activity.getSystemService(Context.NOTIFICATION_SERVICE);
    // assign
    titleText = rootView.findViewById(R.id.tvTitle);
    settingsButton = rootView.findViewById(R.id.btnSettings);
    rightImage = rootView.findViewById(R.id.ivRight);
    leftImage = rootView.findViewById(R.id.ivLeft);
    startButton = rootView.findViewById(R.id.btnStart);

    // action
    rightImage.setOnClickListener(this);
    leftImage.setOnClickListener(this);
    startButton.setOnClickListener(this);
    settingsButton.setOnClickListener(this);


    // logic and initialize
    switch (param1) {
      // param1 must be non-null here, because a switch on a null String throws
      // NullPointerException. Slide 1 hides the back arrow and slide 4 hides the forward arrow, so
      // they act as the first and last slides.
      case "1":
        titleText.setText(getString(R.string.location_based_events));
        leftImage.setVisibility(View.GONE);
        break;
      case "2":
        titleText.setText(getString(R.string.time_base_events));
        break;
      case "3":
        titleText.setText(getString(R.string.allow_usage_permissions));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
          // The settings button appears if even one of the five permissions is denied; below M it
          // stays as the layout sets it.
          if (activity.checkCallingOrSelfPermission(Manifest.permission.PROCESS_OUTGOING_CALLS) == PackageManager.PERMISSION_DENIED ||
              activity.checkCallingOrSelfPermission(Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_DENIED ||
              activity.checkCallingOrSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_DENIED ||
              activity.checkCallingOrSelfPermission(Manifest.permission.SEND_SMS) == PackageManager.PERMISSION_DENIED ||
              activity.checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_DENIED) {
            settingsButton.setVisibility(View.VISIBLE);
          }
        }
        break;
      case "4":
        titleText.setText(getString(R.string.allow_notification_permission));
        // Below M, or when access is already granted, the start button appears at once, so the
        // user can finish without going through settings.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
            && !notificationManager.isNotificationPolicyAccessGranted()) {
          settingsButton.setVisibility(View.VISIBLE);
        } else {
          startButton.setVisibility(View.VISIBLE);
        }
        rightImage.setVisibility(View.GONE);
        break;
    }


    return rootView;
  }

  @Override
  public void onDetach() {
    super.onDetach();
    // Clearing the listener stops a detached fragment from calling into the old activity.
    listener = null;
  }

  @Override
  public void onClick(View v) {
    // The arrows go to the host through the listener, and Start closes the host activity.
    switch (v.getId()) {
      case R.id.ivRight:
        notifyNext();
        break;
      case R.id.ivLeft:
        notifyPrevious();
        break;
      case R.id.btnStart:
        getActivity().finish();
        break;
      case R.id.btnSettings:
        // The intent stays null on slides other than 3 and 4, so nothing is launched.
        Intent i = null;
        int requestCode = 0;
        switch (param1) {
          case "3":
            i = new Intent();
            // Opens this app's details screen, where the user can grant the runtime permissions
            // checked for slide 3.
            i.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            i.setData(Uri.fromParts("package", activity.getPackageName(), null));
            requestCode = usageRequestCode;
            break;
          case "4":
            i = new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);
            requestCode = notificationPolicyRequestCode;
            break;
        }
        if (i != null) {
          startActivityForResult(i, requestCode);
        }
        break;
    }
  }

  /**
   * Implemented by the host activity; onNext and onPrevious are called from the right and left
   * arrow taps.
   */
  public interface OnFragmentInteractionListener {
    void onNext();
    void onPrevious();
  }
}
