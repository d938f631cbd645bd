package com.intel.widi.sink;

/**
 * Class which holds negotiated video parameters
 *
 */
public class VideoParameters {

    /**
     * Negotiated width of incoming video stream from source in pixels
     */
    public int width;

    /**
     * Negotiated height of incoming video stream from source in pixels
     */
    public int height;

    /**
     * Stream frame rate in frames per second
     */
    public int fps;
}
