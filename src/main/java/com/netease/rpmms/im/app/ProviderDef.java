/*
 * Holds one provider's id, short name, display name and sign-up URL in public fields.
 */
package com.netease.rpmms.im.app;

/**
 * Simple class to contain provider information
 */
public class ProviderDef {
    public long   mId;
    public String mName;
    public String mFullName;
    public String mSignUpUrl;
    
    public ProviderDef(long id, String name, String fullname, String url)
    {
        mId   = id;
        mName = name;
        // A null full name is replaced by the name, so mFullName is null only when name is.
        if(fullname != null){
            mFullName = fullname;
        }
        else {
            mFullName = name;
        }
        mSignUpUrl = url;
    }
}
