package com.netease.rpmms.im.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.netease.rpmms.framework.ActivityEx;
import com.netease.rpmms.im.app.messagecenter.MessageCenterListAdapter;
import com.netease.rpmms.im.app.messagecenter.MessageCenterListItem;
import com.netease.rpmms.im.app.messagecenter.MessageCenterSessionFavoriteActivityEx;
import com.netease.rpmms.im.app.messagecenter.MessageCenterSessionHistoryActivityEx;
import com.netease.rpmms.im.app.messagecenter.MessageCenterSessionRubblishActivityEx;
import com.netease.rpmms.im.app.messagecenter.MessageCenterSessionSystemActivityEx;
import com.netease.rpmms.tools.MsgBlackListActivity;
import com.netease.rpmms.tools.SettingTabHost;
import com.netease.rpmms16.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The message center: one row each for the history, favourite, rubbish and system message lists.
 * The menu offers a new message, the message settings and the black list.
 */
public class MessageMgrActivity extends ActivityEx implements AdapterView.OnItemClickListener {
	/**
	 * Rows in list order; the click position indexes mTargets.
	 */
	private final int[] mLabels = {R.string.view_message_center_history,
			R.string.view_message_center_favorite,
			R.string.view_message_center_rubblish,
			R.string.view_message_center_system};
	private final int[] mIcons = {R.drawable.news_history,
			R.drawable.favorite,
			R.drawable.news_rubbish,
			R.drawable.news_system};
	private final Class<?>[] mTargets = {MessageCenterSessionHistoryActivityEx.class,
			MessageCenterSessionFavoriteActivityEx.class,
			MessageCenterSessionRubblishActivityEx.class,
			MessageCenterSessionSystemActivityEx.class};

	private ListView mListView;

	/**
	 * Opens the message center. MainInterface passes 1 for its chat entry; the screen has that
	 * one page only, so the value is not used.
	 */
	public static void StartMessageMgrActivity(Activity parent, long page) {
		Intent i = new Intent(parent, MessageMgrActivity.class);
		parent.startActivity(i);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(getString(R.string.main_interface_label) + " - "
				+ getString(R.string.tablable_messagecenter));
		setContentView(R.layout.message_center_listview);

		List<MessageCenterListItem> items = new ArrayList<MessageCenterListItem>(mLabels.length);
		for (int i = 0; i < mLabels.length; i++) {
			items.add(new MessageCenterListItem(getString(mLabels[i]),
					getResources().getDrawable(mIcons[i])));
		}
		MessageCenterListAdapter adapter = new MessageCenterListAdapter(this);
		adapter.setListItem(items);

		mListView = (ListView) findViewById(R.id.message_center_list);
		mListView.setAdapter(adapter);
		mListView.setOnItemClickListener(this);
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		startActivity(new Intent(this, mTargets[position]));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.messagemgr_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.messagemgr_newmessage:
			SendMessageActivity.actionHandleSendMessageActivity(this, null, null);
			return true;
		case R.id.messagemgr_setting:
			SettingTabHost.actionHandleSettingTabHost(this, SettingTabHost.TAB_TAG_MSG);
			return true;
		case R.id.messagemgr_blacklist:
			startActivity(new Intent(this, MsgBlackListActivity.class));
			return true;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}
}
