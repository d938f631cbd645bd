package com.intel.widi.sink;

/**
 * Controller used for the purpose of invoking RTSP related commands on an already
 * created wifi display connection. A Listener can also be registered for the purpose
 * of getting RTSP callbacks on the client.
 *
 */
public final class RtspController {

    /**
     * Callback for notifying the listener of any RTSP related events
     */
    public interface Listener {

        /**
         * Called when the source has sent RTSP SETUP command (IDLE-->READY)
         * @param params The parameters negotiated via the RTSP SETUP command.
         */
        void onRtspSetup(NegotiatedParameters params);

        /**
         * Called when the source has sent RTSP PLAY command (READY-->PLAYING)
         */
        void onRtspPlay();

        /**
         * Called when the source has sent RTSP PAUSE command (PLAYING-->READY)
         */
        void onRtspPause();

        /**
         * Called when the source has negotiated new video parameters with the
         * sink via a change in display resolution
         * @param params The new video parameters which are being negotiated
         */
        void onRtspRenegotiate(VideoParameters params, VideoTime startTime);

        /**
         * Called when the source has sent RTSP TEARDOWN command
         * The connection is torn down automatically but the app should perform
         * any additional cleanup of its own
         */
        void onRtspTeardown();

        /**
         * Unrecoverable RTSP error has occured
         */
        void onRtspError(int errorCode);
    }

    /**
     * Connection refused by source during the RTSP SETUP stage
     */
    public static final int RTSP_ERROR_CONNECTION_FAILED = 0;

    /**
     * Source timed out before entering the RTSP PLAYING state.
     */
    public static final int RTSP_ERROR_SOURCE_TIMEDOUT   = 1;

    /**
     * Unknown RTSP error
     */
    public static final int RTSP_ERROR_UNKNOWN           = 2;

    /**
     * Every call is forwarded to this receiver. The controller keeps no RTSP state of its own.
     */
    private WidiReceiver mReceiver;

    /**
     * Package-private, so instances are created only inside this package and each is bound to one
     * receiver.
     */
    RtspController(WidiReceiver receiver) {
        mReceiver = receiver;
    }

    /**
     * Register an RTSP event listener for the show. If already invoked, the existing listener
     * is replaced with this one.
     * @param listener The listener for receiving RTSP callbacks and errors
     */
    public void setListener(Listener listener) {
        mReceiver.rtspSetListener(listener);
    }

    /**
     * Create an RTSP connection to the source from the registered WiFi display
     * session.
     * @param sourceIp The source's IPv4 address to create the connection to
     * @param sourcePort The source's RTSP port to use for the RTSP connection
     */
    public void connect(String sourceIp, int sourcePort) {
        // Connects through the receiver's registered session. The source port is passed through
        // without a range check here.
        mReceiver.rtspConnect(sourceIp, sourcePort);
    }

    /**
     * Close the RTSP connection from the registered WiFi display session. This
     * should be called after the RTSP TEARDOWN callback is received, or when
     * onRtspError() has been called. The close is asynchronous and there is a chance
     * that the actual shutdown happens sometime after this method has been called.
     * @param force Force close the connection.
     */
    public void disconnect(boolean force) {
        // Returns before the shutdown may have finished, so a later connect() can overlap the
        // close still in progress.
        mReceiver.rtspDisconnect(force);
    }

    /**
     * Retrieve the RTSP session ID in a blocking fashion. An empty string is returned
     * if the session ID hasn't been set yet. This command must be sent after sending
     * an RTSP SETUP to the source and receiving a reply.
     * @return The current RTSP session ID
     */
    public String getSessionId() {
        // Blocks on the receiver. An empty result means SETUP has not completed yet, not that an
        // error occurred.
        return mReceiver.rtspGetSessionId();
    }
}
