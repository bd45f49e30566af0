/*
 * Shows contacts from a database cursor as an expandable list. Each group row is one contact, and
 * each child row is one of that contact's mobile numbers (mSelType 0) or e-mail addresses
 * (mSelType 1). Selections are kept as selectCatchInfo entries (contact id plus address string) in
 * a list that comes from the hosting PbNumOrMailSelectActivity. Each group's check image (none,
 * part, all) is derived by counting that contact's entries in the list. setViewMode picks the
 * query, opens the cursor and fetches the selection list. The search box re-runs the same query on
 * every edit and swaps in the new cursor. The done and cancel buttons pass control back to the
 * activity.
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
import com.netease.rpmms.im.engine.Address;
import com.netease.rpmms.im.engine.Contact;
import com.netease.rpmms.im.provider.ContactDB;
import com.netease.rpmms.im.service.RpmmsContactListManager;
import com.netease.rpmms.im.service.RpmmsEmailAddress;
import com.netease.rpmms16.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PbNumOrMailSelect extends LinearLayout
{
	public class MyExpandableListAdapter extends BaseExpandableListAdapter
	{
		private LayoutInflater mInflater = (LayoutInflater)mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		/**
		 * Adds or removes one selectCatchInfo for every address of the contact. A contact with no
		 * addresses gets a single entry with an empty string, so checkParent can still count it as
		 * selected.
		 */
		private void CheckSubItem(Contact contact, boolean bCheck)
		{
			List<Address> list = GetListContain(contact);
			if (list != null)
			{
				if (list.size() == 0)
				{
					// mContext must really be a PbNumOrMailSelectActivity, because selectCatchInfo
					// is an inner class and needs that enclosing instance.
					PbNumOrMailSelectActivity.selectCatchInfo info = ((PbNumOrMailSelectActivity)mContext).new selectCatchInfo(
							contact.getId(), "");

					if (bCheck)
					{
						if (!mSelectInfo.contains(info))
						{
							mSelectInfo.add(info);
						}
					}
					else
					{
						mSelectInfo.remove(info);
					}
				}
				else
				{
					for (int i = 0; i < list.size(); ++i)
					{

						Address address = list.get(i);
						String addr = address.getFullName();

						PbNumOrMailSelectActivity.selectCatchInfo info = ((PbNumOrMailSelectActivity)mContext).new selectCatchInfo(
								contact.getId(), addr);

						// The child row carries an equal selectCatchInfo as its tag, so its image
						// can be repainted at once. The result is null when the row is collapsed
						// or scrolled off; then only the list changes, and getChildView paints the
						// image when the row is bound.
						ImageView iv = (ImageView)mListView.findViewWithTag(info);

						if (bCheck)
						{
							if (!mSelectInfo.contains(info))
							{
								mSelectInfo.add(info);
								if (iv != null)
								{
									iv.setImageResource(R.drawable.file_select);
								}
							}
						}
						else
						{
							{
								mSelectInfo.remove(info);

								if (iv != null)
								{
									iv.setImageResource(R.drawable.file_un_select);
								}

							}
						}
					}
				}
			}
		}

		/**
		 * Toggles a single child when bChildItem is true, or the whole contact when it is false.
		 * Either way it repaints the group's image from the new checkParent result, so group and
		 * child images stay consistent.
		 */
		private void DoCheck(ImageView iv, Contact contact, boolean bChildItem)
		{
			if (bChildItem)
			{
				// check current item

				PbNumOrMailSelectActivity.selectCatchInfo tag = (PbNumOrMailSelectActivity.selectCatchInfo)iv.getTag();
				if (mSelectInfo.contains(tag))
				{
					mSelectInfo.remove(tag);
				}
				else
				{
					mSelectInfo.add(tag);
				}

				// Tests again after the toggle so the image shows the resulting state, not the
				// state before the click.
				if (mSelectInfo.contains(tag))
				{
					iv.setImageResource(R.drawable.file_select);
				}
				else
				{
					iv.setImageResource(R.drawable.file_un_select);
				}

				// set the parent
				Long parentTag = contact.getId();
				// getGroupView tags the group's root view with this boxed id, and findViewWithTag
				// compares tags with equals, so a fresh Long with the same value finds the row. It
				// is null if the group is not on screen.
				View view = mListView.findViewWithTag(parentTag);

				int iRet = checkParent(contact.getId());
				if (iRet >= 0)
				{
					if (view != null)
					{
						if (iRet == 1)
							((ImageView)view.findViewById(R.id.ImageChk)).setImageResource(R.drawable.file_select);
						else
							((ImageView)view.findViewById(R.id.ImageChk)).setImageResource(R.drawable.file_part_select);
					}
				}
				else
				{
					if (view != null)
					{
						((ImageView)view.findViewById(R.id.ImageChk)).setImageResource(R.drawable.file_un_select);
					}
				}
			}
			else
			{
				// A group click clears everything when the contact is fully selected, and
				// otherwise selects all addresses. For example, with 3 numbers and 1 selected,
				// checkParent returns 0, so CheckSubItem(true) adds the other two and the recheck
				// returns 1 (file_select).
				int iRet = checkParent(contact.getId());
				if (iRet == 1)
				{
					// uncheck
					CheckSubItem(contact, false);
				}
				else
				{
					CheckSubItem(contact, true);
				}

				iRet = checkParent(contact.getId());
				if (iRet >= 0)
				{
					if (iRet == 1)
						iv.setImageResource(R.drawable.file_select);
					else
						iv.setImageResource(R.drawable.file_part_select);
				}
				else
				{
					iv.setImageResource(R.drawable.file_un_select);
				}
			}
		}

		/**
		 * Returns the contact's mobile list for type 0, or its e-mail list plus derived addresses
		 * for type 1. Any other type, or a null contact, gives null.
		 */
		private List<Address> GetListContain(Contact contact)
		{
			List<Address> list = null;
			if (contact == null)
				return null;
			if (mSelType == 0)
			{
				list = contact.getMobileAddress();

			}
			else if (mSelType == 1)
			{
				list = contact.getEmailAddress();

				// mobile numbers also count as @163.com mail addresses
				List<Address> pnList = contact.getMobileAddress();
				for (int i = 0; i < pnList.size(); ++i)
				{
					String fullName = pnList.get(i).getFullName();
					String ph = PhoneNumberCheck.RemovePlus86(fullName);
					if (PhoneNumberCheck.IsMobileNumber(ph))
					{
						ph = ph.trim() + "@163.com";

						Address addr = new RpmmsEmailAddress(ph);
						if (!list.contains(addr))
						{
							list.add(addr);
						}
					}
				}

			}
			return list;
		}

		// -1: nothing selected, 0: partly selected, 1: all selected
		private int checkParent(long id)
		{
			int selcount = 0;
			for (int j = 0; j < mSelectInfo.size(); ++j)
			{
				PbNumOrMailSelectActivity.selectCatchInfo info1 = mSelectInfo.get(j);
				if (info1.id == id)
				{
					selcount++;
				}
			}

			Contact contact = getContact(id);
			List<Address> list = GetListContain(contact);

			if (selcount == 0)
			{
				return -1;
			}
			if (list.size() == 0 || selcount == list.size())
			{
				return 1;
			}
			else
			{
				return 0;
			}
		}

		/**
		 * Every adapter lookup first positions the shared cursor this way. It returns false when
		 * no cursor is open or the position is out of range, and callers then return null or 0.
		 */
		private boolean moveCursor(int position)
		{
			if (mGroupCursor == null)
				return false;

			return mGroupCursor.moveToPosition(position);
		}

		@Override
		public String getChild(int groupPosition, int childPosition)
		{
			if (!moveCursor(groupPosition))
				return null;

			long id = mGroupCursor.getLong(mGroupCursor.getColumnIndex("_id"));

			Contact contact = getContact(id);

			List<Address> list = GetListContain(contact);

			if (list == null || contact == null)
				return null;

			String addr = list.get(childPosition).getFullName();

			return null;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition)
		{
			return childPosition;
		}

		/**
		 * Child rows reuse the group row layout.
		 */
		@Override
		public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
				ViewGroup parent)
		{
			View v = null;
			if (convertView == null)
			{
				v = mInflater.inflate(R.layout.pb_numormail_select_item, parent, false);
				// Extra right padding of 20 is added only on fresh inflation, so recycled rows do
				// not pile it up on every bind.
				int pl = v.getPaddingLeft();
				int pt = v.getPaddingTop();
				int pr = v.getPaddingRight();
				int pb = v.getPaddingBottom();

				v.setPadding(pl, pt, pr + 20, pb);

			}
			else
			{
				v = convertView;
			}

			if (!moveCursor(groupPosition))
				return null;

			long id = mGroupCursor.getLong(mGroupCursor.getColumnIndex("_id"));

			Contact contact = getContact(id);
			if (contact == null)
				return v;

			TextView tv = (TextView)v.findViewById(R.id.TextContact);

			List<Address> list = GetListContain(contact);

			if (list == null)
				return null;

			// The tag uses the same contact id and address pair that CheckSubItem builds, so
			// mSelectInfo.contains and findViewWithTag can match it.
			PbNumOrMailSelectActivity.selectCatchInfo info = ((PbNumOrMailSelectActivity)mContext).new selectCatchInfo();

			String addr = list.get(childPosition).getFullName();
			tv.setText(addr);

			ImageView iv = (ImageView)v.findViewById(R.id.ImageChk);

			info.string = addr;
			info.id = contact.getId();

			iv.setTag(info);

			if (mSelectInfo.contains(info))
			{
				iv.setImageResource(R.drawable.file_select);
			}
			else
			{
				iv.setImageResource(R.drawable.file_un_select);
			}

			return v;
		}

		/**
		 * Returns the number of addresses GetListContain yields, or 0 when the cursor cannot move
		 * or the contact or list is missing. The group click handler also uses it to decide
		 * whether to expand.
		 */
		@Override
		public int getChildrenCount(int groupPosition)
		{
			if (!moveCursor(groupPosition))
				return 0;

			long id = mGroupCursor.getLong(mGroupCursor.getColumnIndex("_id"));

			Contact contact = getContact(id);

			List<Address> list = GetListContain(contact);

			int iRet = 0;
			if (list == null)
			{
				iRet = 0;
			}
			else if (contact != null)
			{
				iRet = list.size();
			}
			return iRet;
		}

		@Override
		public Object getGroup(int groupPosition)
		{
			if (!moveCursor(groupPosition))
				return null;

			int nameIdx = mGroupCursor.getColumnIndex("name");

			return mGroupCursor.getString(nameIdx);
		}

		@Override
		public int getGroupCount()
		{
			return mGroupCursor != null ? mGroupCursor.getCount() : 0;
		}

		@Override
		public long getGroupId(int groupPosition)
		{
			if (!moveCursor(groupPosition))
				return android.widget.AdapterView.INVALID_ROW_ID;
			return mGroupCursor.getLong(mGroupCursor.getColumnIndex("_id"));
		}

		@Override
		public View getGroupView(final int groupPos, boolean isExpanded, View convertView, ViewGroup parent)
		{
			View v = null;
			if (convertView == null)
			{
				v = mInflater.inflate(R.layout.pb_numormail_select_item, parent, false);
			}
			else
			{
				v = convertView;
			}

			if (!moveCursor(groupPos))
				return null;

			// Both the root view and the check image are tagged with the contact id. DoCheck looks
			// up the root, and the click handler reads the id from the image.
			Long id = mGroupCursor.getLong(mGroupCursor.getColumnIndex("_id"));
			v.setTag(id);

			int nameIdx = mGroupCursor.getColumnIndex("name");

			String s = mGroupCursor.getString(nameIdx);

			TextView tv = (TextView)v.findViewById(R.id.TextContact);
			tv.setText(s);

			ImageView iv = (ImageView)v.findViewById(R.id.ImageChk);

			iv.setTag(id);

			int iRet = checkParent(id);
			if (iRet >= 0)
			{
				if (iRet == 1)
					iv.setImageResource(R.drawable.file_select);
				else
					iv.setImageResource(R.drawable.file_part_select);
			}
			else
			{
				iv.setImageResource(R.drawable.file_un_select);
			}

			// A new listener is attached on each bind, so a recycled view always captures the
			// current groupPos.
			iv.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// A click on the image expands the group only when it has more than one child,
					// then toggles the whole contact.
					if ((!mListView.isGroupExpanded(groupPos)) && getChildrenCount(groupPos) > 1)
					{
						mListView.expandGroup(groupPos);
					}

					ImageView iv = (ImageView)v;
					Long tag = (Long)iv.getTag();

					Contact contact = getContact(tag);

					DoCheck(iv, contact, false);
				}
			});

			return v;
		}

		@Override
		public boolean hasStableIds()
		{
			return true;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition)
		{
			return true;
		}

	}

	/**
	 * Static phone number helpers. GetListContain uses them to turn mobile numbers into e-mail
	 * addresses.
	 */
	public static class PhoneNumberCheck
	{

		static String[] mMobilePrefix =
		{ "130", "131", "132", "133", "134", "135", "136", "137", "138", "139", "140", "141", "142", "143", "144", "145",
				"146", "147", "148", "149", "150", "151", "152", "153", "154", "155", "156", "157", "158", "159", "180",
				"181", "182", "183", "184", "185", "186", "187", "188", "189" };

		/**
		 * Only the last 11 characters are tested against the prefix table. For example,
		 * "8613812345678" (13 characters) has the tail "13812345678", which starts with "138", so
		 * it returns true. null or shorter input returns false.
		 */
		public static boolean IsMobileNumber(String phNum)
		{
			boolean bRet = false;

			if (phNum == null || phNum.length() < 11)
				return bRet;

			String phNumber = phNum.substring(phNum.length() - 11, phNum.length());
			if (phNumber == null || phNumber.length() != 11)
				return bRet;
			String prefix = null;

			for (int i = 0; i < mMobilePrefix.length; ++i)
			{
				prefix = mMobilePrefix[i];
				if (phNumber.startsWith(prefix))
				{
					return true;
				}
			}

			return false;
		}

		/**
		 * Trims the input, then removes only the first prefix in table order that matches. "+86"
		 * is tried before "86", so "+86…" loses all three characters. Any string starting with
		 * "86" loses those two digits. null and empty input are returned unchanged.
		 */
		public static String RemovePlus86(String phNumber)
		{
			String[] prifixs =
			{ "+86", "(+86)", "(86)", "86", "0086" };

			if (phNumber == null || phNumber.length() == 0)
			{
				return phNumber;
			}

			phNumber = phNumber.trim();

			String prefix = null;

			for (int i = 0; i < prifixs.length; ++i)
			{
				prefix = prifixs[i];
				if (phNumber.startsWith(prefix))
				{
					phNumber = phNumber.substring(prefix.length(), phNumber.length());
					return phNumber;
				}
			}

			return phNumber;
		}
	}

	/**
	 * The hosting activity. The constructors cast the context to Activity, and other code casts it
	 * further to PbNumOrMailSelectActivity.
	 */
	private Activity mContext;

	private ExpandableListView mListView;

	private MyExpandableListAdapter mAdapter;

	private MsgContactListView.view_mode mMode;

	/**
	 * Managed by the activity while open. It is replaced by setViewMode and by each search edit.
	 */
	private Cursor mGroupCursor = null;

	// 0: mobile numbers, 1: e-mail addresses
	private int mSelType = 0;

	/**
	 * Read from the application in onFinishInflate and passed to every ContactDB query.
	 */
	private long mAccoutId = -1;

	/**
	 * The list returned by the activity's getSelectInfo. This view adds and removes entries in it,
	 * and the adapter reads it for every check image.
	 */
	private ArrayList<PbNumOrMailSelectActivity.selectCatchInfo> mSelectInfo = null;

	private EditText mSearchEdit = null;

	/**
	 * Caches contacts by id so repeated adapter binds avoid lookups. Only found contacts are
	 * stored, and nothing is ever removed.
	 */
	HashMap<Long, Contact> mContacts = new HashMap<Long, Contact>();

	public PbNumOrMailSelect(Context context)
	{
		super(context);

		mContext = (Activity)context;
	}

	public PbNumOrMailSelect(Context context, AttributeSet attr)
	{
		super(context, attr);

		mContext = (Activity)context;
	}

	private void doSetResult(boolean bDone)
	{
		((PbNumOrMailSelectActivity)mContext).doSetResult(bDone);
	}

	/**
	 * Negative ids return null. Otherwise the cache is checked first, and a miss falls back to
	 * RpmmsContactListManager.
	 */
	private Contact getContact(long id)
	{
		if (id < 0)
			return null;

		Contact contact = mContacts.get(id);
		if (contact == null)
		{
			contact = RpmmsContactListManager.getContactByUID(mContext, id);
			if (contact != null)
			{
				mContacts.put(id, contact);
			}

		}
		return contact;
	}

	/**
	 * Wires the list, the adapter, child clicks, the done and cancel buttons and the search box
	 * once the layout is inflated. The cursor itself is opened later by setViewMode.
	 */
	@Override
	protected void onFinishInflate()
	{
		super.onFinishInflate();

		RpmmsApp application = RpmmsApp.getApplication(mContext);
		mAccoutId = application.getAccountId();

		mListView = (ExpandableListView)findViewById(R.id.ExpandList);

		mAdapter = new MyExpandableListAdapter();
		mListView.setAdapter(mAdapter);

		ExpandableListView.OnChildClickListener onChildClickListener = new ExpandableListView.OnChildClickListener()
		{

			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id)
			{

				ImageView iv = (ImageView)v.findViewById(R.id.ImageChk);
				if (iv != null)
				{

					PbNumOrMailSelectActivity.selectCatchInfo tag = (PbNumOrMailSelectActivity.selectCatchInfo)iv.getTag();

					// The id comes from the selectCatchInfo tag set in getChildView.
					Contact contact = getContact(tag.id);

					mAdapter.DoCheck(iv, contact, true);

				}
				// Returning false leaves the list's own child-click handling in place.
				return false;
			}
		};

		mListView.setOnChildClickListener(onChildClickListener);

		Button btn = (Button)findViewById(R.id.btn_done);
		btn.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				doSetResult(true);
			}
		});

		btn = (Button)findViewById(R.id.btn_cancle);
		btn.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				doSetResult(false);
			}
		});

		mSearchEdit = (EditText)findViewById(R.id.pbSearchEdit);
		mSearchEdit.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}

			@Override
			public void afterTextChanged(Editable s)
			{
				try
				{
					Cursor oldCursor = mGroupCursor;
					// Managing stops before the swap so the activity does not keep handling a
					// cursor that is about to be closed here.
					mContext.stopManagingCursor(mGroupCursor);

					// Uses the same mode and type branches as setViewMode, but filtered by the
					// typed text.
					if (mMode == MsgContactListView.view_mode.VIEW_STRANGER)
					{
						if (mSelType == 1)
						{
							mGroupCursor = ContactDB.GetStrangerContact(mContext, s.toString(), mAccoutId, false, true);
						}
						else
						{
							mGroupCursor = ContactDB.GetStrangerContact(mContext, s.toString(), mAccoutId, true, false);
						}
					}
					else if (mMode == MsgContactListView.view_mode.VIEW_HOT)
					{

						if (mSelType == 1)
						{
							mGroupCursor = ContactDB.GetMailHotContact(mContext, s.toString(), mAccoutId);
						}
						else
						{
							mGroupCursor = ContactDB.GetMobileHotContact(mContext, s.toString(), mAccoutId);
						}
					}
					else
					{
						if (mSelType == 1)
						{
							mGroupCursor = ContactDB.GetPbContact(mContext, s.toString(), mAccoutId, false, true);
						}
						else
						{
							mGroupCursor = ContactDB.GetPbContact(mContext, s.toString(), mAccoutId, true, false);
						}
					}

					// The new cursor is managed and the adapter refreshed before the old cursor is
					// closed. The old one is closed only if it is a different object.
					mContext.startManagingCursor(mGroupCursor);

					mAdapter.notifyDataSetChanged();

					if (oldCursor != null && oldCursor != mGroupCursor)
					{
						oldCursor.close();
					}
				}
				catch (Exception e)
				{
				}
			}
		});
	}

	/**
	 * seltype 1 selects e-mail addresses and any other value mobile numbers. mode picks stranger,
	 * hot or phonebook contacts. Any open cursor is closed before the new query.
	 */
	public void setViewMode(int seltype, MsgContactListView.view_mode mode)
	{
		mSelType = seltype;
		mMode = mode;

		if (mGroupCursor != null)
		{
			mContext.stopManagingCursor(mGroupCursor);
			mGroupCursor.close();
		}

		if (mMode == MsgContactListView.view_mode.VIEW_STRANGER)
		{
			if (mSelType == 1)
			{
				mGroupCursor = ContactDB.GetStrangerContact(mContext, null, mAccoutId, false, true);
			}
			else
			{
				mGroupCursor = ContactDB.GetStrangerContact(mContext, null, mAccoutId, true, false);
			}
		}
		else if (mMode == MsgContactListView.view_mode.VIEW_HOT)
		{

			if (mSelType == 1)
			{
				mGroupCursor = ContactDB.GetMailHotContact(mContext, null, mAccoutId);
			}
			else
			{
				mGroupCursor = ContactDB.GetMobileHotContact(mContext, null, mAccoutId);
			}
		}
		else
		{
			if (mSelType == 1)
			{
				mGroupCursor = ContactDB.GetPbContact(mContext, null, mAccoutId, false, true);
			}
			else
			{
				mGroupCursor = ContactDB.GetPbContact(mContext, null, mAccoutId, true, false);
			}
		}

		mContext.startManagingCursor(mGroupCursor);

		if (mSearchEdit != null)
		{
			// Clearing the text fires afterTextChanged, which runs the query again with empty
			// search text.
			mSearchEdit.setText(null);
		}

		PbNumOrMailSelectActivity activity = (PbNumOrMailSelectActivity)mContext;

		mSelectInfo = activity.getSelectInfo();

		// Without a selection list the adapter cannot work, so the activity is finished.
		if (mSelectInfo == null)
		{
			mContext.finish();
		}
	}

}
