/*
 * Displays one message-center row in a layout made of a status icon, a selection box, a type icon,
 * a title, a time and the content. onFinishInflate looks up the children once, and most setters
 * null-check them, so layouts that omit some children still work. setViewType switches between
 * session and item modes by showing or hiding icons. setSelect and setStatusIcon act only on
 * visible icons, so the view type has to be set before them.
 */
package com.netease.rpmms.im.app.messagecenter;

import static com.netease.rpmms.im.app.messagecenter.MessageCenterConstant.MESSAGE_FAILED;
import static com.netease.rpmms.im.app.messagecenter.MessageCenterConstant.MESSAGE_IM;
import static com.netease.rpmms.im.app.messagecenter.MessageCenterConstant.MESSAGE_OFF_LINE;
import static com.netease.rpmms.im.app.messagecenter.MessageCenterConstant.MESSAGE_ORIENT_COME;
import static com.netease.rpmms.im.app.messagecenter.MessageCenterConstant.MESSAGE_SMS;
import static com.netease.rpmms.im.app.messagecenter.MessageCenterConstant.MESSAGE_STATUS_UNREAD;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.style.URLSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.netease.rpmms.im.app.messagecenter.MessageCenterConstant.TMessageCenterIconType;
import com.netease.rpmms.im.app.messagecenter.MessageCenterCustomAdapter.TCursorAdapterType;
import com.netease.rpmms16.R;

public class MessageCenterItemView extends LinearLayout{
	
	// attributes
	private boolean mItemSelect = false;
	private long mTimeStamp = 0;
	private long mItemID = 0;
	private  ImageView mStatus = null;
	private  ImageView mSelect = null;
	private  ImageView mType = null;
	private TextView mTitle = null;
	private TextView mTime = null;
	private TextView mContent = null;
	private ColorStateList mContentColors = null;
	private Resources mResources;

	public MessageCenterItemView(Context context, AttributeSet attrs) {
		super(context, attrs);

		mResources = context.getResources();
	}
	
	public enum TMessageCenterItem1ViewType {
		ETypeSession, // for session activity
		ETypeItem, // for item
	}
	
	/**
	 * Records the last mode passed to setViewType. updateView itself reads only its argument.
	 */
	TMessageCenterItem1ViewType mItemType;
	
	void setViewType(TMessageCenterItem1ViewType type) {
		mItemType = type;
		updateView(mItemType);
	}
	
	// switch the view type between item and session view.
	void updateView(TMessageCenterItem1ViewType type) {
		if (type == TMessageCenterItem1ViewType.ETypeSession) {
			if (mType != null)
				mType.setVisibility(View.GONE);
			if (mStatus != null)
				mStatus.setVisibility(View.VISIBLE);
		} else {
			if (mStatus != null)
				mStatus.setVisibility(View.GONE);
			if (mSelect != null)
				mSelect.setVisibility(View.GONE);
		}
	}
	
	boolean itemIsSelect() {
		return mItemSelect;
	}
	
	View getSelectView() { return mSelect; }
	
	public URLSpan[] getUrlSpan() {
		if (mContent == null) return null;
		return mContent.getUrls();
	}
	
	/**
	 * Returns true only when content exists and getUrls yields at least one span. getUrlSpan
	 * returns the same array to the activity's link action.
	 */
	boolean isUriLink() {
		boolean result = true;
		if (mContent == null) result = false;
		else {
			URLSpan [] span = mContent.getUrls();
			if (span == null || span.length <= 0) {
				result = false;
			}
		}
		return result;
	}
	
	public long getTimeStamp() { return mTimeStamp; }
	
	/**
	 * Bold is applied only when the flag equals MESSAGE_STATUS_UNREAD. Any other value resets the
	 * typeface to Typeface.DEFAULT, so a view that showed unread text earlier does not stay bold.
	 */
	void setContent(String content, int bold) {
		if (mContent != null) {
			mContent.setText(content);

			if (MESSAGE_STATUS_UNREAD == bold) {
				mContent.setTypeface(mContent.getTypeface(), Typeface.BOLD);
			} else {
				mContent.setTypeface(Typeface.DEFAULT);
			}
		}
	}
	
	public String getContent() {
		return (mContent != null ? mContent.getText().toString() : null);
	}
	
	void setItemID(long id) {
		mItemID = id;
	}
	
	/**
	 * When the selection icon is hidden or missing, the call is ignored and mItemSelect keeps its
	 * old value.
	 */
	void setSelect(boolean select) {
		if (mSelect != null && mSelect.getVisibility() == View.VISIBLE) {
			mItemSelect = select;
			if (mItemSelect) {
				mSelect.setImageDrawable(mResources.getDrawable(R.drawable.file_select));
			} else {
				mSelect.setImageDrawable(mResources.getDrawable(R.drawable.file_un_select));
			}
			this.invalidate();
		}
	}
	
	/**
	 * Changes the icon only while the status icon is visible. In item mode, updateView hides it,
	 * so the call has no effect there. Read and system share one drawable.
	 */
	void setStatusIcon(int id, TMessageCenterIconType iconType) {
		if (mStatus != null
				&& mStatus.getVisibility() == View.VISIBLE) {
			switch (iconType) {
			case EIconRead:
			case EIconSystem:
				mStatus.setImageDrawable(getContext().getResources()
					.getDrawable(R.drawable.read));
				break;
			case EIconUnread:
				mStatus.setImageDrawable(getContext().getResources()
							.getDrawable(R.drawable.unread));
				break;
			case EIconFavorite:
				mStatus.setImageDrawable(getContext().getResources()
							.getDrawable(R.drawable.favorite));
				break;
			default:
				break;
			}
		}
	}
	
	void setTitle(String title) {
		if (mTitle != null) {
			mTitle.setText(title);
		}
	}
	
	/*
	 * change the view color according the msg orientaion
	 */
	void setViewOriention(int orientaion) {
		if (mTitle != null) {
			if (orientaion == MESSAGE_ORIENT_COME) {
                mTitle.setTextColor(Color.RED);
			} else {
                mTitle.setTextColor(Color.BLUE);
			}
		}
	}
	
	/**
	 * The saved inflate-time content colours are restored first, so grey from an earlier offline
	 * message does not carry over. A type matching none of the constants leaves the type icon as
	 * it was.
	 */
	void setType(int type) {
		if (mType != null) {
			if (mContent != null && mContentColors != null) {
				mContent.setTextColor(mContentColors);
			}
			if (type == MESSAGE_IM) {
				mType.setVisibility(View.GONE);
			} else if (type == MESSAGE_SMS) {
				mType.setVisibility(View.VISIBLE);
				mType.setImageDrawable(
					mResources.getDrawable(R.drawable.sms));
			} else if (type == MESSAGE_FAILED) {
				mType.setVisibility(View.VISIBLE);
				mType.setImageDrawable(
					mResources.getDrawable(R.drawable.send_failed));
			} else if (type == MESSAGE_OFF_LINE) {
				mType.setVisibility(View.VISIBLE);
				mType.setImageDrawable(
					mResources.getDrawable(R.drawable.offline_msg));
				// Only the offline type greys the content; the other types keep the inflated text
				// colour.
				mContent.setTextColor(Color.GRAY);
			}
		}
	}
	
	/**
	 * The raw timestamp is kept for getTimeStamp even when the layout has no time view. The shown
	 * text comes from MessageCenterUtil.changeTime for the given adapter type.
	 */
	void setTime(long time, TCursorAdapterType type) {
		mTimeStamp = time;
		if (mTime != null) {
			mTime.setText(MessageCenterUtil.changeTime(time, type));
		}
	}
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		mStatus = (ImageView)findViewById(R.id.message_status);
		mStatus.setImageDrawable(mResources.getDrawable(R.drawable.read));
		mTitle = (TextView)findViewById(R.id.message_title);
		mType = (ImageView)findViewById(R.id.message_type);
		
		mTime = (TextView)findViewById(R.id.message_time);
		mContent = (TextView)findViewById(R.id.message_content);
		if (mContent != null) {
			// Saves the layout's original content colours so setType can restore them later.
			mContentColors = mContent.getTextColors();
		}
		
		mSelect = (ImageView)findViewById(R.id.message_select);
	}
	
	public long viewID() {
		return mItemID;
	}
	

}
