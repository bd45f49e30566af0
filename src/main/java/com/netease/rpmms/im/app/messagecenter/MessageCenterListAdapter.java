/*
 * Backs a list with an in-memory list of MessageCenterListItem objects, filled by addItem or
 * replaced by setListItem. getView fills a recycled MessageCenterListItemView with the item's icon
 * and text, or inflates a new one and gives it the whole item through setData.
 */
package com.netease.rpmms.im.app.messagecenter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.netease.rpmms16.R;

import java.util.ArrayList;
import java.util.List;

public class MessageCenterListAdapter extends BaseAdapter
{
	public MessageCenterListAdapter(Context context)
	{
		this.mContext = context;
	}
	
	void addItem(MessageCenterListItem item)
	{
		mListItem.add(item);
	}

	@Override
	public int getCount()
	{
		return mListItem.size();
	}
	
	@Override
	public Object getItem(int position)
	{
		return mListItem.get(position);
	}
	
	@Override
	public long getItemId(int position)
	{
		// Item ids are just positions, so they shift when the list changes.
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		MessageCenterListItemView itemView;
		if (convertView != null)
		{
			// A recycled view only gets icon and text, not the full setData call used for new
			// views.
			itemView = (MessageCenterListItemView) convertView;
			itemView.setIcon(mListItem.get(position).getIcon());
			itemView.setText(mListItem.get(position).getText());
		}
		else
		{
			LayoutInflater mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			itemView = (MessageCenterListItemView) mInflater.inflate(R.layout.message_center_tablistview, null);
			itemView.setData(mListItem.get(position));
			
		}
		return itemView;
	}
	
	public void setListItem(List<MessageCenterListItem> listItem)
	{
		// Keeps the caller's list itself, so later changes to it show up through this adapter.
		this.mListItem = listItem;
	}
	
	private List<MessageCenterListItem> mListItem = new ArrayList<MessageCenterListItem>(4);
	private Context mContext = null;
	
}
