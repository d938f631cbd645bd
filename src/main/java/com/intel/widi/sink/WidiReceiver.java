/*
 * Turns the device into a Wi-Fi Display sink. Either it advertises over Wi-Fi P2P and waits for a
 * source, or, through the package-level rtsp methods, it connects straight to a given RTSP
 * address. The P2P broadcast receiver and every posted Runnable run on the private "widi_receiver"
 * thread, so they are serialized with each other. Listener notifications are posted to a second
 * Handler bound to the constructing thread. A formed P2P group leads to a ConnectRtsp step, which
 * prepares the MediaPlayer on RTP port 19000 and starts a WidiSinkRtsp session. That session's
 * callbacks drive the player, UIBC and HDCP invocations and the user-facing events. A static
 * initializer reflects on non-public WifiManager and WifiP2pManager members, and every feature
 * that needs them is gated on sReflectionInited.
 */
package com.intel.widi.sink;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.display.DisplayManager;
import android.media.MediaPlayer;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.WpsInfo;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.net.wifi.p2p.WifiP2pWfdInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Parcel;
import android.os.SystemClock;
import android.util.Log;
import android.view.Display;
import android.view.SurfaceHolder;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Collection;

/**
 * Use this class to set up your app as a Miracast or Intel WiDi Sink
 */
public class WidiReceiver {
    private static final String TAG = "WidiReceiver";

    /**
     * HDCP Status code
     */
    public static final int HDCP_INITIALIZATION_FAILED = 1;
    /**
     * HDCP Status code
     */
    public static final int HDCP_SHUTDOWN_FAILED = 3;
    /**
     * HDCP Status code
     */
    public static final int HDCP_UNAUTHENTICATED_CONNECTION = 4;
    /**
     * HDCP Status code
     */
    public static final int HDCP_UNAUTHORIZED_CONNECTION = 5;
    /**
     * HDCP Status code
     */
    public static final int HDCP_REVOKED_CONNECTION = 6;
    /**
     * HDCP Status code
     */
    public static final int HDCP_TOPOLOGY_EXCEEDED = 7;
    /**
     * HDCP Status code
     */
    public static final int HDCP_UNKNOWN_ERROR = 8;

    /**
     * Written only by mEnableSink and mDisableSink on the worker thread; advertise() does nothing
     * while it is false.
     */
    private boolean mEnabled = false;
    private final Context mContext;
    private final HandlerThread mHandlerThread;
    private final Handler mHandler;
    /**
     * Created with the no-arg Handler constructor, so it is bound to the Looper of the thread that
     * builds the receiver; every Listener callback is delivered there.
     */
    private final Handler mCallbackHandler;
    private final Listener mListener;
    /**
     * Set true by mSendPlaying and false by mSendPaused on the callback thread; pause() and
     * resume() read it to enforce their state rules.
     */
    private boolean mPlaying = false;
    private boolean mHDMIState = false;

    private WifiP2pManager mP2pManager;
    private WifiP2pManager.Channel mChannel;
    private final MediaPlayer mMediaPlayer = new MediaPlayer();
    private final IntentFilter mIntentFilter = new IntentFilter();
    private String mP2pInterface = "";
    private WidiSinkRtsp mRtsp;
    private String mSourceIp;
    /**
     * -1 marks "not yet known": it is reset to -1 on CONNECTING, and the tether-connect branch
     * only starts RTSP once it is something other than -1.
     */
    private int mSourceRtspPort;
    /**
     * Set only when this device is group owner and later matched against the MAC in the
     * tether-connect broadcast to pick up the source IP.
     */
    private String mSourceMacAddress;
    /**
     * True between listen(true) and listen(false). While false, P2P broadcasts are ignored; while
     * true, rtspConnect and rtspDisconnect throw.
     */
    private boolean mP2PWasUsed;
    /**
     * Written by the AuthRequestEvent constructor and read both by its run() and by
     * acceptConnection(), which adds a delay for the DISPLAY method.
     */
    private int mWpsMethod;
    private RtspController mRtspController;
    private RtspController.Listener mRtspListener;

    private UibcController mUibcController;

    private DisplayManager mDisplayManager;
    private WifiManager mWiFi;
    /**
     * Records that listen(true) switched Wi-Fi on, so dispose() turns it back off; it is never
     * cleared.
     */
    private boolean mWiFiWasOff;

    /**
     * Local port the MediaPlayer data source URL names for incoming RTP.
     */
    private static final int RTP_LISTEN_PORT = 19000;
    /**
     * Period at which mDiscoverPeers reposts itself until a group forms or the sink is disabled.
     */
    private static final long DISCOVER_INTERVAL_MS = 30000;
    /**
     * Interface token for MediaPlayer invoke requests
     */
    private static final String IMEDIA_PLAYER = "android.media.IMediaPlayer";
    /**
     * Invoke EDID API on MediaPlayer
     */
    private static final int WIDI_INVOKE_ID_EDID_REQUESTED = 33024;
    /**
     * Invoke RESET DECODER API on MediaPlayer
     */
    private static final int WIDI_INVOKE_ID_RESET_DECODER = 33025;
    /*
     * Invoke GET HDCP API on MediaPlayer
     */
    private static final int WIDI_INVOKE_ID_GET_HDCP = 33026;
    /**
     * Invoke SESSION ESTABLISHED API on MediaPlayer
     */
    private static final int WIDI_INVOKE_ID_SESSION_ESTABLISHED = 33027;

    /**
     * Invoke HDMI HOT PLUG API on MediaPlayer
     */
    private static final int WIDI_INVOKE_ID_HDMI_HOT_PLUG = 33028;
    /**
     * Invoke HDMI HOT UNPLUG API on MediaPlayer
     */
    private static final int WIDI_INVOKE_ID_HDMI_HOT_UNPLUG = 33029;

    private static  final int CONNECTOR_TYPE_VGA = 0;
    private static  final int CONNECTOR_TYPE_S_VIDEO = 1;
    private static  final int CONNECTOR_TYPE_COMPOSITE_VIDEO = 2;
    private static  final int CONNECTOR_TYPE_COMPONENT_VIDEO = 3;
    private static  final int CONNECTOR_TYPE_DVI = 4;
    private static  final int CONNECTOR_TYPE_HDMI = 5;
    private static  final int CONNECTOR_TYPE_RESERVED1 = 6;
    private static  final int CONNECTOR_TYPE_WIFI_DISPLAY = 7;
    private static  final int CONNECTOR_TYPE_JAPANESE_D = 8;
    private static  final int CONNECTOR_TYPE_SDI = 9;
    private static  final int CONNECTOR_TYPE_DISPLAY_PORT = 10;
    private static  final int CONNECTOR_TYPE_RESERVED2 = 11;
    private static  final int CONNECTOR_TYPE_UDI = 12;

    /**
     * Becomes true once the source asks for the connector type and is reset by each ConnectRtsp;
     * display hot-plug changes are pushed to the session only while it is true.
     */
    private boolean mConnectorTypeRequested = false;
    /**
     * Static, so the last value chosen is shared by every instance; it holds either
     * CONNECTOR_TYPE_HDMI or CONNECTOR_TYPE_WIFI_DISPLAY.
     */
    private static int mConnectorType = CONNECTOR_TYPE_WIFI_DISPLAY;

    /**
     * Provide the context and callbacks for the Sink.
     *
     * @throws IllegalArgumentException
     *             if context or listener is null
     */
    public WidiReceiver(Context context, Listener listener) {
        // Both arguments are required; the check happens before the worker thread is started.
        if (context == null || listener == null) {
            throw new IllegalArgumentException("Argument cannot be null.");
        }
        mContext = context;
        // The worker thread must be started before getLooper(), which would otherwise return null
        // and trigger the NullPointerException below.
        mHandlerThread = new HandlerThread("widi_receiver");
        mHandlerThread.start();
        mP2pManager = (WifiP2pManager) context.getSystemService(Context.WIFI_P2P_SERVICE);
        Looper looper = mHandlerThread.getLooper();
        if (mP2pManager == null || looper == null) {
            throw new NullPointerException(
                    "Failed to get P2P_SERVICE or widi_receiver thread looper");
        }
        // The P2P channel uses the worker looper, so its channel and action callbacks run on the
        // same thread as the posted Runnables.
        mChannel = mP2pManager.initialize(context, looper, mChannelListener);
        mHandler = new Handler(looper);
        // The no-arg Handler needs a Looper on the calling thread, so the constructor must run on
        // a Looper thread such as the main thread.
        mCallbackHandler = new Handler();
        mListener = listener;
        // Proxy for the hidden UserAuthorizationListener interface, reached through reflection
        if (sReflectionInited) {
            try {
                mUserAuthListener = Proxy.newProxyInstance(sUserAuthorizationListener.getClassLoader(),
                        new Class[] { sUserAuthorizationListener }, new ProxyUserAuthorizationListener());
            } catch (Exception e) {
                Log.e(TAG, "Fails to setup UserAuthorizationListener reflection: e = " + e);
                Log.e(TAG, "So default WifiP2pService dialog mechanism will be used.");
            }

        }

        mIntentFilter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
        if (sReflectionInited) {
            mIntentFilter.addAction(sWifiApStaTetherConnectAction);
        } else {
            Log.e(TAG, "Reflection not initialiazed, can't addWIFI_AP_STA_TETHER_CONNECT_ACTION as IntentFilter");
        }
        // Broadcasts are delivered on mHandler's thread. This lets onReceive read and write mRtsp
        // and the source fields without locks, in order with the other posted work.
        context.registerReceiver(mBroadcastReceiver, mIntentFilter, null, mHandler);

        mMediaPlayer.setOnInfoListener(mInfoListener);
        mMediaPlayer.setOnErrorListener(mErrorListener);

        mUibcController = new UibcController();

        mDisplayManager = (DisplayManager) mContext.getSystemService(Context.DISPLAY_SERVICE);
        if (mDisplayManager == null) {
            Log.e(TAG, "Failed to get Display Service");
            throw new RuntimeException("An internal error occurred.");
        }

        mWiFi = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        if (mWiFi == null) {
            Log.e(TAG, "Failed to get WifiManager");
            throw new RuntimeException("An internal error occurred.");
        }
    }

    /**
     * Counts any presentation-category display of TYPE_EXTERNAL as an HDMI connection; it returns
     * at the first match and returns false when the list is empty.
     */
    private boolean checkHdmiConnection() {
        boolean state = false;
        Display[] displays = mDisplayManager.getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION);
        for(Display display : displays) {
            if (display.getType() == Display.TYPE_EXTERNAL) {
                Log.i(TAG, "HDMI Connection detected");
                state = true;
                break;
            }
        }
        return state;
    }

    private final MediaPlayer.OnInfoListener mInfoListener = new MediaPlayer.OnInfoListener() {
        public boolean onInfo(MediaPlayer mp, int what, int extra) {
            Log.i(TAG, "Media player info: " + what + ", " + extra);
            // Returning false leaves the event unconsumed; the listener only logs.
            return false;
        }
    };

    private final MediaPlayer.OnErrorListener mErrorListener = new MediaPlayer.OnErrorListener() {
        public boolean onError(MediaPlayer mp, int what, int extra) {
            Log.i(TAG, "Media player error: " + what + ", " + extra);
            return false;
        }
    };

    private final WifiP2pManager.ActionListener mActionListener = new WifiP2pManager.ActionListener() {
        public void onSuccess() {
            Log.i(TAG, "Action success");
        }

        public void onFailure(int reason) {
            Log.e(TAG, "Action failed, reason " + reason);
        }
    };

    private final WifiP2pManager.ChannelListener mChannelListener = new WifiP2pManager.ChannelListener() {
        public void onChannelDisconnected() {
            Log.i(TAG, "Channel disconnected");
        }
    };

    /**
     * Turns P2P connection broadcasts into RTSP start and stop requests. A group client gets the
     * source IP from the group owner address. A group owner has to wait for the tether-connect
     * broadcast, because only that broadcast carries the client IP.
     */
    private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // While the sink is not listening, P2P events are dropped, so an RtspController
            // session is not disturbed.
            if (!mP2PWasUsed)
              return;

            Log.i(TAG, "Intent received: " + intent);
            String action = intent.getAction();
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                for (String key : bundle.keySet()) {
                    Log.i(TAG, key + " = " + bundle.get(key));
                }
            }
            if (action.equals(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION)) {
                NetworkInfo netInfo = intent.getParcelableExtra(WifiP2pManager.EXTRA_NETWORK_INFO);
                if (netInfo == null) {
                    Log.i(TAG, "NETWORK_INFO is not available");
                    return;
                }
                // A new connection clears the previous source's address, MAC and port so that the
                // tether-connect branch cannot reuse stale values.
                if (netInfo.getState() == NetworkInfo.State.CONNECTING) {
                    mCallbackHandler.post(mSendConnecting);
                    mSourceIp = null;
                    mSourceMacAddress = null;
                    mSourceRtspPort = -1;
                } else if (netInfo.getState() == NetworkInfo.State.CONNECTED) {
                    // A live session means this CONNECTED event is a repeat; starting another
                    // ConnectRtsp would replace mRtsp without stopping it.
                    if (mRtsp != null) {
                        Log.i(TAG, "Ignoring extra CONNECTED event");
                        return;
                    }
                    WifiP2pInfo p2pInfo = intent.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_INFO);
                    if (p2pInfo == null) {
                        Log.i(TAG, "WIFI_P2P_INFO is not available");
                        return;
                    }
                    // Periodic discovery stops once a group exists. If the group is not yet
                    // formed, nothing happens until a later event.
                    if (p2pInfo.groupFormed) {
                        mHandler.removeCallbacks(mDiscoverPeers);
                        WifiP2pGroup group = intent.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_GROUP);
                        if (group == null) {
                            Log.i(TAG, "WIFI_P2P_GROUP is not availble");
                            return;
                        }
                        mP2pInterface = group.getInterface();
                        // Fallback used when the peer's WFD info gives no control port.
                        mSourceRtspPort = 7236; // default Miracast RTSP port
                        // As group owner the source is the client, whose IP is unknown here;
                        // mSourceIp stays null, so RTSP starts later from the tether-connect
                        // branch.
                        if (p2pInfo.isGroupOwner) {
                            Collection<WifiP2pDevice> devices = group.getClientList();
                            if (devices != null) {
                                if (devices.isEmpty()) {
                                    Log.i(TAG, "Device list empty!");
                                } else {
                                    // Each client overwrites the MAC and port, so with several
                                    // clients the last one in the list is the one used.
                                    for (WifiP2pDevice device : devices) {
                                        if (sReflectionInited) {
                                            try {
                                                mSourceMacAddress = (String) sIfAddr.get(device);
                                            } catch (Exception e) {
                                                Log.e(TAG, "Failed to get interfaceAddress field by reflection: " + e);
                                            }
                                        } else {
                                            Log.e(TAG, "Reflection not initialiazed,can't get interfaceAddress content");
                                        }

                                        if (device.wfdInfo != null) {
                                            mSourceRtspPort = device.wfdInfo.getControlPort();
                                            Log.i(TAG, "mSourceRtspPort obtained is " + mSourceRtspPort);
                                        }
                                        else {
                                            Log.i(TAG, "Using default RTSP Port=" + mSourceRtspPort);
                                        }
                                    }
                                }
                            }
                        }
                        else {
                            // As client, the group owner is the source. Its address is known at
                            // once, and its WFD control port replaces the default of 7236 when
                            // present.
                            mSourceIp = p2pInfo.groupOwnerAddress.getHostAddress();
                            if (group.getOwner().wfdInfo != null) {
                                mSourceRtspPort = group.getOwner().wfdInfo.getControlPort();
                                Log.i(TAG,"mSourceRtspPort obtained is " + mSourceRtspPort);
                            }
                            else {
                                Log.i(TAG,"Using default RTSP Port=" + mSourceRtspPort);
                            }
                        }
                        // True only on the client path or if an earlier tether event already set
                        // the IP.
                        if (mSourceIp != null) {
                            mHandler.post(new ConnectRtsp(mSourceIp, mSourceRtspPort));
                        }
                    }
                } else if (netInfo.getState() == NetworkInfo.State.DISCONNECTED) {
                    Log.i(TAG, "P2P link closed");
                    // The force-disconnect Runnable is a no-op without a session and re-advertises
                    // afterwards, so the sink keeps listening after the link drops.
                    mHandler.post(mForceDisconnectRtspAndListen);
                }
            } else if (sReflectionInited && action.equals(sWifiApStaTetherConnectAction)) {
                String macAddr = intent.getStringExtra(sExtraWifiApDeviceAddress);
                String ipAddress = intent.getStringExtra(sExtraWifiApIpAddress);
                // The IP is taken only when this station's MAC equals the source MAC recorded as
                // group owner; other stations joining are ignored.
                if (ipAddress != null && macAddr != null && macAddr.equals(mSourceMacAddress)) {
                    mSourceIp = ipAddress;
                }
                // The IP, the port and the absence of a session must all hold. The order of the
                // CONNECTED and tether broadcasts does not matter, and a repeated tether event
                // cannot start a second session.
                if ((mSourceIp != null)
                        && (mSourceRtspPort != -1)
                        && (mRtsp == null)) {
                        mHandler.post(new ConnectRtsp(mSourceIp, mSourceRtspPort));
                }
            } else {
                Log.e(TAG, "Unhandled action: " + action);
                if (!sReflectionInited) {
                    Log.e(TAG, "or reflection not initiated");
                }
            }
        }
    };

    /**
     * Idempotent: a second listen(true) while enabled does nothing. Otherwise it advertises and
     * registers the reflected authorization proxy so that connection requests reach onAuthRequest.
     */
    private final Runnable mEnableSink = new Runnable() {
        public void run() {
            if (mEnabled) {
                return;
            }
            mEnabled = true;
            advertise();
            // Register the user authorization callback
            if (sReflectionInited) {
                try {
                    sSetUserAuthorizationListener.invoke(mP2pManager, mChannel, mUserAuthListener, mActionListener);
                } catch (Exception e) {
                    Log.e(TAG, "Failed to invoke WifiP2pManager.authorizeConnection() by reflection: " + e);
                }
            } else {
                Log.e(TAG, "Reflection not initialiazed, can't invoke setUserAuthorizationListener");
            }
        }
    };

    /**
     * Publishes this device as an available primary sink on control port 7236, starts periodic
     * discovery and reports onListening. It does nothing while disabled, so calls after a session
     * ends only re-advertise in listen mode.
     */
    private void advertise() {
        if (!mEnabled) {
            return;
        }
        WifiP2pWfdInfo wfdInfo = new WifiP2pWfdInfo();
        wfdInfo.setEnabled(true);
        wfdInfo.setDeviceType(WifiP2pWfdInfo.DEVICE_TYPE_PRIMARY_SINK);
        wfdInfo.setSessionAvailable(true);
        wfdInfo.setControlPort(7236);
        wfdInfo.setMaxThroughput(50);
        mP2pManager.setWFDInfo(mChannel, wfdInfo, mActionListener);
        // The first discovery runs as a separate message, and mDiscoverPeers then reschedules
        // itself every 30 seconds.
        mHandler.post(mDiscoverPeers);
        mCallbackHandler.post(mSendEnabled);
    }

    /**
     * Reverses mEnableSink. Discovery is cancelled first so it cannot restart, then the player,
     * UIBC and any session are torn down, WFD info is cleared, and the authorization listener is
     * unregistered by passing null.
     */
    private final Runnable mDisableSink = new Runnable() {
        public void run() {
            if (!mEnabled) {
                return;
            }
            mEnabled = false;
            mHandler.removeCallbacks(mDiscoverPeers);
            // The player is reset before RTSP stops, so rendering halts even if stopping the
            // session blocks.
            mMediaPlayer.reset();
            if (mUibcController != null) {
                mUibcController.stop();
            }
            if (mRtsp != null) {
                mDisplayManager.unregisterDisplayListener(mDisplayListener);
                mRtsp.stop();
                mRtsp.dispose();
                mRtsp = null;
            }
            // An instance with only setEnabled(false) is sent so that peers no longer see this
            // device as a sink.
            WifiP2pWfdInfo wfdInfo = new WifiP2pWfdInfo();
            wfdInfo.setEnabled(false);
            mP2pManager.setWFDInfo(mChannel, wfdInfo, mActionListener);
            mP2pManager.stopPeerDiscovery(mChannel, null);
            // Remove the Callback
            if (sReflectionInited) {
                try {
                    sSetUserAuthorizationListener.invoke(mP2pManager, mChannel, null, mActionListener);
                } catch(Exception e){
                    Log.e(TAG, "Failed to invoke WifiP2pManager.authorizeConnection()by reflection: " + e);
                }
            } else {
                Log.e(TAG, "Reflection not initialiazed, can't invoke setUserAuthorizationListener");
            }
            mCallbackHandler.post(mSendDisabled);
        }
    };

    /**
     * Tears down the current session with a forced RTSP stop, then calls advertise() so a
     * listening sink becomes discoverable again.
     */
    private final Runnable mForceDisconnectRtspAndListen = new Runnable() {
        public void run() {
            if (mRtsp == null) {
                return;
            }
            Log.i(TAG, "Force-stopping RTSP");
            mDisplayManager.unregisterDisplayListener(mDisplayListener);
            if (mUibcController != null) {
                mUibcController.stop();
            }
            // true requests a forced stop, the same flag DisconnectRtsp passes from
            // rtspDisconnect.
            mRtsp.stop(true);
            Log.i(TAG, "RTSP stopped");
            mRtsp.dispose();
            mRtsp = null;
            // In RtspController mode mEnabled is false, so this only ends the session.
            advertise();
        }
    };

    private final Runnable mSendEnabled = new Runnable() {
        public void run() {
            mListener.onListening();
        }
    };

    private final Runnable mSendConnecting = new Runnable() {
        public void run() {
            mListener.onConnecting();
        }
    };

    /**
     * mPlaying is updated on the callback thread after the listener runs, so pause() called from
     * another thread can briefly see the old value.
     */
    private final Runnable mSendPlaying = new Runnable() {
        public void run() {
            mListener.onPlaying();
            mPlaying = true;
        }
    };

    private final Runnable mSendPaused = new Runnable() {
        public void run() {
            mListener.onPaused();
            mPlaying = false;
        }
    };

    private final Runnable mSendDisabled = new Runnable() {
        public void run() {
            mListener.onNotListening();
        }
    };

    /**
     * Re-posts itself with the same Runnable instance, so a single removeCallbacks(mDiscoverPeers)
     * cancels the whole cycle.
     */
    private final Runnable mDiscoverPeers = new Runnable() {
        public void run() {
            mP2pManager.discoverPeers(mChannel, mActionListener);
            mHandler.postDelayed(this, DISCOVER_INTERVAL_MS);
        }
    };

    /**
     * Registered for the length of an RTSP session. Display additions and removals become HDMI
     * hot-plug invocations on the player and, once the source has asked, connector-type updates
     * sent to the session.
     */
    private final DisplayManager.DisplayListener mDisplayListener = new DisplayManager.DisplayListener() {
        public void onDisplayAdded(int displayId) {
            Log.i(TAG, "onDisplayAdded");
            if (checkHdmiConnection()){
                mHDMIState = true;
                handleHDMIEvent();
                Log.i(TAG, "HDMI Connection Added");
                // The session is told only if the source queried the connector type and the cached
                // value differs, so repeated add events send nothing.
                if (mConnectorTypeRequested &&
                        mConnectorType != CONNECTOR_TYPE_HDMI) {
                    mRtsp.setConnectorType(CONNECTOR_TYPE_HDMI);
                    mConnectorType = CONNECTOR_TYPE_HDMI;
                }
            }
        }

        public void onDisplayChanged(int displayId) {
            //Ignore
        }

        public void onDisplayRemoved(int displayId) {
            Log.i(TAG, "onDisplayRemoved");
            if (! checkHdmiConnection()){
                mHDMIState = false;
                handleHDMIEvent();
                Log.i(TAG, "HDMI connection removed");
                // Without a prior query the unplug still reaches the player, but no connector-type
                // update is sent.
                if (!mConnectorTypeRequested) {
                    return;
                }
                if (mConnectorType == CONNECTOR_TYPE_HDMI) {
                    mRtsp.setConnectorType(CONNECTOR_TYPE_WIFI_DISPLAY);
                    mConnectorType = CONNECTOR_TYPE_WIFI_DISPLAY;
                }
            }
        }
    };

    private class ConnectRtsp implements Runnable {
        String sourceIp;
        int sourceRtspPort;

        public ConnectRtsp(String sourceIp, int sourceRtspPort) {
            this.sourceIp = sourceIp;
            this.sourceRtspPort = sourceRtspPort;
        }

        public void run() {
            Log.i(TAG, "Connect RTSP " + sourceIp + "/" + sourceRtspPort);
            // Each new session must ask again before hot-plug changes are forwarded to it.
            mConnectorTypeRequested = false;
            // A null Handler delivers display events on this thread's looper, which is the worker
            // thread.
            mDisplayManager.registerDisplayListener(mDisplayListener, null);

            mMediaPlayer.reset();
            try {
                // A failure to prepare is only logged; the RTSP session still starts.
                mMediaPlayer.setDataSource("intel_rtp://" + mP2pInterface + ":" + RTP_LISTEN_PORT);
                mMediaPlayer.prepare();
            } catch (Exception e) {
                Log.e(TAG, "Exception trying to play media", e);
            }

            // Keeps the address for UIBC, which connects back to the same source IP.
            mSourceIp = sourceIp;
            mRtsp = new WidiSinkRtsp();
            mRtsp.init(sourceIp + ":" + sourceRtspPort, mSinkListener);
            mRtsp.start();
        }
    }

    /**
     * Ends a session started through rtspConnect without re-advertising; it is a no-op when no
     * session exists.
     */
    private class DisconnectRtsp implements Runnable {
        boolean forceDisconnect;

        public DisconnectRtsp(boolean forceDisconnect) {
            this.forceDisconnect = forceDisconnect;
        }

        public void run() {
            // Unregistering comes before the null check, so the display listener is removed even
            // when no session exists.
            mDisplayManager.unregisterDisplayListener(mDisplayListener);
            if (mRtsp == null) {
                return;
            }
            mRtsp.stop(forceDisconnect);
            mRtsp.dispose();
            mRtsp = null;
        }
    }

    /**
     * Callbacks from WidiSinkRtsp translate RTSP state into MediaPlayer actions and Listener or
     * RtspController events posted to the callback thread.
     */
    private final WidiSinkRtsp.Listener mSinkListener = new WidiSinkRtsp.Listener() {
        public void onRtspTeardown() {
            Log.i(TAG, "RTSP teardown");
            // After teardown the player is reset but the receiver stays enabled, so onListening
            // follows the teardown event.
            mMediaPlayer.reset();
            mCallbackHandler.post(mSendRtspTeardown);
            mCallbackHandler.post(mSendEnabled);
        }

        // Reads the negotiated parameters from the parcel in this fixed order: width, height, fps,
        // audio codec, sampling rate, bits per sample, channels, then an HDCP flag. The port and
        // float version follow only when the flag is 1, so the writer must use the same order.
        public void onRtspSetup(Parcel negParamsParcel) {
            Log.i(TAG, "RTSP setup");
            NegotiatedParameters negParams = new NegotiatedParameters();
            negParams.video = new VideoParameters();
            negParams.audio = new AudioParameters();
            negParams.video.width = negParamsParcel.readInt();
            negParams.video.height = negParamsParcel.readInt();
            negParams.video.fps = negParamsParcel.readInt();
            negParams.audio.codec = negParamsParcel.readInt();
            negParams.audio.samplingRate = negParamsParcel.readInt();
            negParams.audio.bitsPerSample = negParamsParcel.readInt();
            negParams.audio.channels = negParamsParcel.readInt();

            if (negParamsParcel.readInt() == 1) {
                Log.i(TAG, "hdcp is enabled");
                negParams.hdcp = new HdcpParameters();
                negParams.hdcp.port = negParamsParcel.readInt();
                // Translate the float of version to WidiReceiver format
                float hdcpVersionFloat = negParamsParcel.readFloat();
                // The float version maps to an integer, for example 2.0f to 20 and 2.1f to 21; any
                // other value, including 2.2f, becomes 22.
                if (Float.compare(hdcpVersionFloat, 2.0f) == 0) {
                    negParams.hdcp.version = 20;
                } else if (Float.compare(hdcpVersionFloat, 2.1f) == 0) {
                    negParams.hdcp.version = 21;
                } else {
                    negParams.hdcp.version = 22;
                }

                // Notify the media player that the HDCP session is established
                Parcel hdcpRequest = Parcel.obtain();
                Parcel hdcpReply = Parcel.obtain();
                hdcpRequest.writeInterfaceToken(IMEDIA_PLAYER);
                hdcpRequest.writeInt(WIDI_INVOKE_ID_SESSION_ESTABLISHED);
                // Called while handling setup, before the player is started below, so the player
                // knows the HDCP session exists before playback.
                mMediaPlayer.invoke(hdcpRequest, hdcpReply);
                hdcpRequest.recycle();
                hdcpReply.recycle();
            } else {
                Log.i(TAG, "hdcp is not enabled");
            }

            // Only RtspController listeners receive the negotiated parameters; the main Listener
            // gets no setup event.
            mCallbackHandler.post(new RtspSetupEvent(negParams));
            mMediaPlayer.start();
        }

        public void onRtspPlay() {
            Log.i(TAG, "RTSP play");
            mCallbackHandler.post(mSendRtspPlay);
            mCallbackHandler.post(mSendPlaying);

            // Each PLAY also asks the player to reset its decoder, including a resume after a
            // pause.
            Parcel dataRequest = Parcel.obtain();
            Parcel nativeReply = Parcel.obtain();
            dataRequest.writeInterfaceToken(IMEDIA_PLAYER);
            dataRequest.writeInt(WIDI_INVOKE_ID_RESET_DECODER);
            mMediaPlayer.invoke(dataRequest, nativeReply);
            dataRequest.recycle();
            nativeReply.recycle();
        }

        public void onRtspPause() {
            Log.i(TAG, "RTSP pause");
            mCallbackHandler.post(mSendRtspPause);
            mCallbackHandler.post(mSendPaused);
        }

        // UIBC is reported as enabled only if the controller connects to the source IP on the
        // given port; returning false passes the failure back to the session.
        public boolean onRtspUibcEnable(WidiSinkRtsp.UibcInfo uibcInfo) {
            Log.i(TAG, "RTSP UIBC enable");
            Log.i(TAG, "UIBC params width :" + uibcInfo.width
                    + " height:" + uibcInfo.height);
            Log.i(TAG, "UIBC params inputTypes :" + uibcInfo.inputTypes
                    + " port: " + uibcInfo.port);
            if (!mUibcController.start(mSourceIp, uibcInfo.port)) {
                Log.e(TAG, "UibcController start failed");
                return false;
            }
            mCallbackHandler.post(new UibcEnabledEvent(uibcInfo.width, uibcInfo.height));
            return true;
        }

        public void onRtspUibcDisable() {
            Log.i(TAG, "RTSP UIBC Disable");
            mUibcController.stop();
            mCallbackHandler.post(mSendUibcDisabled);
        }

        // Asks the player for EDID data and returns the reply parcel unrecycled; only the request
        // is recycled here.
        public Parcel onRtspEdidRequested() {
            Log.i(TAG, "RTSP EDID Requested");
            Parcel edidRequest = Parcel.obtain();
            Parcel edidReply = Parcel.obtain();
            edidRequest.writeInterfaceToken(IMEDIA_PLAYER);
            edidRequest.writeInt(WIDI_INVOKE_ID_EDID_REQUESTED);
            mMediaPlayer.invoke(edidRequest, edidReply);
            edidRequest.recycle();
            return edidReply;
        }

        // The player is reset and the error is reported before the session is torn down on the
        // worker thread.
        public void onRtspError(int error) {
            Log.i(TAG, "RTSP error " + error);
            mMediaPlayer.reset();
            mCallbackHandler.post(new RtspErrorEvent(error));
            mHandler.post(mForceDisconnectRtspAndListen);
        }

        // Same pattern as the EDID request: the player's HDCP reply parcel is handed back to the
        // caller unrecycled.
        public Parcel onRtspHdcpRequested() {
            Log.i(TAG, "RTSP HDCP Requested");
            Parcel hdcpRequest = Parcel.obtain();
            Parcel hdcpReply = Parcel.obtain();
            hdcpRequest.writeInterfaceToken(IMEDIA_PLAYER);
            hdcpRequest.writeInt(WIDI_INVOKE_ID_GET_HDCP);
            mMediaPlayer.invoke(hdcpRequest, hdcpReply);
            hdcpRequest.recycle();
            return hdcpReply;
        }

        // Marks the query so that later hot-plug events update the session, and answers HDMI when
        // an external presentation display exists, otherwise Wi-Fi Display.
        public int onRtspGetConnectorType() {
            Log.i(TAG, "ConnectorType requested");
            mConnectorTypeRequested = true;

            if (checkHdmiConnection()) {
                 mConnectorType = CONNECTOR_TYPE_HDMI;
            } else {
                mConnectorType = CONNECTOR_TYPE_WIFI_DISPLAY;
            }
            return mConnectorType;
        }
    };

    /**
     * Carries the UIBC size from the RTSP callback to Listener.onUibcEnabled on the callback
     * thread.
     */
    private class UibcEnabledEvent implements Runnable {
        int width;
        int height;

        public UibcEnabledEvent(int width, int height) {
            this.width = width;
            this.height = height;
        }

        public void run() {
            mListener.onUibcEnabled(width, height);
        }
    }

    /**
     * Delivers negotiated parameters to the RtspController listener; the null check covers a
     * listener cleared by dispose().
     */
    private class RtspSetupEvent implements Runnable {
        NegotiatedParameters sourceParams;

        public RtspSetupEvent(NegotiatedParameters sourceParams) {
            this.sourceParams = sourceParams;
        }

        public void run() {
            if (mRtspListener != null) {
                mRtspListener.onRtspSetup(sourceParams);
            }
        }
    }

    /**
     * Carries the RTSP error code to the RtspController listener, if one is set when it runs.
     */
    private class RtspErrorEvent implements Runnable {
        int error;

        public RtspErrorEvent(int error) {
            this.error = error;
        }

        public void run() {
            if (mRtspListener != null) {
                mRtspListener.onRtspError(error);
            }
        }
    }

    /**
     * Like the other RTSP event Runnables, it looks up mRtspListener when it runs, not when it is
     * posted.
     */
    private final Runnable mSendRtspPlay = new Runnable() {
        public void run() {
            if (mRtspListener != null) {
                mRtspListener.onRtspPlay();
            }
        }
    };

    private final Runnable mSendRtspPause = new Runnable() {
        public void run() {
            if (mRtspListener != null) {
                mRtspListener.onRtspPause();
            }
        }
    };

    private final Runnable mSendRtspTeardown = new Runnable() {
        public void run() {
            if (mRtspListener != null) {
                mRtspListener.onRtspTeardown();
            }
        }
    };

    private final Runnable mSendUibcDisabled = new Runnable() {
        public void run() {
            mListener.onUibcDisabled();
        }
    };

    /**
     * Built on the P2P callback thread and run on the callback thread; either the user is asked or
     * the request is rejected.
     */
    private class AuthRequestEvent implements Runnable {
        private final String mPin;
        private final String mPeer;

        public AuthRequestEvent(int wpsMethod, String pin, String peerAddress) {
            // The method is stored in the shared field right away, so acceptConnection() sees it
            // even if the user answers from another thread.
            mWpsMethod = wpsMethod;
            mPin = pin;
            mPeer = peerAddress;
        }
        public void run() {
            if (mWpsMethod == WpsInfo.DISPLAY
                    || mWpsMethod == WpsInfo.PBC
                    ) {
                mListener.onAuthRequest(mWpsMethod, mPin, mPeer);
            } else {
                acceptConnection(false); // Immediately reject other WPS methods
            }
        }
    }

    /**
     * Start or stop listening for connections.
     *
     * @param enabled
     *            True to start, false to stop.
     */
    public void listen(boolean enabled) {
        // Wi-Fi is switched on when needed so that P2P can work; the flag is set only when the
        // switch succeeded.
        if (enabled) {
            if (!mWiFi.isWifiEnabled()) {
                if (mWiFi.setWifiEnabled(true)) {
                    Log.i(TAG, "WiFi switched On, will switch back to Off in dispose().");
                    mWiFiWasOff = true;
                } else {
                    Log.w(TAG, "Fail to switch WiFi On");
                }
            }
        }
        // The flag is set before the Runnable is posted, so broadcasts handled in between already
        // see the new mode.
        mP2PWasUsed = enabled;
        mHandler.post(enabled ? mEnableSink : mDisableSink);
    }

    /**
     * Set the surface on which the received media should be rendered.
     *
     * @param sh
     *            Use null to unset the target surface.
     */
    public void setDisplay(SurfaceHolder sh) {
        // Passes straight to the MediaPlayer; it can be called before or during a session.
        mMediaPlayer.setDisplay(sh);
    }

    /**
     * Set whether the screen should stay on while rendering.
     *
     * @param screenOn
     *            True to keep the screen on during the streaming session.
     */
    public void setScreenOnWhilePlaying(boolean screenOn) {
        mMediaPlayer.setScreenOnWhilePlaying(screenOn);
    }

    /**
     * Ask the Source to pause the stream.
     *
     * Can only be called when the Sink is connected and playing.
     *
     * The Sink will keep its RTSP connection open, meaning you can call
     * {@link #resume()} without having to set up a new connection.
     */
    public void pause() {
        // Both checks run on the caller thread against state written on other threads.
        if (mRtsp == null) {
            throw new IllegalStateException("No active session.");
        }
        if (!mPlaying) {
            throw new IllegalStateException("Not in playing state.");
        }
        mRtsp.pause();
        // onPaused is reported at once without waiting for the source; mPlaying becomes false when
        // this runs.
        mCallbackHandler.post(mSendPaused);
    }

    /**
     * Ask the Source to resume the stream.
     *
     * Can only be called when the session is paused.
     */
    public void resume() {
        if (mRtsp == null) {
            throw new IllegalStateException("No active session.");
        }
        if (mPlaying) {
            throw new IllegalStateException("Not in paused state.");
        }
        // mPlaying is not changed here; it becomes true only when the source's PLAY arrives
        // through onRtspPlay.
        mRtsp.resume();
    }

    /**
     * Get the current RTSP session ID.
     *
     * @return
     *         <ul>
     *         <li><code>null</code>: if no session is active
     *         </ul>
     */
    /*package*/ String rtspGetSessionId() {
        // Returns null rather than throwing when no session exists.
        if (mRtsp == null) {
            Log.e(TAG, "No active RTSP session");
            return null;
        }
        return mRtsp.getSessionId();
    }

    /**
     * Get the RTSP interface.
     *
     * @return
     *         <ul>
     *         <li>A {@link RtspController} object.
     *         </ul>
     */
    public RtspController getRtspController() {
        // Created lazily and cached; dispose() clears the cache, so a later call builds a new
        // controller.
        if (mRtspController == null)
            mRtspController = new RtspController(this);
        return mRtspController;
    }

    /**
     * Get the UIBC interface.
     *
     * @return
     *         <ul>
     *         <li>An {@link UibcController} object.
     *         </ul>
     */
    public UibcController getUibcController() {
        return mUibcController;
    }

    /**
     * Stop listening (if needed) and release all resources.
     */
    public void dispose() {
        // Posts mDisableSink, which tears down a P2P session only if the sink was enabled.
        listen(false);
        mRtspListener = null;
        mRtspController = null;
        // Unregistered here on the caller thread; broadcasts already queued on the worker thread
        // still run, but mP2PWasUsed is now false, so they return at once.
        mContext.unregisterReceiver(mBroadcastReceiver);
        // Posted after the disable step, so it runs after any teardown that step does.
        mHandler.post(new Runnable() {
            public void run() {
                mDisplayManager.unregisterDisplayListener(mDisplayListener);
                // a session that the RtspController left up still renders through the player
                if (mRtsp == null) {
                    mMediaPlayer.release();
                }
            }
        });
        // quitSafely lets the messages already posted, such as the disable step and this release,
        // run before the looper stops; anything posted later is dropped.
        mHandlerThread.quitSafely();
        // Turns Wi-Fi off only if listen(true) turned it on.
        if (mWiFiWasOff) {
            if (!mWiFi.setWifiEnabled(false)) {
                Log.w(TAG, "Fail to switch WiFi Off");
            }
        }
    }

    /**
     * The library will send its callbacks through this listener.
     */
    public static interface Listener {
        /**
         * Called when the Sink starts or resumes listening.
         */
        void onListening();

        /**
         * Called when the P2P connection is being established.
         */
        void onConnecting();

        /**
         * Called when the Sink starts or resumes streaming.
         */
        void onPlaying();

        /**
         * Called when the Sink pauses streaming.
         */
        void onPaused();

        /**
         * Called when the Sink stops listening to incoming connections.
         */
        void onNotListening();

        /**
         * Called when the optional HDCP initialization succeeded.
         */
        void onHdcpInitialized();

        /**
         * Called in case of error.
         */
        void onHdcpError(int errorCode);

        /**
         * Called when UIBC is enabled
         */
        void onUibcEnabled(int width, int height);

        /**
         * Called when UIBC is disabled
         */
        void onUibcDisabled();

        /**
         * Called when the user needs to authorize a client before proceeding.
         */
        void onAuthRequest(int wpsMethod, String pin, String peerAddress);
    }

    /**
     * Accept/Reject an incoming connection.
     * See {@link Listener#onAuthRequest}
     */
    public void acceptConnection(boolean accept) {
        // The caller's thread blocks for 200 ms when the pending method is DISPLAY; other methods
        // authorize at once.
        if (mWpsMethod == WpsInfo.DISPLAY) {
            // Wait briefly before authorizing
            SystemClock.sleep(200);
        }
        if (sReflectionInited) {
            try {
                // Passes the decision with a null PIN to the reflected
                // authorizeConnection(Channel, boolean, String, ActionListener).
                sAuthorizeConnection.invoke(mP2pManager, mChannel, accept, null, mActionListener);
            } catch (Exception e) {
                Log.e(TAG, "Failed to invoke WifiP2pManager.authorizeConnection() by reflection: " + e);
            }
        } else {
            Log.e(TAG, "Reflection not initialiazed, can't invoke authorizeConnection");
        }
    }

    /**
     * Used by RtspController, allows connection to the stream through an RTSP
     * URL
     */
    /* package */ void rtspConnect(String sourceIp, int sourcePort) {
        // Direct RTSP and P2P listening exclude each other; direct mode is allowed only while
        // listen(true) is not in effect.
        if (mP2PWasUsed) {
            throw new IllegalStateException(
                    "This method cannot be called if listen() was called. RTSP connection will be handled automatically in this case.");
        }
        mHandler.post(new ConnectRtsp(sourceIp, sourcePort));
    }

    /* package */ void rtspDisconnect(boolean forceDisconnect) {
        if (mP2PWasUsed) {
            throw new IllegalStateException(
                    "This method cannot be called if listen() was called. RTSP connection will be handled automatically in this case.");
        }
        // Runs on the worker thread, so it is ordered after any ConnectRtsp posted earlier.
        mHandler.post(new DisconnectRtsp(forceDisconnect));
    }

    /* package */ void rtspSetListener(RtspController.Listener listener) {
        // Read by the RTSP event Runnables when they run; null turns those events off.
        mRtspListener = listener;
    }

    /**
     * Send HDMI state change event to the media player
     */
    public void handleHDMIEvent() {
        Log.i(TAG, "handleHDMIEvent");
        // HDMI changes matter only while a session is playing through the player.
        if (mRtsp == null) {
            Log.i(TAG, "handleHDMIEvent: mRtsp is null, ignoring HDMI event");
            return;
        }

        Parcel hdmiRequest = Parcel.obtain();
        Parcel hdmiReply = Parcel.obtain();
        hdmiRequest.writeInterfaceToken(IMEDIA_PLAYER);
        // mHDMIState must be updated before the call, as the display listener does, since it picks
        // plug or unplug.
        if (mHDMIState) {
            hdmiRequest.writeInt(WIDI_INVOKE_ID_HDMI_HOT_PLUG);
        } else {
            hdmiRequest.writeInt(WIDI_INVOKE_ID_HDMI_HOT_UNPLUG);
        }
        mMediaPlayer.invoke(hdmiRequest, hdmiReply);
        hdmiRequest.recycle();
        hdmiReply.recycle();
    }

    /*
     * Reflection to invoke the hidden WifiP2pManager.authorizeConnection(...) and
     * setUserAuthorizationListener(...), and to read hidden WifiManager constants.
     */
    private static boolean sReflectionInited = false;
    /**
     * Each reflected member below is set by the static block; they are used only when
     * sReflectionInited is true.
     */
    private static Method sAuthorizeConnection;
    private static Method sSetUserAuthorizationListener;
    private static Class<?> sUserAuthorizationListener;
    private static Method sUalOnUserAuthorizationRequest;
    private static Method sUalOnShowPin;
    /**
     * Proxy instance that implements the reflected listener interface; it stays null if the proxy
     * could not be created.
     */
    private Object mUserAuthListener;
    private static String sWifiApStaTetherConnectAction;
    private static String sExtraWifiApDeviceAddress;
    private static String sExtraWifiApIpAddress;
    /**
     * Reflected public field of WifiP2pDevice holding the interface MAC that is compared with the
     * tether broadcast.
     */
    private static Field sIfAddr;

    /*
     * Class used to interface with the Method onUserAuthorizationRequest and onShowPin,
     * they're used to provide controls for WPS pin mechanisms
     */
    private class ProxyUserAuthorizationListener implements InvocationHandler {

        /**
         * Arguments arrive in the reflected signature's order (int, String, String), and the
         * request is moved to the callback thread as an AuthRequestEvent.
         */
        private void invokeOnUserAuthorizationRequest(Object[] args) {
            int wpsMethod = (Integer) args[0];
            String pin = (String) args[1];
            String peerAddress = (String) args[2];
            Log.i(TAG, "Need user authorization: " + "wps_method = " + wpsMethod + ", peerAddress = " + peerAddress);
            mCallbackHandler.post(new AuthRequestEvent(wpsMethod, pin, peerAddress));
        }

        private void invokeOnShowPin(Object[] args) {
            Log.e(TAG, "Unexpected call to onShowPin, should only happen if the Sink initiates the p2p connection");
        }

        /**
         * Dispatches by comparing against the reflected Method objects.
         */
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            if (method.equals(sUalOnUserAuthorizationRequest)) {
                invokeOnUserAuthorizationRequest(args);
            } else if (method.equals(sUalOnShowPin)) {
                invokeOnShowPin(args);
            } else if (method.equals(Object.class.getMethod("toString"))) {
                // Answers toString itself, so logging the proxy does not end up back in this
                // handler.
                return "Proxy-" + this.toString();
            } else {
                // Any other method, including equals and hashCode, is logged and gets null.
                Log.e(TAG, "Unhandled Method: " + method);
            }
            return null;
        }
    }

    static {
        // The explicit false initializer of sReflectionInited comes earlier in the text, so it
        // runs before this block; moving it below would reset the flag after a successful lookup.
        try {
            // Set Field to fetch interface address
            sWifiApStaTetherConnectAction = (String) WifiManager.class.getField("WIFI_AP_STA_TETHER_CONNECT_ACTION")
                    .get(null);
            sExtraWifiApDeviceAddress = (String) WifiManager.class.getField("EXTRA_WIFI_AP_DEVICE_ADDRESS")
                    .get(null);
            // This constant is looked up with getDeclaredField, the others with getField.
            sExtraWifiApIpAddress = (String) WifiManager.class.getDeclaredField("EXTRA_WIFI_AP_IP_ADDRESS")
                    .get(null);
            sIfAddr = WifiP2pDevice.class.getField("interfaceAddress");

            // Set method to authorizeConnection(...)
            sAuthorizeConnection = WifiP2pManager.class.getMethod("authorizeConnection",
                    new Class[] {
                            WifiP2pManager.Channel.class,
                            boolean.class,
                            String.class,
                            WifiP2pManager.ActionListener.class,
                    }
            );

            // Set methods to setUserAuthorizationListener(...)
            sUserAuthorizationListener = Class.forName("android.net.wifi.p2p.WifiP2pManager$UserAuthorizationListener");
            // The parameter list uses the reflected listener class, so this lookup needs the
            // Class.forName call above to have succeeded.
            sSetUserAuthorizationListener = WifiP2pManager.class.getMethod("setUserAuthorizationListener",
                    new Class[] {
                            WifiP2pManager.Channel.class,
                            sUserAuthorizationListener,
                            WifiP2pManager.ActionListener.class });
            sUalOnUserAuthorizationRequest = sUserAuthorizationListener.getMethod("onUserAuthorizationRequest", new Class[] {
                            int.class,
                            String.class,
                            String.class });
            sUalOnShowPin = sUserAuthorizationListener.getMethod("onShowPin", new Class[]{
                            String.class,
                            String.class });
            Log.i(TAG, "Reflection initialized !");
            // Set last, so the flag is true only when every lookup above succeeded.
            sReflectionInited = true;
        } catch (Exception e) {
            // Any single failure turns off all reflected features, even though members found
            // before the failure remain assigned.
            sReflectionInited = false;
            Log.e(TAG, "Reflection initialisation failed" + e);
        }
    }
}
