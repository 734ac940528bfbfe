/*
 * Checks that building a MediaConfig for a given device model sets the WebRTC audio engine's
 * global switches: whether OpenSL ES is left on and whether dynamic audio device control is turned
 * on. Each case overwrites Build.MODEL by reflection, resets the dynamic-control flag, then
 * constructs MediaConfig, and the assertions read the static state of WebRtcAudioManager that the
 * construction left behind.
 */
package com.skt.trtc;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.os.Build;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;
import org.webrtc.voiceengine.WebRtcAudioManager;

/** MediaConfig's per-device rules (CONSTRAINTS), as a device of each model gets them. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MediaConfigRulesTest {

    private static void configureFor(String model) {
        ReflectionHelpers.setStaticField(Build.class, "MODEL", model);
        // The flag is static, so it is reset before each construction; otherwise a true left by
        // one model would carry over to the next, and the SM-G970N check relies on starting from
        // false.
        WebRtcAudioManager.setDynamicAudioDeviceIOControl(false);
        new MediaConfig(RuntimeEnvironment.getApplication());
    }

    @Test
    public void openSlesBlackListMatchesModelSubstringsButPixelNamesExactly() {
        configureFor("LG-F700K");
        assertEquals(false, WebRtcAudioManager.isOpenSLESEnabled());
        configureFor("SM-G960N");
        assertEquals(true, WebRtcAudioManager.isOpenSLESEnabled());
        // Pixel 2 is refused while Pixel 2 XL, whose name contains it, is not: Pixel entries are
        // compared as whole names, while an entry such as the LG one also matches longer model
        // strings.
        configureFor("Pixel 2");
        assertEquals(false, WebRtcAudioManager.isOpenSLESEnabled());
        configureFor("Pixel 2 XL");
        assertEquals(true, WebRtcAudioManager.isOpenSLESEnabled());
    }

    @Test
    public void speakerOnlyModelsGetDynamicAudioDeviceControl() {
        // Only the exact speaker-only model gets the control; a neighbouring model of the same
        // series stays false.
        configureFor("SM-G977N");
        assertEquals(true, WebRtcAudioManager.getDynamicAudioDeviceIOControl());
        configureFor("SM-G970N");
        assertEquals(false, WebRtcAudioManager.getDynamicAudioDeviceIOControl());
    }
}
