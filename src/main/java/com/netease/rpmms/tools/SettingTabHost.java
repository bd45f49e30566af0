/*
 * Hosts the settings screens as tabs inside one activity group. onCreate picks the starting tab
 * tag from saved state, then from the launching intent, and falls back to the system tab.
 * initTable then adds the message, mail, phonebook and system tabs, skipping some according to the
 * IM setting and the enterprise flag. A receiver registered in onCreate and unregistered in
 * onDestroy turns CHANGE_TABLE_ACTION broadcasts into handler messages, which remove the message
 * tab or add it back. The current tab tag is saved so a recreated activity reopens the same tab.
 */
package com.netease.rpmms.tools;

import android.app.ActivityGroup;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Window;

import com.netease.rpmms.im.app.RPMMSTabHost;
import com.netease.rpmms.loginex.AccountConfigEx;
import com.netease.rpmms16.R;

/**
 * RPMMS TabHost
 */
public class SettingTabHost extends ActivityGroup {
	// handler msg begin
	private static final int MSG_CHANGETABLE = 1;

	/**
	 * Operation codes carried in EXTRA_INTENT_TAB_OP and then in msg.arg1; the handler treats any
	 * value other than TABLE_DELETE as an add.
	 */
	public final static int TABLE_DELETE = 0;
	public final static int TABLE_ADD = 1;

	/**
	 * Created as a field initializer, so it binds to the looper of the thread that constructs the
	 * activity, and tab changes requested by the receiver run on that thread.
	 */
	private class SettingTabHostHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_CHANGETABLE:
				if (msg.arg1 == TABLE_DELETE) {
					mTabHost.removeTabByTag(TAB_TAG_MSG);
				} else {
					// Rebuilds the message tab with the same tag, title, icon and content as
					// initTable uses, passing 0 as the extra argument to RPMMSTabHost.addTab.
					mTabHost.addTab(
							mTabHost.newTabSpec(TAB_TAG_MSG)
									.setIndicator(
											getString(R.string.view_maininterface_im), // 标签名字
											getResources().getDrawable(
													R.drawable.setting_tab_chat))

									.setContent(
											new Intent(SettingTabHost.this, MsgSettingActivity.class)),
											0);
					mTabHost.setCurrentTabByTag(TAB_TAG_SYS, true); // 操作选项卡时，跳转到系统选项
				}
				break;
			default: {
				super.handleMessage(msg);
			}
				break;
			}
		}

		/**
		 * Wraps the operation in a pooled Message and queues it, so the tab host is changed later
		 * by handleMessage rather than directly inside the caller.
		 */
		public void onChangeTable(int op) {
			Message msg = Message.obtain();
			msg.what = MSG_CHANGETABLE;
			msg.arg1 = op;
			sendMessage(msg);
		}
	}

	// handler msg end
	private SettingTabHostHandler mHandler = new SettingTabHostHandler();

	RPMMSTabHost mTabHost;

	/**
	 * Broadcast action that SysSettingActivity sends when the IM setting changes; the receiver's
	 * filter in onCreate matches only this action.
	 */
	public final static String CHANGE_TABLE_ACTION = "com.netease.rpmms.action.changetalbe";
	public final static String EXTRA_INTENT_TAB_OP = "tableaop";
	/**
	 * The same key is used for the launch intent extra and for the saved-instance bundle, so both
	 * paths in onCreate read the tag the same way.
	 */
	private final static String EXTRA_INTENT_TAB_TAG = "tagOfTab";

	public final static String TAB_TAG_MSG = "tab_msg";
	public final static String TAB_TAG_MAIL = "tab_mail";
	public final static String TAB_TAG_PHONEBOOK = "tab_pb";
	public final static String TAB_TAG_SYS = "tab_sys";

	public class ChangTableReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// A broadcast without the extra defaults to TABLE_DELETE, so the message tab is
			// removed.
			int op = intent.getIntExtra(EXTRA_INTENT_TAB_OP, TABLE_DELETE);

			// 启动切换选项卡消息
			mHandler.onChangeTable(op);
		}

	}

	private ChangTableReceiver mChangTableReceiver = null;

	/**
	 * 处理打开tabhost请求
	 * 
	 * @param context
	 *            当前上下文
	 * @param tabTag
	 *            需要启动的选项卡tag
	 */
	public static void actionHandleSettingTabHost(Context context,
			String tabTag) {
		// tabTag may be null; onCreate then opens the system tab.
		Intent it = new Intent();
		it.setClass(context, SettingTabHost.class);
		it.putExtra(EXTRA_INTENT_TAB_TAG, tabTag);
		context.startActivity(it);
	}

	/**
	 * Adds the tabs in a fixed order (message, mail, phonebook, system) and redirects a requested
	 * tab that is not added to the system tab. For example, an enterprise account asking for
	 * TAB_TAG_PHONEBOOK gets tab_sys. currentTabTag must be non-null because equals is called on
	 * it.
	 */
	private void initTable(String currentTabTag) {
		// 如果开启IM功能，那么加入IM选项卡，否则不加入
		if (SettingActivity.getEnbaleMsgSetting(this)) {
			String title = getString(R.string.view_maininterface_im);
			mTabHost.addTab(
					mTabHost.newTabSpec(TAB_TAG_MSG)
							.setIndicator(
									title, // 标签名字
									getResources().getDrawable(
											R.drawable.setting_tab_chat))

							.setContent(
									new Intent(this, MsgSettingActivity.class)));
		} else {
			// 如果开启的是IM选项卡，但是系统不支持IM功能，默认设置为System选项卡
			if (currentTabTag.equals(TAB_TAG_MSG))
				currentTabTag = TAB_TAG_SYS;
		}

		String title = getString(R.string.view_maininterface_email);
		mTabHost.addTab(
				mTabHost.newTabSpec(TAB_TAG_MAIL)
						.setIndicator(
								title, // 标签名字
								getResources().getDrawable(
										R.drawable.setting_tab_mail))

						.setContent(
								new Intent(this, MailSettingActivity.class)));
		
		// 企业账户不显示通讯录选项卡
		if(!AccountConfigEx.getEnterpriseFlag(this)){
			title = this.getString(R.string.contactsList);
			mTabHost.addTab(mTabHost
			        .newTabSpec(TAB_TAG_PHONEBOOK)
			        .setIndicator(title, // 标签名字
			                getResources().getDrawable(R.drawable.tab_phone))

			        .setContent(new Intent(this, PbSettingAcitivity.class)));
		}else{
			if (currentTabTag.equals(TAB_TAG_PHONEBOOK))
				currentTabTag = TAB_TAG_SYS;
		}

		title = getString(R.string.system);
		// 系统设置（字体大小等）
		mTabHost.addTab(mTabHost
				.newTabSpec(TAB_TAG_SYS)
				.setIndicator(title, // 标签名字
						getResources().getDrawable(R.drawable.setting_tab_system))

				.setContent(new Intent(this, SysSettingActivity.class)));

		mTabHost.setCurrentTabByTag(currentTabTag, true); // 跳转到指定的选项卡
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.requestWindowFeature(Window.FEATURE_NO_TITLE); // 这行代码十分重要，放在setContentView之前必须要执行这行代码，不然报错

		// 不能直接用setContent(RPMMSTabHost)
		setContentView(R.layout.tabhost_template);
		// The layout must contain an RPMMSTabHost with id tabhost, or the cast or later calls
		// fail.
		mTabHost = (RPMMSTabHost) findViewById(R.id.tabhost);

		// 需要获得有效的LocalActivityManager后才能将RPMMSTabHost与Activity绑定
		mTabHost.setup(getLocalActivityManager());

		String currentTabTag;
		// Saved state takes precedence over the intent extra, so after recreation the tab the user
		// was on wins over the tab originally requested.
		if (savedInstanceState != null) {
			currentTabTag = savedInstanceState.getString(EXTRA_INTENT_TAB_TAG);
		} else {
			Intent iNewIntent = getIntent();
			String sTabTag = iNewIntent.getStringExtra(EXTRA_INTENT_TAB_TAG);
			currentTabTag = sTabTag == null ? TAB_TAG_SYS : sTabTag;
		}

		initTable(currentTabTag);

		// 注册selection修改动作接收器
		IntentFilter filter = new IntentFilter(CHANGE_TABLE_ACTION);
		// Registered only after initTable, so a broadcast cannot reach the handler before the tabs
		// exist.
		mChangTableReceiver = new ChangTableReceiver();
		registerReceiver(mChangTableReceiver, filter);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// The null check and reset keep the receiver from being unregistered twice.
		if (mChangTableReceiver != null)
			unregisterReceiver(mChangTableReceiver);
		mChangTableReceiver = null;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// A tag is stored only when a tab is current; otherwise nothing is saved under the key.
		String currentTabTag = mTabHost.getCurrentTabTag();
		if (currentTabTag != null)
			outState.putString(EXTRA_INTENT_TAB_TAG, currentTabTag);
	}

}
