/*
 * Abstract base for a connection's transport. Subclasses implement connect, sendPacket, shutdown
 * and the keep-alive hooks. This class holds the owning RpmmsConnection, the connected flag, and
 * the TCP address and port copied from a session.
 */
package com.netease.rpmms.im.service;

import com.netease.rpmms.im.engine.ImException;

public abstract class DataChannel {
    /**
     * Stays false until a subclass sets it; isConnected reports only this flag.
     */
    protected boolean mConnected = false;
    protected String mAddress;

    protected int mPort;

    /**
     * 2 * 60 = 120; this class never reads the field, and it is public and mutable.
     */
    public int PING_INTERVAL = 2 * 60;

    protected RpmmsConnection mConnection;

    protected DataChannel(RpmmsConnection connection) {
        mConnection = connection;
    }

    /**
     * open the connection, even some data exchange to establish the stream
     * (protocol initiation, authentication for example)
     */
    public abstract void connect() throws ImException;

    public boolean isConnected() {
        return mConnected;
    }

    protected abstract void resetHeartBeatInterval(int interval);

    /**
     * send the peer a packet, with flush operation probably
     */
    public abstract boolean sendPacket(Packet packet);

    /**
     * Overwrites any earlier address and port with the session's TCP endpoint.
     */
    public void setSessionInfo(RpmmsSession session) {
        mAddress = session.getTcpAddress();
        mPort = session.getTcpPort();
    }

    /**
     * close the physical connection only
     */
    public abstract void shutdown();

    public abstract void startKeepAlive(int interval);

    static final String RSAKP_N = "c89653d7c303e69aeb119dfcce882fb5ce58df8a4433712d797a8e5fd88aaf4a50061dbedd42eb252f0c49860f94821bc9716a9ed475ed32fbaaef6dbaceb3840e59c57733251f8e476031535eb037f5f5630d3aa68857d04a34079419c1ea31fcf1b6cd4cb8f29cc2d9bd682e04c4f119103555b9632a0d3f191cde9b75975b";

    static final String RSAKP_D = "5f48e9f328b485ab39d758916b1ace6f32e28cee058fda479bd95820b7a0c9bc275f8069d6799f723e733bc9ef44c0b9aa6bb216591edbdac82a5f2a64ff23ced3b28ecc07e6aa7dee0abd029095e87295193c880c648a517adc0e03e5311bb2bd5f66b7028c0088ac7403190160136aeab4cbaf076598c632edc7b9e3345d41";
}
