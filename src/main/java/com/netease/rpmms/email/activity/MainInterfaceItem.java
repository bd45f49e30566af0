/*
 * An ImageView that paints a frame drawable over its image, and optionally an overlay drawable
 * pinned to the bottom-right corner. The frame is loaded once in the constructor and follows the
 * view's pressed or focused state through drawableStateChanged. Both drawables get their bounds
 * lazily in onDraw from the cached mFrameBounds rectangle. setOverlay empties that rectangle so
 * the next draw recomputes it.
 */
package com.netease.rpmms.email.activity;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

import com.netease.rpmms16.R;

public class MainInterfaceItem extends ImageView {
    private Rect mFrameBounds = new Rect();
    private Drawable mFrame;
    private Drawable mOverlay;

    public MainInterfaceItem(Context context) {
        this(context,null);
    }
    
    public MainInterfaceItem(Context context, AttributeSet attrs) {
        this(context,attrs,0);
    }
    
    public MainInterfaceItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mFrame = getResources().getDrawable(R.drawable.frame_gallery_preview);
        // Registering the view as callback lets the frame's invalidations reach this view;
        // verifyDrawable below accepts it so they cause a redraw.
        mFrame.setCallback(this);
    }
    
    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        if (mFrame != null) {
            int state[] = getDrawableState();
            mFrame.setState(state);
        }
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Rect bounds = mFrameBounds;
        // Bounds are computed only while the cached rectangle is empty, so they stay at the first
        // drawn size until setOverlay empties them.
        if (bounds.isEmpty()) {
            int w = getWidth();
            int h = getHeight();
            Log.v("ljb", "w is: " + w + " h is:" + h);
            bounds.set(0, 0, w, h);
            mFrame.setBounds(bounds);
            if (mOverlay != null) {
                // Anchors the overlay at its intrinsic size in the bottom-right corner, e.g. view
                // 100x80 and overlay 20x16 gives bounds (80,64,100,80).
                mOverlay.setBounds(w - mOverlay.getIntrinsicWidth(), h - mOverlay.getIntrinsicHeight(), w, h);
            }
        }
        // Drawn after super.onDraw so the frame lies on top of the image.
        mFrame.draw(canvas);
        // draw overlay
        if (mOverlay != null) {
            mOverlay.draw(canvas);
        }
        
    }
    
    public void setOverlay(int resId) {
        // A non-negative id loads a new overlay and forces bounds recomputation for its size; a
        // negative id removes the overlay.
        if (resId >= 0) {
            mOverlay = getResources().getDrawable(resId);
            mFrameBounds.setEmpty();
        } else {
            mOverlay = null;
        }
    }
    
    @Override
    protected boolean verifyDrawable(Drawable who) {
        return super.verifyDrawable(who) || (who == mFrame) || (who == mOverlay);
    }

}
