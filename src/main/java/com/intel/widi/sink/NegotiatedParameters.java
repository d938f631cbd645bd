package com.intel.widi.sink;

/**
 * Class which holds all the negotiated parameters after the RTSP SETUP stage
 * is complete.
 *
 */
public class NegotiatedParameters {

    /**
     * Video parameters which are set within this class instance
     */
    public VideoParameters video;

    /**
     * Audio parameters which are set within this class instance
     */
    public AudioParameters audio;

    /**
     * Hdcp parameters which are set within this class instance
     */
    public HdcpParameters hdcp;
}
