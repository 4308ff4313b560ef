package ads;

import android.app.Activity;
import android.util.Log;

/**
 * Stand-in for the ad service, which is not rebuilt here: showing an ad only logs that one was due.
 */
public class InterstitialAd {
    public static void show(Activity activity) {
        Log.i("AD", "interstitial ad for " + activity.getClass().getSimpleName());
    }
}
