/*
 * A list row that turns taps into selection and favorite toggles and reports each change to the
 * SessionsListAdapter bound through bindViewInit. On the first touch after binding, it measures
 * child views once to get horizontal hit boundaries. A DOWN inside a zone claims the gesture, and
 * the matching UP flips mSelected or mFavorite and calls the adapter.
 */
package com.netease.rpmms.email.activity;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

import com.netease.rpmms16.R;

public class CustomizeSessionGroupListItem extends RelativeLayout {

    /**
     * Padding values in dp, scaled by screen density when the hit zones are cached.
     */
    private static final float CHECKEXPAND_PAD = 10.0f;
	private static final float CHECKMARK_PAD = 10.0f;

	public CustomizeSessionGroupListItem(Context context) {
        super(context);
    }

    public CustomizeSessionGroupListItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomizeSessionGroupListItem(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);
    }
    /*
     * Data received from the
     * CustomizeSessionMessagesList.SessionsListAdapter
     */
    public long mAccountKey;
    public long mMailBoxId;
    public long mMessageId;
    public int mPosition;
    public boolean mSelected;
    public boolean mFavorite;
    public int mChildrenCount;    
    public String mName;
    public CustomizeSessionMessagesList.SessionsListAdapter mAdapter;
    /**
     * False until the first touch measures the hit zones; bindViewInit sets it back to false so
     * the next touch measures again.
     */
    private boolean mCachedViewPositions;                                           
    private int mCheckLeft;
	private int mStarLeft;
	private int mStarRight;
	private boolean mAllowBatch;
	
	// Did we get our DOWN event?
	private boolean mDownEvent;
    /*
     * Binds the adapter and resets the cached view positions
     */
    public void bindViewInit(CustomizeSessionMessagesList.SessionsListAdapter adapter, boolean allowBatch) {
    	mAdapter = adapter;
        mAllowBatch = allowBatch;
        mCachedViewPositions = false;
    }
    //overrides the onTouchEvent method of the parent class
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int touchX;
        int touchY;
        boolean handled = false;
        // Grab X and Y position of the touch
        touchX = (int) event.getX();
        touchY = (int) event.getY();

        // Children are measured here rather than at bind time, so their positions come from a
        // laid-out row. With density 1.5, 10 * 1.5 + 0.5 = 15.5 truncates to 15 pixels, so a
        // selected view whose left is 300 gives mCheckLeft = 285.
        if (!mCachedViewPositions) {
            float density = getContext().getResources().getDisplayMetrics().density;
            int checkExpandPadding = (int)(CHECKEXPAND_PAD * density + 0.5);
            mCheckLeft = (findViewById(R.id.selected)).getLeft() - (int)(CHECKMARK_PAD * density + 0.5);
            mCachedViewPositions = true;
            int countAndFavoritesLeft =  (findViewById(R.id.count_fav_layout)).getLeft();
            // The favorite view's bounds are shifted by count_fav_layout's left so they can be
            // compared with touch X in this row's coordinates.
            mStarLeft = ((findViewById(R.id.favorite)).getLeft() - checkExpandPadding) + countAndFavoritesLeft;
            mStarRight = ((findViewById(R.id.favorite)).getRight() + checkExpandPadding) + countAndFavoritesLeft;
        }

        switch (event.getAction()) {
            // case ACTION_DOWN:
            case 0:
            	mDownEvent = true;
                // Touches above the row's top edge are not claimed.
                if (touchY < 0) break;
                // L/R calculated above
                if (touchX > mCheckLeft) {
                    handled = true;
                }
                else if ((mChildrenCount == 1 ) &&
                		(touchX > mStarLeft ) &&
                		(touchX < mStarRight )) {
                	handled = true;
                }
                break;
            // case ACTION_UP:
            case 1:
            	if (!mDownEvent || (touchY < 0)) {
            		break;
            	}
                if (touchX > mCheckLeft) {
                    mSelected = !mSelected;
                    mAdapter.updateSelected(this, mSelected);
                    handled = true;
                } 
            	/*
            	 * the favorite button only responds
            	 * when there is a single message
            	 */
                else if ((mChildrenCount == 1 ) &&
                		(touchX > mStarLeft ) &&
                		(touchX < mStarRight )){
                	Log.v("djdfdadfj","enter into touchX>mStarLeft");
					mFavorite = !mFavorite;
					mAdapter.updateFavorite(this, mFavorite);
					handled = true;
                }
                break;
            // case ACTION_CANCEL:
            case 3:
            	mDownEvent = false;
            	break;
        }

        // A claimed event still goes to the parent handler, but this method returns true whatever
        // the parent returns.
        if (handled) {
            postInvalidate();
            super.onTouchEvent(event);
        } else {
            handled = super.onTouchEvent(event);
        }
        return handled;
    }
}
