/*
 * Message settings screen loaded from XML, where the function list preference shows its chosen
 * entry as its summary. The notification preference is removed when the value is "2". The change
 * listener re-adds it for "1", removes it for any other value and records the current time through
 * SettingActivity.
 */
package com.netease.rpmms.tools;

import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;

import com.netease.rpmms.framework.PreferenceActivityEx;
import com.netease.rpmms16.R;

/**
 * @Description: setting preference activity window.
 * 
 */
public class MsgSettingActivity extends PreferenceActivityEx {
    private ListPreference mMsgEnablePrf;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.msgsetting_preference);
        mMsgEnablePrf = (ListPreference) findPreference("sms_fuction_preference");
        mMsgEnablePrf.setSummary(mMsgEnablePrf.getEntry());
        // Kept in a local so the change listener can add it back after it has been removed.
        Preference pref = (Preference) getPreferenceScreen().findPreference("smsnotification_preference_new");
        if (mMsgEnablePrf.getValue().equals("2")) {
            getPreferenceScreen().removePreference(pref);
        }
        mMsgEnablePrf.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference,
                    Object newValue) {
                String newValue_int = newValue.toString();
                int index = mMsgEnablePrf.findIndexOfValue(newValue_int);
                // Summary and value are updated by hand only when the value really changes.
                if (!mMsgEnablePrf.getValue().equals(newValue_int)) {
                    mMsgEnablePrf.setSummary(mMsgEnablePrf.getEntries()[index]);
                    mMsgEnablePrf.setValue(newValue_int);
                }
                Preference promptOption = MsgSettingActivity.this.getPreferenceScreen()
                        .findPreference("smsnotification_preference_new");
                if (newValue_int.equals("1")) {
                    if (promptOption == null) {
                        // promptOption is null only when the preference is currently removed,
                        // which prevents adding it twice.
                        MsgSettingActivity.this.getPreferenceScreen().addPreference(pref);
                    }
                    SettingActivity.saveSetCaptureSmsDate(MsgSettingActivity.this, System
                            .currentTimeMillis());
                } else if (promptOption != null) {
                    MsgSettingActivity.this.getPreferenceScreen().removePreference(
                            pref);
                }
                // Returning false stops the framework from saving newValue itself; setValue above
                // has already stored it.
                return false;
            }
        });
        
    }

}
