/*
 * The platform ExpandableListView, extended to take the app's own style attributes and listener
 * types. All constructors lead to the three-argument one. That constructor lets the platform apply
 * its attributes first, then applies only the app styleable values that are set, so those override
 * the platform ones. The two listener setters wrap the app's listener interfaces in platform
 * listeners that pass this view as the parent.
 */
package com.netease.rpmms.email.customizeView;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.netease.rpmms16.R;

/**
 * The expandable list of the conversation list. It is the platform widget with listeners that
 * hand this class to their callbacks, and it reads the indicator and divider attributes of the
 * app's ExpandableListView styleable.
 */
public class ExpandableListView extends android.widget.ExpandableListView {

	/**
	 * Called when a child in the list is clicked.
	 */
	public interface OnChildClickListener {
		/**
		 * The returned value goes back to the platform listener; return true when the click was
		 * handled.
		 */
		boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
				int childPosition, long id);
	}

	/**
	 * Called when a group in the list is clicked. Returning true stops the default expand or
	 * collapse.
	 */
	public interface OnGroupClickListener {
		boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id);
	}

	public ExpandableListView(Context context) {
		this(context, null);
	}

	public ExpandableListView(Context context, AttributeSet attrs) {
		// Uses the platform's expandableListViewStyle as the default style attribute.
		this(context, attrs, android.R.attr.expandableListViewStyle);
	}

	public ExpandableListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		// The defStyle argument only reaches super; the app attributes take their defaults from
		// R.attr.ExpandableListView_style.
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ExpandableListView,
				R.attr.ExpandableListView_style, 0);
		Drawable groupIndicator = a.getDrawable(R.styleable.ExpandableListView_groupIndicator);
		// An indicator that is not set leaves what the platform constructor applied.
		if (groupIndicator != null) {
			setGroupIndicator(groupIndicator);
		}
		Drawable childIndicator = a.getDrawable(R.styleable.ExpandableListView_childIndicator);
		if (childIndicator != null) {
			setChildIndicator(childIndicator);
		}
		// When either side is set, both are applied, and a missing side becomes 0. For example,
		// indicatorLeft alone at 10px gives bounds (10, 0).
		if (a.hasValue(R.styleable.ExpandableListView_indicatorLeft)
				|| a.hasValue(R.styleable.ExpandableListView_indicatorRight)) {
			setIndicatorBounds(
					a.getDimensionPixelSize(R.styleable.ExpandableListView_indicatorLeft, 0),
					a.getDimensionPixelSize(R.styleable.ExpandableListView_indicatorRight, 0));
		}
		if (a.hasValue(R.styleable.ExpandableListView_childIndicatorLeft)
				|| a.hasValue(R.styleable.ExpandableListView_childIndicatorRight)) {
			// A missing child side is CHILD_INDICATOR_INHERIT, so that side follows the group
			// indicator bounds.
			setChildIndicatorBounds(
					a.getDimensionPixelSize(R.styleable.ExpandableListView_childIndicatorLeft,
							CHILD_INDICATOR_INHERIT),
					a.getDimensionPixelSize(R.styleable.ExpandableListView_childIndicatorRight,
							CHILD_INDICATOR_INHERIT));
		}
		Drawable childDivider = a.getDrawable(R.styleable.ExpandableListView_childDivider);
		if (childDivider != null) {
			setChildDivider(childDivider);
		}
		// The TypedArray goes back to the pool here and must not be read after this.
		a.recycle();
	}

	public void setOnChildClickListener(final OnChildClickListener onChildClickListener) {
		// A null listener clears the platform one instead of wrapping null, which would fail on
		// the first click.
		if (onChildClickListener == null) {
			super.setOnChildClickListener(null);
			return;
		}
		super.setOnChildClickListener(new android.widget.ExpandableListView.OnChildClickListener() {
			public boolean onChildClick(android.widget.ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) {
				// The listener gets this view typed as the app's class, not the platform parent
				// argument.
				return onChildClickListener.onChildClick(ExpandableListView.this, v,
						groupPosition, childPosition, id);
			}
		});
	}

	public void setOnGroupClickListener(final OnGroupClickListener onGroupClickListener) {
		// As for child clicks, null clears the platform listener.
		if (onGroupClickListener == null) {
			super.setOnGroupClickListener(null);
			return;
		}
		super.setOnGroupClickListener(new android.widget.ExpandableListView.OnGroupClickListener() {
			public boolean onGroupClick(android.widget.ExpandableListView parent, View v,
					int groupPosition, long id) {
				return onGroupClickListener.onGroupClick(ExpandableListView.this, v,
						groupPosition, id);
			}
		});
	}
}
