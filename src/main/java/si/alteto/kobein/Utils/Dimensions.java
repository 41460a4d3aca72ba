/*
 * Decides between phone and tablet layout. selectMode and isTablet share the private preferences
 * file "kobein.alteto.si.ModePrefs" and its "WorkingMode" key, so the last mode written controls
 * every later isTablet call.
 */
package si.alteto.kobein.Utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;

public class Dimensions {
    public static boolean isTablet(Context context) {
        // Returns ModeAuto when nothing has been stored yet.
        String selectedMode = context.getSharedPreferences("kobein.alteto.si.ModePrefs", Context.MODE_PRIVATE).getString("WorkingMode", Constants.ModeAuto);

        if (selectedMode.equals(Constants.ModePhone)) {
            return false;
        } else if (selectedMode.equals(Constants.ModeTablet)) {
            return true;
        } else {
            // Any other stored value uses the screen-size bits. LARGE and XLARGE count as a
            // tablet, while SMALL and NORMAL do not.
            return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
        }
    }

    public static void selectMode(Context context, String mode) {
        SharedPreferences.Editor editor = context.getSharedPreferences("kobein.alteto.si.ModePrefs", Context.MODE_PRIVATE).edit();
        editor.putString("WorkingMode", mode);
        // commit writes to storage before it returns.
        editor.commit();
    }
}
