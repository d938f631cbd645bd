/*
 * Wraps a native RTSP sink through JNI. Each instance creates its native counterpart in the
 * constructor, and mNativeHandle holds that counterpart for the native side. dispose or finalize
 * releases it. Control calls go straight to native methods, and events come back through the
 * Listener passed to init.
 */
package com.intel.widi.sink;

import android.os.Parcel;

final class WidiSinkRtsp {
    // Used by the native layer to hold its instance
    private long mNativeHandle;

    static {
        // Runs once at class initialization, so the library is bound before any constructor calls
        // createNative.
        System.loadLibrary("widirtspsink_jni");
    }

    private native void createNative();
    private native void destroyNative();

    public WidiSinkRtsp() {
        createNative();
    }

    @Override
    protected void finalize() throws Throwable {
        destroyNative();
        super.finalize();
    }

    public native int init(String hostPort, Listener listener);
    public native int start();
    public native int stop(boolean flush);
    public native int resume();
    public native int pause();
    public native String getSessionId();

    public native int setConnectorType(int type);

    /**
     * Stops without flushing.
     */
    public int stop() {
        return stop(false);
    }

    public void dispose() {
        destroyNative();
    }

    /**
     * Several callbacks return values, Parcels, a boolean or an int, which are handed back to the
     * native caller.
     */
    interface Listener {
        void onRtspSetup(Parcel request);
        void onRtspTeardown();
        void onRtspPlay();
        void onRtspPause();
        Parcel onRtspEdidRequested();
        Parcel onRtspHdcpRequested();
        boolean onRtspUibcEnable(UibcInfo info);
        void onRtspUibcDisable();
        int onRtspGetConnectorType();
        void onRtspError(int error);
    }

    /**
     * Plain holder for the UIBC setup values passed to onRtspUibcEnable.
     */
    public static class UibcInfo {
        int width;
        int height;
        byte inputTypes;
        int port;

        public UibcInfo() {}

        public UibcInfo(int width, int height, byte inputTypes, int port) {
            this.width = width;
            this.height = height;
            this.inputTypes = inputTypes;
            this.port = port;
        }
    }
}
