/*
 * Records each listener callback as a string in arrival order, appending error codes and UIBC
 * sizes, and keeps the last negotiated parameters. Tests wait on it through await, which keeps
 * running the main looper's queued work while the test thread polls, so callbacks delivered there
 * can arrive.
 */
package com.intel.widi.sink;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/** Records the callbacks that an app gets, in order, and waits for them as the app's main looper runs. */
class Recorder implements WidiReceiver.Listener, RtspController.Listener {
    /**
     * Copy-on-write so that tests can read or clear it while callbacks add to it.
     */
    final List<String> events = new CopyOnWriteArrayList<>();
    /**
     * Volatile so the test thread sees the parameters stored by onRtspSetup.
     */
    volatile NegotiatedParameters params;

    /**
     * Checks the condition, idles the main looper, then sleeps 5 ms, repeating for up to 10
     * seconds before failing the test; an interrupt becomes an AssertionError.
     */
    static void await(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                fail("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Met by the event at any time since events was last cleared, not only by one arriving after
     * this call.
     */
    void await(String event) {
        await(() -> events.contains(event));
    }

    public void onListening() { events.add("onListening"); }
    public void onConnecting() { events.add("onConnecting"); }
    public void onPlaying() { events.add("onPlaying"); }
    public void onPaused() { events.add("onPaused"); }
    public void onNotListening() { events.add("onNotListening"); }
    public void onHdcpInitialized() { events.add("onHdcpInitialized"); }
    public void onHdcpError(int errorCode) { events.add("onHdcpError " + errorCode); }
    /**
     * The size is part of the string, for example "onUibcEnabled 1280x720", so tests await an
     * exact size.
     */
    public void onUibcEnabled(int width, int height) { events.add("onUibcEnabled " + width + "x" + height); }
    public void onUibcDisabled() { events.add("onUibcDisabled"); }
    public void onAuthRequest(int wpsMethod, String pin, String peer) { events.add("onAuthRequest"); }
    public void onRtspSetup(NegotiatedParameters params) { this.params = params; events.add("onRtspSetup"); }
    public void onRtspPlay() { events.add("onRtspPlay"); }
    public void onRtspPause() { events.add("onRtspPause"); }
    public void onRtspRenegotiate(VideoParameters params, VideoTime startTime) { events.add("onRtspRenegotiate"); }
    public void onRtspTeardown() { events.add("onRtspTeardown"); }
    /**
     * For example, a failed connect records "onRtspError " followed by
     * RTSP_ERROR_CONNECTION_FAILED.
     */
    public void onRtspError(int errorCode) { events.add("onRtspError " + errorCode); }
}
