/*
 * Routes one incoming packet by its link frame. Service 12 packets with a command other than 4 go
 * through onHandleNotifyPacket. That method reads a key, pops the link frame, forwards the packet,
 * and then sends a notify-delete for a non-empty key. Service 12 packets with command 4 are
 * dropped, and packets from any other service are forwarded unchanged.
 */
package com.netease.rpmms.im.service;

/**
 * Despatch an incoming packet to the related client/server transaction
 */
public class DespatchTransaction extends AsyncTransaction{

    private Packet mPacket = null;

    public DespatchTransaction(RpmmsTransactionManager sm, Packet packet) {
        super(sm);
        mPacket = packet;
    }
    
    private void onHandleNotifyPacket(Packet packet) {
        try {
            
            /* get messID */
            String linkKey = packet.getUTF();

            /* pop LinkFrame */
            packet.popLinkFrame();
            RpmmsLog.log("popLinkFrame: " + packet.getLinkFrame().toString());

            /* Handle notify */
            mTransManager.notifyIncomingPrimitive(packet);
            
            // The delete is sent only after the packet has been forwarded without an exception; a
            // null or empty key means no delete.
            if (null != linkKey && linkKey.length() > 0)
                sendPacket(IMProtocol.getInstance().getNotifyDelete(linkKey));
            
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    @Override
    public void onResponseError(RpmmsErrorInfo packet) {
    }

    @Override
    public void onResponseOk(Packet packet) {
    }

    @Override
    public void onTransact() {
        
        if (mPacket != null) {
            LinkFrame linkFrame = mPacket.getLinkFrame();
            switch (linkFrame.m_serviceId) {
                case 12: // notify service
                    if (linkFrame.m_commandId != 4) {
                        onHandleNotifyPacket(mPacket);
                    }
                    break;
                default:
                    mTransManager.notifyIncomingPrimitive(mPacket);
                    break;
            }
        }
        
        // The transaction is ended on every path, including when the packet is null.
        mTransManager.endClientTransaction(this);
    }

}
