/*
 * Sends one heartbeat echo and watches for its answer. onTransact arms an alarm with the
 * RemoteImService and then sends a link echo through the socket channel. A response or a response
 * error cancels that alarm. sendHeartbeat, the HeartbeatService callback, reports
 * HEARTBEAT_TIMEOUT, and stop cancels the alarm and ends the transaction.
 */
package com.netease.rpmms.im.service;

import com.netease.rpmms.im.engine.HeartbeatService;
import com.netease.rpmms.im.service.old.AndroidSystemService;
import com.netease.rpmms.im.service.old.RemoteImService;

/**
 * Heart transaction
 */
public class EchoTransaction extends AsyncTransaction implements HeartbeatService.Callback {

    RpmmsSocketChannel mChannel;

    public EchoTransaction(RpmmsTransactionManager sm, AsyncCompletion callback, RpmmsSocketChannel channel) {
        super(sm, callback);
        mChannel = channel;
    }

    /**
     * cancel heart transaction timeout
     */
    private void cancelTimeout() {
        // Casts the application context to RemoteImService, so the context must be that service.
        RemoteImService svc = (RemoteImService)AndroidSystemService.getInstance().getContext();
        svc.cancelAlarmTask(this);
    }

    @Override
    public void onResponseError(RpmmsErrorInfo packet) {
        cancelTimeout();
    }

    @Override
    public void onResponseOk(Packet packet) {
        cancelTimeout();
    }

    @Override
    public void onTransact() {
        // The alarm is armed before sending, so an early reply still finds an alarm to cancel.
        scheduleTimeout();
        sendPacket(IMProtocol.getInstance().getLinkEcho());
    }

    /**
     * schedule heart transaction timeout
     */
    public void scheduleTimeout() {
        RemoteImService svc = (RemoteImService)AndroidSystemService.getInstance().getContext();
        // Delay is 60 * 1000 = 60000.
        svc.scheduleAlarmTask(this, 60 * 1000);
    }

    @Override
    public long sendHeartbeat() {
        // Timeout: no echo response arrived in time
        notifyError(new RpmmsErrorInfo(RpmmsErrorInfo.HEARTBEAT_TIMEOUT));
        // Reports the timeout and returns 0.
        return 0;
    }

    @Override
    public boolean sendPacket(Packet packet) {
        packet.setSerialID(getId());
        RpmmsLog.log("send checkHeartPacket:" + packet.getLinkFrame().toString());
        
        /* send imcommand */
        return mChannel.sendPacket(packet);
    }

    public void stop() {
        cancelTimeout();
        mTransManager.endClientTransaction(this);
    }
}
