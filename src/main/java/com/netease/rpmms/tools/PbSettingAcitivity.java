/*
 * Loads the phonebook settings screen from XML, then removes the system contact account
 * preference, so that item never shows; its key is kept as a public constant.
 */
package com.netease.rpmms.tools;

import android.os.Bundle;
import android.preference.ListPreference;

import com.netease.rpmms.framework.PreferenceActivityEx;
import com.netease.rpmms16.R;

/**
 * @Description: setting preference activity window.
 * 
 */
public class PbSettingAcitivity extends PreferenceActivityEx {
    private ListPreference mBindSysAccount = null;
    public static final String SYS_CONTACT_ACCOUNT_PREFERENCE = "sys_contact_account_preference"; // 绑定关联系统通讯录

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.pbsetting_preference);

        mBindSysAccount = (ListPreference) findPreference(SYS_CONTACT_ACCOUNT_PREFERENCE);
        // Removed from the screen right after loading.
        getPreferenceScreen().removePreference(mBindSysAccount);
    }
}
