package com.intel.widi.sink;

/**
 * Class which holds negotiated HDCP parameters
 *
 */
public class HdcpParameters {

    /**
     * TCP port of the source's HDCP session
     */
    public int port;

    /**
     * HDCP version: 20, 21 or 22 for HDCP 2.0, 2.1 or 2.2
     */
    public int version;
}
