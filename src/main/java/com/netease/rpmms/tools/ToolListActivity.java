/*
 * Shows a list of tools, rebuilt on every onResume so that IM and enterprise settings changed
 * elsewhere take effect on return. Each row is a map holding an icon, a label and a tag, where the
 * tag is the label's string resource id. The adapter binds the icon and label, and onListItemClick
 * switches on the tag of the clicked row to open the matching screen. Flow, push-mail time,
 * archive and space sorting rows always appear. Blacklist and system events depend on the IM
 * setting, and change password appears only for non-enterprise accounts.
 */
package com.netease.rpmms.tools;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.netease.rpmms.app.RpmmsApp;
import com.netease.rpmms.framework.ListActivityEx;
import com.netease.rpmms.im.app.messagecenter.MessageCenterSessionSystemActivityEx;
import com.netease.rpmms.loginex.AccountConfigEx;
import com.netease.rpmms16.R;

import java.util.ArrayList;
import java.util.HashMap;

public class ToolListActivity extends ListActivityEx {
    static final String TAG = "ToolListActivity";
    /**
     * Backs both the adapter and the click handler, so a clicked position indexes the same row map
     * that was displayed.
     */
    private ArrayList<HashMap<String, Object>> listItem = new ArrayList<HashMap<String, Object>>();
    
    /**
     * 启动ToolistActivity
     * @param activity
     */
    public static void actionHandleToolListActivity(Activity activity) {
        Intent it = new Intent();
        it.setClass(activity, ToolListActivity.class);
        activity.startActivity(it);
    }

    /**
     * 初始列表
     *
     */
    private void initList() {
        // Cleared first so repeated resumes do not append duplicate rows.
        listItem.clear();
        
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("img", R.drawable.setting_flow);
        map.put("toolname", getString(R.string.app_flow).toString());
        
        //增加Tag判断列表项
        map.put("tag", R.string.app_flow);
        listItem.add(map);
        
        // Exactly one of the two rows is added: the blacklist when IM is enabled, system events
        // otherwise.
        if (SettingActivity.getEnbaleMsgSetting(this)) {
            HashMap<String, Object> map2 = new HashMap<String, Object>();
            map2.put("img", R.drawable.tool_msg_blacklist);
            map2.put("toolname", getString(R.string.msg_blacklist).toString());
            map2.put("tag",R.string.msg_blacklist);
            listItem.add(map2);
        } else {
            HashMap<String, Object> systemEventMap = new HashMap<String, Object>();
            systemEventMap.put("img", R.drawable.tool_system_event);
            systemEventMap.put("toolname", getString(R.string.system_event).toString());
            systemEventMap.put("tag", R.string.system_event);
            listItem.add(systemEventMap);
        }
        HashMap<String, Object> flowSaveMap =  new HashMap<String, Object>();
        flowSaveMap.put("img", R.drawable.tool_pushmail_setting);
        flowSaveMap.put("toolname", getString(R.string.app_pushmailtime).toString());
        flowSaveMap.put("tag",R.string.app_pushmailtime);
        listItem.add(flowSaveMap);
        
        // Enterprise accounts get no change-password row, so its case in onListItemClick is
        // unreachable for them.
        if(!AccountConfigEx.getEnterpriseFlag(this)){
            HashMap<String, Object> changPwMap = new HashMap<String, Object>();
            changPwMap.put("img", R.drawable.tool_change_pw);
            changPwMap.put("toolname", getString(R.string.app_change_pw).toString());
            changPwMap.put("tag",R.string.app_change_pw);
            listItem.add(changPwMap);
        }
        
        // 增加个人邮件归档功能菜单
        HashMap<String, Object> archiveMap = new HashMap<String, Object>();
        archiveMap.put("img", R.drawable.ic_email_im_archiving);
        archiveMap.put("toolname", getString(R.string.app_archive).toString());
        archiveMap.put("tag", R.string.app_archive);
        listItem.add(archiveMap);
        
        HashMap<String, Object> spaceSortMap = new HashMap<String, Object>();
        spaceSortMap.put("img", R.drawable.ic_space_sorting);
        spaceSortMap.put("toolname", getString(R.string.app_space_sorting).toString());
        spaceSortMap.put("tag", R.string.app_space_sorting);
        listItem.add(spaceSortMap);
        
        
        // Only img and toolname are bound to views; tag stays in the map for the click lookup.
        SimpleAdapter listItemAdapter = new SimpleAdapter(this,listItem,R.layout.tool_list_item,
             new String[] {"img", "toolname"},
             new int[] {R.id.tool_item_img, R.id.tool_item_text}
         );
        
          setListAdapter(listItemAdapter);
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The list is filled in onResume rather than here, so it is built on first show and again
        // after every return to this screen.
        super.onCreate(savedInstanceState);
    }
    
    @Override
    protected void onListItemClick(ListView listView, View itemView, int position, long itemId) {
        // Unboxes the Integer tag of the clicked row; it relies on every row having a tag, which
        // initList sets for each map.
        int tag = (Integer) listItem.get(position).get("tag");
        Intent intent = new Intent();
        // Rows are dispatched by their label's resource id rather than by position, so the
        // optional rows can shift positions without breaking the mapping.
        switch (tag) {
        case R.string.system_event:
             startActivity(new Intent(this, MessageCenterSessionSystemActivityEx.class));
            break;
        case R.string.app_flow:
            FlowSettingActivity.actionHandleFlowSettingActivity(this);
            break;
        case R.string.msg_blacklist:
            intent.setClass(this, MsgBlackListActivity.class);
            startActivity(intent);
            break;
        case R.string.app_pushmailtime:
            intent.setClass(this, PushmailSettingActivity.class);
            startActivity(intent);
            break;
        case R.string.app_archive:
            // 增加邮件归档功能
            EmailImArchiveActiviy.actionHandleMailArchiveActivity(this);
            break;
        case R.string.app_space_sorting:
            SpaceSortActivity.actionSpaceSortActivity(this);
            break;
        case R.string.app_change_pw:
            // Change password opens only when the app reports network access; otherwise a long
            // toast tells the user there is no network.
            if (RpmmsApp.getApplication(this).IsEnableNetwork()) {
                intent.setClass(this,ChangePwActivity.class);
                startActivity(intent);
            } else
                Toast.makeText(this, getString(R.string.not_network), Toast.LENGTH_LONG).show();
            break;
        default:
            break;
        }
    }
    @Override
    protected void onResume() {
        super.onResume();
        // Rebuilds the rows and sets a new adapter each time the activity comes to the front.
        initList();
    }


}
