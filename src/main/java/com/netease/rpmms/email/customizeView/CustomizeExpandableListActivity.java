package com.netease.rpmms.email.customizeView;

import android.widget.ExpandableListAdapter;

import com.netease.rpmms.framework.ActivityEx;
import com.netease.rpmms16.R;

/**
 * Base of the conversation list: an activity that hosts the app's ExpandableListView (id list)
 * of the layout its subclass sets, the way ExpandableListActivity hosts the platform one. It is
 * registered with the framework stack like every ActivityEx.
 */
public class CustomizeExpandableListActivity extends ActivityEx {
	private ExpandableListView mList;

	/**
	 * Picks up the list once the subclass has set its content view.
	 */
	@Override
	public void onContentChanged() {
		super.onContentChanged();
		mList = (ExpandableListView) findViewById(R.id.list);
	}

	/**
	 * Sets the adapter of the list; null detaches the current one.
	 */
	public void setListAdapter(ExpandableListAdapter adapter) {
		mList.setAdapter(adapter);
	}

	public ExpandableListView getExpandableListView() {
		return mList;
	}
}
