/*
 * Displays one MessageCenterListItem by binding its label and icon to a text child and an image
 * child that are found after inflation.
 */
package com.netease.rpmms.im.app.messagecenter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.netease.rpmms16.R;

/**
 * A ListItemView contains a TextView and an ImageView to display a list entry.
 */
public class MessageCenterListItemView extends LinearLayout {
	private TextView mTextView = null;
	private ImageView mIconView = null;

	public MessageCenterListItemView(Context context, AttributeSet aSet) {
		super(context, aSet);
	}


	@Override
	protected void onFinishInflate() {

		super.onFinishInflate();

		// Children can only be found once inflation has finished, so until then both references
		// stay null.
		mTextView = (TextView) findViewById(R.id.message_center_tabtext);
		mIconView = (ImageView) findViewById(R.id.message_center_tabimage);
	}


    /**
     * A null item is ignored, and each child is updated only if it was found, so an item can be
     * bound to a layout that lacks either view.
     */
    void setData(MessageCenterListItem dataItem) {
        if (dataItem != null) {
            if (mTextView != null){
                mTextView.setText(dataItem.getText());
            }
            if (mIconView != null){
                mIconView.setImageDrawable(dataItem.getIcon());
            }
        }
    }


	/**
	 * Unlike setData, these two setters expect onFinishInflate to have already found the child
	 * views.
	 */
	public void setIcon(Drawable icon) {
		mIconView.setImageDrawable(icon);
	}

	public void setText(String text) {
		mTextView.setText(text);
	}
}
