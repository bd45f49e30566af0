/*
 * Feeds a ListView with skin rows followed by a load-more row. Each position before the last gets
 * a SkinItemView bound to its Skin, and the final position gets a centred white TextView with the
 * load-more text. Because the list mixes two view kinds, a recycled view is reused only when its
 * class matches the row being built.
 */
package com.netease.rpmms.skin;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.netease.rpmms16.R;

import java.util.List;

public class SkinListArrayAdapter extends ArrayAdapter<Skin>
{ 
	Context 			mContext;
	LayoutInflater 		inflator;
	
	public SkinListArrayAdapter(Context context, 
						  int resourceId,
						  List<Skin> skins)
	{
		super(context, resourceId, skins);
		mContext = context;
		inflator = LayoutInflater.from(context);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View view = null;
		// The last position is always the load-more row. For example, with 3 items, positions 0
		// and 1 show skins and position 2 shows the text, so the third element is not drawn as a
		// skin.
		if(position < getCount()-1)
		{
			Skin skin = getItem(position);
			// The recycled view may be the "load more" text view
			if(!(convertView instanceof SkinItemView))
			{
				view = (SkinItemView)inflator.inflate(R.layout.installed_skin_item_view, null); 
			}
			else
			{
				view = convertView;
			}
			((SkinItemView)view).setSkin(skin);
		}
		else
		{
			if(!(convertView instanceof TextView))
			{
				// The row is 50 pixels high with text size 20 in sp, and it is built only when no
				// TextView is available to reuse.
				view = new TextView(mContext);
				((TextView)view).setGravity(Gravity.CENTER);
				((TextView)view).setLayoutParams(new AbsListView.LayoutParams(
                 										  AbsListView.LayoutParams.MATCH_PARENT, 50));
				((TextView)view).setTextSize(20);
				((TextView)view).setTextColor(mContext.getResources()
									.getColor(android.R.color.white));
			}
			else
			{
				view = convertView;
			}
			((TextView)view).setText(R.string.load_more_skin);
		}
		
		return view;
	}
}
