/*
 * Wraps the tab strip, found by id once inflated, and after drawing its children paints a bottom
 * bar drawable across its full width at the bottom edge. The bar copies the strip's drawable state
 * on every draw, so it follows the strip's focused and pressed states.
 */
package com.netease.rpmms.im.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.netease.rpmms16.R;

public class RPMMSTabWidgetContainer extends LinearLayout {

    private RPMMSTabWidget mTabWidget;
    private Drawable mBottomStrip;
    private Context mContext;

    public RPMMSTabWidgetContainer(Context context) {

        super(context);
    }

    public RPMMSTabWidgetContainer(Context context, AttributeSet attrs) {

        super(context, attrs);
        this.mContext = context;
    }

    @Override
    protected void onFinishInflate() {
        mTabWidget = (RPMMSTabWidget) this.findViewById(R.id.tabwidget);
        mBottomStrip = mContext.getResources().getDrawable(R.drawable.tab_bottom_bar);
    }

    @Override
    public void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        mBottomStrip.setState(mTabWidget.getDrawableState());
        // The bar's height is the drawable's intrinsic height.
        mBottomStrip.setBounds(0, getHeight() - mBottomStrip.getIntrinsicHeight(),
                getWidth(),
                getHeight());
        mBottomStrip.draw(canvas);
    }
}
