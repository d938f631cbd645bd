package com.intel.widi.sink;

import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;

/**
 * The main class which enables the user to send UIBC messages to the
 * connected source.This class is an UIBC controller which provides the
 * interface to send UIBC messages. The user of this api call the send
 * method to send the uibc messages to the source
 */
public class UibcController {

    /* Constants to represent UIBC input types*/
    /*Touch down*/
    public static final int TOUCH_DOWN = 0;
    /*Touch up*/
    public static final int TOUCH_UP   = 1;
    /*Touch move*/
    public static final int TOUCH_MOVE = 2;
    /*Key down*/
    public static final int KEY_DOWN   = 3;
    /*Key up*/
    public static final int KEY_UP     = 4;
    /*Zoom*/
    private static final int ZOOM      = 5;
    /*Scroll Vertical*/
    private static final int SCROLL_VERTICAL = 6;
    /*Scroll horizontal*/
    private static final int SCROLL_HORIZONTAL = 7;
    /*Rotate*/
    private static final int ROTATE    = 8;

    /* Constants to represent directions for scroll and rotation*/
    /*Scroll up*/
    public static final int SCROLL_UP      = 9;
    /*Scroll down*/
    public static final int SCROLL_DOWN    = 10;
    /*Scroll left*/
    public static final int SCROLL_LEFT    = 11;
    /*Scroll right*/
    public static final int SCROLL_RIGHT   = 12;

    /* Constants to represent the unit used for scroll*/
    /*Pixel unit*/
    public static final int UNIT_PIXEL = 1;
    /*Mouse notch unit*/
    public static final int UNIT_MOUSE_NOTCH = 2;

    /*Tag for Logs*/
    private static final String TAG = "WidiUibcController";

    /**
     * Null whenever no connection exists. start() resets it on any failure, and stop() resets it
     * after closing. Every access holds this object's lock.
     */
    private Socket mSocket;

    /**
     * Represents a touch point
     */
    public static class TouchData {
        public int pointerId;
        public int x;
        public int y;
    }

    UibcController() {
    }

    /**
     * Check if a valid UIBC connection is established
     * @return Returns true if we there is a valid UIBC connection
     * with the source. false, otherwise.
     */
    public synchronized boolean ready() {
        // Socket.isConnected() reports whether the socket ever connected. A peer that has gone
        // away is noticed only when a write fails.
        if ((mSocket == null) || (mSocket.isConnected() != true)) {
            Log.e(TAG, "Socket is null or is not connected");
            return false;
        } else {
            return true;
        }
    }

    /**
     * Throws if a connection already exists or the port is negative. Returns false on any connect
     * failure or after the 10 s timeout, leaving mSocket null.
     */
    synchronized boolean start (String sourceIp, int port) {
        Log.i(TAG, "start()");

        // sanity checks
        if (ready()) {
            throw new IllegalStateException("start:: Already started");
        } else if (port < 0) {
            throw new IllegalArgumentException("Invalid port number " + port);
        };

        try {
            // Resolving the host first turns an unknown host into an IllegalArgumentException
            // rather than a false return.
            InetAddress.getByName(sourceIp);
        } catch (UnknownHostException e) {
            throw new IllegalArgumentException("Invalid ip address " + sourceIp);
        }

        try {
            mSocket = new Socket();
            // The timeout is 10000 ms. The call blocks while holding the lock, so every other
            // synchronized call waits.
            mSocket.connect(new InetSocketAddress(sourceIp, port), 10000);
            if (mSocket.isConnected()) {
                Log.i(TAG, "Successfully connected to uibc port ");
                return true;
            }

        } catch (Exception e) {
            Log.e(TAG, "Exception occured while connecting socket" + e);
        }

        // Reached after an exception, or when connect returned without connecting. Clearing the
        // field makes ready() report false.
        mSocket = null;
        Log.e(TAG, "uibc controller start failed");
        return false;
    }

    /**
     * Does nothing when not started. A close error is only logged, and the field is cleared
     * anyway.
     */
    synchronized void stop() {
        Log.i(TAG, "stop()");

        if (mSocket != null) {
            try {
                mSocket.close();
            } catch (IOException ioEx) {
                Log.i(TAG, "Exception occured while closing the socket" + ioEx);
            }

            mSocket = null;
        }
    }

    /**
     * Send Key Input to source
     * @param keyCode1 key code 1
     * @param keyCode2 key code 2
     * @param action   key action Refer to KEY_DOWN and KEY_UP as defined previously
     * @return Returns true if message is sent successfully, false otherwise.
     */
    public boolean sendKey(int keyCode1, int keyCode2, int action /*UibcController.KEY_DOWN or UibcController.KEY_UP*/) {

        // The connection check runs before argument validation. Without a connection, bad
        // arguments return false instead of throwing.
        if (ready() == false) {
            Log.e(TAG, "Not sending sendkey. No active connection");
            return false;
        }

        if (!(action == KEY_DOWN || action == KEY_UP)) {
            Log.e(TAG, "Illegal values in sendKey, action: " + action);
            throw new IllegalArgumentException("Invalid action passed to sendKey");
        }

        // Each key code must fit in one byte (0..255), although it is written as a 2-byte field.
        if ((keyCode1 < 0 || keyCode1 > 0xFF) ||
            (keyCode2 < 0 || keyCode2 > 0xFF)) {
            Log.e(TAG, "Illegal values in sendKey,  key1: " + keyCode1 + " key2: " + keyCode2);
            throw new IllegalArgumentException("Invalid keycodes passed to sendKey");
        }

        // The action doubles as the UIBC input type id: KEY_DOWN gives 3, KEY_UP gives 4.
        UibcGenericInput uibcInput = new UibcGenericInput(action,
                                                          new UibcGenericInput.KeyInputBody((short)keyCode1, (short)keyCode2));
        return createAndSendTcpPacket(uibcInput);
    }

    /**
     * Send Touch Input to source
     * @param touchPoints The touch points to send; pointer ids and coordinates
     *                    must not be negative
     * @param action touch action. Refer to TOUCH_DOWN, TOUCH_UP, TOUCH_MOVE
     *               This action will be one for the entire set of touchPoints
     * @return Returns true if message is sent successfully, false otherwise.
    */
    public boolean sendTouch (TouchData[] touchPoints,
                              int action /* TOUCH_DOWN/TOUCH_UP/TOUCH_MOVE*/) {

        if (ready() == false) {
            Log.e(TAG, "Not sending sendTouch. No active connection");
            return false;
        }

        // Per-point values are checked later, in TouchInputBody. An empty array is accepted and
        // sends a zero-point message.
        if (touchPoints == null ||
            (action != TOUCH_UP &&
             action != TOUCH_DOWN &&
             action != TOUCH_MOVE)) {

            Log.e(TAG, "Invalid arguments in sendTouch, action: " + action);
            throw new IllegalArgumentException("Invalid arguments to sendTouch");
        }

        // TOUCH_DOWN, TOUCH_UP and TOUCH_MOVE (0..2) are written directly as the input type id.
        UibcGenericInput uibcInput = new UibcGenericInput(action,
                                                          new UibcGenericInput.TouchInputBody(touchPoints));
        return createAndSendTcpPacket(uibcInput);
    }


    /**
     * Send Scroll Input to source
     * @param amount Amount of units to scroll
     * @param unit   Unit used for Scroll. Refer to UNIT_PIXEL, UNIT_MOUSE_NOTCH
     * @param direction Scroll Direction. Refer to SCROLL_UP, SCROLL_DOWN, SCROLL_LEFT, SCROLL_RIGHT
     * @return  Returns true if message is sent successfully, false otherwise.
     */
    public boolean sendScroll (int amount, int unit, int direction) {
        if (ready() == false) {
            Log.e(TAG, "Not sending sendScroll. No active connection");
            return false;
        }

        // The amount is capped at 0x1000 (4096), which fits the 13-bit field that ScrollInputBody
        // writes.
        if ((amount < 0 || amount > 0x1000) ||
            (!(direction == SCROLL_UP   ||
               direction == SCROLL_DOWN ||
               direction == SCROLL_LEFT ||
               direction == SCROLL_RIGHT)) ||
            (!(unit == UNIT_PIXEL ||
               unit == UNIT_MOUSE_NOTCH))) {

            Log.e(TAG, "Invalid arguments in sendScroll");
            Log.e(TAG, "amount: " + amount + "direction: " + direction + "unit" + unit);
            throw new IllegalArgumentException("Invalid arguments to sendScroll");
        }

        // The direction picks the input type, and the body's direction bit carries up/left. For
        // example, SCROLL_LEFT sends type 7 with bit 13 set.
        int action = (direction == SCROLL_UP || direction == SCROLL_DOWN) ? SCROLL_VERTICAL : SCROLL_HORIZONTAL;
        UibcGenericInput uibcInput = new UibcGenericInput(action,
                                                          new UibcGenericInput.ScrollInputBody(amount,unit,direction));
        return createAndSendTcpPacket(uibcInput);
    }

    /**
     * Send Rotate Input to source. Used to rotate a geographical object on the device
     * above the amount or to rotate the screen. The amount specified can be positive or negative.
     * A positive value implies clock wise rotation, while value implies counter clock wise rotation.
     * @param nTimes     +ve is clockwise rotation, -ve us counter clockwise rotation
     * @param fTimes     Fractional part of value nTimes
     * @return Returns true if message is sent successfully, false otherwise.
     */
    public boolean sendRotate (int nTimes, int fTimes) {
        if (ready() == false) {
            Log.e(TAG, "Not sending sendRotate. No active connection");
            return false;
        }

        // Each value is written as a single byte.
        if ( (nTimes < -0x80 || nTimes > 0x80) ||
                     (fTimes < 0 || fTimes > 0xFF)) {
            Log.e(TAG, "Illegal values in sendRotate, integer: " + nTimes + "fraction: " + fTimes);
            throw new IllegalArgumentException("Invalid arguments to sendRotate");
        }

        UibcGenericInput uibcInput = new UibcGenericInput(ROTATE,
                                                          new UibcGenericInput.RotateInputBody(nTimes,fTimes));
        return createAndSendTcpPacket(uibcInput);
    }

    /**
     * Send Zoom Input to source. Used to zoom a geographical object on the device
     * or to zoom the view of the screen.
     * The amount specified can be more than or less than 1 times
     * nTimes and fTimes are each of 8 bits, they are not readily discernible by looking at
     * the value, in decimal.
     * @param x              The x coordinate of focus point
     * @param y              The y coordinate of focus point
     * @param nTimes         Number of times to zoom
     * @param fTimes         Fractional Part of nTimes
     * @return Returns true if message is sent successfully, false otherwise.
     */
    public boolean sendZoom (int x, int y, int nTimes, int fTimes) {
        if (ready() == false) {
            Log.e(TAG, "Not sending sendZoom. No active connection");
            return false;
        }

        // x and y are written as 16-bit fields, and nTimes and fTimes as one byte each.
        if ((nTimes < 0 || nTimes > 0xFF) ||
                (fTimes < 0 || fTimes > 0xFF) ||
                (x < 0) || (y < 0)) {
            Log.e(TAG, "Illegal values in sendZoom");
            Log.e(TAG, "x: " + x + "y: " + y + "integer: " + nTimes + "fraction: " + fTimes);
            throw new IllegalArgumentException("Invalid arguments to sendZoom");
        }

        UibcGenericInput uibcInput = new UibcGenericInput(ZOOM,
                                                          new UibcGenericInput.ZoomInputBody(x,y,nTimes,fTimes));
        return createAndSendTcpPacket(uibcInput);
    }

    /**
     * Each call builds a packet holding exactly one input, so createTcpPacketFromMessages cannot
     * hit its empty-list case. The packet is built outside the lock. Only the write is serialized,
     * so bytes from concurrent sends never interleave on the stream.
     */
    private boolean createAndSendTcpPacket(UibcGenericInput uibcInput) {
        UibcTcpPayload tcpPacket = new UibcTcpPayload();
        tcpPacket.addInput(uibcInput);
        tcpPacket.createTcpPacketFromMessages();

        synchronized (this) {
            if (mSocket == null) {
                Log.e(TAG, "Socket is null");
                return false;
            }

            try {
                OutputStream socketOS = mSocket.getOutputStream();
                // Writes only mLength bytes of the 1024-byte buffer. Any padding byte is still
                // zero from allocate().
                socketOS.write(tcpPacket.mByteBuffer.array(), 0, tcpPacket.mLength);
            }
            catch (IOException ioEx)    {
                Log.i(TAG, "Exception occured while writing to the socket" + ioEx);
                // The socket is left in place after a failed write. Only stop() clears it.
                return false;
            }

            return true;
        }
    }
};
