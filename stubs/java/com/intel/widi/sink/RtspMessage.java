package com.intel.widi.sink;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

/*
 * Stand-in support: one RTSP/1.0 message of the Wi-Fi Display exchange, read and written by
 * the sink that replaces libwidirtspsink_jni (WidiSinkRtspSession) and by the Miracast source stand-in.
 */
final class RtspMessage {
    final String firstLine;
    final Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    final String body;

    RtspMessage(String firstLine, String body) {
        this.firstLine = firstLine;
        this.body = body;
    }

    boolean isResponse() {
        return firstLine.startsWith("RTSP/");
    }

    /** The request's method, or the response's status code. */
    String method() {
        return firstLine.split(" ")[isResponse() ? 1 : 0];
    }

    int cseq() {
        return Integer.parseInt(headers.get("CSeq").trim());
    }

    /** The body's "name: value" lines, or its bare names (with an empty value), in order. */
    Map<String, String> parameters() {
        Map<String, String> parameters = new LinkedHashMap<>();
        for (String line : body.split("\r\n")) {
            int colon = line.indexOf(':');
            if (!line.isEmpty()) {
                parameters.put(colon < 0 ? line : line.substring(0, colon).trim(),
                        colon < 0 ? "" : line.substring(colon + 1).trim());
            }
        }
        return parameters;
    }

    /** Reads the next message, or null at the end of the stream. */
    static RtspMessage read(InputStream in) throws IOException {
        String line = readLine(in);
        while (line != null && line.isEmpty()) {
            line = readLine(in);
        }
        if (line == null) {
            return null;
        }
        Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        for (String header = readLine(in); header != null && !header.isEmpty(); header = readLine(in)) {
            int colon = header.indexOf(':');
            headers.put(header.substring(0, colon).trim(), header.substring(colon + 1).trim());
        }
        byte[] body = new byte[Integer.parseInt(headers.getOrDefault("Content-Length", "0"))];
        for (int n = 0; n < body.length; ) {
            int got = in.read(body, n, body.length - n);
            if (got < 0) {
                throw new IOException("Connection closed inside a message");
            }
            n += got;
        }
        RtspMessage message = new RtspMessage(line, new String(body, StandardCharsets.UTF_8));
        message.headers.putAll(headers);
        return message;
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int c = in.read(); c != '\n'; c = in.read()) {
            if (c < 0) {
                return null;
            }
            if (c != '\r') {
                line.write(c);
            }
        }
        return line.toString(StandardCharsets.UTF_8);
    }

    /** Writes a message with its CSeq, the given "Name: value" headers and a text/parameters body, if any. */
    static void write(OutputStream out, String firstLine, int cseq, String body, String... headers)
            throws IOException {
        StringBuilder text = new StringBuilder(firstLine).append("\r\nCSeq: ").append(cseq).append("\r\n");
        for (String header : headers) {
            text.append(header).append("\r\n");
        }
        byte[] content = body.getBytes(StandardCharsets.UTF_8);
        if (content.length > 0) {
            text.append("Content-Type: text/parameters\r\nContent-Length: ").append(content.length).append("\r\n");
        }
        out.write(text.append("\r\n").toString().getBytes(StandardCharsets.UTF_8));
        out.write(content);
        out.flush();
    }
}
