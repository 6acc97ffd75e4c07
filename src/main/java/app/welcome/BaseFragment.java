/*
 * Base class for the welcome screens. It holds the inflated root view, a context, the preference
 * store from AppController and the most recent toast. It offers keyboard hiding, toast display and
 * empty result callbacks for subclasses to override. showToast builds its toast from the context
 * field, which subclasses assign (SettingsFragment does so in onCreate).
 */
package app.welcome;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import app.AppController;
import app.PrefsStore;

import org.json.JSONArray;
import org.json.JSONObject;

public class BaseFragment extends Fragment {

    View rootView;
    Context context;
    Toast toast;
    public boolean autoHideEnabled;
    public boolean isBusy;
    /**
     * Fetched once, when the fragment object is constructed.
     */
    PrefsStore preferences = AppController.getPrefs();

    /**
     * When fromDialog is true the dialog's focused view is used, so dialog must be non-null;
     * otherwise dialog is ignored. A focused EditText with a window token gets its soft keyboard
     * hidden directly. In every other case the window's soft input mode is set to always hidden
     * instead.
     */
    public static void hideKeyboard(Activity context, boolean fromDialog, Dialog dialog) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Activity.INPUT_METHOD_SERVICE);
        View view;
        if (fromDialog) {
            view = dialog.getCurrentFocus();
            if (view != null && (view.getWindowToken() != null) && EditText.class.isAssignableFrom(view.getClass())) {
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            } else {
                dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            }

        } else {
            view = context.getCurrentFocus();
            if (view != null && (view.getWindowToken() != null) && EditText.class.isAssignableFrom(view.getClass())) {
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            } else {
                context.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            }
        }
    }

    /**
     * Cancels any toast this fragment is still showing, so repeated calls replace the message
     * rather than queue behind it. The gravity positions the toast with zero offsets.
     */
    public void showToast(String text, int length, int gravity) {
        if (toast != null) {
            toast.cancel();
        }
        toast = Toast.makeText(context, text, length);
        toast.setGravity(gravity, 0, 0);
        toast.show();
    }

    /**
     * Empty hooks that take a request code. A subclass overrides the one matching the response
     * type it expects.
     */
    public void onStringResult(int REQUEST_CODE, String response) {

    }

    public void onArrayResult(int REQUEST_CODE, JSONArray response) {

    }

    public void onObjectResult(int REQUEST_CODE, JSONObject response) {

    }
}
