/*
 * Runs one session end to end on loopback and prints each callback along the way. The source
 * offers UIBC on its own port and the receiver connects; once UIBC is enabled it sends one touch
 * and one key, pauses, resumes, and is then torn down by a source trigger. Finally it prints the
 * requests the source received and its UIBC bytes in hex. The class is both listeners, so every
 * callback goes through print, which logs the event and adds it to mSeen. waitFor clears mSeen
 * once its event is seen, so each wait is met only by events recorded since the previous wait
 * returned.
 */
package com.intel.widi.sink;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The README's example, not run by the default test command: an app that shows a Miracast source's stream, sends
 * it input, pauses and resumes, and hangs up. The source is the stand-in MiracastSource, on loopback.
 * Run it with: mvn -q test -Dtest=ReadmeExample
 */
@RunWith(RobolectricTestRunner.class)
public class ReadmeExample implements WidiReceiver.Listener, RtspController.Listener {
    /**
     * Copy-on-write so that waitFor can poll and clear it while callbacks add to it.
     */
    private final List<String> mSeen = new CopyOnWriteArrayList<>();

    @Test
    public void run() throws Exception {
        MiracastSource source = new MiracastSource();
        // The UIBC capability names the source's UIBC port, so the receiver's UIBC connection
        // reaches it; the enable setting is what leads to onUibcEnabled.
        source.drive("wfd_video_formats: 00 00 01 01 00000080 00000000 00000000 00 0000 0000 00 none none",
                "wfd_audio_codecs: LPCM 00000002 00",
                "wfd_uibc_capability: input_category_list=GENERIC;generic_cap_list=Keyboard, SingleTouch;"
                        + "hidc_cap_list=none;port=" + source.uibcPort(), "wfd_uibc_setting: enable");

        WidiReceiver receiver = new WidiReceiver(RuntimeEnvironment.getApplication(), this);
        RtspController rtsp = receiver.getRtspController();
        // Set before connect so that the RTSP callbacks also reach print.
        rtsp.setListener(this);
        rtsp.connect("127.0.0.1", source.port());
        waitFor("onUibcEnabled");
        System.out.println("session " + rtsp.getSessionId());

        UibcController.TouchData touch = new UibcController.TouchData();
        touch.x = 960;
        touch.y = 540;
        // Input is sent only after onUibcEnabled, because before that the send methods return
        // false, as RtspSessionTest asserts.
        receiver.getUibcController().sendTouch(new UibcController.TouchData[] { touch }, UibcController.TOUCH_DOWN);
        receiver.getUibcController().sendKey(0x41, 0, UibcController.KEY_DOWN);
        receiver.pause();
        waitFor("onPaused");
        receiver.resume();
        waitFor("onPlaying");
        // The source triggers TEARDOWN, and the receiver side is then disconnected and disposed.
        source.setParameter("wfd_trigger_method: TEARDOWN");
        waitFor("onRtspTeardown");
        rtsp.disconnect(false);
        receiver.dispose();

        System.out.println("the source received: " + source.requests());
        StringBuilder uibc = new StringBuilder();
        // Each byte is printed as two hex digits followed by a space, and the trailing space is
        // trimmed.
        for (byte b : source.uibcBytes()) {
            uibc.append(String.format("%02X ", b));
        }
        System.out.println("and on its UIBC port: " + uibc.toString().trim());
        source.close();
    }

    private void waitFor(String event) {
        // Polls while idling the main looper, then forgets every event seen so far, including ones
        // other than the awaited one.
        Recorder.await(() -> mSeen.contains(event));
        mSeen.clear();
    }

    /**
     * The printed line is the event name plus its details; only the bare name goes into mSeen, so
     * waitFor matches names alone.
     */
    private void print(String event, String details) {
        System.out.println(event + details);
        mSeen.add(event);
    }

    public void onListening() { print("onListening", ""); }
    public void onConnecting() { print("onConnecting", ""); }
    public void onPlaying() { print("onPlaying", ""); }
    public void onPaused() { print("onPaused", ""); }
    public void onNotListening() { print("onNotListening", ""); }
    public void onHdcpInitialized() { print("onHdcpInitialized", ""); }
    public void onHdcpError(int errorCode) { print("onHdcpError", " " + errorCode); }
    public void onUibcEnabled(int width, int height) { print("onUibcEnabled", " " + width + "x" + height); }
    public void onUibcDisabled() { print("onUibcDisabled", ""); }
    /**
     * Only the peer is printed; the WPS method and the pin are left out.
     */
    public void onAuthRequest(int wpsMethod, String pin, String peer) { print("onAuthRequest", " " + peer); }
    public void onRtspPlay() { print("onRtspPlay", ""); }
    public void onRtspPause() { print("onRtspPause", ""); }
    public void onRtspTeardown() { print("onRtspTeardown", ""); }
    public void onRtspError(int errorCode) { print("onRtspError", " " + errorCode); }
    public void onRtspRenegotiate(VideoParameters video, VideoTime startTime) { print("onRtspRenegotiate", ""); }

    /**
     * params.hdcp is null when the source set no content protection, which is printed as "off".
     */
    public void onRtspSetup(NegotiatedParameters params) {
        print("onRtspSetup", ": " + params.video.width + "x" + params.video.height + " at " + params.video.fps
                + " fps, HDCP " + (params.hdcp == null ? "off" : "version " + params.hdcp.version));
    }
}
