/*
 * Tracks in-flight client requests on one RpmmsConnection and routes incoming packets to them by
 * their serial (wire) ID. beginClientTransaction gives a request a wire ID, registers it and
 * queues it on the TransactionEngine. appSendPacketTransaction then marks it as sent,
 * notifyIncomingPrimitive or notifyErrorResponse deliver its result, and endClientTransaction
 * drops it from every table. Each request also keeps a unique ID that survives
 * reassignTransactionId, so callers cancel or look up requests by that ID rather than by the wire
 * ID. A packet matching no client request is a server push, handled as a mail notification or
 * passed to the listener registered for its service ID.
 */
package com.netease.rpmms.im.service;

import android.content.Context;

import com.netease.rpmms.email.service.MailService;
import com.netease.rpmms.im.service.old.AndroidSystemService;

import java.util.HashMap;
import java.util.Iterator;

public class RpmmsTransactionManager {
    private RpmmsConnection mConnection;
    /**
     * Registered client requests keyed by their current wire ID; guarded by locking the map
     * itself.
     */
    private HashMap<Short, AsyncTransaction> mClientTransactions;
    /**
     * Requests whose packet has gone out and still awaits a reply, keyed the same way;
     * notifyErrorWaitResponse fails all of these at once.
     */
    private HashMap<Short, AsyncTransaction> mSendPacketTransactions;
    private TransactionEngine mEngine;
    /**
     * At most one listener per service ID, for server-initiated packets.
     */
    private HashMap<Integer, ServerTransactionListener> mServerTransactionListeners;
    /**
     * Next wire ID to hand out.
     */
    private short mTransactionId;

    RpmmsTransactionManager(RpmmsConnection conn) {
        mConnection = conn;
        mClientTransactions = new HashMap<Short, AsyncTransaction>();
        mSendPacketTransactions = new HashMap<Short, AsyncTransaction>();
        mServerTransactionListeners = new HashMap<Integer, ServerTransactionListener>();
    }

    /**
     * Hands out wire IDs 0 to 998 and then wraps: at 998 it returns 998 and the counter becomes
     * 999, so the next call resets it and returns 0. It locks this object rather than either map,
     * so callers may already hold a map lock.
     */
    private synchronized short nextTransactionId() {
        if (mTransactionId >= 999) {
            mTransactionId = 0;
        }
        return mTransactionId++;
    }

    /**
     * Removes and returns one waiting request in HashMap order, or null when none remain.
     */
    private AsyncTransaction takeTransaction() {
        AsyncTransaction trans = null;
        synchronized (mSendPacketTransactions) {
            Iterator<AsyncTransaction> transItr = mSendPacketTransactions.values().iterator();
            if (transItr.hasNext()) {
                trans = transItr.next();
                transItr.remove();
            }
        }
        return trans;
    }

    /**
     * Called for a packet that was sent; only a registered client request is recorded as awaiting
     * a reply, so an unknown serial ID is ignored.
     */
    void appSendPacketTransaction(Packet packet) {
        synchronized (mSendPacketTransactions) {
            short transactionId = packet.getSerialID();
            AsyncTransaction trans = mClientTransactions.get(transactionId);
            if (null != trans) {
                mSendPacketTransactions.put(transactionId, trans);
            }
        }
    }

    /**
     * The wire ID and the unique ID both start as the same fresh number, which is returned. The
     * request is put in the table before it is queued, so it is already registered when the engine
     * handles it.
     */
    int beginClientTransaction(AsyncTransaction trans) {
        synchronized (mClientTransactions) {
            short transId = nextTransactionId();
            trans.setTransactionInfo(transId, transId, mConnection);
            mClientTransactions.put(trans.getId(), trans);
            TransactionEngine.getEngine().appendTransaction(trans);
            return transId;
        }
    }

    /**
     * Matches on the unique ID, because reassignTransactionId changes the wire ID; only the first
     * match is cancelled, and an unknown ID does nothing.
     */
    public void cancelTransaction(int transId) {
        RpmmsLog.log("cancelTransaction: " + transId);
        synchronized (mClientTransactions) {
            Iterator<AsyncTransaction> transItr = mClientTransactions.values().iterator();

            while (transItr.hasNext()) {
                AsyncTransaction trans = transItr.next();
                if (trans.getUniqueId() == transId) {
                    RpmmsLog.log("-------transactionId matching----------");
                    trans.cancel();
                    return;
                }
            }
        }
    }

    /**
     * Removes the request from both tables and from the engine; the null check lets this run when
     * no engine instance exists.
     */
    void endClientTransaction(AsyncTransaction trans) {
        synchronized (mClientTransactions) {
            mClientTransactions.remove(trans.getId());
            removeSendpacketTransaction(trans.getId());
            TransactionEngine engine = TransactionEngine.getEngine();
            if (engine != null) {
                engine.removeTransaction(trans);
            }
        }
    }

    public RpmmsConnection getRpmmsConnection() {
        return mConnection;
    }

    /**
     * Linear search by unique ID; returns null when nothing matches.
     */
    public AsyncTransaction getTransaction(int uniqueTransId) {
        synchronized (mClientTransactions) {
            Iterator<AsyncTransaction> transItr = mClientTransactions.values().iterator();

            while (transItr.hasNext()) {
                AsyncTransaction trans = transItr.next();
                if (trans.getUniqueId() == uniqueTransId) {
                    return trans;
                }
            }
        }

        return null;
    }

    /**
     * transId is the wire ID taken from the error packet. The lock is released before notifyError,
     * so the callback runs without holding the table.
     */
    public void notifyErrorResponse(short transId, int errorCode, String errorMessage) {
        AsyncTransaction trans = null;
        synchronized (mClientTransactions) {
            trans = mClientTransactions.get(transId);
        }

        if (trans != null) {
            trans.notifyError(new RpmmsErrorInfo(errorCode, errorMessage));
        } else {
            RpmmsLog.log("Ignoring possible server transaction error "
                    + errorCode + errorMessage);
        }
    }

    /**
     * Every request awaiting a reply gets the same error object. Each takeTransaction call removes
     * one entry, so the loop ends once the table is empty.
     */
    public void notifyErrorWaitResponse(int errorCode, String errMessage) {
        RpmmsLog.log("============notifyErrorWaitResponse start");
        AsyncTransaction trans;
        RpmmsErrorInfo errorInfo = new RpmmsErrorInfo(errorCode, errMessage);
        while ((trans = takeTransaction()) != null) {
            trans.notifyError(errorInfo);
        }
        RpmmsLog.log("===============notifyErrorWaitResponse end");
    }

    /**
     * A packet whose serial ID matches a client request is that request's reply; otherwise it is a
     * server push.
     */
    public void notifyIncomingPrimitive(Packet packet) {
        AsyncTransaction trans = null;
        short transId = packet.getSerialID();

        synchronized (mClientTransactions) {
            trans = mClientTransactions.get(transId);
        }

        // The reply has arrived, so the request no longer counts as waiting; this runs even when
        // no client request matched.
        synchronized (mSendPacketTransactions) {
            mSendPacketTransactions.remove(transId);
        }

        if (trans != null) {
            trans.notifyResponse(packet);
        } else {
            short serviceId = packet.getLinkFrame().m_serviceId;
            // service 25, command 1: push mail indication
            if (serviceId == IMProtocol.SVID_MAIL
                    && IMProtocol.MAIL_CID_PUSHMAIL == packet.getLinkFrame().m_commandId) {
                // A push-mail indication is handled here with the session's account ID instead of
                // going to a service listener.
                long accountId = mConnection.getSession().getAccountId();
                RpmmsLog.log("Service Mail,PUSHMAIL Indication accountId=" + accountId);
                Context context = AndroidSystemService.getInstance().getContext();
                MailService.actionNotifyPushEmailRecv(context, accountId);
            } else {
                ServerTransaction serverTrans;
                // The service ID becomes the wrapper's transaction ID.
                serverTrans = new ServerTransaction(serviceId, mConnection, packet);
                ServerTransactionListener listener = null;
                synchronized (mServerTransactionListeners) {
                    listener = mServerTransactionListeners.get(new Integer(serviceId));
                }
                if (listener != null) {
                    listener.notifyServerTransaction(serverTrans);
                } else {
                    RpmmsLog.log("Unhandled Server transaction SID: " + serviceId);
                }
            }
        }
    }

    /**
     * Moves a request to a fresh wire ID while keeping its unique ID, clears any awaiting-reply
     * mark under the old ID and queues it on the engine again. A later packet carrying the old
     * serial no longer finds this request. An unknown old ID does nothing.
     */
    void reassignTransactionId(short oldTransId) {
        synchronized (mClientTransactions) {
            AsyncTransaction trans = mClientTransactions.remove(oldTransId);
            removeSendpacketTransaction(oldTransId);
            if (trans != null) {
                short transId = nextTransactionId();
                trans.setTransactionInfo(transId, trans.getUniqueId(), mConnection);
                mClientTransactions.put(transId, trans);
                TransactionEngine.getEngine().appendTransaction(trans);
            }
        }
    }

    void removeSendpacketTransaction(short transId) {
        synchronized (mSendPacketTransactions) {
            mSendPacketTransactions.remove(transId);
        }
    }

    /**
     * A null listener unregisters the service ID; otherwise the new listener replaces any earlier
     * one.
     */
    public void setTransactionListener(int serverId, ServerTransactionListener listener) {
        synchronized (mServerTransactionListeners) {
            if (listener == null) {
                mServerTransactionListeners.remove(new Integer(serverId));
            } else {
                mServerTransactionListeners.put(serverId, listener);
            }
        }
    }

    /**
     * Clears the field after shutdown so a second call does nothing.
     */
    public void shutdown() {
        if (mEngine != null) {
            mEngine.shutdown();
            mEngine = null;
        }
    }
}
