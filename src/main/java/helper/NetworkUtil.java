/*
 * Sorts the active network into one of three ints, wifi, mobile or none, and turns that into a
 * status text. Any active network that is neither wifi nor mobile, such as ethernet, keeps the
 * starting TYPE_NONE value. It is then reported as "Not connected to Internet".
 */
package helper;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtil {
  public static int TYPE_WIFI = 1;
  public static int TYPE_MOBILE = 2;
  public static int TYPE_NONE = 0;

  public static int getConnectionType(Context context) {
    int result = TYPE_NONE;
    ConnectivityManager connectivityManager = (ConnectivityManager)
        context.getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
    // No active network gives TYPE_NONE, the same result as the starting value.
    if (activeNetwork != null) {
      if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
        result = TYPE_WIFI;
      } else if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) {
        result = TYPE_MOBILE;
      }
    } else {
      result = TYPE_NONE;
    }
    return result;
  }

  public static String getConnectionStatusMessage(Context context) {
    String statusMessage = null;
    int state = getConnectionType(context);
    if (state == TYPE_WIFI) {
      statusMessage = "Wifi enabled";
    } else if (state == TYPE_MOBILE) {
      statusMessage = "Mobile data enabled";
    } else if (state == TYPE_NONE) {
      statusMessage = "Not connected to Internet";
    }
    return statusMessage;
  }
}
