/*
 * Shows 163 contacts as an expandable list where each group is one contact row of a cursor from
 * Contact163DB and its children are that contact's e-mail addresses plus qualifying mobile numbers
 * rewritten as "@163.com" addresses. The ticked addresses live in a selection list owned by the
 * hosting PbNumOrMailSelectActivity, and the group tick shows whether all, some or none of a
 * contact's addresses are in it. setViewMode must run after inflation to load the cursor and
 * selection list, and typing in the search box swaps in a filtered cursor. All adapter methods
 * share the one cursor, so each positions it on the wanted row before reading columns.
 */
package com.netease.rpmms.im.app;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.netease.rpmms.app.RpmmsApp;
import com.netease.rpmms.im.provider.Contact163DB;
import com.netease.rpmms16.R;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class Pb163ContactView extends LinearLayout {

	/**
	 * Both constructors cast the context to Activity, so this view must be inflated by an
	 * Activity, and several methods further cast it to PbNumOrMailSelectActivity.
	 */
	private Activity mContext =null;
	private MyExpandableListAdapter mAdapter =null;
	private ExpandableListView mListView;
	/**
	 * One row per contact, read through the "_id", "name", "emails" and "mobiles" columns; null
	 * until setViewMode, then owned and managed by the activity.
	 */
	private Cursor mGroupCursor = null;
	private long mAccoutId = -1;
	/**
	 * Entries are (contact id, address) pairs, and an entry with an empty address stands for a
	 * contact that has no addresses at all.
	 */
	private ArrayList<PbNumOrMailSelectActivity.selectCatchInfo> mSelect163Info = null;
	private EditText mSearchEdit =null;
	
	public Pb163ContactView (Context context) {
		super (context);
		mContext = (Activity)context;
	}
	
	public Pb163ContactView (Context context, AttributeSet attrs) {
		super (context, attrs);
		mContext =(Activity)context;
	}
	
	private void doSetResult(boolean result){
		((PbNumOrMailSelectActivity)mContext).doSetResult(result);
	}
	
	@Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Read once here so every later Contact163DB query is scoped to the current account.
        mAccoutId = RpmmsApp.getApplication(mContext).getAccountId();
        mListView = (ExpandableListView)findViewById(R.id.ExpandList);
        mAdapter = new MyExpandableListAdapter();
        mListView.setAdapter(mAdapter);
        mListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener(){
			@Override
			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) {
				
				// DoCheck reads the contact id from the cursor's current row, so the cursor must
				// sit on this child's group first; returning false leaves the list view's own
				// click handling in place.
				mAdapter.moveCursor(groupPosition);
				ImageView img = (ImageView)v.findViewById(R.id.ImageChk);
				if(img!=null){
					mAdapter.DoCheck(img, true);
				}
				return false;
			}
        });
        
        Button btn = (Button)findViewById(R.id.btn_done);
    	btn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				doSetResult(true);	
			}
		});
    	
    	btn = (Button)findViewById(R.id.btn_cancle);
    	btn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				doSetResult(false);	
			}
		});
    	
    	mSearchEdit =(EditText)findViewById(R.id.pbSearchEdit);
    	mSearchEdit.addTextChangedListener(new TextWatcher(){

			@Override
			public void afterTextChanged(Editable s) {
				try{
					// Each search swaps in a new filtered cursor. The activity stops managing and
					// closes the old one and starts managing the new one, then the adapter redraws from it.
					// Any exception is swallowed.
					mContext.stopManagingCursor(mGroupCursor);
					if(mGroupCursor != null){
						mGroupCursor.close();
					}
					// The typed text is passed as the filter along with the account id.
					mGroupCursor = Contact163DB.Get163Contact(mContext, s.toString(), mAccoutId);
					mContext.startManagingCursor(mGroupCursor);
					mAdapter.notifyDataSetChanged();	
				}catch(Exception e){
					
				}
			}
		
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {}
		});
    }
	
	/**
	 * Reloads the unfiltered contact list, resets the search box and fetches the shared selection
	 * list; if the activity has no selection list it finishes, since the adapter reads that list
	 * on every draw.
	 */
	public void setViewMode(int phone, MsgContactListView.view_mode mailaddress){
	
		if(mGroupCursor != null){
			mContext.stopManagingCursor(mGroupCursor);
			mGroupCursor.close();
		}
		
		mGroupCursor = Contact163DB.Get163Contact(mContext, null, mAccoutId);
		mContext.startManagingCursor(mGroupCursor);
		
		if(mSearchEdit!=null)
		{
			// Clearing the box also runs the text watcher above, which requeries with the empty
			// text.
			mSearchEdit.setText(null);
		}
		
	    mSelect163Info = ((PbNumOrMailSelectActivity)mContext).getSelect163Info();
	    if(mSelect163Info == null){
	    	mContext.finish();
	    }
	}
	
	
	/**
	 * Groups map to cursor rows and children map to positions in getMailList for that row, so the
	 * address order must not change between counting and drawing.
	 */
	public class MyExpandableListAdapter extends BaseExpandableListAdapter {

        private LayoutInflater mInflater;

        MyExpandableListAdapter() {
            // Cache the LayoutInflate to avoid asking for a new one each time.
            mInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
    
        
        /**
         * Adds every address of the contact at the cursor's current row to the selection, or
         * removes them all; the caller must already have positioned the cursor on groupId's row. A
         * contact without addresses is stored as a single ("") entry.
         */
        private void CheckSubItem(Long groupId, boolean sel) {

        	List<String> list = getMailList();
        	if(list != null)
        	{
        		if(list.size() == 0){
        			PbNumOrMailSelectActivity.selectCatchInfo info = ((PbNumOrMailSelectActivity)mContext).new selectCatchInfo(groupId, "");
        			if(sel)
        			{
        				// The contains check keeps the selection free of duplicates.
        				if(mSelect163Info.contains(info)== false)
        					mSelect163Info.add(info);
        			}else
        			{
        				mSelect163Info.remove(info);
        			}
        		}else{
		    		for(int i=0;i<list.size();i++)
		    		{
		    			String mail = list.get(i);
		    			PbNumOrMailSelectActivity.selectCatchInfo info = ((PbNumOrMailSelectActivity)mContext).new selectCatchInfo(groupId, mail);			
		    			// findViewWithTag matches by equals, so this finds the child tick carrying
		    			// an equal pair, or null when that child is not currently drawn.
		    			ImageView img = (ImageView)mListView.findViewWithTag(info);
		    			
		    			if(sel)
		    			{
		    				if(mSelect163Info.contains(info)== false)
		    				{
		    					mSelect163Info.add(info);
		    					if(img!=null){
		    						img.setImageResource(R.drawable.file_select);
		    					}
		    				}
		    			}else
		    			{
		    				mSelect163Info.remove(info);
		    				if(img!=null){
		    					img.setImageResource(R.drawable.file_un_select);
		    				}
		    			}
		    		}
        		}
        	}
        }
        
        /**
         * With isphone true, img is a child tick and its single address is toggled, then the group
         * tick is redrawn; with false, img is a group tick and all addresses are set or cleared
         * together. Example: a contact with 3 addresses and 1 selected gives checkParent 0, so all
         * are selected, checkParent then returns 1 and the tick shows file_select.
         */
        private void DoCheck(ImageView img, boolean isphone)
        {
        	if(isphone)
        	{
        		//check the select status
        		PbNumOrMailSelectActivity.selectCatchInfo info =(PbNumOrMailSelectActivity.selectCatchInfo) img.getTag();
        		if(mSelect163Info.contains(info)){
        			mSelect163Info.remove(info);
        		}else{
        			mSelect163Info.add(info);
        		}
        		
        		if(mSelect163Info.contains(info)){
        			img.setImageResource(R.drawable.file_select);
        		}else{
        			img.setImageResource(R.drawable.file_un_select);
        		}
        		
        		//check the parent
        		Long id = mGroupCursor.getLong(mGroupCursor.getColumnIndex("_id"));
            	// getGroupView tags each group row with its Long id, which this equals-based
            	// lookup finds while the row is drawn.
            	View contactView = mListView.findViewWithTag(id);
            	int ret = checkParent(id);
            	if(ret >= 0){
            		if(contactView!=null)
            		{
            			if(ret == 1)
            			{
            				((ImageView)contactView.findViewById(R.id.ImageChk)).setImageResource(R.drawable.file_select);
            			}else{
            				((ImageView)contactView.findViewById(R.id.ImageChk)).setImageResource(R.drawable.file_part_select);
            			}
            		}
            	}else{
            		if(contactView!=null)
            		{
            			((ImageView)contactView.findViewById(R.id.ImageChk)).setImageResource(R.drawable.file_un_select);
            		}
            	}
        	}else{
        		//check all the mail address
        		Long id = (Long)img.getTag();
        		// Only a fully selected contact is cleared; a partly selected or unselected one
        		// becomes fully selected.
        		int ret = checkParent(id);
        		if(ret == 1){
        			CheckSubItem(id, false);
        		}else{
        			CheckSubItem(id, true);
        		}   
        		
        		ret = checkParent(id);
        		if(ret >= 0){
        			if(ret == 1){
        				img.setImageResource(R.drawable.file_select);
        			}else{
        				img.setImageResource(R.drawable.file_part_select);
        			}
        		}else{
        			img.setImageResource(R.drawable.file_un_select);
        		}
        	}
        }
        
       /**
        * Counts selection entries for this contact and returns -1 for none, 1 for all (or any
        * entry when the contact has no addresses) and 0 for some. Example: 3 addresses with 2
        * selected returns 0. The address count comes from the cursor's current row, so that row
        * must be this contact.
        */
       private int checkParent(long id)
       {
    	   int select = 0;
    	   for(int i=0;i<mSelect163Info.size();i++)
    	   {
    		   PbNumOrMailSelectActivity.selectCatchInfo info = mSelect163Info.get(i);
    		   if(info.id == id)
    		   {
    			   select++;
    		   }
    	   }
    	   
    	   List<String> list = getMailList();
    	   if(select == 0){
    		   return -1;
    	   }else if(list.size() == 0 || select == list.size() ){
    		   return 1;
    	   }else{
    		   return 0;
    	   }
       }
       
       private List<String> getMailList()
       {
    	   List<String> list = new LinkedList<String>();
    	   
    	   String emails = mGroupCursor.getString(mGroupCursor.getColumnIndex("emails"));
    	   String[] emailarr = emails.split(",");
    	   for(int i =0 ;i<emailarr.length;i++)
    	   {
    		   if(emailarr[i].length() > 0)
    		   {
    			   list.add(emailarr[i]);
    		   }
    	   }
    	   
    	   String mobiles = mGroupCursor.getString(mGroupCursor.getColumnIndex("mobiles"));
    	   String[] mobilearr = mobiles.split(",");
    	   for(int i=0;i<mobilearr.length;i++)
    	   {
    		   String mobile =PbNumOrMailSelect.PhoneNumberCheck.RemovePlus86(mobilearr[i]);
    		   if(PbNumOrMailSelect.PhoneNumberCheck.IsMobileNumber(mobile))
    		   {
    			   mobile = mobile.trim() + "@163.com";
    			   if(list.contains(mobile)== false)
    			   {
    				   list.add(mobile);
    			   }
    		   }
    	   }
    	   return list;
       }
       
        /**
         * Returns false when no cursor is loaded or the position is out of range, which callers
         * turn into null, 0 or INVALID_ROW_ID.
         */
        private boolean moveCursor(int groupPosition) {
            if (mGroupCursor == null) {
                return false;
            }
            return mGroupCursor.moveToPosition(groupPosition);
        }
          
        public Object getChild(int groupPosition, int childPosition) {
            if (!moveCursor(groupPosition)) {
            	return null;
            }
            return getMailList();
        }

        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
                View convertView, ViewGroup parent) {
            View v;
            if (convertView == null) {
                v = mInflater.inflate(R.layout.pb_numormail_select_item, parent, false);
                // The extra 20 pixels of right padding are added only when a child row is first
                // inflated; recycled rows already carry it.
                v.setPadding(v.getPaddingLeft(), v.getPaddingTop(), v.getPaddingRight()+20,v.getPaddingBottom());
            } else {
                v = convertView;
            }
            if (!moveCursor(groupPosition)) {
                return null;
            }
            
            TextView textView = (TextView)v.findViewById(R.id.TextContact);
            // The tag pairs the contact id with this address so that contains and CheckSubItem's
            // findViewWithTag match it by equals.
            PbNumOrMailSelectActivity.selectCatchInfo info = ((PbNumOrMailSelectActivity)mContext).new selectCatchInfo();
            List<String> list = getMailList();
            textView.setText(list.get(childPosition));
            
            ImageView img = (ImageView)v.findViewById(R.id.ImageChk);
            info.string = list.get(childPosition);
            info.id = mGroupCursor.getLong(mGroupCursor.getColumnIndex("_id"));
            img.setTag(info);
            if(mSelect163Info.contains(info)){
            	img.setImageResource(R.drawable.file_select);
            }else{
            	img.setImageResource(R.drawable.file_un_select);	
            }
            return v;
        }

        public int getChildrenCount(int groupPosition) {
        	if (!moveCursor(groupPosition)) {
                return 0;
            }
            // Returns 0 for an invalid position through moveCursor.
            return getMailList().size();
        }

        public Object getGroup(int groupPosition) {
            if (!moveCursor(groupPosition)) {
                return null;
            }
            return mGroupCursor.getString(mGroupCursor.getColumnIndex("name"));
        }

        public int getGroupCount() {
            // Returns 0 until setViewMode has loaded a cursor.
            return mGroupCursor != null ? mGroupCursor.getCount() : 0;
        }

        public long getGroupId(int groupPosition) {
            if (!moveCursor(groupPosition)) {
                return android.widget.AdapterView.INVALID_ROW_ID;
            }
            return mGroupCursor.getLong(mGroupCursor.getColumnIndex("_id"));
        }

        public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            View v;
            if (convertView == null) {
                v = mInflater.inflate(R.layout.pb_numormail_select_item, parent, false);
            } else {
                v = convertView;
            }
            
            if (!moveCursor(groupPosition)) {
                return null;
            }
            
            Long id = mGroupCursor.getLong(mGroupCursor.getColumnIndex("_id"));
            // The row's tag lets DoCheck find this group view when one of its children is toggled.
            v.setTag(id);
            TextView textView = (TextView)v.findViewById(R.id.TextContact);
            textView.setText(mGroupCursor.getString(mGroupCursor.getColumnIndex("name")));
            
            ImageView img = (ImageView)v.findViewById(R.id.ImageChk);
            // DoCheck(false) reads this Long tag as the contact id.
            img.setTag(id);
            int ret = checkParent(id);
            if(ret >= 0)
            {
            	if(ret == 1){
            		img.setImageResource(R.drawable.file_select);
            	}else{
            		img.setImageResource(R.drawable.file_part_select);
            	}
            }else{
            	img.setImageResource(R.drawable.file_un_select);
            }
            
            // The cursor may have moved since this row was drawn, so the click repositions it
            // before CheckSubItem reads the row, and it expands only contacts with more than one
            // address.
            OnClickListener click = new OnClickListener(){
            	public void onClick(View v) {
            		moveCursor(groupPosition);
            		if (mListView.isGroupExpanded(groupPosition)==false)
            		{
            			if(getChildrenCount(groupPosition) >1)
            				mListView.expandGroup(groupPosition);
            		}
            		ImageView img =(ImageView)v;
            		DoCheck(img, false);
            	}
            };
            
            img.setOnClickListener(click);
            return v;
        }

        public boolean hasStableIds() {
            // Group ids are the contacts' _id values, which stay the same for a contact across
            // cursor swaps.
            return true;
        }

        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }
    }
}
