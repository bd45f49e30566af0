/*
 * Lays out tab views in a horizontal strip where each tab fills one equal slot, measured width
 * divided by the maximum visible count, and lets the user drag or fling the strip sideways by
 * shifting every child's position. Gestures flow from onTouchEvent into a GestureDetector; drags
 * call trackMotionScroll directly, while flings and programmatic moves run through FlingRunnable,
 * which steps a Scroller once per posted frame. When movement ends, onFinishedMovement snaps the
 * strip so a whole tab is centered. Selecting a tab deselects the old one, notifies the
 * OnTabEventListener, centers the tab and gives it focus.
 */
package com.netease.rpmms.im.app;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.GestureDetector;
import android.view.HapticFeedbackConstants;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.Scroller;

public class RPMMSTabWidget extends LinearLayout implements View.OnFocusChangeListener,
        GestureDetector.OnGestureListener, View.OnCreateContextMenuListener {

    public static final int TAB_INDICATOR_MODE_ENABLE_CLOSE_TAB = 0;
    public static final int TAB_INDICATOR_MODE_DISABLE_CLOSE_TAB = 1;
    private static final String TAG = "RPMMSTabWidget";

    /**
     * Callbacks for the owner of the strip; a getTabContextMenuResId result of zero or less means
     * no context menu is built on long press.
     */
    public interface OnTabEventListener {
        void onCloseTabClicked(View tab);

        void onTabSelectionChanged(int tabIndex, boolean clicked);

        int getTabContextMenuResId();

        boolean onTabContextMenuItemClick(android.view.MenuItem item, View v);
    }

    /**
     * Index of the selected child, or -1 when none; addView and removeTab adjust it so it keeps
     * pointing at the same view.
     */
    private int mSelectedTab = -1;
    private int mMaxVisibleCount = 3;
    /**
     * Cached slot width; 0 means not yet computed, and setMaxVisibleCount resets it to 0.
     */
    private int mChildItemWidth = 0;
    private int mSpacing = 0;
    /**
     * Index of the first fully visible tab, written when movement snaps and read by FlingRunnable.
     */
    int mFirstPosition = 0;
    /**
     * Set by trackMotionScroll when a step hits a scroll limit; FlingRunnable clears it before
     * each step and ends the fling when it is set.
     */
    private boolean mShouldStopFling;
    private FlingRunnable mFlingRunnable = new FlingRunnable();
    private OnTabEventListener mOnTabEventListener;
    private GestureDetector mGestureDetector;
    private Context mContext;
    /**
     * Child index under the last down event, -1 if the touch missed every tab; read by the tap,
     * long press and context menu handlers.
     */
    private int mDownTouchPosition;
    private View mDownTouchView;
    private boolean mIsFirstScroll;

    /**
     * Duration of the scroll animation.
     */
    private int mAnimationDuration = 600;

    /**
     * Tab indicator mode
     */
    int mTabIndicatorMode = TAB_INDICATOR_MODE_ENABLE_CLOSE_TAB;

    private int mGravity;

    /**
     * Routes every item of the inflated context menu to the listener together with the
     * long-pressed tab; if that index no longer names a child, the click is left unhandled.
     */
    MenuItem.OnMenuItemClickListener mOnTabHostMenuItemClickListener = new MenuItem.OnMenuItemClickListener() {

        @Override
        public boolean onMenuItemClick(MenuItem item) {
            if (mOnTabEventListener != null && mDownTouchPosition >= 0
                    && mDownTouchPosition < getChildCount()) {
                return mOnTabEventListener
                        .onTabContextMenuItemClick(item,
                                getChildAt(mDownTouchPosition));
            }
            return false;
        }

    };

    public RPMMSTabWidget(Context context) {
        this(context, null);
    }

    public RPMMSTabWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.mContext = context;
        initTabWidget();
    }

    /**
     * Returns the child to center so the selected tab is visible while the strip stays filled. The
     * first visible tab is the selected index minus half the visible count, clamped to 0 through
     * count minus visible count, and the center is that plus half. Example with 3 visible and 5
     * tabs, selecting tab 4: 4-1=3 clamps to 2, so tab 3 is centered and tabs 2 to 4 show. When
     * all tabs fit, the middle child count/2 is returned.
     */
    private int calculateCenteredTab() {
        int center = -1;

        if (mSelectedTab < 0) {
            center = -1;
        } else {
            int centerOfTabs = mSelectedTab - mMaxVisibleCount / 2;
            // Limit to valid bounds
            if (centerOfTabs < 0) {
                centerOfTabs = 0;
            } else if (centerOfTabs > getChildCount() - mMaxVisibleCount) {
                centerOfTabs = getChildCount() - mMaxVisibleCount;
            }
            if (getChildCount() <= mMaxVisibleCount) {
                center = getChildCount() / 2;
            } else {
                center = centerOfTabs + mMaxVisibleCount / 2;
            }
        }
        return center;
    }

    @Override
    public void childDrawableStateChanged(View child) {
        if (mSelectedTab >= 0 && child == getChildAt(mSelectedTab)) {
            // Redraw when the selected tab's state changes
            invalidate();
        }
        super.childDrawableStateChanged(child);
    }

    private void dispatchUnpress() {
        // Clears the pressed state of every tab and of the strip itself once a gesture ends.
        for (int i = getChildCount() - 1; i >= 0; i--) {
            getChildAt(i).setPressed(false);
        }
        setPressed(false);
    }

    /**
     * Puts child i at slot width times i, full widget height, which also discards any drag offset;
     * with 160-pixel slots child 2 spans 320 to 480.
     */
    private void doLayout() {
        for (int i = 0; i < getChildCount(); ++i) {
            View child = getChildAt(i);
            int childLeft = getChildItemWidth() * i;
            if (getChildCount() > 1)
                childLeft += mSpacing;

            child.layout(childLeft, 0,
                    childLeft + getChildItemWidth(), getHeight());
        }
        invalidate();
    }

    /**
     * Both neighbour lookups return -1 at the ends of the strip or for an out-of-range index,
     * which callers treat as no neighbour.
     */
    private int findNextTab(int tab) {
        if (tab < getChildCount() - 1 && tab >= 0) {
            return tab + 1;
        }
        return -1;
    }

    private int findPreviousTab(int tab) {
        if (tab > 0 && tab < getChildCount()) {
            return tab - 1;
        }
        return -1;
    }

    /**
     * Moves the selection one tab right; nothing happens on the last tab or when nothing is
     * selected.
     */
    protected void focusNextTab() {
        int nextTab = findNextTab(mSelectedTab);

        if (nextTab != -1) {
            setCurrentTab(nextTab);
        }
    }

    protected void focusPreviousTab() {

        int nextTab = findPreviousTab(mSelectedTab);

        if (nextTab != -1) {
            setCurrentTab(nextTab);
        }
    }

    /**
     * Horizontal center of the content area inside the padding; before the first layout the width
     * is 0, so the width derived by measuredWidth is used instead.
     */
    private int getCenterOfTabWidget() {
        int centerOfTabs = 0;
        int width = getWidth();
        if (width == 0)
            width = measuredWidth();
        centerOfTabs = (width - getPaddingLeft() - getPaddingRight()) / 2 + getPaddingLeft();

        return centerOfTabs;
    }

    private int getCenterOfView(View child) {
        return (int) (child.getLeft() + child.getWidth() / 2);
    }

    /**
     * Computed lazily because the width is unknown until measured; for example 480 pixels over 3
     * visible slots gives 160.
     */
    private int getChildItemWidth() {
        if (mChildItemWidth <= 0) {
            mChildItemWidth = measuredWidth() / mMaxVisibleCount;
        }

        return mChildItemWidth;
    }

    /**
     * Clamps a drag step so the extreme tab's center never passes the widget center: the last tab
     * when moving left, the first when moving right. It returns 0 once that center is already
     * there, otherwise the smaller of the requested move and the remaining gap. Example: widget
     * center 150, last tab center 180, deltaX -50 gives max(-30, -50) = -30. Needs at least one
     * child.
     */
    private int getLimitedMotionScrollAmount(boolean motionToLeft, int deltaX) {
        int extremeItemPosition = motionToLeft ? getChildCount() - 1 : 0;
        int left = getChildAt(0).getLeft();
        int right = getChildAt(getChildCount() - 1).getRight();

        // Moving right while the strip is scrolled and its right edge sits inside the visible
        // span, the limit uses the tab half a page from the end, so the move stops once the right
        // edge fills the span again.
        if (!motionToLeft) {
            if (left < 0 && right < getChildItemWidth() * mMaxVisibleCount) {
                extremeItemPosition = getChildCount() - 1 - mMaxVisibleCount / 2;
            }
        }

        View extremeChild = getChildAt(extremeItemPosition);
        if (extremeChild != null) {
            int extremeChildCenter = getCenterOfView(extremeChild);
            int widgetCenter = getCenterOfTabWidget();

            if (motionToLeft) {
                if (extremeChildCenter <= widgetCenter) {
                    return 0;
                }
            } else {
                if (extremeChildCenter >= widgetCenter) {
                    return 0;
                }
            }
            int centerDifference = widgetCenter - extremeChildCenter;

            return motionToLeft ? Math.max(centerDifference, deltaX)
                    : Math.min(centerDifference, deltaX);
        }
        return deltaX;
    }

    private void initTabWidget() {
        // TabWidget is horizontal
        setOrientation(HORIZONTAL);
        setFocusable(true);
        setFocusableInTouchMode(true);
        setOnFocusChangeListener(this);

        mGestureDetector = new GestureDetector(mContext, this);
        // Long press must be enabled so onLongPress fires and opens the context menu registered
        // below.
        mGestureDetector.setIsLongpressEnabled(true);
        setOnCreateContextMenuListener(this);

    }

    /**
     * Uses the measured width if it is set and at least one page of cached slots wide. Otherwise
     * it takes the parent's width, or the display width if the parent has none yet, and subtracts
     * the width of every sibling, measuring siblings that have no width yet. This needs the parent
     * to be a ViewGroup and, in the display fallback, the context to be an Activity.
     */
    private int measuredWidth() {
        final int mWidth = getMeasuredWidth();

        if (mWidth > 0 && mWidth >= mChildItemWidth * mMaxVisibleCount) {
            return mWidth;
        }

        ViewGroup parentView = (ViewGroup) getParent();
        int winWidth = parentView.getWidth();
        if (!(winWidth > 0)) {
            WindowManager windowManager = ((Activity) mContext)
                    .getWindowManager();
            winWidth = windowManager.getDefaultDisplay().getWidth();
        }
        int count = parentView.getChildCount();
        View child = null;
        int childWidth = 0;
        for (int i = 0; i < count; ++i) {
            child = parentView.getChildAt(i);
            if (child.equals(this))
                continue;
            childWidth = child.getWidth();
            if (childWidth > 0)
                winWidth -= childWidth;
            else {
                child.measure(0, 0);
                winWidth -= child.getMeasuredWidth();
            }
        }
        return winWidth;
    }

    /**
     * Shifts every child by the same amount; this is how the strip scrolls, so the children's left
     * edges are the scroll state.
     */
    private void offsetChildrenLeftAndRight(int offset) {
        for (int i = getChildCount() - 1; i >= 0; i--) {
            getChildAt(i).offsetLeftAndRight(offset);
        }
    }

    @Override
    public boolean onDown(MotionEvent e) {
        // A new touch cancels any running fling without snapping, since this gesture ends in its
        // own snap.
        mFlingRunnable.stop(false);

        final int touchX = (int) e.getX();
        final int touchY = (int) e.getY();

        mDownTouchPosition = pointToPosition(touchX, touchY);

        mIsFirstScroll = true;

        // Returning true makes the detector report the rest of the gesture.
        return true;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
            float velocityY) {
        // The velocity is negated so FlingRunnable's per-frame delta, last x minus current x,
        // moves tabs the same way as the finger.
        mFlingRunnable.startUsingVelocity((int) -velocityX);
        return true;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // A tab gaining focus becomes selected; the focus change that setCurrentTab itself
        // triggers stops there because the index already matches.
        if (hasFocus) {

            for (int i = 0; i < getChildCount(); i++) {
                if (getChildAt(i) == v) {
                    setCurrentTab(i);
                    break;
                }
            }
        }
    }

    /**
     * LinearLayout's layout pass puts children back at their slots, which would drop the scroll;
     * the first child's offset is measured before and after and the difference is applied to all
     * children so the scroll position survives.
     */
    protected void onLayout(boolean changed, int l, int t, int r, int b) {

        if (getChildCount() > 0) {
            // compute the change and apply it to the child
            int extra = getChildAt(0).getLeft() - getLeft();
            super.onLayout(changed, l, t, r, b);

            int extraChange = getChildAt(0).getLeft() - getLeft();
            if (extraChange != extra) {
                int change = extra - extraChange;
                offsetChildrenLeftAndRight(change);
            }
        } else {
            super.onLayout(changed, l, t, r, b);
        }
    }

    @Override
    public void onLongPress(MotionEvent e) {
        // performLongClick shows the context menu built in onCreateContextMenu; a long press
        // outside every tab does nothing.
        if (mDownTouchPosition >= 0) {
            performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
            performLongClick();
        }
    }

    /*
     * Handles horizontal scrolling of the tabs.
     */
    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
            float distanceY) {
        final ViewParent parent = this.getParent();
        // Keeps the parent from taking over the gesture while the strip is dragged horizontally.
        parent.requestDisallowInterceptTouchEvent(true);

        int x = (int) distanceX;
        // distanceX is previous x minus current x, so it is negated: a finger moving right by 10
        // gives distanceX -10 and shifts the tabs 10 to the right.
        trackMotionScroll(x * (-1));
        mIsFirstScroll = false;
        return true;
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        // A tap on a tab selects it; a tap between tabs is not consumed.
        if (mDownTouchPosition >= 0) {
            setCurrentTab(mDownTouchPosition);
            return true;
        }
        return false;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        boolean handled;
        int count = getChildCount();
        final int action = motionEvent.getAction();
        // With fewer tabs than slots there is nothing to scroll, so moves are swallowed before the
        // detector; down and up still pass through so taps work.
        if (count < mMaxVisibleCount && action == MotionEvent.ACTION_MOVE) {
            handled = true;
        } else {
            handled = mGestureDetector.onTouchEvent(motionEvent);

            // Up and cancel are handled after the detector, so a fling started by this up event is
            // already running when onUp checks the scroller.
            if (action == MotionEvent.ACTION_UP) {

                onUp();
            }

            else if (action == MotionEvent.ACTION_CANCEL) {
                onCancel();
            }
        }

        return handled;
    }

    void onCancel() {
        onUp();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
            ContextMenu.ContextMenuInfo menuInfo) {
        if (mOnTabEventListener != null) {
            int menuResId = mOnTabEventListener.getTabContextMenuResId();
            // Each inflated item gets the shared click listener so a choice reaches
            // onTabContextMenuItemClick.
            if (menuResId > 0) {
                MenuInflater inflater = ((Activity) mContext).getMenuInflater();
                inflater.inflate(menuResId, menu);
                for (int i = 0; i < menu.size(); i++) {
                    menu.getItem(i).setOnMenuItemClickListener(
                            mOnTabHostMenuItemClickListener);
                }
            }
        }
    }

    void onUp() {
        // Snaps only when no fling is running; a running fling snaps itself when it ends through
        // endFling(true).
        if (mFlingRunnable.mScroller.isFinished()) {
            onFinishedMovement();
        }

        dispatchUnpress();
    }

    /**
     * Inserts a tab sized to one slot at index, or appends it when index is out of range. If it
     * lands at or before the selected index, that index grows by one so it still names the same
     * view: selected 2, insert at 1, selected becomes 3.
     */
    protected void addView(View child, int index, OnTabEventListener listener,
            boolean performLayout) {
        LayoutParams lp = new LinearLayout.LayoutParams(getChildItemWidth(),
                LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, 0, 0, 0);
        child.setLayoutParams(lp);

        if (index >= 0 && index < getChildCount()) {
            addView(child, index, child.getLayoutParams());
        } else {
            addView(child, child.getLayoutParams());
        }
        if (index >= 0 && index <= mSelectedTab) {
            mSelectedTab++;
        }

        if (performLayout) {
            doLayout();
        }
        invalidate();
        // Tabs take focus so onFocusChange can select a tab reached by keys or touch.
        child.setFocusable(true);
        child.setFocusableInTouchMode(true);
        child.setOnFocusChangeListener(this);

        if (child instanceof TabIndicator && listener != null) {
            ((TabIndicator) child).setOnTabChangeListener(listener);
        }
    }

    /**
     * Removing the selected tab moves selection to the previous tab, or to the next one if it was
     * first. The chosen view is held before removal, the strip is relaid and shifted so the first
     * tab starts at 0, and the view's new index is looked up, since removing an earlier tab shifts
     * it down. Selection is forced with clicked true so the listener hears of it even if the index
     * is unchanged. Removing the only tab leaves nothing selected.
     */
    protected void removeTab(int index) {
        if (index == mSelectedTab) {
            // The selected tab is removed,we should change the current
            // selected tab
            mSelectedTab = findPreviousTab(mSelectedTab);
            if (mSelectedTab == -1) {
                mSelectedTab = findNextTab(index);
            }
        }

        // Remove the tab and set current tab

        if (mSelectedTab != -1) {
            final View view = getChildAt(mSelectedTab);
            removeViewAt(index);

            // Sometimes the ChildLeft is negative.
            // So need to offset here, or else there will be an empty block
            // left.
            doLayout();
            offsetChildrenLeftAndRight(-getChildAt(0).getLeft());

            mSelectedTab = indexOfChild(view);
            setCurrentTab(mSelectedTab, true);
        } else {
            removeViewAt(index);
        }

    }

    /**
     * Ignores out-of-range indexes, and the current tab unless clicked is true. mSelectedTab is
     * updated before requestFocus, so the focus callback this triggers finds the index unchanged
     * and returns. The listener is called without a null check, so one must be set before any tab
     * is selected.
     */
    private void setCurrentTab(int index, boolean clicked) {

        if (index < 0 || index >= getChildCount()) {
            return;
        }
        if (!clicked && index == mSelectedTab) {
            return;
        }
        if (mSelectedTab >= 0)
            getChildAt(mSelectedTab).setSelected(false);
        mSelectedTab = index;
        mOnTabEventListener.onTabSelectionChanged(mSelectedTab, clicked);

        // Move the selected tab to the center
        scrollToChild(calculateCenteredTab());

        final View tab_center = getChildAt(mSelectedTab);
        tab_center.requestFocus();
        tab_center.setSelected(true);

        if (tab_center instanceof TabIndicator) {
            ((TabIndicator) getChildAt(mSelectedTab)).stopFlashIcon();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        int count = getChildCount();

        // Passes the enabled state on to every tab.
        for (int i = 0; i < count; i++) {
            getChildAt(i).setEnabled(enabled);
        }
    }

    @Override
    public void setGravity(int gravity) {
        if (mGravity != gravity) {
            mGravity = gravity;
            requestLayout();
        }
    }

    protected void setMaxVisibleCount(int max) {
        // Values below 1 are ignored, which keeps the slot width division from dividing by zero;
        // the cached width is cleared so the next use recomputes it.
        if (max > 0) {
            mMaxVisibleCount = max;
            mChildItemWidth = 0;
        }
    }

    protected void setCurrentTab(int index) {
        setCurrentTab(index, false);
        // Move the selected tab to the center
        scrollToChild(calculateCenteredTab());
    }

    protected void setOnTabEventListener(OnTabEventListener l) {
        mOnTabEventListener = l;
    }

    protected void setTabIndicatorMode(int mode) {
        // Any value other than the two mode constants is ignored.
        if (mode == TAB_INDICATOR_MODE_ENABLE_CLOSE_TAB
                || mode == TAB_INDICATOR_MODE_DISABLE_CLOSE_TAB) {
            mTabIndicatorMode = mode;
        }
    }

    /**
     * Animates the strip so the child's center lands at the middle of the visible slots, slot
     * width times visible count over 2. Example: 160-pixel slots and 3 visible give 240; a child
     * centered at 560 needs -320, so all tabs slide 320 left. No animation runs with fewer tabs
     * than slots; the result is true whenever the child exists.
     */
    private boolean scrollToChild(int childPosition) {
        View child = getChildAt(childPosition);

        if (child != null) {
            int childCenter = getCenterOfView(child);
            int pos = getChildItemWidth() * mMaxVisibleCount / 2;
            int childWidth = pos - childCenter;

            if (childWidth != 0) {
                if (getChildCount() >= mMaxVisibleCount) {
                    mFlingRunnable.startUsingDistance(childWidth);
                    invalidate();
                }
            }

            return true;
        }
        return false;
    }

    /**
     * Hit-tests in the strip's own coordinates against each visible child's current bounds, drag
     * offsets included; returns -1 when no tab contains the point.
     */
    private int pointToPosition(int x, int y) {
        Rect frame = new Rect();

        final int count = getChildCount();
        for (int i = 0; i < count; i++) {
            final View child = getChildAt(i);
            if (child.getVisibility() == View.VISIBLE) {
                frame.bottom = child.getBottom();
                frame.top = child.getTop();
                frame.left = child.getLeft();
                frame.right = child.getRight();

                if (frame.contains(x, y)) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Snaps the strip after a drag or fling. index counts whole slots scrolled past the first
     * tab's left edge; within the scrollable range the tab half a page further on is centered,
     * plus one if at least half of the next slot is hidden. Example: 160-pixel slots, 3 visible, 6
     * tabs, offset -250: index 1, remainder 90 ≥ 80, so tab 3 is centered and the strip rests at
     * -320.
     */
    private void onFinishedMovement() {
        if (getChildCount() == 0) {
            return;
        }

        int offset = getChildAt(0).getLeft();
        int index = (int) (-offset / getChildItemWidth());
        if (index < 0)
            index += getChildCount() - 1;
        int finalPosition = 0;
        if (index <= getChildCount() - mMaxVisibleCount
                && offset <= 0) {
            finalPosition = mMaxVisibleCount / 2;
            mFirstPosition = index;
            finalPosition = finalPosition + mFirstPosition;

            int mod = (int) (-offset % getChildItemWidth());
            if (mod >= (int) (getChildItemWidth() / 2)) {
                finalPosition++;
            }
        } else {
            // Scrolled beyond the last full page, the tab that shows the final page is centered,
            // for 6 tabs and 3 visible tab 4; dragged right past 0, the first page is shown.
            if (offset < 0) {
                finalPosition = getChildCount() - (mMaxVisibleCount + 1)
                        / 2;
                mFirstPosition = index;
            } else {
                finalPosition = mMaxVisibleCount / 2;
                mFirstPosition = 0;
            }
        }

        // Keeps the target between the first tab and the last tab that can be centered with a full
        // page to its right.
        if (finalPosition < 0) {
            finalPosition = 0;
        } else if (finalPosition >= getChildCount()
                - mMaxVisibleCount / 2) {
            finalPosition = getChildCount() - 1 - mMaxVisibleCount / 2;
        }

        scrollToChild(finalPosition);
    }

    /**
     * Applies one horizontal step, positive to the right, after clamping; a clamped step, or a
     * first tab landing exactly at 0 or at the last page's offset, flags the running fling to
     * stop.
     */
    void trackMotionScroll(int deltaX) {

        if (getChildCount() == 0) {
            return;
        }

        boolean toLeft = deltaX < 0;

        final int limitedDeltaX = getLimitedMotionScrollAmount(toLeft, deltaX);
        if (limitedDeltaX != deltaX) {
            // The above call returned a limited amount, so the running fling stops after this step
            mShouldStopFling = true;
        }

        offsetChildrenLeftAndRight(limitedDeltaX);

        // Check to see if we have bumped into the scroll limit
        View extremeChild = getChildAt(0);
        int extremeChildLeft = extremeChild.getLeft();
        if (extremeChildLeft == 0
                || -extremeChildLeft == getChildItemWidth()
                        * (getChildCount() - mMaxVisibleCount)) {
            mShouldStopFling = true;
        }

        invalidate();
    }

    /**
     * Drives animated movement: each run reads the Scroller's new x, moves the tabs by the change
     * since the last frame and reposts itself until the Scroller finishes or a limit is hit, then
     * snaps into a slot.
     */
    private class FlingRunnable implements Runnable {

        private Scroller mScroller;

        private int mLastFlingX;

        public FlingRunnable() {
            mScroller = new Scroller(getContext());
        }

        private void endFling(boolean scrollIntoSlots) {
            mScroller.forceFinished(true);
            if (scrollIntoSlots) {
                onFinishedMovement();
            }
        }

        private void startCommon() {
            // Remove any pending flings
            removeCallbacks(this);
        }

        @Override
        public void run() {
            // Nothing to scroll or nothing selected: stop at once without snapping.
            if (getChildCount() == 0 || mSelectedTab < 0) {
                endFling(false);
                return;
            }

            mShouldStopFling = false;

            final Scroller scroller = mScroller;
            boolean more = scroller.computeScrollOffset();
            final int x = scroller.getCurrX();
            // A growing Scroller x gives a negative delta and moves the tabs left.
            int delta = mLastFlingX - x;
            // A fling thereby overwrites the touch index that the tap, long press and menu
            // handlers read.
            if (delta > 0) {
                // getFirstVisiblePosition
                mDownTouchPosition = mFirstPosition;
            } else {
                // getLastVisiblePosition
                mDownTouchPosition = mFirstPosition + getChildCount() - 1;
            }

            trackMotionScroll(delta);

            if (more && !mShouldStopFling) {
                mLastFlingX = x;
                post(this);
            } else {
                mLastFlingX = x;
                endFling(true);
            }
        }

        /**
         * Animates a move of distance pixels over mAnimationDuration; the Scroller runs from 0 to
         * -distance, so each frame's delta in run has the sign of distance.
         */
        public void startUsingDistance(int distance) {
            if (distance == 0)
                return;

            startCommon();

            mLastFlingX = 0;
            mScroller.startScroll(0, 0, -distance, 0, mAnimationDuration);

            post(this);
        }

        public void startUsingVelocity(int initialVelocity) {
            if (initialVelocity == 0)
                return;

            startCommon();

            // A negative velocity makes x shrink, so it starts at Integer.MAX_VALUE to leave room;
            // a positive one starts at 0, and the range 0 to MAX_VALUE never bounds the fling.
            int initialX = initialVelocity < 0 ? Integer.MAX_VALUE : 0;
            mLastFlingX = initialX;
            mScroller.fling(initialX, 0, initialVelocity, 0, 0,
                    Integer.MAX_VALUE, 0, Integer.MAX_VALUE);

            post(this);
        }

        /**
         * Cancels any posted step, stops the Scroller, and snaps only when asked.
         */
        public void stop(boolean scrollIntoSlots) {
            removeCallbacks(this);
            endFling(scrollIntoSlots);
        }
    }

}
