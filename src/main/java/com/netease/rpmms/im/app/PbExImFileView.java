/*
 * Builds one row of the export folder browser in code: a type icon, a single-line name that fills
 * the remaining width, and a trailing check icon. The constructor lays the three views out once,
 * and setItemInfo repaints them from another PbFileItemInfo so an adapter can reuse the row for a
 * different entry. Both pick the same drawables from mType and mbChecked.
 */
package com.netease.rpmms.im.app;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.netease.rpmms16.R;

public class PbExImFileView extends LinearLayout {
    /**
     * Row kinds stored in PbFileItemInfo.mType; their numeric order is also the sort order in
     * PbFileItemInfo.compareTo, so up-level rows come before folders and folders before files.
     */
    public static final int FILE_TYPE_UPLEVEL = 1;
    public static final int FILE_TYPE_FOLDER = 2;
    public static final int FILE_TYPE_FILE = 3;

    private ImageView mIcon;
    private TextView mText;
    private ImageView mIconCheck;

    public PbExImFileView(Context context, final PbFileItemInfo item) {
        super(context);

        this.setOrientation(HORIZONTAL);
        this.setGravity(Gravity.CENTER);
        this.setPadding(5, 0, 10, 0);

        mIcon = new ImageView(context);
        int resid;
        // Any mType outside the three constants falls back to the unchecked-box drawable as its
        // icon.
        if (item.mType == FILE_TYPE_UPLEVEL) {
            resid = R.drawable.uponelevel;
        } else if (item.mType == FILE_TYPE_FOLDER) {
            resid = R.drawable.folder;
        } else if (item.mType == FILE_TYPE_FILE) {
            resid = R.drawable.ic_unknown_source;
        } else {
        	resid = R.drawable.file_un_select;
        }
        mIcon.setImageResource(resid);
        LayoutParams logoParams = new LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        this.addView(mIcon, logoParams);

        mText = new TextView(context);
        mText.setText(item.mFilePath);
        mText.setTextSize(24);
        mText.setGravity(Gravity.CENTER_VERTICAL);
        mText.setSingleLine();
        mText.setEllipsize(TextUtils.TruncateAt.END);
        // FILL_PARENT with weight 1 lets the name take whatever width the two wrap-content icons
        // leave, and the end ellipsis keeps long names on one line.
        this.addView(mText, new LayoutParams(
                LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT, 1));

        mIconCheck = new ImageView(context);
        // the check icon keeps the type icon when the item is not a file
        if (item.mType == FILE_TYPE_FILE) {
            mIconCheck.setVisibility(ImageView.VISIBLE);
            if (item.mbChecked) {
                resid = R.drawable.file_select;
            } else {
                resid = R.drawable.file_un_select;
            }
        } else {
            mIconCheck.setVisibility(ImageView.GONE);
        }
        mIconCheck.setImageResource(resid);
        LayoutParams checkParams = new LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        this.addView(mIconCheck, checkParams);
    }

    /**
     * Repaints a recycled row; visibility is set on both branches because the reused view may
     * still show the check icon from an earlier file row.
     */
    public void setItemInfo(PbFileItemInfo item) {
    	int resid;
    	if (item.mType == FILE_TYPE_UPLEVEL) {
    		resid = R.drawable.uponelevel;
    	} else if (item.mType == FILE_TYPE_FOLDER) {
    		resid = R.drawable.folder;
    	} else if (item.mType == FILE_TYPE_FILE) {
    		resid = R.drawable.ic_unknown_source;
    	} else {
    		resid = R.drawable.file_un_select;
    	}
    	mIcon.setImageResource(resid);
    	mText.setText(item.mFilePath);
    	if (item.mType == FILE_TYPE_FILE) {
    		mIconCheck.setVisibility(ImageView.VISIBLE);
    		if (item.mbChecked) {
    			resid = R.drawable.file_select;
    		} else {
    			resid = R.drawable.file_un_select;
    		}
    	} else {
    		mIconCheck.setVisibility(ImageView.GONE);
    	}
    	mIconCheck.setImageResource(resid);
    }
}
