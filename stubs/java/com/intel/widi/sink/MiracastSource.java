package com.intel.widi.sink;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/*
 * Stand-in for a Miracast source, a device that can't be had here: on loopback, on ephemeral ports. It accepts
 * the sink, drives M1-M5 with the M4 values its caller gives, answers the sink's OPTIONS, SETUP, PLAY, PAUSE and
 * TEARDOWN, sets parameters (triggers among them) and asks for them when told to, records the requests the sink
 * sent, and runs a UIBC TCP port that records the bytes it receives.
 */
public final class MiracastSource implements Closeable {
    private static final long ANSWER_TIMEOUT_MS = 10000;
    private static final String M3_NAMES = "wfd_video_formats\r\nwfd_audio_codecs\r\nwfd_client_rtp_ports\r\n"
            + "wfd_content_protection\r\nwfd_display_edid\r\nwfd_connector_type\r\nwfd_uibc_capability\r\n";

    private final ServerSocket mRtspServer;
    private final ServerSocket mUibcServer;
    private final String mSessionId = Long.toHexString(System.nanoTime());
    private final List<RtspMessage> mRequests = new ArrayList<>();
    private final Map<Integer, RtspMessage> mAnswers = new HashMap<>();
    private final ByteArrayOutputStream mUibcBytes = new ByteArrayOutputStream();
    private Socket mUibcSink;
    private Socket mSink;
    private OutputStream mOut;
    private int mCSeq;
    private String mM3Answer;

    public MiracastSource() throws IOException {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        mRtspServer = new ServerSocket(0, 1, loopback);
        mUibcServer = new ServerSocket(0, 1, loopback);
        thread(this::receiveUibc);
    }

    public int port() {
        return mRtspServer.getLocalPort();
    }

    public int uibcPort() {
        return mUibcServer.getLocalPort();
    }

    public String sessionId() {
        return mSessionId;
    }

    /** The sink's answer to M3 */
    public synchronized String m3Answer() {
        return mM3Answer;
    }

    /** Waits for the sink, then drives M1-M5: M4 sets these "name: value" lines, M5 triggers SETUP. */
    public void drive(String... m4) {
        thread(() -> {
            try {
                mSink = mRtspServer.accept();
                mOut = mSink.getOutputStream();
                thread(this::receive);
                request("OPTIONS", "*", "", "Require: org.wfa.wfd1.0");
                String answer = request("GET_PARAMETER", "rtsp://localhost/wfd1.0", M3_NAMES).body;
                synchronized (this) {
                    mM3Answer = answer;
                }
                StringBuilder values = new StringBuilder();
                for (String line : m4) {
                    values.append(line).append("\r\n");
                }
                values.append("wfd_presentation_URL: rtsp://127.0.0.1/wfd1.0/streamid=0 none\r\n");
                setParameter(values.toString());
                setParameter("wfd_trigger_method: SETUP");
            } catch (IOException | RuntimeException e) {
                close();
            }
        });
    }

    /** Sends a SET_PARAMETER with this body and returns the sink's status code. */
    public String setParameter(String body) {
        return request("SET_PARAMETER", "rtsp://localhost/wfd1.0", body.endsWith("\n") ? body : body + "\r\n")
                .method();
    }

    /** Sends a GET_PARAMETER for these names (none: a keep-alive) and returns the sink's answer body. */
    public String getParameter(String... names) {
        StringBuilder body = new StringBuilder();
        for (String name : names) {
            body.append(name).append("\r\n");
        }
        return request("GET_PARAMETER", "rtsp://localhost/wfd1.0", body.toString()).body;
    }

    /** The methods of the requests that the sink has sent, in order */
    public synchronized List<String> requests() {
        List<String> methods = new ArrayList<>();
        for (RtspMessage request : mRequests) {
            methods.add(request.method());
        }
        return methods;
    }

    /** The bytes received on the UIBC port so far */
    public byte[] uibcBytes() {
        synchronized (mUibcBytes) {
            return mUibcBytes.toByteArray();
        }
    }

    /** Closes the UIBC connection, as a source that goes away does */
    public void dropUibc() throws IOException {
        synchronized (mUibcBytes) {
            mUibcSink.close();
        }
    }

    private RtspMessage request(String method, String url, String body, String... headers) {
        int cseq;
        synchronized (this) {
            cseq = ++mCSeq;
            try {
                RtspMessage.write(mOut, method + " " + url + " RTSP/1.0", cseq, body, headers);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        long deadline = System.currentTimeMillis() + ANSWER_TIMEOUT_MS;
        synchronized (mAnswers) {
            while (!mAnswers.containsKey(cseq)) {
                long left = deadline - System.currentTimeMillis();
                if (left <= 0) {
                    throw new IllegalStateException("The sink did not answer " + method);
                }
                try {
                    mAnswers.wait(left);
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
            }
            return mAnswers.remove(cseq);
        }
    }

    private void receive() {
        try {
            InputStream in = mSink.getInputStream();
            for (RtspMessage message = RtspMessage.read(in); message != null; message = RtspMessage.read(in)) {
                if (message.isResponse()) {
                    synchronized (mAnswers) {
                        mAnswers.put(message.cseq(), message);
                        mAnswers.notifyAll();
                    }
                    continue;
                }
                String method = message.method();
                String[] headers = method.equals("OPTIONS")
                        ? new String[] { "Public: org.wfa.wfd1.0, SETUP, TEARDOWN, PLAY, PAUSE, GET_PARAMETER, "
                                + "SET_PARAMETER" }
                        : method.equals("SETUP")
                        ? new String[] { "Session: " + mSessionId + ";timeout=60",
                                "Transport: " + message.headers.get("Transport") + ";server_port=19001" }
                        : new String[] { "Session: " + mSessionId };
                synchronized (this) {
                    mRequests.add(message);
                    RtspMessage.write(mOut, "RTSP/1.0 200 OK", message.cseq(), "", headers);
                }
            }
        } catch (IOException e) {
            // the sink closed the connection
        }
    }

    private void receiveUibc() {
        try (Socket sink = mUibcServer.accept()) {
            synchronized (mUibcBytes) {
                mUibcSink = sink;
            }
            InputStream in = sink.getInputStream();
            byte[] buffer = new byte[256];
            for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
                synchronized (mUibcBytes) {
                    mUibcBytes.write(buffer, 0, n);
                }
            }
        } catch (IOException e) {
            // closed
        }
    }

    private static void thread(Runnable task) {
        Thread thread = new Thread(task, "miracast_source");
        thread.setDaemon(true);
        thread.start();
    }

    @Override
    public void close() {
        try {
            mRtspServer.close();
            mUibcServer.close();
            if (mSink != null) {
                mSink.close();
            }
        } catch (IOException e) {
            // closing anyway
        }
    }
}
