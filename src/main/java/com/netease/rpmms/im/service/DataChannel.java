package com.netease.rpmms.im.service;

import com.netease.rpmms.im.engine.ImException;

/**
 * Shared state for a server transport. isConnected only reports mConnected, so subclasses must
 * keep that field current.
 */
public abstract class DataChannel {
    protected boolean mConnected = false;
    protected String mAddress;

    protected int mPort;

    /**
     * 2 * 60 = 120. The field is public and not final, so it can be changed per instance.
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
     * Copies the TCP endpoint once. Later changes to the session are not seen until this is called
     * again.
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

    static final String RSAKP_N = "83c9b08dcd4f0821f0b1e38c4b5d95e762eb2ff8b98d7ffd68d0e337a2343988194da3313178b7fb261a2a66d5ea2f226868fbdf62a29d6f61bd9f1f3d77257af03b4c92ca0ca47a3b2503d37b146e9f8099bb6d14131b2da1ed9fa57974ac282050349138da5fc51beacfc8b891eb1d14fd3384c492427b250ef910f443ec2d";

    static final String RSAKP_D = "RSA_PRIVATE_EXPONENT_PLACEHOLDER";
}
