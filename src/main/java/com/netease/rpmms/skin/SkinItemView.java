/*
 * Shows one Skin as a list row. onFinishInflate finds the preview image, name text and indicator
 * views in the inflated layout, and setSkin then stores the skin and copies its picture, name and
 * state into them. A skin that is not installed shows the install icon; an installed one shows a
 * radio image that is on when it is current. setSkin must come after inflation, because the
 * helpers use those view fields.
 */
package com.netease.rpmms.skin;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.netease.rpmms16.R;

public class SkinItemView extends LinearLayout 
{
	Skin 				mSkin = null;
	
	ImageView 			mPreviewPicture = null;
	TextView 			mSkinDisplayName = null;
	ImageView 			mSkinIndicator = null;
	
	public SkinItemView(Context context)
	{
		super(context);
	}
	
	public SkinItemView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	
	/**
	 * This only acts for skins that are not installed; installed skins get their indicator from
	 * setItemSelected.
	 */
	private void setItemInstalled(boolean bInstalled)
	{
		if(!bInstalled)
		{
			mSkinIndicator.setImageResource(R.drawable.themeinstall);
		}
	}
	
	private void setItemSelected(boolean bSelected)
	{
		if(mSkinIndicator != null)
		{
			// Skins that are not installed keep the install icon, because a radio image is chosen
			// only for installed skins.
			if(mSkin.isInstalled())
			{
				if(bSelected)
				{
					mSkinIndicator.setImageResource(R.drawable.btn_radio_on);
				}
				else
				{
					mSkinIndicator.setImageResource(R.drawable.btn_radio_off);
				}
				invalidate();
			}
		}
	}
	private void setSkinDisplayName(String displayName)
	{
		// A null or blank name leaves the earlier text in place, so a recycled row can keep the
		// name of the skin it showed before.
		if(displayName == null ||
		   displayName.trim().length() == 0)
		{
			return ;
		}
		
		mSkinDisplayName.setText(displayName);
	}
	private void setSkinPreviewPicture(Drawable picture)
	{
		// As with the name, a null picture keeps whatever image the reused row already had.
		if(picture != null)
		{
			mPreviewPicture.setImageDrawable(picture);
		}
	}
	private void updateDisplay()
	{
		if(mSkin != null)
		{	
			setSkinPreviewPicture(mSkin.getPreviewPic());
			setSkinDisplayName(mSkin.getDisplayName());
			setItemInstalled(mSkin.isInstalled());
			// The installed state is applied before the selected state, so for installed skins the
			// radio image is what remains shown.
			setItemSelected(mSkin.isCurrent());
		}
	}
	
	public Skin getSkin()
	{
		return mSkin;
	}
	
	@Override
	protected void onFinishInflate()
	{
		super.onFinishInflate();
		
		mPreviewPicture = (ImageView)findViewById(R.id.preview_pic);
		mSkinDisplayName = (TextView)findViewById(R.id.skin_name);
		mSkinIndicator = (ImageView)findViewById(R.id.skin_indicator);
	}
	
	public void setSkin(Skin skin)
	{
		mSkin = skin;
		updateDisplay();
	}
}
