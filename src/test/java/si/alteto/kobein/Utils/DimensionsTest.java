/*
 * Runs under the xlarge screen qualifier, where Dimensions.isTablet is expected to start out true,
 * and checks that a mode stored by Dimensions.selectMode overrides that answer, while ModeAuto
 * gives the screen-size answer back.
 */
package si.alteto.kobein.Utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The working mode (phone/tablet) chosen from the menus wins over the screen size. */
@RunWith(RobolectricTestRunner.class)
public class DimensionsTest {

    @Test
    @Config(qualifiers = "xlarge")
    public void storedModeWinsOverScreenSize() {
        Context context = RuntimeEnvironment.getApplication();
        assertTrue(Dimensions.isTablet(context));
        // Order matters here: each selectMode call replaces the stored mode, so every assertion
        // reads the mode set just before it.
        Dimensions.selectMode(context, Constants.ModePhone);
        assertFalse(Dimensions.isTablet(context));
        Dimensions.selectMode(context, Constants.ModeTablet);
        assertTrue(Dimensions.isTablet(context));
        Dimensions.selectMode(context, Constants.ModeAuto);
        assertTrue(Dimensions.isTablet(context));
    }
}
