/*
 * Robolectric tests of WidiReceiver's Wi-Fi P2P side. Listening is checked through the P2P
 * service's shadow: it switches the Wi-Fi Display info on or off and starts peer discovery.
 * Connection-changed broadcasts take the receiver from connecting to playing and back to
 * listening, while MiracastSource answers the RTSP exchange on loopback. setUp gives each test a
 * fresh receiver and source, and tearDown disposes the receiver unless a test already did, then
 * closes the source. Callbacks go to a Recorder, whose await keeps idling the main looper so that
 * broadcasts and callbacks queued there are delivered while the test waits.
 */
package com.intel.widi.sink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.net.wifi.p2p.WifiP2pWfdInfo;
import android.view.Display;
import android.view.SurfaceView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetAddress;

@RunWith(RobolectricTestRunner.class)
public class P2pSessionTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final Recorder app = new Recorder();
    private WidiReceiver receiver;
    private MiracastSource source;
    /**
     * Shadow of the P2P system service, read for the Wi-Fi Display info the receiver sets and for
     * how many discoveries it has started.
     */
    private ShadowWidiP2pManager p2p;

    @Before
    public void setUp() throws Exception {
        receiver = new WidiReceiver(context, app);
        source = new MiracastSource();
        p2p = Shadow.extract(context.getSystemService(Context.WIFI_P2P_SERVICE));
    }

    @After
    public void tearDown() {
        // A test that disposes the receiver itself sets the field to null, so it is not disposed a
        // second time here.
        if (receiver != null) {
            receiver.dispose();
        }
        source.close();
    }

    @Test
    public void listenAdvertisesTheSinkAndDisposeRestoresWifi() {
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        // Wi-Fi starts off, so the test can check both that listening turns it on and that dispose
        // turns it back off.
        wifi.setWifiEnabled(false);
        receiver.listen(true);
        app.await("onListening");
        assertTrue(wifi.isWifiEnabled());
        assertTrue(p2p.getWfdInfo().isEnabled());
        assertEquals(7236, p2p.getWfdInfo().getControlPort());
        // Polled with the looper idling, not asserted at once, until exactly one discovery has
        // been started.
        Recorder.await(() -> p2p.getDiscoveries() == 1);

        receiver.listen(false);
        app.await("onNotListening");
        assertFalse(p2p.getWfdInfo().isEnabled());
        // The player is taken before dispose, because the receiver field is nulled next and the
        // player's shadow state is read afterwards; dispose must bring it to END.
        ShadowMediaPlayer player = Shadow.extract(ReflectionHelpers.getField(receiver, "mMediaPlayer"));
        receiver.dispose();
        receiver = null;
        assertFalse(wifi.isWifiEnabled());
        Recorder.await(() -> player.getState() == ShadowMediaPlayer.State.END);
    }

    @Test
    public void p2pConnectionDrivesTheSession() throws Exception {
        receiver.listen(true);
        app.await("onListening");
        // An empty info and group in a CONNECTING broadcast are enough to reach onConnecting.
        broadcast(NetworkInfo.State.CONNECTING, new WifiP2pInfo(), new WifiP2pGroup());
        app.await("onConnecting");

        // The source must be accepting before CONNECTED arrives: the owner's address is loopback
        // and its WFD control port is the source's port, so the receiver's RTSP connection reaches
        // this source.
        source.drive();
        WifiP2pInfo info = new WifiP2pInfo();
        info.groupFormed = true;
        info.groupOwnerAddress = InetAddress.getByName("127.0.0.1");
        WifiP2pDevice owner = new WifiP2pDevice();
        owner.wfdInfo = new WifiP2pWfdInfo();
        owner.wfdInfo.setControlPort(source.port());
        WifiP2pGroup group = new WifiP2pGroup();
        group.setOwner(owner);
        // The interface name becomes the host of the intel_rtp data source checked below, on port
        // 19000.
        group.setInterface("p2p-wlan0-0");
        broadcast(NetworkInfo.State.CONNECTED, info, group);
        app.await("onPlaying");
        ShadowMediaPlayer player = Shadow.extract(ReflectionHelpers.getField(receiver, "mMediaPlayer"));
        assertEquals(DataSource.toDataSource("intel_rtp://p2p-wlan0-0:19000"), player.getDataSource());
        // While the P2P-driven session is live, a second connect must throw IllegalStateException.
        assertThrows(IllegalStateException.class,
                () -> receiver.getRtspController().connect("127.0.0.1", source.port()));

        // Clearing events means the await below can only be met by an onListening that comes after
        // the DISCONNECTED broadcast.
        app.events.clear();
        broadcast(NetworkInfo.State.DISCONNECTED, info, group);
        app.await("onListening");
        assertTrue(p2p.getWfdInfo().isEnabled());
    }

    @Test
    public void acceptConnectionCarriesOnWithoutTheVendorMethods() {
        // acceptConnection must not throw when authorizeConnection can't be invoked; it only logs
        // under the WidiReceiver tag.
        receiver.acceptConnection(true);
        assertTrue(ShadowLog.getLogsForTag("WidiReceiver").stream()
                .anyMatch(log -> log.msg.contains("can't invoke authorizeConnection")));
    }

    @Test
    public void renderTargetReachesTheMediaPlayer() {
        SurfaceView view = new SurfaceView(context);
        // The holder and the screen-on flag must reach the MediaPlayer, checked through its
        // private fields.
        receiver.setDisplay(view.getHolder());
        receiver.setScreenOnWhilePlaying(true);
        MediaPlayer player = ReflectionHelpers.getField(receiver, "mMediaPlayer");
        assertSame(view.getHolder(), ReflectionHelpers.getField(player, "mSurfaceHolder"));
        assertTrue(ReflectionHelpers.<Boolean>getField(player, "mScreenOnWhilePlaying"));
    }

    @Test
    public void hdmiHotPlugSwitchesTheConnectorType() {
        source.drive();
        // The controller connects directly, with no P2P broadcast, and the M3 answer's connector
        // type depends on the displays present.
        receiver.getRtspController().connect("127.0.0.1", source.port());
        app.await("onPlaying");
        assertTrue(source.m3Answer().contains("wfd_connector_type: 07"));
        int display = ShadowDisplayManager.addDisplay("", Display.TYPE_EXTERNAL);
        // Adding an external display must make a connector-type GET_PARAMETER answer 05, and
        // removing it brings back 07; both are polled until the answer matches.
        Recorder.await(() -> source.getParameter("wfd_connector_type").equals("wfd_connector_type: 05\r\n"));
        ShadowDisplayManager.removeDisplay(display);
        Recorder.await(() -> source.getParameter("wfd_connector_type").equals("wfd_connector_type: 07\r\n"));

        // once an error has ended the session, a display plugged in reaches no session
        source.close();
        // Closing the source ends the session, and the receiver's mRtsp going null marks that it
        // has.
        Recorder.await(() -> ReflectionHelpers.getField(receiver, "mRtsp") == null);
        // A display added with no session must not throw or keep listen from reaching onListening.
        ShadowDisplayManager.addDisplay("", Display.TYPE_EXTERNAL);
        receiver.listen(true);
        app.await("onListening");
    }

    /**
     * Builds a connection-changed broadcast from a P2P NetworkInfo in the given state plus the P2P
     * info and group extras.
     */
    private void broadcast(NetworkInfo.State state, WifiP2pInfo info, WifiP2pGroup group) {
        context.sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION)
                .putExtra(WifiP2pManager.EXTRA_NETWORK_INFO,
                        ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_WIFI_P2P, 0, true, state))
                .putExtra(WifiP2pManager.EXTRA_WIFI_P2P_INFO, info)
                .putExtra(WifiP2pManager.EXTRA_WIFI_P2P_GROUP, group));
    }
}
