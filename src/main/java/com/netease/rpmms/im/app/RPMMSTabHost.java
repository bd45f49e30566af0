/*
 * Keeps a list of TabSpec entries in step with the indicator children of an RPMMSTabWidget, and
 * shows the selected tab's content view inside a FrameLayout. onFinishInflate finds the child
 * views, creates the spec list and calls setup(). setup() picks the visible tab count from the
 * display orientation and installs an inner listener on the widget. The widget's selection and
 * close events come back through that listener to setCurrentTab and closeTabByIndex, which then
 * forward them to an optional outer listener. Each TabSpec pairs an indicator strategy, which
 * builds and caches the tab button view, with a content strategy, which builds and caches the
 * page: either an inflated layout or the decor view of an activity started through the
 * LocalActivityManager.
 */
package com.netease.rpmms.im.app;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.netease.rpmms16.R;

import java.util.LinkedList;
import java.util.List;

/**
 * This class will refers to the TabHost Class.
 */
public class RPMMSTabHost extends LinearLayout implements ViewTreeObserver.OnTouchModeChangeListener {

	private static final String TAG = "RPMMSTabHost";

	/* 小屏幕模式tab页面显示最大个数 */
	public static final int TABHOST_MODE_FEW_VISIBLE_TAB_PAGES_COUNT = 3;
	/* 大屏幕模式tab页面显示最大个数 */
	public static final int TABHOST_MODE_MORE_VISIBLE_TAB_PAGES_COUNT = 5;

	/**
	 * Tab内容页面使用Cache模式，即:当切换tab页时，首先查询该Tab是否已有content
	 * view，如果没有则去创建，否之直接取tab上的content view
	 */
	public static final int TAB_CONTENT_VIEW_MODE_USE_CACHE = 0;

	/** 每次tab页面切换时，都重新创建一个content view对象 */
	public static final int TAB_CONTENT_VIEW_MODE_ALL_VIEWS_CREATE = 1;

	/** 只创建一个content view，并重用该content view对象 */
	public static final int TAB_CONTENT_VIEW_MODE_ONLY_ONE_CONTENT_VIEW = 2;

	/** 设置tab content页面创建的模式，参考常量TAB_CONTENT_VIEW_MODE_* */
	int mTabContentViewMode = TAB_CONTENT_VIEW_MODE_USE_CACHE;

	/**
	 * Created in onFinishInflate. Position i pairs with the widget's indicator child i, so every
	 * add and remove here updates both at the same index.
	 */
	private List<TabSpec> mTabSpecs;
	private RPMMSTabWidget mTabWidget;
	/** 这个 FrameLayout 是填充tab页面content view用的 */
	private FrameLayout mTabContent;
	protected LocalActivityManager mLocalActivityManager;
	/**
	 * Set through setOnTabChangedListener and may be null; every forward checks for null first.
	 */
	private RPMMSTabWidget.OnTabEventListener mOutOnTabEventListener;
	/**
	 * Built in setup(). It is passed to the widget with each added indicator and routes widget
	 * events back into this host.
	 */
	private RPMMSTabWidget.OnTabEventListener mInnerOnTabEventListener;

	LayoutInflater mInflater;

	private Context mContext;

	private ImageButton mBtnPreviousTab;
	private ImageButton mBtnNextTab;

	/**
	 * -1 means no tab is shown. setCurrentTab sets it, and closing the last tab resets it to -1.
	 */
	protected int mCurrentTab = -1;

	public RPMMSTabHost(Context context) {
		this(context, null);
	}

	public RPMMSTabHost(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		// The context must be an Activity, or this cast throws ClassCastException; setup() casts
		// it again to read the display size.
		mInflater = ((Activity) mContext).getLayoutInflater();
	}

	/**
	 * 往tab widget上面增加一个tab页<br>
	 * 
	 * 该方法支持被多次调用以增加多个tab页，最后一次要把isLastTab参数置为true。<br>
	 * 
	 * 正常情况下，当想往tab widget 上面增加多个tab页时，请用参数为List<TabSpec>的 {@link #addTab(List)}
	 * 方法。
	 * 
	 * @param spec
	 *            一个 TabSpec，必须同时设置IndicatorStrategy和ContentStrategy。
	 * @param isLastTab
	 *            是否是最后一个tab，若不是则参数为false，他就没来得及为新增的tab刷新显示状样式。
	 */
	private void addNewTabToTabWidget(TabSpec spec, boolean isLastTab) {

		// Both checks run before the list is touched, so a rejected spec leaves the list and the
		// widget unchanged.
		if (spec.mIndicatorStrategy == null) {
			throw new IllegalArgumentException("you must specify a way to create the tab indicator.");
		}

		if (spec.mContentStrategy == null) {
			throw new IllegalArgumentException("you must specify a way to create the tab content");
		}

		// The spec is appended before its indicator so list and widget indices stay paired; -1
		// asks the widget to append.
		mTabSpecs.add(spec);
		final View tabIndicator = spec.mIndicatorStrategy.createIndicatorView();
		mTabWidget.addView(tabIndicator, -1, mInnerOnTabEventListener, isLastTab);
	}

	/**
	 * index is the indicator's position among the widget's children, or -1 when the view is not a
	 * child; in that case nothing happens, not even the outer callback.
	 */
	private void closeTabByIndex(View childAt, int index) {

		if (-1 != index) {
			/* 让外面的关闭按钮的事件监听器在内置的监听器前面 */
			if (null != mOutOnTabEventListener) {
				// The outer listener runs while the tab still exists at index, so it can still
				// inspect it.
				mOutOnTabEventListener.onCloseTabClicked(childAt);
			}

			if (-1 != index) {
				// The spec is removed first, then the widget tab, then the removed spec's content
				// strategy hides its view through tabClosed.
				final TabSpec closedSpec = mTabSpecs.remove(index);
				mTabWidget.removeTab(index);
				closedSpec.mContentStrategy.tabClosed();
				// While a tab is left, removeTab reselects one through onTabSelectionChanged, which
				// resets mCurrentTab and the content; with none left both are cleared here.
				if (mTabSpecs.isEmpty()) {
					mTabContent.removeAllViews();
					mCurrentTab = -1;
				}
			}

		}
	}

	/**
	 * Used by the previous button wired in onFinishInflate; focus movement itself is handled by
	 * the widget.
	 */
	private void focusNextTab() {
		mTabWidget.focusNextTab();
	}

	private void focusPreviousTab() {
		mTabWidget.focusPreviousTab();
	}

	/**
	 * @param index
	 * @param force
	 *            当要跳转的页面的 index 和当前的页面相等时，是否要强制切换
	 */
	private void setCurrentTab(int index, boolean force) {

		// The bound is the widget's child count, not the spec list size; an out-of-range index is
		// ignored without error.
		if (index < 0 || index >= mTabWidget.getChildCount()) {
			return;
		}

		// Without force, reselecting the shown tab does nothing. The inner listener passes the
		// widget's clicked flag as force, so a click on the current tab rebuilds its page.
		if (!force && (index == mCurrentTab)) {
			return;
		}

		/* 当前要显示的 tab page */
		mCurrentTab = index;

		/* 更新当前 tab page 的 UI */
		mTabWidget.setCurrentTab(mCurrentTab);

		/* 移除所有已显示的 tab content View */
		mTabContent.removeAllViews();

		// Cached content is used first; otherwise the strategy builds it, and both strategies
		// store the result in _content. For example, switching tab 0 to 1 and back to 0 inflates
		// tab 0's page only once.
		View contentView = mTabSpecs.get(mCurrentTab).mContentStrategy._content;
		if (null == contentView) {
			/* tab的内容页面，一般为一个view对象。如果是 IntentContentStrategy，则这个返回的是一个window的decor view */
			contentView = mTabSpecs.get(mCurrentTab).mContentStrategy.getContentView();
		}

		// removeAllViews above detaches the previous page first, since a view can have only one
		// parent.
		mTabContent.addView(contentView);/* 添加当选中时的页面 */
		invalidate();/* re-draw */

		/* 外部使用者添加的tab状态切换事件监听 */
		if (null != mOutOnTabEventListener) {
			// The outer listener is always told clicked=false here, whatever caused the switch.
			mOutOnTabEventListener.onTabSelectionChanged(index, false);
		}

		return;
	}

	/**
	 * Do all the initialization
	 */
	private void setup() {

		/* 横屏状态下显示5个标签页，其他情况都显示3个 */
		if (((Activity) mContext).getWindowManager().getDefaultDisplay().getWidth() > ((Activity) mContext)
				.getWindowManager().getDefaultDisplay().getHeight()) {
			// A width greater than the height gives 5 visible tabs, e.g. 800x480 gives 5 and
			// 480x800 gives 3; a square display also gives 3. mTabWidget must already be found, so
			// this runs only after onFinishInflate.
			setMaxVisibleTabCount(TABHOST_MODE_MORE_VISIBLE_TAB_PAGES_COUNT);
		} else {
			setMaxVisibleTabCount(TABHOST_MODE_FEW_VISIBLE_TAB_PAGES_COUNT);
		}

		// Selection goes to setCurrentTab and close clicks go to closeTabByIndex. The menu
		// resource id and menu clicks go to the outer listener, defaulting to 0 and false when
		// there is none.
		mInnerOnTabEventListener = new RPMMSTabWidget.OnTabEventListener() {

			@Override
			public void onTabSelectionChanged(int tabIndex, boolean clicked) {
				setCurrentTab(tabIndex, clicked);
			}

			@Override
			public int getTabContextMenuResId() {
				return null != mOutOnTabEventListener ? mOutOnTabEventListener.getTabContextMenuResId() : 0;
			}

			@Override
			public void onCloseTabClicked(View tabItemView) {
				// indexOfChild maps the clicked indicator back to its position, which is also its
				// spec's index in mTabSpecs.
				final int indexOfChild = mTabWidget.indexOfChild(tabItemView);
				closeTabByIndex(tabItemView, indexOfChild);
			}

			@Override
			public boolean onTabContextMenuItemClick(MenuItem item, View tabItemView) {
				return null != mOutOnTabEventListener ? mOutOnTabEventListener.onTabContextMenuItemClick(item,
						tabItemView) : false;
			}
		};

		mTabWidget.setOnTabEventListener(mInnerOnTabEventListener);

	}

	/**
	 * Appends the spec and its indicator and always passes true so the widget refreshes at once.
	 * The spec must already have an indicator, since createIndicatorView is called on it directly.
	 */
	public void addTab(TabSpec tabSpec) {
		/* 往List里面添加一个新的TabSpec tab页 */
		mTabSpecs.add(tabSpec);
		/* 根据TabSpec创建一个tab，得到tab按钮的View */
		final View itemView = tabSpec.mIndicatorStrategy.createIndicatorView();
		mTabWidget.addView(itemView, -1, mInnerOnTabEventListener, true);
	}

	/**
	 * 增加一个Tab
	 * 
	 * @param tabSpec
	 *            一个TabSpec
	 * @param atIndex
	 *            要增加tab的位置
	 */
	public void addTab(TabSpec tabSpec, int atIndex) {
		/* 往List里面添加一个新的TabSpec tab页 */
		if (0 > atIndex) {
			mTabSpecs.add(tabSpec);
		} else {
			// LinkedList.add(index, e) accepts 0 to size, so an atIndex past the tab count throws
			// IndexOutOfBoundsException before the widget is touched.
			mTabSpecs.add(atIndex, tabSpec);
		}

		/* 根据TabSpec创建一个tab，得到tab按钮的View */
		final View itemView = tabSpec.mIndicatorStrategy.createIndicatorView();
		// The widget receives the same atIndex, so the indicator lands where the spec did.
		mTabWidget.addView(itemView, atIndex, mInnerOnTabEventListener, true);
	}

	/**
	 * 将所有的Tab都展示在界面上
	 * 
	 * @param tabSpecList
	 *            已经建立好的tab List列表
	 */
	public void addTab(List<TabSpec> tabSpecList) {
		// Only the last spec passes isLastTab=true, so the widget refreshes its styles once: 3
		// specs give false, false, true. An empty list adds nothing.
		final int size = tabSpecList.size();

		for (int i = 0; i < size; i++) {
			/* tab存放的列表 */
			TabSpec tabSpec = tabSpecList.get(i);
			if (i < size - 1) {
				addNewTabToTabWidget(tabSpec, false);
			} else {
				addNewTabToTabWidget(tabSpec, true);
			}
		}
	}

	/**
	 * Linear scan calling equals on each stored tag, so a spec whose tag is null throws
	 * NullPointerException here.
	 */
	public boolean containsTab(String tag) {
		for (TabSpec tabSpec : mTabSpecs) {
			if (tabSpec.mTag.equals(tag))
				return true;
		}

		return false;
	}

	public int getCurrentTabIndex() {
		return mCurrentTab;
	}

	/**
	 * 得到当前TAB的唯一标识
	 * 
	 * @return 当前TAB的唯一标识
	 */
	public String getCurrentTabTag() {
		// Returns null when no tab is shown (-1) or when the index is past the list.
		if (mCurrentTab > -1 && mCurrentTab < mTabSpecs.size()) {
			return mTabSpecs.get(mCurrentTab).mTag;
		}
		return null;
	}

	/**
	 * 通过tag标签查找到TabSpec tab页面对象，返回其content view，没有缓存时则创建
	 */
	public View getTabContentByTag(String tag) {
		// The first spec with a matching tag wins. Calling this can build and cache content
		// without showing it; for an intent tab, that starts its activity.
		for (int i = 0; i < mTabSpecs.size(); i++) {
			TabSpec tabSpec = mTabSpecs.get(i);
			if (tabSpec.mTag.equals(tag)) {
				View contentView = tabSpec.mContentStrategy._content;
				if (contentView == null) {
					contentView = tabSpec.mContentStrategy.getContentView();
				}
				return contentView;
			}
		}

		return null;
	}

	public int getTabCount() {
		return mTabSpecs.size();
	}

	public View getTabIndicator(int tabIndex) {

		View tabIndicator = null;

		if (tabIndex < 0 || tabIndex >= mTabSpecs.size()) {
			return null;
		}

		// The widget's live child at that index is preferred. The strategy's cached view, created
		// on demand, is used only when the widget has fewer children than specs.
		if (mTabWidget.getChildCount() > tabIndex) {
			tabIndicator = mTabWidget.getChildAt(tabIndex);
		} else if (mTabSpecs.size() > tabIndex) {
			tabIndicator = mTabSpecs.get(tabIndex).mIndicatorStrategy._tab;
			if (tabIndicator == null) {
				tabIndicator = mTabSpecs.get(tabIndex).mIndicatorStrategy.createIndicatorView();
			}
		}
		return tabIndicator;
	}

	public View getTabIndicator(String tag) {
		// Stays -1 when no tag matches, and the bounds check in getTabIndicator(int) turns that
		// into null.
		int index = -1;
		for (int i = 0; i < mTabSpecs.size(); i++) {
			if (mTabSpecs.get(i).mTag.equals(tag)) {
				index = i;
				break;
			}
		}
		return getTabIndicator(index);
	}

	public String getTabTag(int tabIndex) {
		if (tabIndex < 0 || tabIndex >= mTabSpecs.size()) {
			return null;
		}
		return mTabSpecs.get(tabIndex).mTag;
	}

	/**
	 * TabSpec is an inner class with a private constructor, so specs come only from here and use
	 * this host's inflater and widget.
	 */
	public TabSpec newTabSpec(String tag) {
		return new TabSpec(tag);
	}

	@Override
	protected void onFinishInflate() {
		// The layout must contain these four ids; otherwise the casts or the calls below fail.
		// mTabSpecs is created here, so no tab method works before inflation finishes.
		mBtnPreviousTab = (ImageButton) findViewById(R.id.btnPreviousChat);
		mBtnNextTab = (ImageButton) findViewById(R.id.btnNextChat);
		mTabWidget = (RPMMSTabWidget) findViewById(R.id.tabwidget);
		mTabContent = (FrameLayout) findViewById(R.id.tabcontent);

		mBtnPreviousTab.setFocusable(false);
		mBtnNextTab.setFocusable(false);

		mTabSpecs = new LinkedList<TabSpec>();

		OnClickListener listener = null;

		listener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				focusPreviousTab();
			}
		};
		mBtnPreviousTab.setOnClickListener(listener);

		listener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				focusNextTab();
			}
		};
		mBtnNextTab.setOnClickListener(listener);

		// Runs last because setup() needs mTabWidget, which is assigned above.
		setup();
	}

	@Override
	public void onTouchModeChanged(boolean isInTouchMode) {
		/* not used */
	}

	/**
	 * Removes the spec and indicator at the same index. It does not call the outer listener or the
	 * content strategy's tabClosed, and returns false for an out-of-range index.
	 */
	public boolean removeTabByIndex(int tabIndex) {
		if (tabIndex < 0 || tabIndex >= mTabSpecs.size()) {
			return false;
		}
		mTabSpecs.remove(tabIndex);
		mTabWidget.removeTab(tabIndex);
		return true;
	}

	public void removeTabByTag(String tag) {
		// An unknown tag leaves -1, which removeTabByIndex rejects, so nothing is removed.
		int indexToDel = -1;
		for (int i = 0; i < mTabSpecs.size(); i++) {
			if (mTabSpecs.get(i).mTag.equals(tag)) {
				indexToDel = i;
				break;
			}
		}

		removeTabByIndex(indexToDel);
	}

	/**
	 * 设置当前激活Tab页
	 * 
	 * @param index
	 *            Tab的下标
	 */
	public void setCurrentTab(int index) {
		// Not forced, so selecting the index already shown does nothing.
		setCurrentTab(index, false);
	}

	/**
	 * 设置当前激活Tab页
	 * 
	 * @param tag
	 *            TAB的唯一标识
	 * @param force
	 *            强制切换 tag
	 */
	public void setCurrentTabByTag(String tag, boolean force) {
		// Only the first matching tag is selected; an unknown tag changes nothing.
		for (int i = 0; i < mTabSpecs.size(); i++) {
			if (mTabSpecs.get(i).mTag.equals(tag)) {
				setCurrentTab(i, force);
				break;
			}
		}
	}

	/**
	 * 设置TAB界面显示的个数，应用于手机横竖屏切换 默认小屏3个，大屏5个
	 * 
	 * @param tabCounts
	 */
	public void setMaxVisibleTabCount(int tabCounts) {
		mTabWidget.setMaxVisibleCount(tabCounts);
	}

	/**
	 * 
	 * @param listener
	 *            tab事件监听器
	 */
	public void setOnTabChangedListener(RPMMSTabWidget.OnTabEventListener listener) {
		// Replaces any earlier listener; passing null stops all forwarding.
		mOutOnTabEventListener = listener;
	}

	/**
	 * @param tabIndicatorMode
	 *            TAB页切换样式，参考
	 * @see RPMMSTabWidget
	 * @param tabContentViewMode
	 *            tab content页面创建模式，参考常量
	 *            {@link #TAB_CONTENT_VIEW_MODE_USE_CACHE}
	 */
	public void setup(int tabIndicatorMode, int tabContentViewMode) {

		/* Set the TabWidget indicator layout mode */
		if (0 == tabIndicatorMode || 1 == tabIndicatorMode) {
			// Indicator modes other than 0 or 1 are ignored, and the widget keeps its current
			// mode.
			mTabWidget.setTabIndicatorMode(tabIndicatorMode);
		}

		/* 设置TAB页面content创建模式 */
		if (TAB_CONTENT_VIEW_MODE_USE_CACHE == tabContentViewMode
				|| TAB_CONTENT_VIEW_MODE_ALL_VIEWS_CREATE == tabContentViewMode
				|| TAB_CONTENT_VIEW_MODE_ONLY_ONE_CONTENT_VIEW == tabContentViewMode) {
			// An unknown content mode is ignored, leaving the previous value, by default
			// TAB_CONTENT_VIEW_MODE_USE_CACHE.
			mTabContentViewMode = tabContentViewMode;
		}
	}

	/**
	 * @param activityManager
	 *            用于启动Intent类型tab内容的 LocalActivityManager
	 */
	public void setup(LocalActivityManager activityManager) {
		// Reruns setup() and stores the manager IntentContentStrategy needs. It must be called
		// before an intent tab's content is first requested.
		setup();
		mLocalActivityManager = activityManager;
	}

	/**
	 * Content is the decor view of an activity started through mLocalActivityManager, with the
	 * spec's tag as the activity id.
	 */
	private class IntentContentStrategy extends ContentStrategy {

		private final Intent mIntent;
		private View mLaunchedView;
		private final String mTag;

		private IntentContentStrategy(String tag, Intent intent) {
			this.mTag = tag;
			this.mIntent = intent;
		}

		@Override
		public View getContentView() {

			View ret = null;
			// Once built, the cached decor view is returned and the activity is not started again.
			if (this._content != null) {
				ret = this._content;
			} else {
				if (mLocalActivityManager == null) {
					throw new IllegalStateException(
							"Did you forget to call 'public void setup(LocalActivityManager activityGroup)'?");
				}
				// The returned window may be null, in which case the content is null too.
				final Window w = mLocalActivityManager.startActivity(mTag, mIntent);
				ret = null != w ? w.getDecorView() : null;
				// If a different decor view came back while the earlier one is still attached, the
				// earlier one is removed from mTabContent first.
				if (mLaunchedView != ret && null != mLaunchedView
						&& null != mLaunchedView.getParent()) {
					RPMMSTabHost.this.mTabContent.removeView(mLaunchedView);
				}
				mLaunchedView = ret;
				if (mLaunchedView != null) {
					// Visibility is restored because tabClosed sets GONE. FOCUS_AFTER_DESCENDANTS
					// lets children take focus before the decor view itself; the cast assumes the
					// decor view is a ViewGroup.
					mLaunchedView.setVisibility(View.VISIBLE);
					mLaunchedView.setFocusableInTouchMode(true);
					((ViewGroup) mLaunchedView).setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
				}
				this._content = mLaunchedView;
				ret = mLaunchedView;
			}
			return ret;
		}

		/**
		 * Hides the launched view but keeps it cached in _content.
		 */
		public void tabClosed() {
			if (mLaunchedView != null) {
				mLaunchedView.setVisibility(View.GONE);
			}
		}

	}

	private class ViewIdContentStrategy extends ContentStrategy {

		private final View mView;

		private ViewIdContentStrategy(int viewId) {
			// Inflated once when setContent(int) is called, with no parent; every later
			// getContentView returns this same view.
			mView = mInflater.inflate(viewId, null);
			if (mView == null) {
				throw new RuntimeException("Could not create tab content because could not find view with id "
						+ viewId);
			}
		}

		@Override
		public View getContentView() {
			if (_content != null) {
				return _content;
			}
			// Made visible again because tabClosed sets GONE.
			mView.setVisibility(View.VISIBLE);
			_content = mView;
			return mView;
		}

		public void tabClosed() {
			mView.setVisibility(View.GONE);
		}
	}

	private class ViewIndicatorStrategy extends IndicatorStrategy {
		private final View mView;

		private ViewIndicatorStrategy(View view) {
			// The caller's view is cached into _tab on the first createIndicatorView call, and
			// that same view is returned afterwards.
			mView = view;
		}

		@Override
		public View createIndicatorView() {
			if (_tab != null) {
				return _tab;
			}
			_tab = mView;
			return _tab;
		}
	}

	private class LabelAndIconIndicatorStrategy extends IndicatorStrategy {
		private final CharSequence mLabel;
		private final Drawable mIcon;

		private LabelAndIconIndicatorStrategy(CharSequence label, Drawable icon) {
			this.mLabel = label;
			this.mIcon = icon;
		}

		@Override
		public View createIndicatorView() {
			if (_tab != null) {
				return _tab;
			}
			// The widget is given as parent only for layout params and is not attached; the widget
			// adds the view itself later in addView.
			final View tabIndicator = mInflater.inflate(R.layout.tab_indicator, mTabWidget, /* attachToRoot= */false);

			final TextView textView = (TextView) tabIndicator.findViewById(R.id.title);
			textView.setText(this.mLabel);
			final ImageView iconView = (ImageView) tabIndicator.findViewById(R.id.icon);
			iconView.setImageDrawable(this.mIcon);
			_tab = tabIndicator;
			return _tab;
		}
	}

	private class LabelIndicatorStrategy extends IndicatorStrategy {
		private final CharSequence mLabel;

		private LabelIndicatorStrategy(CharSequence label) {
			this.mLabel = label;
		}

		@Override
		public View createIndicatorView() {
			if (_tab != null) {
				return _tab;
			}
			// Same pattern as the label-and-icon case, but with the tab_text layout and only a
			// title.
			final View tabIndicator = mInflater.inflate(R.layout.tab_text, mTabWidget, /* attachToRoot= */false);

			final TextView textView = (TextView) tabIndicator.findViewById(R.id.title);
			textView.setText(this.mLabel);
			_tab = tabIndicator;
			return _tab;
		}
	}

	/**
	 * 一个TabSpec表示一个Tab,创建Tabs时的最小单位
	 */
	public class TabSpec {

		/**
		 * Both strategies start null and must be set through setContent and setIndicator before
		 * addTab(List) accepts the spec.
		 */
		private ContentStrategy mContentStrategy;
		private IndicatorStrategy mIndicatorStrategy;
		private String mTag;

		public String getTag() {
			return mTag;
		}

		/**
		 * 设置Tab页内容的布局
		 * 
		 * @param viewId
		 *            设置每个Tab页布局
		 */
		public TabSpec setContent(int viewId) {
			// Inflates at once, so the layout exists from this call on even if the tab is never
			// shown.
			mContentStrategy = new ViewIdContentStrategy(viewId);
			return this;
		}

		/**
		 * Specify the Intent to launch when the tab is selected.
		 * 
		 * @param intent
		 *            The Intent that will be launched when the tab is selected.
		 * @return The TabSpec that this method was called on, to permit call
		 *         chaining.
		 */
		public TabSpec setContent(Intent intent) {
			// Captures the current mTag; the activity is started only when the content is first
			// requested.
			mContentStrategy = new IntentContentStrategy(mTag, intent);
			return this;
		}

		/**
		 * Specify a view as the tab indicator.
		 * 
		 * @param view
		 *            the view to use as the tab indicator.
		 */
		public TabSpec setIndicator(View view) {
			mIndicatorStrategy = new ViewIndicatorStrategy(view);
			// The indicator is built immediately so it carries the tag; calling setIndicator again
			// replaces the strategy and builds a new view.
			mIndicatorStrategy.createIndicatorView().setTag(mTag);
			return this;
		}

		/**
		 * Specify a label for the tab indicator. The label will be displayed in
		 * a text view (so styled text is allowed).
		 * 
		 * @param label
		 *            text string to display in the tab indicator.
		 */
		public TabSpec setIndicator(CharSequence label) {
			mIndicatorStrategy = new LabelIndicatorStrategy(label);
			mIndicatorStrategy.createIndicatorView().setTag(mTag);
			return this;
		}

		/**
		 * Specify a label and icon for the tab indicator.
		 */
		public TabSpec setIndicator(CharSequence label, Drawable icon) {
			// The next line casts the inflated tab_indicator root to TabIndicator, so that
			// layout's root must be of that type.
			mIndicatorStrategy = new LabelAndIconIndicatorStrategy(label, icon);
			((TabIndicator) mIndicatorStrategy.createIndicatorView()).setTag(mTag);
			return this;
		}

		private TabSpec(String tag) {
			mTag = tag;
		}
	}

	/** TAB页面内容创建策略的抽象类 */
	private abstract class ContentStrategy {

		/* 缓存的tab content view */
		View _content = null;

		/** @return the tab content view */
		abstract View getContentView();

		/** Called when the tab is closed */
		abstract void tabClosed();

	}

	/** 创建一个标签栏Tab的抽象类 */
	private abstract class IndicatorStrategy {
		/**
		 * Cached indicator view, null until createIndicatorView first runs; each subclass returns
		 * it on later calls.
		 */
		View _tab = null;
		/**
		 * Create and return the tab indicator view. This will be added into the
		 * tab widget.
		 */
		abstract View createIndicatorView();

	}

}
