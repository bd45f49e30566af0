/*
 * A tab header view with an icon, a title and a close icon, whose child views are looked up by id
 * once inflation ends. Because those fields are only set in onFinishInflate, the setters and flash
 * methods rely on that having run first. A click on the close icon is passed on to the registered
 * listener with this indicator as its argument. getTag is overridden to return the string stored
 * by setTag(String), not View's object tag.
 */
package com.netease.rpmms.im.app;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.netease.rpmms16.R;

public class TabIndicator extends RelativeLayout implements View.OnClickListener {
    private String mTag;
    private ImageView icon;
    private TextView title;
    private ImageView closeIcon;

    RPMMSTabWidget.OnTabEventListener mTabEventListener;

    public TabIndicator(Context context) {
        super(context);
    }

    public TabIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TabIndicator(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Each call flips the icon between visible and invisible, so repeated calls make it blink;
     * INVISIBLE keeps its layout space, so the title does not shift.
     */
    public void flashIcon() {
        if (this.icon.getVisibility() == View.VISIBLE) {
            this.icon.setVisibility(View.INVISIBLE);
        } else {
            this.icon.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public String getTag() {
        return mTag;
    }

    public void onClick(View v) {
        // Only the close icon is given this listener, but the check keeps other views from
        // triggering a close.
        if (v.equals(closeIcon)) {
            if (mTabEventListener != null) {
                mTabEventListener.onCloseTabClicked(this);
            }
        }
    }

    @Override
    protected void onFinishInflate() {
        icon = (ImageView) findViewById(R.id.icon);
        title = (TextView) findViewById(R.id.title);
        closeIcon = (ImageView) findViewById(R.id.closeIcon);
        this.setFocusable(true);
        this.setFocusableInTouchMode(true);
        closeIcon.setOnClickListener(this);
    }

    protected void setCloseIconVisible(boolean visible) {
        if (visible) {
            closeIcon.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the close icon's space, so the tab width stays the
            // same.
            closeIcon.setVisibility(View.INVISIBLE);
        }
        invalidate();
    }

    public void setIcon(int iconId) {
        // Negative ids are ignored and the previous image stays; zero still passes this check.
        if (iconId >= 0) {
            icon.setImageResource(iconId);
            icon.setVisibility(View.VISIBLE);
            invalidate();
        }
    }

    public void setOnTabChangeListener(RPMMSTabWidget.OnTabEventListener tabEventListener) {
        mTabEventListener = tabEventListener;
    }

    /**
     * This String overload sets mTag; a call to setTag(Object) still goes to View's own tag and is
     * not returned by getTag.
     */
    public void setTag(String tag) {
        mTag = tag;
    }

    public void setTitle(int titleId) {
        title.setText(titleId);
        invalidate();
    }

    public void setTitle(CharSequence titleText) {
        title.setText(titleText);
        invalidate();
    }

    /**
     * Ends a blink by forcing the icon visible, whichever state flashIcon left it in.
     */
    public void stopFlashIcon() {
        this.icon.setVisibility(View.VISIBLE);
    }

}
