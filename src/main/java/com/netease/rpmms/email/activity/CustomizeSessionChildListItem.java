/*
 * A message list row that handles taps on its checkbox and star areas itself. A tap toggles
 * mSelected or mFavorite and reports the new value to the adapter set by bindViewInit. The left
 * and right edges of those areas are measured from the child views on the first touch after each
 * bind and widened by a density-scaled pad. Touches the row does not claim go on to
 * RelativeLayout's own handling.
 */
package com.netease.rpmms.email.activity;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

import com.netease.rpmms16.R;

public class CustomizeSessionChildListItem extends RelativeLayout
{
	public CustomizeSessionChildListItem(Context context) 
	{
		super(context);
	}
	public CustomizeSessionChildListItem(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
	}
	public CustomizeSessionChildListItem(Context context, AttributeSet attrs, int defStyle) 
	{
		super(context, attrs, defStyle);
	}
	
	/**
	 * Pads in density-independent pixels, converted to pixels on first touch.
	 */
	private static final float CHECKMARK_PAD = 10.0F;
	private static final float STAR_PAD = 10.0F;
	private CustomizeSessionMessagesList.SessionsListAdapter mAdapter;
	
	public long mMessageId;
	public String mSessionSubject;
	public String mName;
	public String mSubject;	
	public String mTime;
	public boolean mRead;
	public boolean mFavorite;
	public boolean mSelected;
	private boolean mDownEvent;
	private int mCheckLeft;
	private int mStarLeft;
	private int mStarRight;
	/**
	 * Cleared on every bind, so a recycled row measures its child views again on its next touch.
	 */
	private boolean mCachedViewPositions;
	private boolean mAllowBatch;
	public long mAccountId;
	public long mMailboxId;
	
	public void bindViewInit(CustomizeSessionMessagesList.SessionsListAdapter adapter, boolean allowBatch)
    {
		mAdapter = adapter;
        mAllowBatch = allowBatch;
        mCachedViewPositions = false;
    }
    
    @Override
	public boolean onTouchEvent(MotionEvent event) 
	{
        boolean res = false;
    	int x = (int) event.getX();
    	int y = (int) event.getY();
    	
    	if (!mCachedViewPositions) 
		{
    		final float density = getContext().getResources().getDisplayMetrics().density;
    		// Rounds dp to pixels: at density 1.5, 10 * 1.5 + 0.5 = 15.5, truncated to 15.
    		final int checkPad = (int) (CHECKMARK_PAD * density + 0.5);
    		final int starPad = (int) (STAR_PAD * density + 0.5);
    		mCheckLeft = findViewById(R.id.selected).getLeft() - checkPad;
    		mStarLeft = findViewById(R.id.favorite).getLeft() - starPad;
    		mStarRight = findViewById(R.id.favorite).getRight() + starPad;
    		mCachedViewPositions = true;
    	}
    	
    	switch (event.getAction()) 
		{
	    	case MotionEvent.ACTION_DOWN:
	    		mDownEvent = true;
	    		if (y >= 0) 
				{
	    			// A press is claimed only in batch mode and only right of the padded star's
	    			// left edge.
	    			if (mAllowBatch && x > mStarLeft) 
					{
	    				res = true;
	    			} 
					else 
					{
	    				res = false;
	    			}
	    		}
	    		break;

	    	case MotionEvent.ACTION_UP:
	    		if (mDownEvent && y >= 0) 
				{
	    			// The checkbox test runs first. The star toggles only for releases that fail
	    			// it and fall strictly between the padded star edges.
	    			if (mAllowBatch && x > mCheckLeft) 
					{
	    				mSelected = !mSelected;
	    				mAdapter.updateSelected(this, mSelected);
	    				res = true;
	    			} 
					else if (x > mStarLeft && x < mStarRight) 
					{
	    				mFavorite = !mFavorite;
	    				mAdapter.updateFavorite(this, mFavorite);
	    				res = true;
	    			} 
					else 
					{
	    				res = false;
	    			}
	    		} 
				else 
				{
	    			res = false;
	    		}
	    		break;
	    		
	    	case MotionEvent.ACTION_CANCEL:
	    		// mDownEvent is cleared only on cancel, not on release.
	    		mDownEvent = false;
	    		res = false;
	    		break;
	    	default:
	            res = false;
	    		break;
    	}
    	
    	// A handled touch redraws the row; anything else goes to the superclass.
    	if (res) 
		{
    		postInvalidate();
    	} 
		else 
		{
    		res = super.onTouchEvent(event);
    	}
        return res;
    }
}
