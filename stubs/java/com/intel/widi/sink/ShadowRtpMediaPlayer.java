package com.intel.widi.sink;

import android.media.MediaPlayer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;

/*
 * Stand-in for the renderer: Robolectric's MediaPlayer throws on a data source it doesn't know, and then on
 * start(). This shadow accepts the intel_rtp:// sources that WidiReceiver renders; invoke() answers an empty
 * reply as Robolectric's MediaPlayer does. Named in robolectric.properties.
 */
@Implements(MediaPlayer.class)
public class ShadowRtpMediaPlayer extends ShadowMediaPlayer {

    @Implementation
    protected void setDataSource(String path) throws IOException {
        if (path.startsWith("intel_rtp://")) {
            addMediaInfo(DataSource.toDataSource(path), new MediaInfo());
        }
        super.setDataSource(path);
    }

}
