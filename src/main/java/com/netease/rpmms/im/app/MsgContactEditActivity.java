/*
 * Lets the user create or edit a contact with one name, up to eight phone numbers and up to three
 * e-mail addresses, and saves it through a remote contact-list manager. onCreate gets the manager
 * from the application connection and registers a listener. IniActivity loads the contact by id,
 * merges in any name, numbers and mails from the launching bundle, and builds EditCatch over the
 * layout rows. doSave checks the rows, calls doAddContact or doModifyContact and shows a spinner.
 * The listener's callback reaches myHandler through EditEnd, which closes the spinner and then
 * either finishes with a result or shows a toast.
 */
package com.netease.rpmms.im.app;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.provider.Contacts;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.netease.rpmms.app.RpmmsApp;
import com.netease.rpmms.framework.ActivityEx;
import com.netease.rpmms.im.engine.Address;
import com.netease.rpmms.im.engine.Contact;
import com.netease.rpmms.im.engine.ImErrorInfo;
import com.netease.rpmms.im.engine.ImMessageInfo;
import com.netease.rpmms.im.provider.ContactDB;
import com.netease.rpmms.im.service.RpmmsContactListManager;
import com.netease.rpmms.im.service.aidl.IImConnection;
import com.netease.rpmms.im.service.aidl.IRpmmsContactListListener;
import com.netease.rpmms.im.service.aidl.IRpmmsContactListManager;
import com.netease.rpmms16.R;

import java.util.ArrayList;
import java.util.List;

public class MsgContactEditActivity extends ActivityEx
{
    /**
     * Account id read in onCreate; doSave's duplicate-name lookup is limited to this account. It
     * stays -1 until onCreate runs.
     */
    private long mAccoutId = -1L;
    /**
     * Contact being edited. IniActivity must set it before EditCatch is built, because BindObject
     * reads it, and doSave overwrites its name and both address lists.
     */
    Contact mContactDetail ;
    /**
     * Set by doSave before the remote call and read by myHandler on success to decide whether the
     * contact is also inserted into the system phonebook.
     */
    private boolean mbSaveToSys = false;
    /**
     * Spinner shown by doSave after the request is sent; myHandler dismisses it on any message.
     */
    private ProgressDialog mProgressDlg=null;
    private IRpmmsContactListManager mContactMgrAdapter;
    /**
     * Registered in onCreate and removed in onDestroy. The callbacks touch no views directly; they
     * pass the outcome to myHandler through EditEnd.
     */
    private IRpmmsContactListListener mContactEditListener = new IRpmmsContactListListener.Stub() {

        @Override
        public void onError(ImErrorInfo e) {
            EditEnd(e.getDescription(),false) ;
        }

        @Override
        public void onMessage(int state, ImMessageInfo msg) {
            // Other state codes are ignored, so the spinner stays up until an add or modify
            // finishes or an error arrives.
            if (ImMessageInfo.CODE_ADD_CONTACT_FINISH == state
                    || ImMessageInfo.CODE_MODIFY_CONTACT_FINISH == state) {
               EditEnd(MsgContactEditActivity.this.getResources().getString(R.string.contactSavedToast),true) ;
            } 
        }

    };
     /**
      * Character limits applied through LengthFilter in the EditCatch constructor to the name,
      * each number field and each e-mail field.
      */
     final static int MAX_NAME_LEN=26;
    final static int MAX_NUMBER_LEN=26;
    final static int MAX_MAIL_LEN=64;
    EditCatch mCatch ;
    /**
     * Message codes for myHandler; EditEnd picks one from its flag.
     */
    private final  int MESSAGE_END_SUCC = 100 ;
    private final  int MESSAGE_END_FAIL = 101 ;
   
    /**
     * Packs the outcome into a Message for myHandler, so the result is handled on the thread that
     * owns the handler. On success errMsg carries the saved text, but the success branch does not
     * read it.
     */
    private void EditEnd(String errMsg,boolean bOK)
    {
        int msg = (bOK)?MESSAGE_END_SUCC:MESSAGE_END_FAIL;
        Message m = Message.obtain(myHandler, msg)  ;
        if(null != errMsg && errMsg.length()>0)
        {
            m.obj = errMsg;
        }
        else
        {
            // A null or empty description falls back to fixed text, so the failure branch always
            // has a non-empty string to toast.
            m.obj =new String("未知原因");
        }
        m.sendToTarget();
    }
    /**
     * Holds the editor's views: the name field, eight number rows and three e-mail rows, each row
     * a LinearLayout with an EditText and a remove ImageView. A row's visibility marks whether it
     * is in use, and doSave reads only visible rows. It must be built after setContentView and
     * after mContactDetail is set.
     */
    private class EditCatch
    {
        private LinearLayout [] number = new LinearLayout[8];
        /**
         * Same order as the number array, so index i finds row i.
         */
        private int [] R_numberId = {R.id.number1,R.id.number2,R.id.number3,R.id.number4,
                R.id.number5,R.id.number6,R.id.number7,R.id.number8};
        private LinearLayout [] mail = new LinearLayout[3];
        private int [] R_mailId = {R.id.email1,R.id.email2,R.id.email3};
        private EditText name;
       
        public EditCatch()
        {
            name= (EditText)findViewById(R.id.EditName);
            name.setFilters( new InputFilter[] {new InputFilter.LengthFilter(MAX_NAME_LEN)});
            // Each number row's inner EditText gets the phone input type and the length limit.
            for(int i=0; i<number.length;++i)
            {
                number[i] =(LinearLayout)findViewById(R_numberId[i]);
                ((EditText)number[i].findViewById(R.id.EditText)).setInputType(InputType.TYPE_CLASS_PHONE);
                ((EditText)number[i].findViewById(R.id.EditText)).setFilters( new InputFilter[] {new InputFilter.LengthFilter(MAX_NUMBER_LEN)});
            }
            for(int i=0; i<mail.length;++i)
            {
                mail[i] =(LinearLayout)findViewById(R_mailId[i]);
                ((EditText)mail[i].findViewById(R.id.EditText)).setFilters( new InputFilter[] {new InputFilter.LengthFilter(MAX_MAIL_LEN)});
            }
            BindObject();
        }
        /**
         * Each stored number or mail makes the next row visible, keeps its Address as the tag,
         * fills in the text and wires the remove icon to hide the row. Addresses beyond eight
         * numbers or three mails get no row. For example, with ten numbers only rows 0 to 7 are
         * filled, and doSave rebuilds the list from visible rows only.
         */
        private void BindObject()
        {
            name.setTag(mContactDetail.getName());
            name.setText(mContactDetail.getName());
            List<Address> numbers = mContactDetail.getMobileAddress();
            for (int i = 0; i < numbers.size() && i<number.length; ++i)
            {
                number[i].setVisibility(View.VISIBLE);
                number[i].setTag(numbers.get(i));
                EditText tmpText = (EditText) number[i].findViewById(R.id.EditText);
                tmpText.setText(numbers.get(i).getFullName());
                number[i].findViewById(R.id.ImageView)
                        .setOnClickListener(new OnClickListener()
                        {

                            // Hiding the parent row takes it out of the save, because doSave skips
                            // rows that are not visible; its text stays in the EditText.
                            @Override
                            public void onClick(View v)
                            {
                                ((View) v.getParent())
                                        .setVisibility(View.GONE);
                                CheckPlusIcon();
                            }
                        });
            }
            List<Address> mails = mContactDetail.getEmailAddress();
            for (int i = 0; i < mails.size() && i < mail.length; ++i)
            {
                mail[i].setVisibility(View.VISIBLE);
                mail[i].setTag(mails.get(i));
                EditText tmpText = (EditText) mail[i]
                        .findViewById(R.id.EditText);

                tmpText.setText(mails.get(i).getFullName());
                mail[i].findViewById(R.id.ImageView).setOnClickListener(
                        new OnClickListener()
                        {

                            @Override
                            public void onClick(View v)
                            {
                                ((View) v.getParent())
                                        .setVisibility(View.GONE);
                                CheckPlusIcon();
                            }
                        });
            }
            // Sets the add buttons' state for the rows just revealed.
            CheckPlusIcon();
        }
        /**
         * Enables Number_Add only when at least one of the eight number rows is hidden, and
         * Email_Add likewise for the three mail rows. For example, with all eight numbers shown
         * Number_Add is disabled.
         */
        private  void CheckPlusIcon()
        {
            boolean bIsEnd= false;
            for(LinearLayout n:number)
            {
                if(n.getVisibility()!=View.VISIBLE)
                {
                    bIsEnd = true;
                    break;
                }
            }
            MsgContactEditActivity.this.findViewById(R.id.Number_Add).setEnabled(bIsEnd);
            // Reset before scanning the mail rows so the number result does not carry over.
            bIsEnd=false;
            for(LinearLayout m: mail)
            {
                if(m.getVisibility()!=View.VISIBLE)
                {
                    bIsEnd = true;
                    break;
                }
            }
            MsgContactEditActivity.this.findViewById(R.id.Email_Add).setEnabled(bIsEnd);
        }
        /**
         * Shows the first hidden e-mail row, focuses it and wires its remove icon. It returns
         * false when all three rows are already visible; callers then call CheckPlusIcon.
         */
        public Boolean  AddMailEditItem()
        {
            for(LinearLayout m: mail)
            {
                if(m.getVisibility()!=View.VISIBLE)
                {
                    m.setVisibility(View.VISIBLE);
                    m.requestFocus();
                    m.findViewById(R.id.ImageView).setOnClickListener(new OnClickListener()
                    {

                        @Override
                        public void onClick(View v)
                        {
                            ((View)v.getParent()).setVisibility(View.GONE);
                            CheckPlusIcon();
                        }});
                    return true;
                }
            }
            return false;
        }
        /**
         * Same as AddMailEditItem over the eight number rows.
         */
        public Boolean  AddNumEditItem()
        {
            for(LinearLayout n:number)
            {
                if(n.getVisibility()!=View.VISIBLE)
                {
                    n.setVisibility(View.VISIBLE);
                    n.requestFocus();
                    n.findViewById(R.id.ImageView).setOnClickListener(new OnClickListener()
                    {

                        @Override
                        public void onClick(View v)
                        {
                            ((View)v.getParent()).setVisibility(View.GONE);
                            CheckPlusIcon();
                        }});
                    return true;
                }
            }
            return false;
        }
       
        /**
         * Toasts are reused; calling cancel before show restarts the toast instead of queueing
         * another.
         */
        private Toast mSameToast;
        private Toast mEmptyToast;
        /**
         * Checks the form and then sends the contact. The name must not be blank. Numbers are
         * rebuilt from visible non-empty rows, and each invalid e-mail is flagged. At least one
         * number or e-mail is needed, and the name must not belong to another valid phone-type
         * contact. It returns true only when the request was sent; false leaves the screen open
         * with an error shown.
         */
        public boolean doSave()
        {
           // Only spaces are stripped for this test: "  " becomes "" and is rejected, while " a b
           // " passes and is stored with its spaces.
           if (TextUtils.isEmpty(name.getText().toString().replaceAll(" ", "")))
            {
                name.setError(getString(R.string.name_cant_empty));
                name.requestFocus();
                
                return false;
            } else
            {
                mContactDetail.setName(name.getText().toString());
            }
            if(mContactDetail.getName().length()<=0)
            {
                name.setError(getString(R.string.name_cant_empty));
                name.requestFocus();
                return false;
            }
            // Cleared and rebuilt so removed or emptied rows drop out of the contact.
            mContactDetail.getMobileAddress().clear();
            for (int i = 0; i < number.length; i++)
            {
                EditText tag = (EditText) number[i]
                        .findViewById(R.id.EditText);
                String n = tag.getText().toString();
                if (n != null)
                {
                    // Spaces are removed before storing, so "12 34" is saved as "1234".
                    n = n.replaceAll(" ", "");
                }
                if (number[i].getVisibility() == View.VISIBLE && n != null
                        && !n.equals(""))
                {
                    mContactDetail.addMobileAddress(n,(byte)0);
                }
            }
            mContactDetail.getEmailAddress().clear();
            // Stays true only while every visible e-mail is valid. The loop goes on after the
            // first bad one so every bad field shows an error, but only the first gets focus.
            boolean bOK=true ;
            for (int i = 0; i < mail.length; i++)
            {
                EditText tag = (EditText) mail[i].findViewById(R.id.EditText);
                String m = tag.getText().toString();
                if (m != null)
                {
                    m = m.replaceAll(" ", "");
                }
                if (mail[i].getVisibility() == View.VISIBLE && m != null
                        && !m.equals(""))
                {
                    if(com.netease.rpmms.email.mail.Address.isAllValid(m))
                    {
                        mContactDetail.addEmailAddress(m);
                    }
                    else
                    {
                        tag.setError(MsgContactEditActivity.this.getString(R.string.email_address_invalid));
                        if(bOK)
                        {
                            tag.requestFocus();
                        }
                        bOK= false;
                    }
                }
            }
            if(! bOK)
            {
                return false;
            }
            // Rejected when no number and no e-mail survived the steps above.
            if (mContactDetail.getMobileAddress().size() <= 0
                    && mContactDetail.getEmailAddress().size() <= 0)
            {
                if (mEmptyToast == null)
                {
                    mEmptyToast = Toast.makeText(MsgContactEditActivity.this,
                            R.string.number_cant_empty, Toast.LENGTH_SHORT);
                }
                mEmptyToast.cancel();
                mEmptyToast.show();
                return false;
            }
            // An equal id means the match is this contact, so saving without renaming passes.
            Contact contactTemp = RpmmsContactListManager.getContactByName(
                    MsgContactEditActivity.this, mContactDetail.getName(),
                    MsgContactEditActivity.this.mAccoutId);
            if (contactTemp != null
                    && contactTemp.getId() != mContactDetail.getId()
                    && contactTemp.isValid()
                    && contactTemp.getType() == Contact.CONTACT_TYPE_PHONE)
            {
                if (mSameToast == null)
                {
                    mSameToast = Toast.makeText(MsgContactEditActivity.this,
                            R.string.name_same, Toast.LENGTH_SHORT);
                }
                mSameToast.cancel();
                mSameToast.show();
                return false;
            }
            mbSaveToSys = false;
            // A positive id means an existing contact, which is modified; otherwise the id is -1
            // from IniActivity and the contact is added.
            if (mContactDetail.getId() > 0)
            {
                // An existing contact whose server id is below -1 is reset to -1 and is also
                // copied to the system phonebook on success.
                if (mContactDetail.getServerId() < -1)
                {
                    mContactDetail.setServerId(-1);
                    mbSaveToSys = true;
                }
               try
               {
               mContactMgrAdapter.doModifyContact(mContactDetail);
               }
               catch(RemoteException r)
               {
                   r.printStackTrace();
                   EditEnd(r.getMessage(),false);
                }
            } 
            else
            {
                // New contacts are always copied to the system phonebook once the add succeeds.
                mbSaveToSys = true;
                 mContactDetail.setServerId(-1);
                 try
                 {
                     mContactMgrAdapter.doAddContact(mContactDetail) ;
                 }
                 catch(RemoteException r)
                 {
                     r.printStackTrace();  
                     EditEnd(r.getMessage(),false);
                 }
                
            }
            // Not cancelable; only myHandler dismisses it, once EditEnd's message arrives.
            mProgressDlg = new ProgressDialog(MsgContactEditActivity.this);
            mProgressDlg.setTitle(R.string.savingContact);
            mProgressDlg.setMessage(mContactDetail.getName());
            mProgressDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mProgressDlg.setCancelable(false);
            mProgressDlg.show();
            return true;

        }

    }
    
    /**
     * Always dismisses the spinner first. On success it may write to the system phonebook, starts
     * the automatic contact sync and finishes with RESULT_OK. On failure it shows the message in a
     * long toast and leaves the screen open.
     */
    Handler myHandler = new Handler()
    {
        public void handleMessage(Message msg)
        {
            if (MsgContactEditActivity.this.mProgressDlg != null)
            {
                MsgContactEditActivity.this.mProgressDlg.dismiss();
            }
           
            switch (msg.what)
            {
            case MESSAGE_END_SUCC:

                if (mbSaveToSys) 
                {
                    saveContactToSysPb();
                }
                ContactDB.DoContactSyncAuto(MsgContactEditActivity.this);
                setResult(true);
                break;
            case MESSAGE_END_FAIL:
                String obj = (String)msg.obj ;
                Toast.makeText(MsgContactEditActivity.this, obj, Toast.LENGTH_LONG)
                    .show();
                break;
            }
            super.handleMessage(msg);
        }

    };
    /**
     * Writes through the legacy Contacts provider. It inserts a People row with the name and not
     * starred, then one mobile Phones row per number and one home e-mail ContactMethods row per
     * address, each under the new person's URI.
     */
    private void saveContactToSysPb()
    {
        ContentValues v = new ContentValues();
        v.put(android.provider.Contacts.People.NAME, mContactDetail.getName());
        v.put(android.provider.Contacts.People.STARRED, 0); // NOT_STARRED
        // save name and number
        Uri uri = getContentResolver().insert(Contacts.People.CONTENT_URI, v);
        for (int i = 0; i < mContactDetail.getMobileAddress().size(); ++i)
        {
            // v is reused, so clearing it keeps the name and starred columns out of the phone and
            // e-mail rows.
            v.clear();
            v.put(android.provider.Contacts.Phones.NUMBER, mContactDetail
                    .getMobileAddress().get(i).getFullName());
            v.put(android.provider.Contacts.Phones.TYPE,
                    android.provider.Contacts.Phones.TYPE_MOBILE);
            Uri phoneUri = Uri.withAppendedPath(uri,
                    android.provider.Contacts.People.Phones.CONTENT_DIRECTORY);
            getContentResolver().insert(phoneUri, v);
        }
        // save email
        for (int i = 0; i < mContactDetail.getEmailAddress().size(); ++i)
        {
            v.clear();
            v.put(android.provider.Contacts.ContactMethodsColumns.KIND,
                    android.provider.Contacts.KIND_EMAIL);
            v.put(android.provider.Contacts.ContactMethodsColumns.TYPE,
                    android.provider.Contacts.ContactMethodsColumns.TYPE_HOME);
            v.put(android.provider.Contacts.ContactMethodsColumns.DATA, mContactDetail
                    .getEmailAddress().get(i).getFullName());
            Uri methodsUri = Uri.withAppendedPath(uri,
                    android.provider.Contacts.People.ContactMethods.CONTENT_DIRECTORY);
            getContentResolver().insert(methodsUri, v);
        }
    }
    /**
     * Bundle keys shared by StartEditActivityForResult and IniActivity; the id itself uses
     * Contacts.People._ID.
     */
    static String bundle_name = "name";
    static String bundle_number = "number";
    static String bundle_mail = "email";
    /**
     * Looks up the contact by id, or makes a new Contact with id -1 when none is found. A passed
     * name replaces the stored one, and passed numbers and mails are appended to the stored ones.
     * It then builds EditCatch and wires the add, done and cancel buttons.
     */
    private void IniActivity()
    {
        Bundle bundle = getIntent().getExtras();
        long id = bundle.getLong(Contacts.People._ID);
        String name = bundle.getString(bundle_name);
        ArrayList<String> number = bundle.getStringArrayList(bundle_number);
        ArrayList<String> mail = bundle.getStringArrayList(bundle_mail);
        mContactDetail = RpmmsContactListManager.getContactByUID(this, id);
        if(mContactDetail==null)
        {
            mContactDetail = new Contact();
            mContactDetail.setId(-1);
        }
       if(name!=null)
       {
           mContactDetail.setName(name);
       }
       if(number!=null)
       {
           for(int i=0;i< number.size();i++)
           {
               mContactDetail.addMobileAddress(number.get(i),(byte)0);
           }
       }
       if(mail!=null)
       {
           for(int i=0;i< mail.size();i++)
           {
               mContactDetail.addEmailAddress(mail.get(i));
           }
       }

        // Must come after mContactDetail is set, since the EditCatch constructor binds it.
        mCatch = new EditCatch();
        // add number &mail button
        ((ImageView) findViewById(R.id.Number_Add)).setOnClickListener(new OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                // When every row is already shown nothing is added, and CheckPlusIcon keeps the
                // button's state in line with the rows.
                mCatch.AddNumEditItem();
                mCatch.CheckPlusIcon();
            }
        });
        ((ImageView) findViewById(R.id.Email_Add)).setOnClickListener(new OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                mCatch.AddMailEditItem();
                mCatch.CheckPlusIcon();
            }
        });
        ((Button) findViewById(R.id.btn_done)).setOnClickListener(new OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                // The return value is ignored; on success the activity finishes later from
                // myHandler.
                mCatch.doSave();
            }
        });
        ((Button) findViewById(R.id.btn_cancle)).setOnClickListener(new OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                // Cancel finishes with RESULT_CANCELED and the current contact id.
                MsgContactEditActivity.this.setResult(false);
            }
        });
    }
    /**
     * @param id
     *            -1 to create a new contact, otherwise the id of the contact
     */
    static public void  StartEditActivityForResult(Activity a,long id,String defaultName,ArrayList<String> number,
            ArrayList<String> email,int  requestCode)
    {
        // Null arguments are left out of the bundle, so IniActivity gets null and keeps the
        // contact's stored values.
        Intent intent = new Intent(a, MsgContactEditActivity.class);
        Bundle bundle = new Bundle();
        bundle.putLong(Contacts.People._ID, id);
        if(defaultName!=null)
        {
            bundle.putString(bundle_name, defaultName);
        }
        if(number!=null)
        {
            bundle.putStringArrayList(bundle_number, number);
        }
        if(email!=null)
        {
            bundle.putStringArrayList(bundle_mail, email);
        }
        intent.putExtras(bundle);
        a.startActivityForResult(intent, requestCode);
    }

    
    /**
     * Returns the id held by mContactDetail under "_id" in both outcomes, then finishes the
     * activity.
     */
    private void setResult(boolean bSucc)
    {
        Intent i = new Intent();
        Bundle b = new Bundle();
        b.putLong("_id", mContactDetail.getId());
        i.putExtras(b);
        if (bSucc)
        {
            setResult(RESULT_OK, i);
        } else
        {
            setResult(RESULT_CANCELED, i);
        }
        finish();
    }

    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * The layout must be set before IniActivity looks up views, and the listener must be
     * registered before any save can report back.
     */
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.message_contact_edit_activity);
        mAccoutId = RpmmsApp.getApplication(this).getAccountId();
        IImConnection conn = RpmmsApp.getApplication(this).getConnection();
        if (conn != null)
        {
            try
            {
                mContactMgrAdapter = conn.getRpmmsContactListManager();
            } catch (RemoteException e)
            {
                e.printStackTrace();
                this.finish();
            }
            try
            {
                if (mContactMgrAdapter != null)
                    mContactMgrAdapter.registerContactListListener (mContactEditListener);
            } catch (RemoteException e)
            {
                e.printStackTrace();
            }
        } else
        {
            this.finish();
        }
       IniActivity() ;
    }

    /**
     * Unregisters so the service stops calling back into this destroyed activity.
     */
    protected void onDestroy()
    {
        super.onDestroy();
        try
        {
            if (mContactMgrAdapter != null)
            {
                mContactMgrAdapter.unregisterContactListListener(mContactEditListener);
            }
        } catch (RemoteException e)
        {
            e.printStackTrace();
        }
    }

}
