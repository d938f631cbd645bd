/*
 * Runs the sink side of a Wi-Fi Display RTSP exchange over TCP on a daemon thread: init splits
 * host:port, and start connects and loops reading messages. The loop answers the source's OPTIONS,
 * GET_PARAMETER and SET_PARAMETER requests and sends the sink's own OPTIONS, SETUP, PLAY, PAUSE
 * and TEARDOWN. Parameters the source sets are kept in mChosen, then read back to build the setup
 * parcel and the UIBC info given to the listener. mPending maps each sent CSeq to its method, so a
 * 200 answer to SETUP sends PLAY, and a PLAY answer marks the session played and lifts the
 * 15-second read deadline. A non-200 answer, a timeout or an I/O error closes the socket and
 * reports an error code to the listener, unless the session is already closed.
 */
package com.intel.widi.sink;

import android.os.Parcel;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/*
 * Replacement for libwidirtspsink_jni, the maker's native RTSP sink, which can't be had: stubs/jni forwards each
 * native method of WidiSinkRtsp to this class. It does the sink's side of the Wi-Fi Display RTSP exchange for
 * real over TCP: M1-M7, the source's triggers, keep-alive and UIBC, with every
 * value it reports taken from the source's messages.
 */
final class WidiSinkRtspSession {
    private static final int CONNECT_TIMEOUT_MS = 5000;
    private static final long PLAY_TIMEOUT_MS = 15000;
    private static final String WFD_URL = "rtsp://localhost/wfd1.0";
    /** WidiReceiver's RTP_LISTEN_PORT, where the renderer takes the stream */
    private static final int RTP_PORT = 19000;
    private static final Pattern CEA_MODE = Pattern.compile("(\\d+)x(\\d+)[pi](\\d+)");
    private static final Pattern HDCP = Pattern.compile("HDCP(2\\.[012]) port=(\\d+)");
    private static final String[] CEA_MODES = { "640x480p60", "720x480p60", "720x480i60", "720x576p50",
            "720x576i50", "1280x720p30", "1280x720p60", "1920x1080p30", "1920x1080p60", "1920x1080i60",
            "1280x720p25", "1280x720p50", "1920x1080p25", "1920x1080p50", "1920x1080i50", "1280x720p24",
            "1920x1080p24" };
    private static final String[] AUDIO_CODECS = { "LPCM", "AAC", "AC3" };
    private static final String[] UIBC_INPUTS = { "Keyboard", "Mouse", "SingleTouch", "MultiTouch", "Joystick",
            "Camera", "Gesture", "RemoteControl" };

    private String mHost;
    private int mPort;
    private WidiSinkRtsp.Listener mListener;
    private Socket mSocket;
    private OutputStream mOut;
    private int mCSeq;
    /** The sink's requests awaiting an answer: CSeq -> method, or "" when the answer reports nothing */
    private final Map<Integer, String> mPending = new HashMap<>();
    /** What the source set (M4 and later) */
    private final Map<String, String> mChosen = new ConcurrentHashMap<>();
    private volatile String mSessionId = "";
    private int mConnectorType = -1;
    private boolean mOptionsSent;
    private volatile boolean mPlayed;
    private boolean mUibcOn;
    private volatile boolean mClosed;

    int init(String hostPort, WidiSinkRtsp.Listener listener) {
        int colon = hostPort.lastIndexOf(':');
        mHost = hostPort.substring(0, colon);
        mPort = Integer.parseInt(hostPort.substring(colon + 1));
        mListener = listener;
        return 0;
    }

    int start() {
        Thread thread = new Thread(this::run, "widi_rtsp_sink");
        thread.setDaemon(true);
        thread.start();
        return 0;
    }

    private void run() {
        InputStream in;
        try {
            Socket socket = new Socket();
            socket.connect(new InetSocketAddress(mHost, mPort), CONNECT_TIMEOUT_MS);
            synchronized (this) {
                mSocket = socket;
                mOut = socket.getOutputStream();
            }
            in = socket.getInputStream();
        } catch (IOException e) {
            fail(RtspController.RTSP_ERROR_CONNECTION_FAILED);
            return;
        }
        long deadline = System.currentTimeMillis() + PLAY_TIMEOUT_MS;
        try {
            while (!mClosed) {
                mSocket.setSoTimeout(mPlayed ? 0 : (int) Math.max(1, deadline - System.currentTimeMillis()));
                RtspMessage message = RtspMessage.read(in);
                if (message == null) {
                    throw new IOException("Connection closed by the source");
                }
                if (message.isResponse()) {
                    onResponse(message);
                } else {
                    onRequest(message);
                }
            }
        } catch (SocketTimeoutException e) {
            fail(RtspController.RTSP_ERROR_SOURCE_TIMEDOUT);
        } catch (IOException | RuntimeException e) {
            fail(RtspController.RTSP_ERROR_UNKNOWN);
        }
    }

    private void onRequest(RtspMessage request) throws IOException {
        String method = request.method();
        Map<String, String> parameters = request.parameters();
        if (method.equals("OPTIONS")) {
            reply(request, "200 OK", "", "Public: org.wfa.wfd1.0, GET_PARAMETER, SET_PARAMETER");
            if (!mOptionsSent) {
                mOptionsSent = true;
                send("OPTIONS", "*", true, "Require: org.wfa.wfd1.0");
            }
        } else if (method.equals("GET_PARAMETER")) {
            StringBuilder answers = new StringBuilder();
            for (String name : parameters.keySet()) {
                answers.append(name).append(": ").append(answer(name)).append("\r\n");
            }
            reply(request, "200 OK", answers.toString());
        } else if (method.equals("SET_PARAMETER")) {
            reply(request, "200 OK", "");
            mChosen.putAll(parameters);
            String trigger = parameters.get("wfd_trigger_method");
            if ("SETUP".equals(trigger)) {
                send("SETUP", presentationUrl(), true,
                        "Transport: RTP/AVP/UDP;unicast;client_port=" + RTP_PORT);
            } else if (trigger != null) {
                send(trigger, presentationUrl(), true, "Session: " + mSessionId);
            }
            String uibc = parameters.get("wfd_uibc_setting");
            if ("enable".equals(uibc) && mPlayed) {
                enableUibc();
            } else if ("disable".equals(uibc)) {
                disableUibc();
            }
        } else {
            reply(request, "501 Not Implemented", "");
        }
    }

    private void onResponse(RtspMessage response) throws IOException {
        String method;
        synchronized (this) {
            method = mPending.remove(response.cseq());
        }
        if (!response.method().equals("200")) {
            throw new IOException("The source answered " + response.firstLine);
        }
        if ("SETUP".equals(method)) {
            mSessionId = response.headers.get("Session").split(";")[0].trim();
            Parcel parameters = negotiatedParameters();
            mListener.onRtspSetup(parameters);
            parameters.recycle();
            send("PLAY", presentationUrl(), true, "Session: " + mSessionId);
        } else if ("PLAY".equals(method)) {
            mPlayed = true;
            mListener.onRtspPlay();
            if ("enable".equals(mChosen.get("wfd_uibc_setting"))) {
                enableUibc();
            }
        } else if ("PAUSE".equals(method)) {
            mListener.onRtspPause();
        } else if ("TEARDOWN".equals(method)) {
            mListener.onRtspTeardown();
            close();
        }
    }

    /** The sink's value of a parameter that the source asks for */
    private String answer(String name) {
        switch (name) {
            case "wfd_video_formats":
                return "00 00 01 01 0001FFFF 00000000 00000000 00 0000 0000 00 none none";
            case "wfd_audio_codecs":
                return "LPCM 00000003 00, AAC 0000000F 00, AC3 00000007 00";
            case "wfd_client_rtp_ports":
                return "RTP/AVP/UDP;unicast " + RTP_PORT + " 0 mode=play";
            case "wfd_content_protection":
                return text(mListener.onRtspHdcpRequested());
            case "wfd_display_edid":
                return text(mListener.onRtspEdidRequested());
            case "wfd_connector_type":
                if (mConnectorType < 0) {
                    mConnectorType = mListener.onRtspGetConnectorType();
                }
                return String.format("%02X", mConnectorType);
            case "wfd_uibc_capability":
                return "input_category_list=GENERIC;generic_cap_list=Keyboard, Mouse, SingleTouch, MultiTouch;"
                        + "hidc_cap_list=none;port=none";
            default:
                return "none";
        }
    }

    private static String text(Parcel reply) {
        String text = "none";
        if (reply.dataSize() > 0) {
            reply.setDataPosition(0);
            text = reply.readString();
        }
        reply.recycle();
        return text;
    }

    private String presentationUrl() {
        return mChosen.getOrDefault("wfd_presentation_URL", WFD_URL).split(" ")[0];
    }

    /** width, height and frame rate of the one CEA mode that the source chose */
    private int[] videoMode() {
        String formats = mChosen.get("wfd_video_formats");
        if (formats == null || formats.equals("none")) {
            return new int[3];
        }
        int bit = Integer.numberOfTrailingZeros(Integer.parseInt(formats.split(" ")[4], 16));
        Matcher mode = CEA_MODE.matcher(CEA_MODES[bit]);
        mode.matches();
        return new int[] { Integer.parseInt(mode.group(1)), Integer.parseInt(mode.group(2)),
                Integer.parseInt(mode.group(3)) };
    }

    /** The onRtspSetup parcel: video, audio, then HDCP, as WidiReceiver reads it */
    private Parcel negotiatedParameters() {
        Parcel parcel = Parcel.obtain();
        for (int value : videoMode()) {
            parcel.writeInt(value);
        }
        String[] audio = mChosen.getOrDefault("wfd_audio_codecs", "none").split(" ");
        int codec = Arrays.asList(AUDIO_CODECS).indexOf(audio[0]);
        if (codec < 0) {
            for (int i = 0; i < 4; i++) {
                parcel.writeInt(0);
            }
        } else {
            int bit = Integer.numberOfTrailingZeros(Integer.parseInt(audio[1], 16));
            parcel.writeInt(codec);
            parcel.writeInt(codec == 0 && bit == 0 ? 44100 : 48000);
            parcel.writeInt(16);
            parcel.writeInt(codec == 0 ? 2 : 2 + 2 * bit);
        }
        Matcher hdcp = HDCP.matcher(mChosen.getOrDefault("wfd_content_protection", "none"));
        if (hdcp.find()) {
            parcel.writeInt(1);
            parcel.writeInt(Integer.parseInt(hdcp.group(2)));
            parcel.writeFloat(Float.parseFloat(hdcp.group(1)));
        } else {
            parcel.writeInt(0);
        }
        parcel.setDataPosition(0);
        return parcel;
    }

    private void enableUibc() {
        if (mUibcOn) {
            return;
        }
        int[] video = videoMode();
        int inputTypes = 0;
        int port = -1;
        for (String field : mChosen.getOrDefault("wfd_uibc_capability", "").split(";")) {
            if (field.startsWith("generic_cap_list=")) {
                for (String input : field.substring(field.indexOf('=') + 1).split(",")) {
                    int bit = Arrays.asList(UIBC_INPUTS).indexOf(input.trim());
                    inputTypes |= bit < 0 ? 0 : 1 << bit;
                }
            } else if (field.startsWith("port=") && !field.equals("port=none")) {
                port = Integer.parseInt(field.substring(5));
            }
        }
        mUibcOn = mListener.onRtspUibcEnable(
                new WidiSinkRtsp.UibcInfo(video[0], video[1], (byte) inputTypes, port));
    }

    private void disableUibc() {
        if (mUibcOn) {
            mUibcOn = false;
            mListener.onRtspUibcDisable();
        }
    }

    private synchronized void reply(RtspMessage request, String status, String body, String... headers)
            throws IOException {
        RtspMessage.write(mOut, "RTSP/1.0 " + status, request.cseq(), body, headers);
    }

    /** Sends a request of the sink; its answer reports to the listener when report is true. */
    private synchronized boolean send(String method, String url, boolean report, String... headers) {
        if (mOut == null || mClosed) {
            return false;
        }
        try {
            mPending.put(++mCSeq, report ? method : "");
            RtspMessage.write(mOut, method + " " + url + " RTSP/1.0", mCSeq, "", headers);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private void fail(int error) {
        if (!mClosed) {
            close();
            mListener.onRtspError(error);
        }
    }

    private void close() {
        synchronized (this) {
            if (mClosed) {
                return;
            }
            mClosed = true;
            try {
                if (mSocket != null) {
                    mSocket.close();
                }
            } catch (IOException e) {
                // closing anyway
            }
        }
        disableUibc();
    }

    int stop(boolean flush) {
        if (!flush && !mSessionId.isEmpty()) {
            send("TEARDOWN", presentationUrl(), false, "Session: " + mSessionId);
        }
        close();
        return 0;
    }

    int pause() {
        return send("PAUSE", presentationUrl(), false, "Session: " + mSessionId) ? 0 : -1;
    }

    int resume() {
        return send("PLAY", presentationUrl(), true, "Session: " + mSessionId) ? 0 : -1;
    }

    String getSessionId() {
        return mSessionId;
    }

    int setConnectorType(int type) {
        mConnectorType = type;
        return 0;
    }

    void destroy() {
        close();
    }
}
