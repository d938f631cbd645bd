package com.intel.widi.sink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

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

        source.setParameter("wfd_trigger_method: PAUSE");
        app.await("onPaused");
        receiver.resume();
        Recorder.await(() -> source.requests("PLAY") == 2);
        app.await(() -> app.events.lastIndexOf("onPlaying") > app.events.indexOf("onPaused"));
        receiver.pause();
        Recorder.await(() -> source.requests("PAUSE") == 2);

        source.setParameter("wfd_trigger_method: TEARDOWN");
        app.await("onRtspTeardown");
        rtsp.disconnect(false);
        assertEquals("[onRtspSetup, onRtspPlay, onPlaying, onRtspPause, onPaused, onRtspPlay, onPlaying, onPaused, "
                + "onRtspTeardown, onListening]", app.events.toString());
    }

    @Test
    public void sessionWithoutHdcp() {
        source.drive("wfd_video_formats: 00 00 01 01 00000001 00000000 00000000 00 0000 0000 00 none none",
                "wfd_audio_codecs: LPCM 00000002 00", "wfd_content_protection: none");
        rtsp.connect("127.0.0.1", source.port());
        app.await("onPlaying");
        assertEquals(640, app.params.video.width);
        assertNull(app.params.hdcp);
    }

    @Test
    public void errorsWithoutSession() {
        assertThrows(IllegalStateException.class, receiver::pause);
        assertThrows(IllegalStateException.class, receiver::resume);
        int port = source.port();
        source.close();
        rtsp.connect("127.0.0.1", port);
        app.await("onRtspError " + RtspController.RTSP_ERROR_CONNECTION_FAILED);
    }
}
