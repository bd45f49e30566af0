/*
 * Callback for server-initiated packets of one registered service ID.
 */
package com.netease.rpmms.im.service;

interface ServerTransactionListener {
	public void notifyServerTransaction(ServerTransaction trans);
}
