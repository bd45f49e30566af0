package com.netease.rpmms.skin;

import android.graphics.drawable.Drawable;

/**
 * Plain value holder for one skin entry. No field is checked, so with the no-arg constructor every
 * string and the preview stay null until set.
 */
public class Skin 
{
	private String 		mFilePath = null;
	private String 		mPackageName = null;
	private String		mDisplayName = null;
	private String		mVersion = null;
	
	private Drawable 	mPreviewPic = null;
	
	private boolean 	mIsInstalled = false;
	private boolean 	mIsCurrent = false;

	
	/**
	 * Constructor
	 */
	public Skin()
	{
	}
	
	/**
	 * Constructor
	 */
	public Skin(String filePath, String packageName
			    ,String displayName
			    ,String version, Drawable previewPic
			    ,boolean isInstalled, boolean isCurrent)
	{
		// Values are stored as given, with no null or blank checks.
		mFilePath = filePath;
		mPackageName = packageName;
		mDisplayName = displayName;
		mVersion = version;
		mPreviewPic = previewPic;
		mIsInstalled = isInstalled;
		mIsCurrent = isCurrent;
	}
	
	/**
	 * Get the skin name suitable for display
	 * @return the skin name suitable for display
	 */
	public String getDisplayName()
	{
		return mDisplayName;
	}
	
	/**
	 * Get the file path/name of the skin archieve file
	 * @return the skin file path
	 */
	public String getFilePath()
	{
		return mFilePath;
	}
	
	/**
	 * Get the eco system package name after the skin is installed
	 * @return the package name
	 */
	public String getPackageName()
	{
		return mPackageName;
	}

	/**
	 * Get the preview picture of the skin. Can be used in the theme selection
	 * list view
	 * @return the drawable object
	 */
	public Drawable getPreviewPic()
	{
		return mPreviewPic;
	}

	/**
	 * Get the skin version information
	 * @return the skin version info
	 */
	public String getVersion()
	{
		return mVersion;
	}

	/**
	 * Check if the skin is current used skin
	 * @return true for current skin, false for other skins
	 */
	public boolean isCurrent()
	{
		return mIsCurrent;
	}
	
	/**
	 * Check if the skin is installed
	 * @return true for installed, false for not installed
	 */
	public boolean isInstalled()
	{
		return mIsInstalled;
	}

	/**
	 * Mark the skin as current used or not
	 * @param isCurrent true marks the skin as current used
	 */
	public void setCurrent(boolean isCurrent)
	{
		// Only this object's flag changes. Marking another skin current does not clear this one,
		// so the caller must reset the old current skin itself.
		mIsCurrent = isCurrent;
	}
	
	/**
	 * Set the skin name suitable for display
	 * @param displayName the skin name
	 */
	public void setDisplayName(String displayName)
	{
		mDisplayName = displayName;
	}
	
	/**
	 * Set the skin archieve file path info
	 * @param filePath the file path
	 */
	public void setFilePath(String filePath)
	{
		mFilePath = filePath;
	}
	
	/**
	 * set if the skin is installed
	 * @param bInstalled the skin install status
	 */
	public void setInstalled(boolean bInstalled)
	{
		// For an installed skin the row shows a radio icon, otherwise an install icon, so change
		// this before refreshing the row.
		mIsInstalled = bInstalled;
	}

	/**
	 * Set the skin package name
	 * @param packageName the package name
	 */
	public void setPackageName(String packageName)
	{
		mPackageName = packageName;
	}
	/**
	 * Set the preview picture of the skin
	 * @param drawable the skin picture
	 */
	public void setPreviewPic(Drawable drawable)
	{
		mPreviewPic = drawable;
	}
	
	/**
	 * Set the skin version info
	 * @param version the version info
	 */
	public void setVersion(String version) 
	{
		mVersion = version ;
	}

}
