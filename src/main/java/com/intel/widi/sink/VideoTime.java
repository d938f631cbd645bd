package com.intel.widi.sink;

/**
* Class which holds the PTS and DTS of a frame
*
*/
public class VideoTime {

    /**
     * Presentation Time Stamp (in nanoseconds)
     */
    public long pts;

    /**
     * Decoding Time Stamp (in nanoseconds)
     */
    public long dts;
}
