/*
 * Opens a contact list screen in selection mode and passes activity results on to that list. One
 * launcher sends a merge id; the other sends optional number and e-mail lists under "number" and
 * "email". onCreate inflates the layout and puts the list into VIEW_SELECT.
 */
package com.netease.rpmms.im.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.netease.rpmms.framework.ActivityEx;
import com.netease.rpmms16.R;

import java.util.ArrayList;

public class MsgContactSelect extends ActivityEx
{
    /**
     * Passes the merge id under "mergeId", for the list view to read.
     */
    static void StartSelectActivityForResult(Activity a,int i,long mergeId)
    {
        Intent intent = new Intent(a,MsgContactSelect.class);
        Bundle bundle = new Bundle();
        bundle.putLong("mergeId", mergeId);
        intent.putExtras(bundle);
         a.startActivityForResult(intent, i);
    }
    static public void StartSelectActivityForResult(Activity a, int requestCode,
            ArrayList<String> numbers, ArrayList<String> mails)
    {
        Intent intent = new Intent(a,MsgContactSelect.class);
        Bundle bundle = new Bundle();
        if(numbers!=null)
        {
            bundle.putStringArrayList("number", numbers);
        }
        if(mails!=null)
        {
            bundle.putStringArrayList("email", mails);
        }
        intent.putExtras(bundle);
        a.startActivityForResult(intent, requestCode);
    }
    /**
     * Results reaching this activity go to the list's onActivityResult_2 when the view is found.
     */
    public void onActivityResult(int requestCode, int resultCode,Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        MsgContactListView list = (MsgContactListView) findViewById(R.id.msgContactListViewId);
        if (null != list && list instanceof MsgContactListView)
        {
             list.onActivityResult_2(requestCode, resultCode, data);
        }

    }
    
  
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setTitle(R.string.menu_sub_modify);
        setContentView(R.layout.message_contact_list_view);
        MsgContactListView list = (MsgContactListView) findViewById(R.id.msgContactListViewId);
        list.SetViewMode(MsgContactListView.view_mode.VIEW_SELECT);
    }
}
