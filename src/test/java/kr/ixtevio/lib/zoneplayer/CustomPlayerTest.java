/*
 * Checks what CustomPlayer does with a player link before playing. An app-info server on port
 * 18080 reports a version, and a newer version brings the update dialog. Answering negative starts
 * MediaPlayerActivity, and answering positive opens the store page for this package. When the
 * server reports 1.1.2 and the device fingerprint is replaced, the screen shows the virtual-device
 * toast and starts nothing.
 */
package kr.ixtevio.lib.zoneplayer;

import static kr.ixtevio.lib.zoneplayer.PlayerTestSupport.answer;
import static kr.ixtevio.lib.zoneplayer.PlayerTestSupport.dialogMessage;
import static kr.ixtevio.lib.zoneplayer.PlayerTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

import kr.ixtevio.lib.zoneplayer.gui.video.MediaPlayerActivity;

@RunWith(RobolectricTestRunner.class)
public class CustomPlayerTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private TestServer api;

    @Before
    public void setUp() throws Exception {
        // Reports 1.2.0 by default, which these tests expect to bring the update dialog.
        api = new TestServer(18080).on("/appInfo/KHCU/appInfo.json", "{\"android\":{\"version\":\"1.2.0\",\"updateURL\":\"u\"}}");
    }

    @After
    public void tearDown() {
        api.close();
    }

    private void open() {
        // Each call builds and sets up a new CustomPlayer on the same application, so each check
        // takes the next started intent in turn.
        Robolectric.buildActivity(CustomPlayer.class, new Intent(Intent.ACTION_VIEW, Uri.parse("khcu-player://player?info-url=x&data=1"))).setup();
    }

    @Test
    public void olderAppIsOfferedTheStoreOrGoesOnToThePlayer() {
        open();
        assertTrue(waitFor(() -> app.getString(R.string.dialog_message_update).equals(dialogMessage())));
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(MediaPlayerActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        open();
        assertTrue(waitFor(() -> app.getString(R.string.dialog_message_update).equals(dialogMessage())));
        answer(DialogInterface.BUTTON_POSITIVE);
        // The store intent's data is the store URL resource followed by the package name.
        assertEquals(app.getString(R.string.url_play_store) + app.getPackageName(), shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test
    public void emulatorIsRefused() {
        api.on("/appInfo/KHCU/appInfo.json", "{\"android\":{\"version\":\"1.1.2\",\"updateURL\":\"u\"}}");
        ShadowBuild.setFingerprint("generic/sdk_gphone64_arm64/emu64a:14/UE1A.230829.036/1:userdebug/dev-keys");

        open();

        assertTrue(waitFor(() -> app.getString(R.string.toast_detect_virtual).equals(ShadowToast.getTextOfLatestToast())));
        // No activity may be started once the device is refused.
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
