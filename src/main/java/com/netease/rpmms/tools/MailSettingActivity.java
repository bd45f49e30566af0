/*
 * Builds a mail settings screen from an XML preference resource with three list preferences: mail
 * receiving, forwarding and sender address. Each one shows its current entry as its summary. Each
 * change listener updates the summary and stores the value itself, then returns false so the
 * framework skips its own update. The sender-address choices are built at runtime from the
 * account's mail address and phone number.
 */
package com.netease.rpmms.tools;

import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;

import com.netease.rpmms.email.Controller;
import com.netease.rpmms.framework.PreferenceActivityEx;
import com.netease.rpmms.loginex.AccountConfigEx;
import com.netease.rpmms16.R;

public class MailSettingActivity extends PreferenceActivityEx {
	public static final String MAILREC_PREFERENCE = "mailrec_preference";
	public static final String MAILFORW_PREFERENCE = "forward_setting";
	
	public static final String SENDMAILADD_PREFERENCE = "mailacc_preference";
		
	private ListPreference mSendMailAddPrf = null;
	private ListPreference mMailrecPrf = null;
	private ListPreference mMailfwPrf = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.mailsetting_preference);
        
        mMailrecPrf = (ListPreference)findPreference(MAILREC_PREFERENCE);
        mMailrecPrf.setSummary(mMailrecPrf.getEntry());
        // Besides storing the new choice, this listener asks Controller to reset its visible
        // limits.
        mMailrecPrf.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                String key = newValue.toString();
                int index = mMailrecPrf.findIndexOfValue(key);
                mMailrecPrf.setSummary(mMailrecPrf.getEntries()[index]);
                mMailrecPrf.setValue(key);
                Controller.getInstance(MailSettingActivity.this).resetVisibleLimits();
                return false;
            }
        });
        
        mSendMailAddPrf = (ListPreference)this.findPreference(SENDMAILADD_PREFERENCE);
        String mailAcc = AccountConfigEx.getAccountEMail(this);
        String phoneNum = AccountConfigEx.getAccountNumber(this);
        if (mailAcc != null) {
            int atinx = mailAcc.indexOf("@");
            if (-1 != atinx) {
                String suffix = mailAcc.substring(atinx);
                if (phoneNum != null) {
                    phoneNum = phoneNum + suffix;
                }
            }
        }
        
        // If either value is null, the entries from the XML resource are kept unchanged.
        if(mailAcc != null && phoneNum != null){
        	// Equal addresses give a single entry, which is selected at once.
        	if (!mailAcc.equals(phoneNum)) {
        		final String[] entries = {mailAcc, phoneNum};
        		final String[] entryValues = {mailAcc, phoneNum};
        		this.mSendMailAddPrf.setEntries(entries);
        		this.mSendMailAddPrf.setEntryValues(entryValues);
        	} else {
        		final String[] entries = {mailAcc};
        		final String[] entryValues = {mailAcc};
                this.mSendMailAddPrf.setEntries(entries);
                this.mSendMailAddPrf.setEntryValues(entryValues);
                this.mSendMailAddPrf.setValueIndex(0);
        	}
        	// With two entries and nothing chosen yet, the mail account address is preselected.
        	if (this.mSendMailAddPrf.getValue() == null) {
        		this.mSendMailAddPrf.setValueIndex(0);
        	}
        }
        
        // The summary is set only after the entries and value are settled, so it reflects the
        // runtime choices.
        mSendMailAddPrf.setSummary(mSendMailAddPrf.getEntry());
        mSendMailAddPrf.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                String key = newValue.toString();
                int index = mSendMailAddPrf.findIndexOfValue(key);
                mSendMailAddPrf.setSummary(mSendMailAddPrf.getEntries()[index]);
                mSendMailAddPrf.setValue(key);
                return false;
            }
        });
        mMailfwPrf = (ListPreference)findPreference(MAILFORW_PREFERENCE);
        mMailfwPrf.setSummary(mMailfwPrf.getEntry());
        mMailfwPrf.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                String key = newValue.toString();
                int index = mMailfwPrf.findIndexOfValue(key);
                mMailfwPrf.setSummary(mMailfwPrf.getEntries()[index]);
                mMailfwPrf.setValue(key);
                return false;
            }
        });
	}
}
