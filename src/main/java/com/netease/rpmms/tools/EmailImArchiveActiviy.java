/*
 * Lets the user pick output folders and time ranges for archiving email and, when messaging is
 * enabled, IM history, and then runs the archive through the shared Controller while showing
 * progress in a dialog. onCreate builds the time-range spinners and restores the saved choices,
 * the archive button queues one task per nonzero range, and the Controller reports progress back
 * through ControllerResults. ControllerResults turns each report into a Message for
 * ProgressHandler, which updates the dialog's bar and tip text and closes the dialog when the
 * whole run ends. Pressing back saves the paths and ranges to shared preferences before the
 * activity finishes.
 */
package com.netease.rpmms.tools;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.netease.rpmms.email.Controller;
import com.netease.rpmms.email.Utility;
import com.netease.rpmms.email.activity.setup.SpinnerOption;
import com.netease.rpmms.email.filebrowser.FolderBrowser;
import com.netease.rpmms.email.mail.Folder;
import com.netease.rpmms.email.mail.MessagingException;
import com.netease.rpmms.email.provider.EmailContent;
import com.netease.rpmms.framework.ActivityEx;
import com.netease.rpmms.im.service.RpmmsLog;
import com.netease.rpmms.tools.archive.ArchiveEmailsTask;
import com.netease.rpmms.tools.archive.ArchiveException;
import com.netease.rpmms.tools.archive.ArchiveImTask;
import com.netease.rpmms.tools.archive.ArchiveManager;
import com.netease.rpmms.tools.archive.SpaceSortingMessage;
import com.netease.rpmms16.R;

import java.util.ArrayList;
import java.util.HashMap;

public class EmailImArchiveActiviy extends ActivityEx implements
		View.OnClickListener {

	private final Controller mController;

	private Button mButton;

	private Dialog mProgressDialog;

	private ControllerResults mControllerCallback;

	private ImageButton mEmailPathBtn;

	private ImageButton mImPathBtn;

	private EditText mEmailPathEdit;

	private EditText mImPathEdit;

	private Spinner mEmailArchiveTimeOption;

	private Spinner mImArchiveTimeOption;

	/**
	 * Maps each range value parsed from the value array to its spinner position, so a saved value
	 * can be turned back into a selection. It is filled in onCreate and cleared in onDestroy.
	 */
	private HashMap<Integer, Integer> timeValueMap;

	/**
	 * Rebuilt on every archive click and handed to the Controller as an array, in the order the
	 * tasks were added.
	 */
	private ArrayList<ArchiveManager.SpaceSortingTask> mTasks;

	/**
	 * Read from the messaging setting in onCreate; while false, the IM row is hidden and every IM
	 * path, range and task is skipped.
	 */
	private boolean mImEnable;

	/** archive progress percentage display widget. */
	private ProgressBar mDialogProgress;
	/** archive progress tips display widget. */
	private TextView mDialogTip;
	
	private static final String TAG = "MailArchive";

	/**
	 * Created with the activity, so its messages are handled on the thread that built the
	 * activity, where the dialog widgets can be touched.
	 */
	private ProgressHandler mHandler = new ProgressHandler();

	/** archive email task. */
	private ArchiveEmailsTask mEmailArchiveTask = null;

	/** archive IM task. */
	private ArchiveImTask mImArchiveTask = null;

	/**
	 * Only allocates the collections and callback object; views and spinner data are not ready
	 * until onCreate runs.
	 */
	public EmailImArchiveActiviy() {
		this.timeValueMap = new HashMap<Integer, Integer>();
		this.mTasks = new ArrayList<ArchiveManager.SpaceSortingTask>();
		this.mControllerCallback = new ControllerResults();
		this.mImEnable = false;
		this.mController = Controller
				.getInstance(getApplication());
	}

	/**
	 * Starts this activity from any Context with an explicit Intent and no extras.
	 */
	public static void actionHandleMailArchiveActivity(Context mContext) {
		Intent i = new Intent();
		i.setClass(mContext, EmailImArchiveActiviy.class);
		mContext.startActivity(i);
	}

	/**
	 * Closes any earlier progress dialog first, so only one is showing and mDialogProgress and
	 * mDialogTip point into the dialog on screen. The cancel button asks the Controller to stop;
	 * the outcome then comes back as an exception or finish message through the handler.
	 */
	private void createProgressDialog(String title) {
		Utility.closeDialog(mProgressDialog);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		View contentView = getLayoutInflater().inflate(
				R.layout.archive_dialog_frame, null);
		mDialogProgress = (ProgressBar) contentView
				.findViewById(R.id.archive_progress);
		mDialogTip = (TextView) contentView.findViewById(R.id.tip_progress);
		String strVal = getString(R.string.space_sorting_im_email_begin);
		mDialogTip.setText(strVal);
		mProgressDialog = builder
				.setView(contentView)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(title)
				.setNegativeButton(R.string.cancel_action,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								mController.cancelSpaceSorting();
							}
						}).create();
		mProgressDialog.show();
	}

	/**
	 * Builds the task list from the two spinners. A range value of 0 means nothing was chosen, so
	 * that side gets no task. The IM task, when there is one, is added before the email task. The
	 * two tasks differ only in their first constructor argument.
	 */
	private void onArchiveClick() {
		if (mTasks != null) {
			mTasks.clear();
		}
		if (mImEnable) {
			Integer num = (Integer) ((SpinnerOption) mImArchiveTimeOption
					.getSelectedItem()).value;
			int n = num.intValue();
			if (n != 0) {
				String imOutputPath = mImPathEdit.getText().toString();
				mTasks.add(new ArchiveManager.SpaceSortingTask(17,
						imOutputPath, num.intValue()));
			}
		}
		
		Integer num = (Integer) ((SpinnerOption) mEmailArchiveTimeOption
				.getSelectedItem()).value;
		int n = num.intValue();
		if (n != 0) {
			String mailOutputPath = mEmailPathEdit.getText().toString();
			mTasks.add(new ArchiveManager.SpaceSortingTask(16,
					mailOutputPath, num.intValue()));
		}
			
		// The array is sized to the list, so toArray fills it and returns it. If both ranges are
		// 0, an empty array is passed.
		mController.doSpaceSorting((ArchiveManager.SpaceSortingTask[]) 
				mTasks.toArray(new ArchiveManager.SpaceSortingTask[mTasks
						.size()]));
	}
	
	private void onEmailArchiveStart() {

		long accountId = EmailContent.Account.getDefaultAccountId(this);
		if (accountId == -1)
			return;
		
		if (mEmailArchiveTask != null) {
			mEmailArchiveTask.cancel();
			mEmailArchiveTask = null;
		}
		String outPath = mEmailPathEdit.getText().toString();
		if (null != outPath && !outPath.equals("") ) {
			
			Integer value = (Integer) ((SpinnerOption) mEmailArchiveTimeOption
					.getSelectedItem()).value;
			if (value == 0) {
				Toast.makeText(this, "请先选择归档范围！", Toast.LENGTH_SHORT).show();
			} else {		
				value = (Integer) ((SpinnerOption) mEmailArchiveTimeOption
						.getSelectedItem()).value;
				mEmailArchiveTask = new ArchiveEmailsTask(this, mController,
						mHandler, outPath, value, accountId);
			}
		} else {
			Toast.makeText(this, "请先选择归档路径！", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * restore archive paras.
	 */
	private void restoreMailsArchiveParams() {

		// Reads from a private preferences file named after the package, the same file
		// saveMailsArchiveParams writes.
		SharedPreferences sp = getSharedPreferences(getPackageName(),
				Context.MODE_PRIVATE); 
		String outPutPath = sp.getString("com.netease.rpmms.Emails.archivepath", null);
		if(outPutPath != null) {
			mEmailPathEdit.setText(outPutPath);
		}else {
			mEmailPathEdit.setText(Environment.getExternalStorageDirectory().toString());
		}
		
		if(mImEnable){
			String imPutPath = sp.getString("com.netease.rpmms.Im.archivepath", null);
			if(imPutPath != null) {
				mImPathEdit.setText(imPutPath);
			}else {
				mImPathEdit.setText(Environment.getExternalStorageDirectory().toString());
			}
		}
		
		// The saved range value, 0 when none was stored, is looked up in timeValueMap to get a
		// spinner position. This needs onCreate to have filled the map and set the adapters first.
		int range = sp.getInt("com.netease.rpmms.email.timerange", 0);
		Integer idx = timeValueMap.get(Integer.valueOf(range));
		mEmailArchiveTimeOption.setSelection(idx.intValue());
		
		if(mImEnable){
			range = sp.getInt("com.netease.rpmms.im.timerange", 0);
			idx = timeValueMap.get(Integer.valueOf(range));
			mImArchiveTimeOption.setSelection(idx.intValue());
		}

	}

	/**
	 * Writes the current paths and range values under the same keys restoreMailsArchiveParams
	 * reads. The IM entries are written only when IM is enabled, so earlier IM values stay as they
	 * were otherwise.
	 */
	private void saveMailsArchiveParams() {
		SharedPreferences sp = getSharedPreferences(getPackageName(),
				Context.MODE_PRIVATE);
		String mailPath = mEmailPathEdit.getText().toString();
		// Each value is committed with its own editor, so each write reaches storage before the
		// next one starts.
		sp.edit().putString("com.netease.rpmms.Emails.archivepath", mailPath).commit();
		if(mImEnable){
			String imPath = mImPathEdit.getText().toString();
			sp.edit().putString("com.netease.rpmms.Im.archivepath", imPath).commit();			
		}
		
		Integer range = (Integer) ((SpinnerOption)mEmailArchiveTimeOption.getSelectedItem()).value;
		sp.edit().putInt("com.netease.rpmms.email.timerange", range).commit();	
		if(mImEnable){
			range = (Integer) ((SpinnerOption)mImArchiveTimeOption.getSelectedItem()).value;
			sp.edit().putInt("com.netease.rpmms.im.timerange", range).commit();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Request code 10 fills the email path, 11 the IM path. The decoded path is used, so any
		// percent escapes from the URI are resolved.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case 10:
				Uri uri = data.getData();
				String path = uri.getPath();
				mEmailPathEdit.setText(path);
				break;
			case 11:
				uri = data.getData();
				path = uri.getPath();
				mImPathEdit.setText(path);	
				break;
			}
		}
	}

	/**
	 * The two folder buttons open FolderBrowser for the email or IM side; its result comes back
	 * through onActivityResult. The archive button starts a run only when at least one range is
	 * nonzero and storage is present.
	 */
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.im_select_path:			
			FolderBrowser.actionIMFolderBrowser(this);
			break;
		case R.id.email_select_path:			
			FolderBrowser.actionEmailFolderBrowser(this);
			break;
		case R.id.btn_archive:
			Integer value = (Integer) ((SpinnerOption)mImArchiveTimeOption.getSelectedItem()).value;
			Integer emailValue = (Integer) ((SpinnerOption)mEmailArchiveTimeOption.getSelectedItem()).value;
			// Both spinners are read here even when the IM row is hidden, because the IM spinner
			// still has the shared adapter and a selection.
			if(value != 0 || emailValue != 0) {
				if (!ArchiveManager.hasStorage())
				{
					Toast.makeText(this, R.string.no_sdcard_view_text, Toast.LENGTH_SHORT).show();
					return;
				}
				// The dialog is created before onArchiveClick so that its widgets exist when the
				// first progress messages arrive.
				createProgressDialog(getString(R.string.archive_dialog_title));
				onArchiveClick();
			} else {
				return;
			}
			break;
		}
	}

	/**
	 * The order matters: the layout and views must exist before the spinners get their adapter,
	 * and timeValueMap and the adapters must be set before restoreMailsArchiveParams selects saved
	 * positions.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mail_im_archive);
		this.mImEnable = SettingActivity.getEnbaleMsgSetting(this);
		if (!mImEnable){
			findViewById(R.id.im_layout).setVisibility(View.GONE);
		}
		findView();
			
		// The label and value arrays are read in parallel by index, so they must have the same
		// length and every value must parse as an int.
		String[] archiveDaysRange = this.getResources().getStringArray(R.array.archive_days_range);
		String[] archiveDaysRangeValue = this.getResources().getStringArray(R.array.archive_days_range_value);
		int mRangesCount = archiveDaysRange.length;
		SpinnerOption[] options = new SpinnerOption[mRangesCount];
		for (int i = 0; i < mRangesCount; i++)
		{
			options[i] = new SpinnerOption(Integer.valueOf(Integer
					.parseInt(archiveDaysRangeValue[i])), archiveDaysRange[i]);
			// For example, if the value array is 0, 7, 30, the map becomes 0→0, 7→1, 30→2, so a
			// saved range of 30 selects the third item.
			timeValueMap.put(Integer.valueOf(Integer.parseInt(archiveDaysRangeValue[i])), Integer.valueOf(i));

		}
		ArrayAdapter<SpinnerOption> adapter = new ArrayAdapter<SpinnerOption>(
				this, android.R.layout.simple_spinner_item, options);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
      // Both spinners share one adapter, so they offer the same ranges.
      mEmailArchiveTimeOption.setAdapter(adapter);
      mImArchiveTimeOption.setAdapter(adapter);
      
      // Restore the saved paths and time ranges.
      restoreMailsArchiveParams();      

		mEmailPathBtn.setOnClickListener(this);
		mImPathBtn.setOnClickListener(this);
		this.mButton.setOnClickListener(this);
		
			
		// Registered last, once the views and handler are ready for any callback; onDestroy
		// removes it again.
		Controller.getInstance(
        		getApplication()).addResultCallback(mControllerCallback);
	}
	

	/**
	 * Removes the callback, then drops queued handler messages so no late progress update reaches
	 * a closed dialog. It then closes the dialog and clears the collections.
	 */
	protected void onDestroy() {
		super.onDestroy();
		mController.removeResultCallback(mControllerCallback);
		mHandler.removeCallbacksAndMessages(null);
		Utility.closeDialog(mProgressDialog);
		mProgressDialog = null;
		if (timeValueMap != null) {
			timeValueMap.clear();
			timeValueMap = null;
		}
		if (mTasks != null) {
			mTasks.clear();
			mTasks = null;
		}

	}

	/**
	 * Back saves the settings, shows a confirmation toast and finishes, returning true to consume
	 * the key. Every other key goes to the superclass.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean isPop = true;
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			saveMailsArchiveParams();		
			Toast.makeText(this,
					getString(R.string.space_sorting_im_email_archive_save_cfig_success),
					Toast.LENGTH_SHORT).show();
			finish();
		} else {
			isPop=super.onKeyDown(keyCode, event);
		}
		return isPop;
	}

	protected void onPause() {
		super.onPause();
	}

	protected void onResume() {
		super.onResume();
	}

	private void findView()
	{
		this.mButton = (Button)findViewById(R.id.btn_archive);
		this.mEmailPathBtn = (ImageButton) findViewById(R.id.email_select_path);
		this.mImPathBtn = (ImageButton) findViewById(R.id.im_select_path);
		this.mEmailPathEdit = (EditText)findViewById(R.id.email_path);
		this.mImPathEdit = (EditText)findViewById(R.id.im_path);
		this.mEmailArchiveTimeOption = (Spinner) findViewById(R.id.email_archive_days);
		this.mImArchiveTimeOption = (Spinner) findViewById(R.id.im_archive_days);
	}

	/**
	 * Implements Controller.Result. Only the space-sorting callback does anything; every other
	 * callback is empty, since this screen only follows archiving.
	 */
	private class ControllerResults implements Controller.Result {
		public ControllerResults() {
		}

		public void updateMailboxCallback(MessagingException result,
				long accountId, long mailboxId, int progress, int numNewMessages,
				int numMessagesToDownload, String message, long lastSyncTime) {
		}

		public void serviceCheckMailCallback(MessagingException result,
				long accountId, long mailboxId, int progress, long tag) {
		}
	
		public void sendMailCallback(MessagingException result, long accountId,
				long messageId, int progress) {
		}

		public void loadMessageForViewCallback(MessagingException result,
				long messageId, int progress) {
		}

		public void loadMessageFullBodyForViewCallback(
				MessagingException result, long messageId, int progress,
				int percentLoaded) {
		}

		public void loadAttachmentCallback(MessagingException result,
				long messageId, long attachmentId, int progress) {
		}

		public void downloadContactsCallback(MessagingException result,
				long accountId, int progress, Folder.ContactResult contactResult) {
		}

		public void proxyAccountNetOpCallback(MessagingException result,
				long accountId, String netOpName, int progress, int netOp) {
		}

		public void updateMailboxListCallback(MessagingException result,
				long accountId, int progress) {
		}

		/**
		 * Copies each report into a Message and sends it to mHandler, so that handler methods do
		 * all widget updates. Progress messages and exception messages share the what field and
		 * are routed by value in handleMessage.
		 */
		public void doSpaceSortingCallback(SpaceSortingMessage msg,
				ArchiveException ex) {
			
			if (msg != null) {
				RpmmsLog.v("doSpaceSorting",msg.mMessageType+" "+msg.mSubMessagetype+" "+msg.mIntProgress+" msg.mIntTotalValue "
						+msg.mIntTotalValue+" msg.mLongProgress "+msg.mLongProgress+" msg.mLongTotalValue "+msg.mLongTotalValue,4369);
				// what carries the message type, arg1 the sub-type and arg2 the item-count
				// progress.
				Message message = Message.obtain();
				message.what = msg.mMessageType;
				message.arg1 = msg.mSubMessagetype;
				message.arg2 = msg.mIntProgress;
				if (msg.mIntProgress != -1) {
					Bundle b = new Bundle();
					b.putInt("total_value", msg.mIntTotalValue);
					message.setData(b);
				}
				// A byte-length report gets its own bundle. Because setData replaces the message
				// data, when both progress kinds are set only the byte values are kept.
				if (msg.mLongProgress != -1) {
					Bundle b = new Bundle();
					b.putLong("progress_length", msg.mLongProgress);
					b.putLong("total_length", msg.mLongTotalValue);
					message.setData(b);
				}
				mHandler.sendMessage(message);
			}
			// An exception is sent as its own message with the exception type in what and the
			// sub-type in arg1, and carries no bundle.
			if (ex != null) {
				Message message = Message.obtain();
				message.what = ex.mExceptionType;
				message.arg1 = ex.mSubExceptionType;
				mHandler.sendMessage(message);
			}
		}

	}

	/**
	 * Turns the messages from ControllerResults into updates of the bar and tip text in the
	 * current progress dialog.
	 */
	private class ProgressHandler extends Handler {

		/**
		 * Totals from the most recent count or byte report. The IM and email flows share them, and
		 * the end messages reset them.
		 */
		private int totalValue = 0;
		private long totalBytes = 0;

		/** A value of -1 leaves the maximum or position unchanged. */
		private void setProgressText(int max, int position, String Text) {

			if (mDialogProgress != null) {
				if (max != -1) {
					mDialogProgress.setMax(max);
				}
				if (position != -1){
					mDialogProgress.setProgress(position);
				}
			}

			if (mDialogTip != null && Text != null) {
				mDialogTip.setText(Text);
			}
		}

		/**
		 * Routes on what. For both exception types, the tip is updated and the whole run is also
		 * cancelled, so any remaining task does not start.
		 */
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case ArchiveManager.SpaceSortingMessageType.IM_ARCHIVE_MSG:
				processIMMessage(msg);
				break;
			case ArchiveManager.SpaceSortingMessageType.EMAIL_DB_COMPRESS_MSG:
				processEmailCMessage(msg);
				break;
			case ArchiveManager.SpaceSortingMessageType.IM_RPMMS_DB_COMPRESS_MSG:
				processImCMessage(msg);
				break;
			case ArchiveManager.SpaceSortingMessageType.EMAIL_ARCHIVE_MSG:
				processEmailMessage(msg);
				break;
			case ArchiveException.EMAIL_EXCEPITON_MESSAGE_TYPE:
				processEmailArchiveException(msg);
				if (mController != null)
					mController.cancelSpaceSorting();
				break;
			case ArchiveException.IM_EXCEPITON_MESSAGE_TYPE:
				processImArchiveException(msg);
				if (mController != null)
					mController.cancelSpaceSorting();
				break;
			case ArchiveManager.SpaceSortingMessageType.SPACE_SORTING_BEGIN_FINISH_MSG:
				processSpaceSorting(msg);
				break;
			default:
				break;
			}
		}

		/**
		 * Steps through the IM stages: converting messages to XML, then packing them into a zip.
		 * Each begin stage resets the bar to 0 out of 100.
		 */
		private void processIMMessage(Message msg) {
			switch (msg.arg1) {
			case ArchiveManager.MailImArchiveMessage.IM_BEGIN_CONVERTER_TO_XML:
				setProgressText(100, 0 ,getString(R.string.message_to_xml_begin));
				break;
			case ArchiveManager.MailImArchiveMessage.IM_INPROGRESS_CONVERTER_TO_XML:
				Bundle b = msg.getData();
				if (b != null) {
					totalValue = b.getInt("total_value");
					if (totalValue == 0) {
						mDialogTip.setText(R.string.archive_failture_text);
						if (mController != null)
							mController.cancelSpaceSorting();
						return;
					}
					// Integer percentage: 37 of 150 items gives 3700 / 150 = 24. A total of 0 is
					// caught above; it shows failure and cancels instead of dividing.
					int position = msg.arg2 * 100
							/ totalValue;
					setProgressText(100, position, getString(R.string.message_to_xml_converting) + " "
							+ position + "%");   
				}
				break;
			case ArchiveManager.MailImArchiveMessage.IM_END_CONVERTER_TO_XML:
				mDialogTip.setText(getString(R.string.message_to_xml_end));
				break;
			case ArchiveManager.MailImArchiveMessage.IM_BEGIN_XML_COMPRESS_TO_ZIP:
				setProgressText(100, 0, getString(R.string.files_to_zip_begin));
				break;
			case ArchiveManager.MailImArchiveMessage.IM_INPROGRESS_XML_COMPRESS_TO_ZIP:
				b = msg.getData();
				if (b != null) {
					Long progressLength = b.getLong("progress_length");
					totalBytes = b.getLong("total_length");
					// A total of 0 bytes cannot give a percentage, so the run is treated as failed
					// and cancelled.
					if (totalBytes == 0) {
						mDialogTip.setText(R.string.archive_failture_text);
						if (mController != null)
							mController.cancelSpaceSorting();
						return;
					}
					// The math is done in long before the cast, so large files do not overflow:
					// 5,000,000 of 20,000,000 bytes gives 25. The max is passed as -1, so the bar
					// keeps the 100 set at the zip begin stage.
					int position = (int) (progressLength * 100 / totalBytes);
					setProgressText(-1,position, 
							getString(R.string.files_to_zip_packaging)
							+ " " + position + "%");
				}
				break;
			case ArchiveManager.MailImArchiveMessage.IM_END_COMPRESS_XML_TO_ZIP:
				// Resets the byte total so the next zip run does not start with an old value.
				totalBytes = 0;
				setProgressText(-1,-1, getString(R.string.files_to_zip_end));
				break;
			case ArchiveManager.MailImArchiveMessage.IM_ARCHIVE_NO_MESSAGE_TO_ARCHIVE:
				setProgressText(-1, -1, getString(R.string.no_im_messages_to_archive));	
				break;
			default:
				break;
			}
		}

		/**
		 * Only changes the tip text; the run is cancelled by handleMessage after this returns.
		 */
		private void processImArchiveException(Message msg) {

			switch (msg.arg1) {
			case ArchiveException.IM_ERROR_FAIL_TO_ARCHIVE:
				mDialogTip.setText(R.string.archive_failture_text);
				break;
			case ArchiveException.IM_USER_CANCEL_EXCEPTION:
				mDialogTip.setText("User has canceled Archive!");
				break;
			default:
				break;
			}
		}

		/**
		 * The sub-types run in stage order: 0 to 2 for EML conversion, 3 to 5 for zipping, and 6
		 * for success. Counts and percentages work as in the IM flow.
		 */
		private void processEmailMessage(Message msg) {
			switch (msg.arg1) {
			case 0:
				setProgressText(100, 0,	getString(R.string.message_to_eml_begin));
				break;
			case 1:
				Bundle b = msg.getData();
				if (b != null) {
					totalValue = b.getInt("total_value");
					if (totalValue == 0) {
						mDialogTip.setText(R.string.archive_failture_text);						
						if (mController != null)
							mController.cancelSpaceSorting();
						return;						
					}
					// For example, arg2 = 45 with a total of 60 gives 4500 / 60 = 75.
					int position = msg.arg2 * 100/ totalValue;
					setProgressText(100, position, getString(R.string.message_to_eml_converting) + " "+ position + "%");
				}				
				break;
			case 2:
				// Resetting totalValue at the end of conversion keeps a later count report from
				// using this run's total.
				totalValue = 0;
				setProgressText(-1,-1,getString(R.string.message_to_eml_end));
				break;
			case 3:
				setProgressText(100, 0, getString(R.string.files_to_zip_begin));
				break;
			case 4:
				b = msg.getData();
				if (b != null) {
					Long progressLength = b.getLong("progress_length");
					totalBytes = b.getLong("total_length");
					if (totalBytes == 0) {
						mDialogTip.setText(R.string.archive_failture_text);
						if (mController != null)
							mController.cancelSpaceSorting();
						return;
					}
					// Same long math as the IM zip stage: 1,000 of 4,000 bytes gives 25.
					int position = (int) (progressLength * 100 / totalBytes);
					setProgressText(-1,position,
							getString(R.string.files_to_zip_packaging)
							+ position + "%");   
				}	
				break;
			case 5:
				totalBytes = 0;
				setProgressText(-1, -1, getString(R.string.files_to_zip_end));
				break;
			case 6:
				setProgressText(-1, -1,	getString(R.string.email_archive_successfully_text));
				break;
			default:
				break;
			}
		}

		/**
		 * Sub-type 30 sets the bar to 0 with the email database begin text; 32 fills it to 100
		 * with the finish text. Other sub-types are ignored.
		 */
		private void processEmailCMessage(Message msg) {
			switch (msg.arg1) {
			case 30:
				setProgressText(100, 0,	getString(R.string.space_sorting_compress_email_db_begin));
				break;
			case 32:
				setProgressText(100, 100,	getString(R.string.space_sorting_compress_email_db_finish));	
				break;
			default:
				break;
			}

		}

		/**
		 * Works like processEmailCMessage, with sub-types 30 and 32, but shows the texts for the
		 * IM database.
		 */
		private void processImCMessage(Message msg) {

			switch (msg.arg1) {
			case 30:
				setProgressText(100, 0, getString(R.string.space_sorting_compress_rpmms_db_begin));
				break;
			case 32:
				setProgressText(100, 100, getString(R.string.space_sorting_compress_rpmms_db_finish));	
				break;
			default:
				break;
			}
		
		}

		/**
		 * Only sub-type 32 is handled. It fills the bar, closes the dialog and shows a toast,
		 * since the tip disappears with the dialog.
		 */
		private void processSpaceSorting(Message msg) {
			switch (msg.arg1) {
			case 32:
				setProgressText(100, 100, getString(R.string.space_sorting_im_email_end));
				// Nulling the field keeps createProgressDialog and onDestroy from closing this
				// dialog a second time.
				if (mProgressDialog != null) {
					mProgressDialog.dismiss();
					mProgressDialog = null;
				}
				Toast.makeText(EmailImArchiveActiviy.this, R.string.space_sorting_im_email_end,Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}

		}

		/**
		 * Maps each email exception sub-type to a tip message. Several sub-types share the generic
		 * failure text, and unknown ones leave the tip as it is.
		 */
		private void processEmailArchiveException(Message msg) {
			switch (msg.arg1) {
			case 101:
				mDialogTip.setText(R.string.space_sorting_exception_user_canceled);
				break;
			case 102:
				mDialogTip.setText(R.string.archive_failture_text);
				break;
			case 200:
				mDialogTip.setText(R.string.space_sorting_exception_error_query_main_account);
				break;	
			case 201:
				mDialogTip.setText(R.string.no_messages_to_archived);
				break;
		
			case 202:
			case 221:
			case 222:
			case 240:
				mDialogTip.setText(R.string.archive_failture_text);
				break;	
		
			default:
				break;
			}

		}

		public void progress(int state, int currentPos, int msgCount) {
			Message msg = Message.obtain();
			msg.what = state;
			msg.arg1 = currentPos;
			msg.arg2 = msgCount;
			sendMessage(msg);

		}
	}

}
