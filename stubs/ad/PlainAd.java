/*
 * Stand-in for an ad service: the app's code names no ad SDK, so this shows a plain dialog marked
 * as an ad. It loads nothing from the network.
 */
package ad;

import android.app.Activity;
import android.app.AlertDialog;

public class PlainAd {

    /**
     * Shows the ad over the activity; returns true when it was shown.
     */
    public static boolean show(Activity activity) {
        if (activity.isFinishing()) {
            return false;
        }
        new AlertDialog.Builder(activity)
                .setTitle("广告")
                .setMessage("（广告位）")
                .setPositiveButton("关闭", null)
                .show();
        return true;
    }
}
