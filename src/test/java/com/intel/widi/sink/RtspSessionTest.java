/*
 * Robolectric tests of the RTSP and UIBC side of WidiReceiver against MiracastSource on loopback.
 * They cover negotiating video, audio and HDCP from M4 values, pausing and resuming from either
 * side, teardown, errors with no session, and the exact bytes UIBC input puts on the wire. setUp
 * registers one Recorder as both listeners, so app.events interleaves receiver and RTSP callbacks
 * in the order they arrive. tearDown disposes the receiver and closes the source.
 */
package com.intel.widi.sink;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class RtspSessionTest {
    private final Recorder app = new Recorder();
    private WidiReceiver receiver;
    private RtspController rtsp;
    private MiracastSource source;

    @Before
    public void setUp() throws Exception {
        receiver = new WidiReceiver(RuntimeEnvironment.getApplication(), app);
        rtsp = receiver.getRtspController();
        rtsp.setListener(app);
        source = new MiracastSource();
    }

    @After
    public void tearDown() {
        receiver.dispose();
        source.close();
    }

    @Test
    public void sessionRunsFromSetupToTeardown() throws Exception {
        // Per the asserts below, mask 00000080 yields 1920x1080 at 30 fps, the AAC line yields
        // 48000 Hz, 16 bits and 4 channels, and "HDCP2.1 port=1189" yields version 21 on port
        // 1189.
        source.drive("wfd_video_formats: 00 00 01 01 00000080 00000000 00000000 00 0000 0000 00 none none",
                "wfd_audio_codecs: AAC 00000002 00", "wfd_content_protection: HDCP2.1 port=1189");
        rtsp.connect("127.0.0.1", source.port());
        app.await("onPlaying");
        assertEquals(1920, app.params.video.width);
        assertEquals(1080, app.params.video.height);
        assertEquals(30, app.params.video.fps);
        assertEquals(AudioParameters.AUDIO_CODEC_AAC_LC, app.params.audio.codec);
        assertEquals(48000, app.params.audio.samplingRate);
        assertEquals(16, app.params.audio.bitsPerSample);
        assertEquals(4, app.params.audio.channels);
        assertEquals(1189, app.params.hdcp.port);
        assertEquals(21, app.params.hdcp.version);
        assertEquals(source.sessionId(), rtsp.getSessionId());

        // A PAUSE trigger from the source makes the sink send PAUSE and report onRtspPause, then
        // onPaused.
        source.setParameter("wfd_trigger_method: PAUSE");
        app.await("onPaused");
        receiver.resume();
        // resume sends the second PLAY; the first one came with session setup.
        Recorder.await(() -> Collections.frequency(source.requests(), "PLAY") == 2);
        // onPlaying already occurred before the pause, so the test waits for one whose index comes
        // after onPaused.
        app.await(() -> app.events.lastIndexOf("onPlaying") > app.events.indexOf("onPaused"));
        receiver.pause();
        // A pause from the receiver sends the second PAUSE.
        Recorder.await(() -> Collections.frequency(source.requests(), "PAUSE") == 2);

        source.setParameter("wfd_trigger_method: TEARDOWN");
        app.await("onRtspTeardown");
        rtsp.disconnect(false);
        // A pause from the receiver gives onPaused with no onRtspPause before it, unlike the pause
        // triggered by the source; after teardown the receiver reports onListening.
        assertEquals("[onRtspSetup, onRtspPlay, onPlaying, onRtspPause, onPaused, onRtspPlay, onPlaying, onPaused, "
                + "onRtspTeardown, onListening]", app.events.toString());
    }

    @Test
    public void sessionWithoutHdcp() {
        // Mask 00000001 is expected to give width 640, and "none" leaves params.hdcp null.
        source.drive("wfd_video_formats: 00 00 01 01 00000001 00000000 00000000 00 0000 0000 00 none none",
                "wfd_audio_codecs: LPCM 00000002 00", "wfd_content_protection: none");
        rtsp.connect("127.0.0.1", source.port());
        app.await("onPlaying");
        assertEquals(640, app.params.video.width);
        assertNull(app.params.hdcp);
    }

    @Test
    public void errorsWithoutSession() {
        // With no session, pause and resume throw IllegalStateException, while disconnect does not
        // throw.
        assertThrows(IllegalStateException.class, receiver::pause);
        assertThrows(IllegalStateException.class, receiver::resume);
        rtsp.disconnect(false);
        // The port is read before the source closes, so connect targets a port nobody listens on;
        // the failure must arrive as an onRtspError callback, not as an exception.
        int port = source.port();
        source.close();
        rtsp.connect("127.0.0.1", port);
        app.await("onRtspError " + RtspController.RTSP_ERROR_CONNECTION_FAILED);
    }

    @Test
    public void inputReachesTheSourceOverUibc() throws Exception {
        UibcController uibc = receiver.getUibcController();
        UibcController.TouchData first = new UibcController.TouchData();
        first.x = 100;
        first.y = 200;
        UibcController.TouchData second = new UibcController.TouchData();
        second.pointerId = 1;
        second.x = 300;
        second.y = 400;
        UibcController.TouchData[] touch = { first, second };
        // Before UIBC is connected, every send returns false rather than throwing.
        assertFalse(uibc.sendKey(0x41, 0, UibcController.KEY_DOWN));
        assertFalse(uibc.sendTouch(touch, UibcController.TOUCH_DOWN));
        assertFalse(uibc.sendScroll(5, UibcController.UNIT_PIXEL, UibcController.SCROLL_UP));
        assertFalse(uibc.sendRotate(-2, 0x80));
        assertFalse(uibc.sendZoom(10, 20, 2, 0x40));

        // Mask 00000020 is expected to give the 1280x720 that onUibcEnabled reports.
        source.drive("wfd_video_formats: 00 00 01 01 00000020 00000000 00000000 00 0000 0000 00 none none",
                "wfd_uibc_capability: input_category_list=GENERIC;generic_cap_list=Keyboard, SingleTouch;"
                        + "hidc_cap_list=none;port=" + source.uibcPort(), "wfd_uibc_setting: enable");
        rtsp.connect("127.0.0.1", source.port());
        app.await("onUibcEnabled 1280x720");
        assertTrue(uibc.ready());
        assertTrue(uibc.sendKey(0x41, 0, UibcController.KEY_DOWN));
        assertTrue(uibc.sendTouch(touch, UibcController.TOUCH_DOWN));
        assertTrue(uibc.sendScroll(5, UibcController.UNIT_PIXEL, UibcController.SCROLL_UP));
        assertTrue(uibc.sendRotate(-2, 0x80));
        assertTrue(uibc.sendZoom(10, 20, 2, 0x40));
        // header (version, category, total length padded to even), then input id, body length, body
        int[] packets = {
            0x00, 0x00, 0x00, 0x0C, 0x03, 0x00, 0x05, 0x00, 0x00, 0x41, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x12, 0x00, 0x00, 0x0B, 0x02, 0x00, 0x00, 0x64, 0x00, 0xC8, 0x01, 0x01, 0x2C, 0x01, 0x90,
            0x00, 0x00, 0x00, 0x0A, 0x06, 0x00, 0x02, 0x20, 0x05, 0x00,
            0x00, 0x00, 0x00, 0x0A, 0x08, 0x00, 0x02, 0xFE, 0x80, 0x00,
            0x00, 0x00, 0x00, 0x0E, 0x05, 0x00, 0x06, 0x00, 0x0A, 0x00, 0x14, 0x02, 0x40, 0x00 };
        // The ints are narrowed to bytes so that values above 0x7F compare equal to the signed
        // bytes the source records.
        byte[] expected = new byte[packets.length];
        for (int i = 0; i < packets.length; i++) {
            expected[i] = (byte) packets[i];
        }
        // Waits until at least the expected count has arrived, since TCP can deliver the packets
        // over several reads.
        Recorder.await(() -> source.uibcBytes().length >= expected.length);
        assertArrayEquals(expected, source.uibcBytes());

        // Invalid input throws IllegalArgumentException: key code 0x100, a negative touch x, and
        // scroll direction 0.
        assertThrows(IllegalArgumentException.class, () -> uibc.sendKey(0x100, 0, UibcController.KEY_DOWN));
        first.x = -1;
        assertThrows(IllegalArgumentException.class, () -> uibc.sendTouch(touch, UibcController.TOUCH_MOVE));
        assertThrows(IllegalArgumentException.class, () -> uibc.sendScroll(5, UibcController.UNIT_PIXEL, 0));
        source.dropUibc();
        // Polled until a send reports false after the source has dropped the UIBC connection.
        Recorder.await(() -> !uibc.sendKey(0x41, 0, UibcController.KEY_UP));

        // Disabling UIBC by SET_PARAMETER must give onUibcDisabled and make ready() false.
        source.setParameter("wfd_uibc_setting: disable");
        app.await("onUibcDisabled");
        assertFalse(uibc.ready());
    }
}
