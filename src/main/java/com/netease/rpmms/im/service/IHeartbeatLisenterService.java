/*
 * Single-method callback that receives a heartbeat interval.
 */
package com.netease.rpmms.im.service;

public interface IHeartbeatLisenterService {
    void onHeartbeatRecive(int interval);
}
