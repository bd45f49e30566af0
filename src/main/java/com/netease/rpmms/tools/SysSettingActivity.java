/*
 * Preference screen for system options loaded from syssetting_preference: IM enable, mail update
 * frequency, SMS/MMS backup and web-controlled SMS sending. Changing the IM setting broadcasts
 * CHANGE_TABLE_ACTION so SettingTabHost adds or removes its message tab. It also reports the
 * client's abilities over the IM connection and refreshes the status-bar notification. A new
 * update frequency is mapped to an EUpdateType and handed to MailService. Checkbox changes are
 * stored through SettingActivity and reported to the server. mApp is assigned at the end of
 * onCreate; the listeners that use it only fire on later user changes.
 */
package com.netease.rpmms.tools;

import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;

import com.netease.rpmms.app.RpmmsApp;
import com.netease.rpmms.email.service.MailService;
import com.netease.rpmms.framework.PreferenceActivityEx;
import com.netease.rpmms.im.service.RpmmsLog;
import com.netease.rpmms.im.service.aidl.IImConnection;
import com.netease.rpmms.loginex.AccountConfigEx;
import com.netease.rpmms.tools.SettingActivity.EUpdateType;
import com.netease.rpmms16.R;

public class SysSettingActivity extends PreferenceActivityEx {
    private static final String TAG = "SysSettingActivity";
    private RpmmsApp mApp;

    private ListPreference mUpdateFrequency = null;
    private ListPreference mMsgEnablePrf = null;

    // 是否启用短信彩信备份
    private CheckBoxPreference mSmsmmsBackupPrf = null;
    // 是否启用Web口述短信
    private CheckBoxPreference mSayBySmsPrf = null;

    /**
     * 是否支持短信、彩信备份功能.
     *
     */
    public final static boolean FUNCTION_SMS_BACK = true;

    /**
     * 初始化系统状态栏通知显示
     *
     */
    private void inistatusBarNotification() {
        // A null connection is skipped silently, and a RemoteException is logged and swallowed, so
        // a failure here never aborts the preference change.
        try {
            IImConnection conn = mApp.getConnection();
            if (conn != null) {
                conn.inistatusBarNotification();
            }
        } catch (RemoteException e) {
            RpmmsLog.e(TAG, "failed to inistatusBarNotification",
                    4369);
            e.printStackTrace();
        }
    }

    /**
     * IM开启或关闭处理
     *
     */
    private void processMsgEnableChange() {
        // 发送消息，更新tab
        Intent intent = new Intent(SettingTabHost.CHANGE_TABLE_ACTION);
        // The op is chosen from SettingActivity.getEnbaleMsgSetting at call time: enabled maps to
        // TABLE_ADD, anything else to TABLE_DELETE. The listener calls this only after setValue,
        // so that call comes after the new value is stored.
        if (SettingActivity.getEnbaleMsgSetting(SysSettingActivity.this))
            intent.putExtra(SettingTabHost.EXTRA_INTENT_TAB_OP,
                    SettingTabHost.TABLE_ADD);
        else
            intent.putExtra(SettingTabHost.EXTRA_INTENT_TAB_OP,
                    SettingTabHost.TABLE_DELETE);
        sendBroadcast(intent);

        // 向服务器上报新的客户端能力
        reportNewAbility();
    }

    /**
     * Asks the IM connection to re-send the online presence so the server sees the new
     * capabilities. A missing connection is ignored, and a remote failure is only logged.
     */
    private void reportNewAbility() {
        try {
            IImConnection conn = mApp.getConnection();
            if (conn != null) {
                conn.changeOnLinePresence();
            }
        } catch (RemoteException e) {
            RpmmsLog.e(TAG, "failed to report new client ability to server",
                    4369);
            e.printStackTrace();
        }
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.syssetting_preference);

        // The key must match the preference XML; a missing preference leaves null and the next
        // line throws NullPointerException.
        mMsgEnablePrf = (ListPreference) this.findPreference(
                "msg_fuction_preference");
        mMsgEnablePrf.setSummary(mMsgEnablePrf.getEntry());
        mMsgEnablePrf.setOnPreferenceChangeListener(
                new Preference.OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                String sNewVale = newValue.toString();
                // Assumes newValue is one of the list's entry values; findIndexOfValue returns -1
                // otherwise, and indexing getEntries() with it would throw.
                int index = mMsgEnablePrf.findIndexOfValue(sNewVale);
                // Side effects run only when the value really changes, so picking the
                // already-selected entry sends no broadcast and makes no remote calls.
                if (!mMsgEnablePrf.getValue().equals(sNewVale)) {
                    // 启动或禁用IM功能
                    mMsgEnablePrf.setSummary(mMsgEnablePrf.getEntries()[index]);
                    mMsgEnablePrf.setValue(sNewVale);

                    processMsgEnableChange();

                    // 状态栏是否显示彩信短信
                    inistatusBarNotification();
                 }

                // Returning false stops the framework from applying newValue itself; when the
                // value changed, setValue above has already stored it.
                return false;
            }
        });

        mUpdateFrequency = (ListPreference) this.findPreference(
                "update_preference");
        mUpdateFrequency.setSummary(mUpdateFrequency.getEntry());
        mUpdateFrequency.setOnPreferenceChangeListener(
                new Preference.OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference,
                    Object newValue) {
                String sNewVale = newValue.toString();
                int index = mUpdateFrequency.findIndexOfValue(sNewVale);
                // Unlike the IM listener, the summary and value are set and the service is
                // notified even when the same entry is picked again.
                mUpdateFrequency.setSummary(mUpdateFrequency.getEntries()[index]);
                mUpdateFrequency.setValue(sNewVale);

                // UPDATE_EVERYDAY is the fallback for any index outside 0 to 3. For example,
                // picking the third entry gives index 2, which maps to UPDATE_EVERYWEEK.
                EUpdateType updateType = EUpdateType.UPDATE_EVERYDAY;

                switch (index) {
                case 0: // 自动更新
                    updateType = EUpdateType.UPDATE_AUTO;
                    break;
                case 1: // 每天更新
                    updateType = EUpdateType.UPDATE_EVERYDAY;
                    break;
                case 2: // 每周更新
                    updateType = EUpdateType.UPDATE_EVERYWEEK;
                    break;
                case 3: // 手动更新
                    updateType = EUpdateType.UPDATE_MANUAL;
                    break;
                default:
                    break;
                }

                //代码调用服务，修改更新设置
                MailService.actionUpdateSetting(SysSettingActivity.this,
                        updateType);

                // false again because setValue has already applied the choice.
                return false;
            }
        });

        mSmsmmsBackupPrf = (CheckBoxPreference) this.findPreference(
                "smsmms_backup");
        mSmsmmsBackupPrf.setOnPreferenceChangeListener(
                new Preference.OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference,
                    Object newValue) {
                SettingActivity.setSmsMmsBackupSetting(SysSettingActivity.this,
                        (Boolean)newValue);
                reportNewAbility();

                // Returning true lets the framework apply the new checked state to the checkbox.
                // The value is also stored through SettingActivity above.
                return true;
            }
        });
        // Enterprise accounts lose the backup option from the screen; its listener stays attached
        // but can no longer be triggered.
        if (AccountConfigEx.getEnterpriseFlag(this) && (mSmsmmsBackupPrf != null)) {
            getPreferenceScreen().removePreference(mSmsmmsBackupPrf);
        }

        mSayBySmsPrf = (CheckBoxPreference) this.findPreference(
                "web_control_send_sms");
        mSayBySmsPrf.setOnPreferenceChangeListener(
                new Preference.OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference,
                    Object newValue) {
                SettingActivity.setWebControlSendSmsEnableSetting(
                        SysSettingActivity.this, (Boolean)newValue);
                reportNewAbility();

                return true;
            }
        });

        // Set last; the listeners above read mApp only when the user changes a value, which
        // happens after onCreate returns.
        mApp = RpmmsApp.getApplication(this);
    }
}
