package kr.ixtevio.lib.zoneplayer.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LibTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void requiredVersionIsComparedInBothForms() {
        // the app is 1.1.2
        assertFalse(Lib.isLowerReqVersion(context, "1.1.2"));
        assertTrue(Lib.isLowerReqVersion(context, "1.1.10"));
        assertFalse(Lib.isLowerReqVersion(context, "1.0.9"));
        assertTrue(Lib.isLowerReqVersion(context, "1.2"));
        assertFalse(Lib.isLowerReqVersion(context, "112"));
        assertTrue(Lib.isLowerReqVersion(context, "113"));
        assertFalse(Lib.isLowerReqVersion(context, "x.y"));
    }

    @Test
    public void emulatorBuildsAreRefused() {
        assertTrue(Lib.checkVirtual());
        ShadowBuild.setFingerprint("generic/sdk_gphone_x86/generic_x86:11/RSR1.201013.001/6903271:user/release-keys");
        assertFalse(Lib.checkVirtual());
        ShadowBuild.reset();
        ShadowBuild.setHardware("ranchu");
        assertFalse(Lib.checkVirtual());
    }

    @Test
    public void toasterWorksFromAWorkerThread() throws Exception {
        Thread worker = new Thread(() -> Lib.toaster(context, "from worker"));
        worker.start();
        worker.join();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("from worker", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void timesAreWrittenWithAndWithoutHours() {
        assertEquals("01:05", Lib.millisToString(65_000));
        assertEquals("1:01:05", Lib.millisToString(3_665_000));
        assertEquals("-00:10", Lib.millisToStringWithoutHour(-10_000));
        assertEquals("61:05", Lib.millisToStringWithoutHour(3_665_000));
    }
}
