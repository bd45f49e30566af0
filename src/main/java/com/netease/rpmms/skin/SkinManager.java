package com.netease.rpmms.skin;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Log;

import com.netease.rpmms.tools.SettingActivity;

/**
 * Process-wide singleton. It resolves drawables from the selected skin package and falls back to
 * this application's own resources.
 */
public class SkinManager 
{
	private static final String TAG = "SkinManager";
	private static SkinManager mSkinManager = null;
	
	private Context mContext = null;
	private Context mSkinContext = null;
	
	private SkinManager(Context context)
	{
		mContext = context;
		initSkinContext();
	}
	
	/**
	 * Static method to get drawable based on the input resource id
	 * @param context the application context
	 * @param id the resource id to get
	 * @return the drawable object for the resource id, a default one
	 * if can't get the resource from skin package
	 */
	public static Drawable getDrawable(Context context, int id)
	{
		SkinManager skinManager = SkinManager.getInstance(context);
		
		return skinManager.getDrawable(id);
	}
	
	/**
	 * Get the skin Manager singleton instance
	 * @param context the application context
	 * @return the skin manager object
	 */
	public static SkinManager getInstance(Context context)
	{
		// Once created, the first context is kept and later ones are ignored. With a null context
		// and no instance yet, this returns null.
		if(mSkinManager != null)
		{
			return mSkinManager;
		}
		
		initialize(context);
		
		return mSkinManager;
	}

	/**
	 * Get the skin package's context based on the input package name
	 * @param pkgName new skin package name
	 * @return the context of the skin package name
	 */
	private Context getPluginPackageContext(String pkgName)
	{
		Context packageContext = null;
		// Returns null for an empty name or this application's own package. Callers treat a null
		// skin context as the default skin.
		if(mContext!= null && !TextUtils.isEmpty(pkgName)
			&& !mContext.getPackageName().equals(pkgName))
		{
			try
			{
				// CONTEXT_IGNORE_SECURITY lets another package's resources load without the usual
				// security restrictions.
				packageContext = mContext.createPackageContext(pkgName,
															   Context.CONTEXT_IGNORE_SECURITY);
			}
			catch (PackageManager.NameNotFoundException e)
			{
				Log.e(TAG, "failed to create context for skin package: "+pkgName);
				// Reset the skin setting in case of failure
				SettingActivity.setCurrentSkin(mContext, mContext.getPackageName());
			}
		}
		
		return packageContext;
	}
	
	/**
	 * Initialize the skin context based on the persisted skin package information
	 */
	private void initSkinContext()
	{
		// Cleared first, so any failure below leaves the default skin in effect.
		mSkinContext = null;
		String currentSkinPackage = SettingActivity.getCurrentSkin(mContext);
		if(!TextUtils.isEmpty(currentSkinPackage) && 
			mContext != null &&
		  !mContext.getPackageName().equals(currentSkinPackage))
		{
			mSkinContext = getPluginPackageContext(currentSkinPackage);
		}
	}
	
	/**
	 * Initialize the skin manager singleton object
	 * @param context application context
	 */
	private static void initialize(Context context)
	{
		mSkinManager = null;
		
		if(context != null)
		{
			mSkinManager = new SkinManager(context);
		}
	}
	
	/**
	 * Return the resource in the skin package based on the input resource id and the
	 * current used ontext
	 * @param id the resource id
	 * @return the drawable object for the resource id. NULL if can't find or no context set
	 */
	public Drawable getDrawable(int id)
	{
		Drawable drawable = null;
		if(mContext == null)
		{
			return drawable;
		}
		
		if(mSkinContext == null)
		{
			drawable = mContext.getResources().getDrawable(id);
		}
		else
		{
			// Ids differ between packages, so the resource is matched by type and entry name. For
			// example, drawable "background" is looked up under that same type and name in the
			// skin package.
			String type = mContext.getResources().getResourceTypeName(id);
			String name = mContext.getResources().getResourceEntryName(id);
			int newId = mSkinContext.getResources().getIdentifier(name, 
														type, mSkinContext.getPackageName());
			
			// getIdentifier returns 0 when the skin package has no such resource. The
			// application's own drawable is used then.
			if(newId != 0)
			{
				drawable = mSkinContext.getResources().getDrawable(newId);
			}
			else
			{
				Log.i(TAG, "Can't find resource in the skin package, get default one");
			    drawable = mContext.getResources().getDrawable(id);
			}
		}
		
		return drawable;
	}

	/**
	 * Set the new skin to be used
	 * @param newPackageName the package name for the new skin package
	 */
	public void setNewSkin(String newPackageName)
	{
		// An empty name or the application's own package selects the default skin and persists
		// that choice.
		if(TextUtils.isEmpty(newPackageName) ||
			mContext.getPackageName().equals(newPackageName)) 
		{
			mSkinContext = null;	
			SettingActivity.setCurrentSkin(mContext, mContext.getPackageName());
		}
		else
		{
			// The context is rebuilt and the setting stored only when the trimmed name differs
			// from the package already in use.
			if(mSkinContext == null || 
			   !mSkinContext.getPackageName().equals(newPackageName.trim()))
			{
				mSkinContext = getPluginPackageContext(newPackageName);
				if(mSkinContext != null)
				{
					SettingActivity.setCurrentSkin(mContext, newPackageName);
				}
			}
		}
	}
}
