package com.intel.widi.sink;

import android.net.wifi.p2p.WifiP2pManager;
import android.net.wifi.p2p.WifiP2pWfdInfo;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWifiP2pManager;

/*
 * Stand-in for the Wi-Fi P2P service: Robolectric's ShadowWifiP2pManager lacks setWFDInfo, discoverPeers and
 * stopPeerDiscovery. This shadow keeps the last WFD info set and the number of discoveries, and answers the
 * ActionListener when one is given. Named in robolectric.properties.
 */
@Implements(WifiP2pManager.class)
public class ShadowWidiP2pManager extends ShadowWifiP2pManager {
    private WifiP2pWfdInfo mWfdInfo;
    private int mDiscoveries;

    @Implementation
    protected void setWFDInfo(WifiP2pManager.Channel channel, WifiP2pWfdInfo wfdInfo,
            WifiP2pManager.ActionListener listener) {
        mWfdInfo = new WifiP2pWfdInfo(wfdInfo);
        succeed(listener);
    }

    @Implementation
    protected void discoverPeers(WifiP2pManager.Channel channel, WifiP2pManager.ActionListener listener) {
        mDiscoveries++;
        succeed(listener);
    }

    @Implementation
    protected void stopPeerDiscovery(WifiP2pManager.Channel channel, WifiP2pManager.ActionListener listener) {
        succeed(listener);
    }

    /** The WFD info last set */
    public WifiP2pWfdInfo getWfdInfo() {
        return mWfdInfo;
    }

    public int getDiscoveries() {
        return mDiscoveries;
    }

    /**
     * Answers at once on the caller's thread, unlike WifiP2pManager, which answers through the
     * channel's looper.
     */
    private static void succeed(WifiP2pManager.ActionListener listener) {
        if (listener != null) {
            listener.onSuccess();
        }
    }
}
