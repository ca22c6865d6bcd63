/*
 * Tests CallAudioController's device choice with Robolectric. The shadow AudioManager is given a
 * shrinking list of communication devices, and the chosen device is checked after start and after
 * each setSpeaker call. The test then checks the speakerphone fallback and that end restores the
 * mode set before start.
 */
package id.welsanor.edulink;

import static id.welsanor.edulink.EduLinkCallAudioPluginTest.device;
import static id.welsanor.edulink.Launcher.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioDeviceInfo;
import android.media.AudioManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CallAudioControllerTest {
    @Test
    public void speakerOnlyWhenAskedElseBluetoothThenWiredThenEarpieceAndEndRestoresTheMode() {
        AudioManager audio = app().getSystemService(AudioManager.class);
        // Ends any call audio left by an earlier test, so start records this test's mode.
        CallAudioController.end();
        // RINGTONE is the mode that end must bring back at the close of the test.
        audio.setMode(AudioManager.MODE_RINGTONE);
        // Listed in an order unlike the preference order, so picking by list position would fail
        // the asserts.
        List<AudioDeviceInfo> devices = new ArrayList<>(Arrays.asList(
            device(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE), device(AudioDeviceInfo.TYPE_WIRED_HEADSET),
            device(AudioDeviceInfo.TYPE_BLUETOOTH_SCO), device(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER)));
        shadowOf(audio).setAvailableCommunicationDevices(devices);

        CallAudioController.start(app(), false);
        assertEquals(AudioDeviceInfo.TYPE_BLUETOOTH_SCO, audio.getCommunicationDevice().getType());
        // Index 2 is Bluetooth; once it is removed, the wired headset is the best non-speaker
        // device.
        devices.remove(2);
        shadowOf(audio).setAvailableCommunicationDevices(devices);
        // setSpeaker(false) re-evaluates against the current list, not the device chosen at start.
        CallAudioController.setSpeaker(false);
        assertEquals(AudioDeviceInfo.TYPE_WIRED_HEADSET, audio.getCommunicationDevice().getType());
        // After the first removal, index 1 is the wired headset, leaving only the earpiece and the
        // speaker.
        devices.remove(1);
        shadowOf(audio).setAvailableCommunicationDevices(devices);
        CallAudioController.setSpeaker(false);
        assertEquals(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE, audio.getCommunicationDevice().getType());
        CallAudioController.setSpeaker(true);
        assertEquals(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, audio.getCommunicationDevice().getType());

        // Asked for the speaker with none built in: no other device stands in, the speakerphone does.
        shadowOf(audio).setAvailableCommunicationDevices(Arrays.asList(device(AudioDeviceInfo.TYPE_BLUETOOTH_SCO)));
        // Clearing the route first means the assert can only pass through the speakerphone
        // fallback, not a leftover device.
        audio.clearCommunicationDevice();
        CallAudioController.setSpeaker(true);
        assertTrue(audio.isSpeakerphoneOn());

        CallAudioController.end();
        assertEquals(AudioManager.MODE_RINGTONE, audio.getMode());
    }
}
