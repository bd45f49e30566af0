/*
 * Manual test screen for the IM engine. onCreate takes the shared AndroidSystemService and gives
 * it the list view's context only if it has none yet. It then builds a connection with a null
 * config and makes a one-off socket connection attempt that is closed straight away. Options-menu
 * items call login, logout, the contact-manager sync actions and a pinyin conversion, and most of
 * these write their progress to RpmmsLog. onDestroy shuts down the connection and then the
 * service.
 */
package com.netease.rpmms.im.service;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.netease.rpmms.framework.ListActivityEx;
import com.netease.rpmms.im.engine.LoginInfo;
import com.netease.rpmms.im.service.old.AndroidSystemService;
import com.netease.rpmms.util.Helpers;
import com.netease.rpmms.utils.pinyin.PinYin1;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.SocketChannel;

public class TestMain extends ListActivityEx {

  public AndroidSystemService mService;
  RpmmsConnection mConnection;
  /**
   * Created on first use by whichever contact or blacklist action runs first, and then shared by
   * all four of them.
   */
  RpmmsContactListManager rpmmsContactListManager;

  /**
   * These ids are both registered in onCreateOptionsMenu and matched in onOptionsItemSelected, so
   * each must stay distinct.
   */
  public static final int MENU_LOGIN = 0;
  public static final int MENU_SENDMSG = 1;
  public static final int MENU_NOTIFYGETALL = 2;
  public static final int MENU_LOGOUT = 3;
  public static final int MENU_UOLOAD = 4;
  public static final int MENU_DOWNLOAD = 5;
  public static final int MENU_SYNC = 6;
  public static final int MENU_APPLY = 7;
  public static final int MENU_PINYIN = 8;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    mService = AndroidSystemService.getInstance();
    // the engine's transactions cast this context to RemoteImService: a running IM service keeps its own
    if (mService.getContext() == null) {
      mService.initialize(getListView().getContext());
    }
    mConnection = new RpmmsConnection(new RpmmsConnectionConfig(null));
    SocketChannel sc = null;
    try {
      // Opens a blocking TCP channel and connects with a 3000 ms timeout. Any failure, including a
      // timeout, is only printed. The finally block closes the channel whether or not the connect
      // succeeded, so no connection is kept.
      sc = SocketChannel.open();
      InetSocketAddress remoteAdd = new InetSocketAddress(Helpers.getFixedHost("203.0.113.1"), 10001);
      sc.socket().connect(remoteAdd, 3000);
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      if (sc != null) {
        try {
          sc.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }

  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {

    menu.add(0, MENU_LOGIN, 0, "Login");
    menu.add(0, MENU_SENDMSG, 0, "SendMsg");
    menu.add(0, MENU_NOTIFYGETALL, 0, "Get Offline");
    menu.add(0, MENU_LOGOUT, 0, "Logout");
    menu.add(0, MENU_UOLOAD, 0, "upload");
    menu.add(0, MENU_DOWNLOAD, 0, "download");
    menu.add(0, MENU_SYNC, 0, "SYNC");
    menu.add(0, MENU_APPLY, 0, "blackList");
    menu.add(0, MENU_PINYIN, 0, "pinyin");
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
    case MENU_LOGIN:
      doLogin();
      break;
    case MENU_SENDMSG:
      doSendMsg();
      break;
    case MENU_NOTIFYGETALL:
      doGetAllMsg();
      break;
    case MENU_LOGOUT:
      doLogout();
      break;
    case MENU_UOLOAD:
      upload();
      break;
    case MENU_DOWNLOAD:
      download();
      break;
    case MENU_SYNC:
      sync();
      break;
    case MENU_APPLY:
      applyBlackList();
      break;
    case MENU_PINYIN:
      doPinYin();
      break;
    }
    // Returns true for every item, including ids the switch does not handle.
    return true;
  }

  @Override
  protected void onStart() {
    super.onStart();
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // The connection is shut down before the service, and both fields are then cleared.
    mConnection.shutdown(null);
    mService.shutdown();
    mConnection = null;
    mService = null;
  }

  private void doLogin() {
    RpmmsLog.log("============do Login===============");
    LoginInfo mainAcc = new LoginInfo(0L, "13800000000", "PASSWORD_PLACEHOLDER");
    // The second argument to loginAsync is 0, and the account id in the LoginInfo is also 0.
    mConnection.loginAsync(mainAcc, 0);
  }

  private void doLogout() {
    RpmmsLog.log("============do Logout===============");
    mConnection.logoutAsync();
  }

  private void doSendMsg() {
  }

  private void doGetAllMsg() {
  }

  private void applyBlackList() {
    RpmmsLog.log("============apply blackList begin===============");
    if (rpmmsContactListManager == null) {
      rpmmsContactListManager = new RpmmsContactListManager(mConnection);
    }
    rpmmsContactListManager.doSyncBlackList();
  }

  private void sync() {
    RpmmsLog.log("============sync contact begin===============");
    if (rpmmsContactListManager == null) {
      rpmmsContactListManager = new RpmmsContactListManager(mConnection);
    }
    rpmmsContactListManager.doSyncContact();
  }

  private void upload() {
    RpmmsLog.log("============upload contact begin===============");
    if (rpmmsContactListManager == null) {
      rpmmsContactListManager = new RpmmsContactListManager(mConnection);
    }
    rpmmsContactListManager.doUploadContact();
  }

  private void download() {
    RpmmsLog.log("============download contact begin===============");
    if (rpmmsContactListManager == null) {
      rpmmsContactListManager = new RpmmsContactListManager(mConnection);
    }
    rpmmsContactListManager.doDownloadContact();
  }

  private void doPinYin() {
    // The context must be set before getPinYin. Each result holds the full pinyin at index 0 and
    // the first letters at index 1.
    PinYin1.getInstance().setContext(this);
    String[] a = new String[] { "ni hao", "张三", "nihao", "张三 nihao" };
    for (int i = 0; i < a.length; i++) {
      String[] value = PinYin1.getInstance().getPinYin(a[i]);
      RpmmsLog.log("pinyin: " + value[0]);
      RpmmsLog.log("firstletter: " + value[1]);
    }

  }

  public void onIncomingSms(byte[] msg) {
  }
}
