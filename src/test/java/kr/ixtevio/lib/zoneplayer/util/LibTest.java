/*
 * Checks Lib.isLowerReqVersion against the version of the Robolectric test application, which
 * these expectations take as 1.1.2; true means the app is below the given required version.
 */
package kr.ixtevio.lib.zoneplayer.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LibTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void requiredVersionIsComparedInBothForms() {
        // the app is 1.1.2
        assertFalse(Lib.isLowerReqVersion(context, "1.1.2"));
        // Parts compare as numbers, so 10 is above 2 and the app is lower.
        assertTrue(Lib.isLowerReqVersion(context, "1.1.10"));
        assertFalse(Lib.isLowerReqVersion(context, "1.0.9"));
        // 1.2 is higher at the second part, so true even with fewer parts.
        assertTrue(Lib.isLowerReqVersion(context, "1.2"));
        // A dotless form compares with the digits joined: 112 equals the app, 113 is above it.
        assertFalse(Lib.isLowerReqVersion(context, "112"));
        assertTrue(Lib.isLowerReqVersion(context, "113"));
        // Non-numeric input gives false instead of throwing.
        assertFalse(Lib.isLowerReqVersion(context, "x.y"));
    }
}
