/*
 * Shows an email attachment in a WebView, along with the pages and images it links to, using the
 * Controller to download content and the rpmms.Preview provider as a cache keyed by account,
 * message, attachment and URI. Each request is an Intent built by loadTrigger. IsCache either
 * copies the cached provider file into a local HTML file or inserts a new row and lets the
 * Controller fetch the content. Controller callbacks go to PreviewResults, which posts to
 * PreviewHandler so that the progress dialog and page reloads run on the UI thread. On reload the
 * page is wrapped in an HTML header, its image sources are rewritten to local PNG copies, and it
 * is loaded. Link and image clicks start new requests, which are kept on a stack that the back key
 * unwinds.
 */
package com.netease.rpmms.email.activity;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.netease.rpmms.email.Controller;
import com.netease.rpmms.email.Utility;
import org.apache.commons.io.IOUtils;
import com.netease.rpmms.email.mail.Folder;
import com.netease.rpmms.email.mail.MessagingException;
import com.netease.rpmms.framework.ActivityEx;
import com.netease.rpmms.im.provider.rpmms;
import com.netease.rpmms.im.service.RpmmsLog;
import com.netease.rpmms.login.AndroidUtil;
import com.netease.rpmms.tools.SettingActivity;
import com.netease.rpmms.tools.archive.ArchiveException;
import com.netease.rpmms.tools.archive.SpaceSortingMessage;
import com.netease.rpmms16.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Generated files go to the storage-card cache directory when storage is present, otherwise to the
 * app cache directory, and are deleted on create, on pause and from the menu.
 */
public class AttachmentPreview extends ActivityEx implements View.OnClickListener {
	private static final String TAG = "AttachmentPreview";
	
    /**
     * When true, shouldOverrideUrlLoading and onImgClick log each URL they receive.
     */
    public static boolean DEBUG_LOG = false;   
    /*Depending on the settings of LOAD_OPTIM and USE_JS is confirmed
     * whether clicking on image and web links can trigger 
     * IMG Click Request and URL Request. */
    public static boolean LOAD_OPTIM = true;    
    /**
     * When true, onCreate enables JavaScript and registers this activity as the "android"
     * interface, and pages are wrapped in JAVASCRIPT instead of HEADER.
     */
    public static boolean USE_JS = false;   
    
    /**
     * A value of -1 means the extra was absent. onCreate starts loading only when both the message
     * id and the attachment id differ from -1.
     */
    private long mAccountId = -1;
    private long mMessageId = -1;
    private long mAttachmentId = -1;
    /**
     * URI of the first request, read from the extra stored under INTER_URI. If it is null, the
     * first loadTrigger call does nothing.
     */
    private String mUri = null;
    /**
     * Earlier requests that the back key returns to. loadTrigger pushes mPreIntent here whenever a
     * navigating request replaces it.
     */
    private Stack<Intent> mStack = null;
    /**
     * Names of PNG files copied into the cache directory, such as "57.png". deletePngFiles removes
     * them. The set is never cleared, so repeated deletes are harmless.
     */
    private HashSet<String> mHashSet = null;
    /**
     * Maps an image URL to the "imageN" tag it was given when loadTrigger was called with triger
     * set.
     */
    private HashMap<String, String> mMap = null;
    /**
     * The request shown before the current navigation step. It becomes the next stack entry.
     */
    private Intent mPreIntent = null;
    /**
     * The request whose result MSG_RELOAD_PREVIEW displays. Its PreviewId and IMG extras pick the
     * file that gets read.
     */
    private Intent mCurIntent = null;
    /**
     * Non-null only while a download is running. It is opened at 0 percent and closed at 100
     * percent, on error, or by an unknown message.
     */
    private Dialog mWaitProgressDialog = null;
    private Controller mController = null;
    /**
     * Created together with the activity, so it is bound to the UI thread's looper. Callbacks from
     * other threads reach the UI through it.
     */
    private PreviewHandler mHandler = new PreviewHandler();
    private PreviewResults mControllerCallback = new PreviewResults();
    private WebView mWebView = null;
    /**
     * Static, so it is shared by every instance and keeps counting across previews. Each image
     * request takes the next number as its "imageN" tag.
     */
    private static int mImgId = 0;
    /**
     * onCreate and the query/insert/del helpers read these keys as literal strings, so the values
     * must stay the same.
     */
    private static final String INTER_ACCOUNTID = "AccountId";
    private static final String INTER_MESSAGEID = "MessageId";
    private static final String INTER_ATTACHMENTID = "AttachmentId";
    private static final String INTER_URI = "AttachmentPreview";
    /**
     * Chunk size of 64 KiB used by replaceFileImageSrc when it streams the page through the image
     * rewriter.
     */
    private static final int mFixedLen = 64 * 1024;
    /* Page header whose script passes image clicks to onImgClick */
    private static final String JAVASCRIPT = "<!DOCTYPE html PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\" \"http://www.w3.org/TR/html4/loose.dtd\">"
    + "<html>"
    + "<head>"
    + "<meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\">"
    + "<script type=\"text/javascript\">"
    + "function init(){"
    + "var imgs = document.images;"
    + "for(i=0;i<imgs.length;i++){"
    + "var img = imgs[i];"
    + "img.onclick = function(){"
    + "javascript:android.onImgClick(this.src);" 
    + "}"
    + "}"
    + "}"
    + "</script>"
    + "</head>"
    + "<body  onload=\"init()\">";
    /**
     * Neither header closes the body or html element. Callers append "</body></html>" after the
     * page text.
     */
    private static final String HEADER = "<!DOCTYPE html PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\" \"http://www.w3.org/TR/html4/loose.dtd\">"
        + "<html>"
        + "<head>"
        + "<meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\">"
        + "</head>"
        + "<body >"; 
 
    /**
     * The Controller reports every operation through this interface. Only the full-body callback
     * acts here; the other callbacks are deliberately empty.
     */
    class PreviewResults implements Controller.Result {
        public void loadMessageForViewCallback(MessagingException result,
        		long accountId, int mailboxId) {}
             
        /**
         * The Controller is shared, so callbacks for other messages arrive here too. They are
         * filtered by message id.
         */
        public void loadMessageFullBodyForViewCallback(MessagingException result, long messageId,
                                                       int state,int percent) {
            if (messageId == mMessageId) {
                if (result == null) {
                    // Only 0 and 100 are acted on. Intermediate percentages do not move the
                    // progress bar.
                    switch (percent) {
                        case 0:
                            //percent 0 commonly means that the transmission just began
                            mHandler.progress(0);
                            break;
                        case 100:
                            //percent 100 commonly means that the transmission has just completed
                            mHandler.progress(100);
                            mHandler.updateWholeMessage();
                            break;
                    }
                }
                else {
                    // Any exception reported for this message closes the dialog and shows a
                    // network-error toast.
                    mHandler.networkError();
                }
            }
        }       
       
        public void loadAttachmentCallback(MessagingException result,
                long accountId, long attachmentId, int state) {}
        public void updateMailboxCallback(MessagingException result, long accountId, long mailboxId,
                int progress, int mailboxType, int state, String reason,long messageId) {}
        public void doSpaceSortingCallback(SpaceSortingMessage message,final ArchiveException e){}
        public void updateMailboxListCallback(MessagingException result, long accountId,
                int progress) {}
        public void sendMailCallback(MessagingException result,
                long accountId, long messageId, int state) {}
        public void proxyAccountNetOpCallback(MessagingException result,
                long accountId,String itemId,int addOrRem,int type){}
        public void serviceCheckMailCallback(MessagingException result, long accountId,
                long mailboxId,int progress,long tag){}
        public void downloadContactsCallback(MessagingException result, long accountId,
                int progress, Folder.ContactResult contactResult){}
    }
    // This is used by to inform the user interface to the status of the download
    class PreviewHandler extends Handler {
        /**
         * Message codes. The public helpers at the bottom post them, so callers on any thread only
         * enqueue and the work runs on the UI thread.
         */
        private static final int MSG_PROGRESS = 1;
        private static final int MSG_LOAD_CONTENT_URI = 2;
        private static final int MSG_RELOAD_PREVIEW = 3;
        private static final int MSG_NETWORK_ERROR = 4;
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_PROGRESS:
                    // The window progress feature uses the range 0..10000, so a percentage is
                    // scaled by 100. For example, 100 percent becomes 10000, a full bar.
                    getWindow().setFeatureInt(Window.FEATURE_PROGRESS, msg.arg1 * 100);
                    if (0 == msg.arg1)
                        createProgressDialog();
                    else if (100 == msg.arg1)
                    	closeProgressDialog();
                    break;
                case MSG_LOAD_CONTENT_URI:
                    final String uriString = (String)msg.obj;
                    // onDestroy sets mWebView to null, and messages still queued after that are
                    // dropped here.
                    if (mWebView != null)
                        mWebView.loadUrl(uriString);
                    break;
                case MSG_RELOAD_PREVIEW: {               	
                    if (mWebView != null) {
                    	File file = null;
                        String fileDir = null;
                        if (AndroidUtil.hasStorage())
                        	fileDir = getSdCachePath();
                        else
                        	fileDir = getCacheDir().toString() + "/";
                    	// Chooses the file to display. With PreviewId "12" and no IMG the file is
                    	// "12.html"; with IMG set it is "preview12.html"; with no PreviewId it is
                    	// "preview.html", the copy that IsCache writes.
                    	if (mCurIntent != null && 
                    			mCurIntent.getStringExtra("PreviewId")!= null) {
                    		if (mCurIntent.getStringExtra("IMG") == null)
                    			file = new File(fileDir, mCurIntent.getStringExtra("PreviewId")+ ".html");
                    		else
                    			file = new File(fileDir, "preview" + mCurIntent.getStringExtra("PreviewId") + ".html");                    			
                    	}
                    	else
                    		file = new File(fileDir, "preview.html");
                    	// The optimized path streams the file through replaceFileImageSrc, which
                    	// writes and loads preview0.html. The other path reads the whole file into
                    	// memory.
                    	if (AttachmentPreview.LOAD_OPTIM) {
	                    	try {
	                    		replaceFileImageSrc(file);
	                    	} catch(Exception e) {
	    		            	RpmmsLog.e(TAG, e.toString(), 4369);
	                    	}
                        }
                    	else {
                    		try {
                    			// Reads the file in a single call, sized from file.length() cast
                    			// to int.
                    			byte[] bytes = new byte[(int)file.length()];
                    			FileInputStream fileReader = new FileInputStream(file);
                    			String str = null;
                    			fileReader.read(bytes);
                    			fileReader.close();
                    			str = new String(bytes);
                    			if (str.toLowerCase().startsWith("<br /><img src=")) {
                    				if (str.indexOf("proxy.do") >= 0 && str.indexOf("proxy.do") < str.indexOf("\" >")){
                    					str = str.substring(str.indexOf("proxy.do"));
                    					str = str.substring(0, str.indexOf("\" >"));
                    					loadTrigger(str, null, false, true);
                    				}
                    			}                    			
                    			else {
                    				// Unless the text already starts with the string built here,
                    				// it is wrapped in the HTML header and closing tags.
                    				StringBuilder stringBuilder = new StringBuilder();
                    				stringBuilder.append("<br>");
                        	        stringBuilder.append("<img src='file://" + fileDir);
                        	        stringBuilder.append("</br>");
                        	        if (!str.toLowerCase().startsWith(stringBuilder.toString().toLowerCase())) {
                        	        	stringBuilder.delete(0, stringBuilder.length());
	                        			if (USE_JS)
			                            	stringBuilder.append(JAVASCRIPT);
			                            else
			                            	stringBuilder.append(HEADER);	
	                        			stringBuilder.append(str);
	                        			stringBuilder.append("</body></html>");
			                    		str = stringBuilder.toString();
			    						stringBuilder.delete(0, stringBuilder.length());
                        	        }
                        	        // hasImage loads the page itself when it found cached images
                        	        // to substitute. Otherwise the page is loaded here unchanged.
                        	        if (!hasImage(str)) {
                        	        	mWebView.loadDataWithBaseURL("http://", str, "text/html", "utf-8", null);
                        	        }  
                    			}                    									
                    		} catch(FileNotFoundException e) {
    		            		RpmmsLog.e(TAG, e.toString(), 4369);
                            } catch(IOException e) {
    		            		RpmmsLog.e(TAG, e.toString(), 4369);
        		            }                   			
                    	}                     	
                    }
                    break;
                } 
                case MSG_NETWORK_ERROR:
                	// Errors from the Controller end the wait state before the toast appears.
                	closeProgressDialog();
                    Toast.makeText(AttachmentPreview.this, R.string.status_network_error,
                            Toast.LENGTH_LONG).show();
                    break;    
                default:
                	// Unknown message codes also close any open dialog before default handling.
                	closeProgressDialog();
                    super.handleMessage(msg);
            }
        }
        /**
         * Posting instead of touching views directly lets PreviewResults call these helpers from a
         * non-UI thread.
         */
        public void progress(int progress) {
            Message msg = Message.obtain(this, MSG_PROGRESS);
            msg.arg1 = progress;
            sendMessage(msg);
        }
        public void loadContentUri(String uriString) {
            Message msg = Message.obtain(this, MSG_LOAD_CONTENT_URI);
            msg.obj = uriString;
            sendMessage(msg);
        }
        /**
         * Reloads the page from the file chosen by mCurIntent. It is used after a finished
         * download and after a cache hit.
         */
        public void updateWholeMessage() {
            sendEmptyMessage(MSG_RELOAD_PREVIEW);
        }       
        public void networkError() {
            sendEmptyMessage(PreviewHandler.MSG_NETWORK_ERROR);
        }       
    }
    
	/*Query the database to check whether
	 * the designated entity exists, returns true if exist and false if not。*/
    private boolean IsCache(Intent intent){
        // Returns true only when a cached file was found and copied into preview.html. A false
        // result makes the caller ask the Controller to download.
        if (intent == null)
            return false;
        // query matches the account, message and attachment ids and the URI or URL, and returns
        // the row id.
        final String previewId = query(intent);       
        if (previewId == null) {
        	// On a miss a new row is inserted. For a returned URI whose path is <table>/57,
        	// segment 1 is "57", stored as PreviewId so the reload can find the file named after
        	// it.
        	Uri uri = insert(intent);
        	if (uri != null){
        		String str = uri.getPathSegments().get(1);
        		if (str != null){
        			intent.putExtra("PreviewId", str);
        		}
        	}
        	// Returns false even after a successful insert, because the content still has to be
        	// downloaded.
        	return false;        	
        }
        else {
        	ParcelFileDescriptor fd;          
        	File file = null;
        	try {
                // The row id is appended to the provider URI to open the cached file for reading.
                final Uri uri = Uri.withAppendedPath(rpmms.Preview.CONTENT_URI, previewId);         
                fd =  getContentResolver().openFileDescriptor(uri, "r");
                if (fd == null) {
                    throw new FileNotFoundException("can not find the file");
                }
                //Copied file to local cache preview.html, which is used in the full text of the display
                String fileDir = null;
                if (AndroidUtil.hasStorage())
                	fileDir = getSdCachePath();
                else
                	fileDir = getCacheDir().toString() + "/";
                // Every cache hit overwrites the same preview.html. MSG_RELOAD_PREVIEW reads it
                // when the request has no PreviewId.
                file = new File(fileDir, "preview.html");                                  
                if (file != null && fd != null) {
                	FileOutputStream outputstream = null;
                	InputStream inputstream = new ParcelFileDescriptor.AutoCloseInputStream(fd);
                	try {
                	// If the file already exists it is deleted and created again, so the copy
                	// starts from an empty file.
                	if (!file.createNewFile()) {
                		file.delete();
                		file.createNewFile();
                	}
            		outputstream = new FileOutputStream(file);
                	// Plain requests copy the cached bytes as they are. Image requests (IMG set)
                	// instead write a small page whose img tag points at the row's PNG in the
                	// cache directory.
                	if (intent.getStringExtra("IMG") == null) {
                		if (inputstream != null && outputstream != null)
                			IOUtils.copy(inputstream, outputstream);
                	} else {//process proxy-attachment
                		StringBuilder stringBuilder = new StringBuilder();
                		stringBuilder.append("<br>");
        		        stringBuilder.append("<img src='file://" + fileDir);
        		        stringBuilder.append("/" + previewId + ".png' />");
        		        stringBuilder.append("</br>");
        		        String str = stringBuilder.toString();
        		        // Writes with the platform default encoding, and the byte count is taken
        		        // from that same encoding.
        		        int str_lenth = str.getBytes().length;
        		        outputstream.write(str.getBytes(), 0, str_lenth);        		        
                	}
                	if (outputstream != null)
                    	outputstream.close();
                	} finally {
                		IOUtils.closeQuietly(inputstream);
                		IOUtils.closeQuietly(outputstream);
                	}
                    // An empty copy is treated as a miss and ends up in the FileNotFoundException
                    // branch below.
                    if (file.length() <= 0) {
                    	throw new FileNotFoundException("the file length is:" + file.length());
                    }	
                }
                return true;
            } catch (FileNotFoundException e) {               
            	// Keeping the existing id means the download that follows is expected under the
            	// same row's file name.
            	intent.putExtra("PreviewId", previewId);
	            RpmmsLog.e(TAG, e.toString(), 4369);
            }
            catch (IOException e) {
	            RpmmsLog.e(TAG, e.toString(), 4369);
            }                        	
        } 
        return false;  	
    }    
    
    /**
     * Entry point for other activities. The extras written here are the ones onCreate reads back.
     */
    public static void actionView(Activity activity, long accountId, long messageId, 
    		long attachId, String uri) {
    	Intent intent = new Intent (activity, AttachmentPreview.class);
    	if (intent != null) {
    		intent.putExtra(INTER_ACCOUNTID, accountId);
        	intent.putExtra(INTER_MESSAGEID, messageId);
        	intent.putExtra(INTER_ATTACHMENTID, attachId);
        	intent.putExtra(INTER_URI, uri);
        	activity.startActivity(intent);
    	}  	
    }	
	
    /**
     * Passing no selection deletes every preview row. It is used by the clear-cache menu item.
     */
    public static  void delRecords(Context context){
    	context.getContentResolver().delete(rpmms.Preview.CONTENT_URI, null, null);
    }
    /**
     * Deletes files in the cache directories by name. "*" as prefix or extension acts as a
     * wildcard. For example, prefix "preview" with extension "html" removes preview.html and
     * preview12.html but not 12.html.
     */
    public static  void deleteCacheDirFiles(Context context, String prefix, 
    		String exten){
    	// A null prefix or extension deletes nothing.
    	if (prefix == null || exten == null)
    		return;
    	String fileDir = null;
    	File file = null;
    	boolean bOkk = false;
    	// With storage present, the first pass uses the storage-card directory and the second pass
    	// uses the app cache directory. Without storage there is a single pass over the app cache
    	// directory.
    	while (true) {
    		if (AndroidUtil.hasStorage() && !bOkk) {
    			fileDir = getSdCachePath();
    			bOkk = true;
        	} else {
        		fileDir = context.getCacheDir().toString() + "/";
        		bOkk = false;
        	}
    		file = new File(fileDir);
	    	if (file == null)
	    		break;  		
	    	File[] files = file.listFiles();
	    	if (files == null)
	    		break;
	    	// Both wildcards delete every file in the directory.
	    	if(prefix.equals("*") && exten.equals("*")) {
	    		for (File file0 : files) {
		    		if (file0 != null)
		    			file0.delete();
	    		}
	    	} else {
	    		for (File file0 : files) {
		    		if (file0 != null)	    				
	    				if (prefix.equals("*") && 				
	    					file0.getName().endsWith("." + exten))
	    					file0.delete();
	    				else if (exten.equals("*") && 
	    						file0.getName().startsWith(prefix))
	    					file0.delete();
	    				else if (file0.getName().startsWith(prefix) && 
		    					file0.getName().endsWith("." + exten))
		    				file0.delete();	    				
	    		}
	    	}
	    	// bOkk is false only after the app cache pass, which ends the loop.
	    	if (!bOkk)
	    		break;
    	}    	
    }
    
    /**
     * The returned path ends with "/", so callers append file names directly.
     */
    public static String getSdCachePath() {
    	return SettingActivity.getRpmmsStoragePath() + 
    	"/cache/preview/";
    }
	/**
	 * Builds an AND of the clauses whose values are present. For AccountId 3 and URL "u" the
	 * selection is "belongtoaccount=? AND uri=?" with the arguments ["3", "u"]. URI takes
	 * precedence over URL.
	 */
	private int del (Intent intent) {
        if (intent == null)
            return -1;
        String selectionString = null;
        String[] selectionArgs;
        ArrayList<String> arrList = new ArrayList<String>();
        boolean bOK = false;
        if (-1 != intent.getLongExtra("AccountId", -1)) {
        	selectionString = "belongtoaccount=?";
        	arrList.add(Long.toString(intent.getLongExtra("AccountId", -1)));
        	bOK = true;
        }
        if (-1 != intent.getLongExtra("MessageId", -1)) {
        	if (bOK)
        		selectionString += " AND belongtomessage=?";
        	else
        		selectionString = "belongtomessage=?";
        	arrList.add(Long.toString(intent.getLongExtra("MessageId", -1)));
        	bOK = true;
        }
        if (-1 != intent.getLongExtra("AttachmentId", -1)) {
        	if (bOK)
        		selectionString += " AND belongtoattach=?";
        	else
        		selectionString = "belongtoattach=?";
        	arrList.add(Long.toString(intent.getLongExtra("AttachmentId", -1)));
        	bOK = true;
        }      
        if (intent.getStringExtra("URI") != null ||
        		intent.getStringExtra("URL") != null) {                            
        	if (bOK)
        		selectionString += " AND uri=?";
        	else
        		selectionString = "uri=?";
        	arrList.add(intent.getStringExtra("URI") != null ? 
        			intent.getStringExtra("URI"):intent.getStringExtra("URL"));
        }
        // The argument list is built in the same order as the clauses, so each ? gets its value.
        selectionArgs = arrList.toArray(new String[arrList.size()]);
        return getContentResolver().delete(rpmms.Preview.CONTENT_URI, selectionString, 
        				selectionArgs);
	}
    
    /**
     * Absent ids are stored as -1, which query later matches literally. A request with neither URI
     * nor URL creates no row and returns null.
     */
    private Uri insert (Intent intent) {
    	if (intent == null)
    		return null;
    	ContentValues v = new ContentValues();
    	v.put("belongtoaccount", intent.getLongExtra("AccountId", -1));
    	v.put("belongtomessage", intent.getLongExtra("MessageId", -1));
    	v.put("belongtoattach", intent.getLongExtra("AttachmentId", -1));
    	if (intent.getStringExtra("URI") != null)
    		v.put("uri", intent.getStringExtra("URI")); 
    	else if (intent.getStringExtra("URL") != null)
    		v.put("uri", intent.getStringExtra("URL"));
    	else
    		return null;
    	// The insertion time is recorded in the timestamp column.
    	v.put("timestamp", System.currentTimeMillis());
    	return getContentResolver().insert(rpmms.Preview.CONTENT_URI, v); 
	}
    
    /**
     * Returns the _id of the first row matching all four columns, or null when the request has no
     * URI or URL, the cursor is null, or nothing matches.
     */
    private String query(Intent intent) {             
        if (intent == null)
            return null;
        String[] projection = new String[] {
                "_id", "timestamp"
        };
        Cursor c = null;       
        String previewId;
        String[] selectionArgs;
        // Ids are compared as strings, including -1 for absent ones, which matches the values
        // insert stores.
        if (intent.getStringExtra("URI") != null) {       	
        	selectionArgs = new String[] {
        			Long.toString(intent.getLongExtra("AccountId", -1)),
        			Long.toString(intent.getLongExtra("MessageId", -1)),
        			Long.toString(intent.getLongExtra("AttachmentId", -1)),
        			intent.getStringExtra("URI")               		
            };                            
        }
        else if (intent.getStringExtra("URL") != null)
        	selectionArgs = new String[] {
        			Long.toString(intent.getLongExtra("AccountId", -1)),
        			Long.toString(intent.getLongExtra("MessageId", -1)),
        			Long.toString(intent.getLongExtra("AttachmentId", -1)),
        			intent.getStringExtra("URL")                	
        	};
        else 
        	return null;
        // Only the first matching row's _id is used. The cursor is closed here once read.
        c = getContentResolver().query(rpmms.Preview.CONTENT_URI, projection,  "belongtoaccount=? " +
				"AND belongtomessage=? AND belongtoattach=? AND uri=?",
                selectionArgs, null);
        if (c == null)
        	return null;
        if (!c.moveToFirst()) {
        	c.close();
        	return null;
        }
        else
            previewId = c.getString(0);
        c.close();
        return previewId; 
    }
    
    //Drop the cached page of the current request and load it again.
    private void refreshPreview() {
    	// Removes the downloaded file for the current request and asks the Controller to fetch it
    	// again, even when a cached row exists.
    	String fileDir = null;
    	if (AndroidUtil.hasStorage())
    		fileDir = getSdCachePath();
    	else
    		fileDir = getCacheDir().toString() + "/";
    	if (mCurIntent != null) {
    		Intent intent = mCurIntent;
            // The provider row is kept. Its id is set as PreviewId so the new download maps to the
            // same file name.
            String mPreviewId = query(intent);
            if (mPreviewId != null) {
                File file = new File(fileDir, mPreviewId + ".html");
                if (file != null && file.exists())
    				file.delete();
                intent.putExtra("PreviewId", mPreviewId);
            }
            mController.loadAttachmentForPreview(intent, mControllerCallback);                 
    	}  	
    }
    
    //Convert to local url if has cached pictures.
    private void replaceFileImageSrc(File file){
		// Streams the page into preview0.html in chunks, rewriting image sources with repaceImage,
		// and loads the result unless an IO error occurred.
		final String setEnc = "utf-8";
		boolean isExcept = false;
		boolean addedHeader = false;
		String fileDir = null;
    	if (AndroidUtil.hasStorage())
    		fileDir = getSdCachePath();
    	else
    		fileDir = getCacheDir().toString() + "/";
		FileInputStream fileReader = null;
		FileOutputStream fileWritter = null;
		try {
			// The output always goes to preview0.html in the cache directory, which deleteRes
			// removes later.
			File inputfile = new File(fileDir, "preview0.html");
			fileReader = new FileInputStream(file);
			fileWritter = new FileOutputStream(inputfile);
			String remain = null;
			byte[] remainbyte = null;
			byte[] origbyte = null;
			byte[] bytes = new byte[mFixedLen];
			byte[] readbyte = null;
			String str = null;
			StringBuilder stringBuilder = new StringBuilder();
			int len = -1, length = 0, str_lenth = 0, currentIndex = 0, remainLen = 0;
			// This outer read handles only the first chunk. The do-while below consumes the rest
			// of the stream, so the outer loop ends on its next read.
			while (-1 != (len = fileReader.read(bytes, 0, mFixedLen))) {
				readbyte = new byte[len];
				System.arraycopy(bytes, 0, readbyte, 0, len);
				// Extending the chunk to a character boundary prevents a multibyte UTF-8 character
				// from being split between two strings.
				readbyte = completeUtf8(fileReader, readbyte);
				str = new String(readbyte);
				// A page that is only a proxied image is requested as an image instead. The loop
				// then stops and an empty preview0.html is loaded.
				if (str.toLowerCase().startsWith("<br /><img src=")) {
					if (str.indexOf("proxy.do") >= 0 && str.indexOf("proxy.do") < str.indexOf("\" >")){
						str = str.substring(str.indexOf("proxy.do"));
						str = str.substring(0, str.indexOf("\" >"));
						loadTrigger(str, null, false, true);
						break;
					}
				}
				else {
					stringBuilder = new StringBuilder();
					stringBuilder.append("<br>");
        	        stringBuilder.append("<img src='file://" + fileDir);
        	        stringBuilder.append("</br>");
	                // The header is written once, at the start of the first chunk, so addedHeader
	                // decides whether closing tags are added at the end.
	                if (!str.toLowerCase().startsWith(stringBuilder.toString().toLowerCase())) {
	                	stringBuilder.delete(0, stringBuilder.length());
	                	if (USE_JS)
	                		stringBuilder.append(JAVASCRIPT);
	        			else
	        				stringBuilder.append(HEADER);
	                	fileWritter.write(stringBuilder.toString().getBytes(setEnc));
	                	addedHeader = true;
	        		}
				}
				remainLen = 0;
				// Each pass rewrites the current text, writes what is final, and carries the
				// unchanged tail into the next chunk so an img tag cut at a chunk boundary can
				// still be matched.
				do {
					remain = str;
					length = remain.getBytes().length;
					origbyte = remain.getBytes();
					// Original and rewritten bytes are compared from the end. The loop counts how
					// many trailing bytes match.
					str = repaceImage(remain);
					str_lenth = str.getBytes().length;
					readbyte = str.getBytes();
					// count the trailing bytes left unchanged by the image replacement
					for (currentIndex = 0;currentIndex < length && 
					readbyte[str_lenth - 1 - currentIndex] == 
						origbyte[length - 1 - currentIndex]; currentIndex++);
					// If the whole original matched, it is written unchanged and nothing is
					// carried.
					if (currentIndex == length) {
						fileWritter.write(remain.getBytes(setEnc), 0, length);
						remainLen = 0;
						remainbyte = null;
					} else if (currentIndex > 0) {
						// Writes everything up to the unchanged tail and keeps the tail. For
						// example, in a 100-byte chunk whose only change ends at byte 40, the last
						// 60 bytes are carried and prepended to the next chunk.
						fileWritter.write(str.getBytes(setEnc), 0, 
								str_lenth - currentIndex);
						remainbyte = new byte[currentIndex];
						System.arraycopy(readbyte, str_lenth - currentIndex, 
								remainbyte, 0, currentIndex);
						remainLen = currentIndex;
					} else {
						// When the last byte differs, nothing is carried into the next chunk.
						remainbyte = null;
					}
					len = fileReader.read(bytes, 0, mFixedLen);
					// At end of stream the carried tail is flushed, then the closing tags if a
					// header was written.
					if (-1 == len) {
						if (remainbyte != null)
							fileWritter.write(remainbyte, 0, remainLen);
						if (addedHeader)
							fileWritter.write("</body></html>".getBytes(setEnc));
						break;
					}
					// The carried tail goes first so that the next rewrite sees it next to the new
					// data.
					readbyte = new byte[len + remainLen];
					if (remainLen > 0)
						System.arraycopy(remainbyte, 0, readbyte, 0, remainLen);
					System.arraycopy(bytes, 0, readbyte, remainLen, len);
					readbyte = completeUtf8(fileReader, readbyte);
					str = new String(readbyte);
				}while(-1 != len);
			}

		} catch (FileNotFoundException e) {
            RpmmsLog.e(TAG, e.toString(), 4369);
			isExcept = true;
		} catch (IOException e) {
			RpmmsLog.e(TAG, e.toString(), 4369);
			isExcept = true;
        }
        try {
        	if (fileReader != null)
        		fileReader.close();
        	if (fileWritter != null)
        		fileWritter.close();
		} catch (IOException e) {
			RpmmsLog.e(TAG, e.toString(), 4369);
			isExcept = true;
		}
		// The page is loaded only if reading, writing and closing all succeeded.
		if (!isExcept)
			mWebView.loadUrl("file://" + fileDir + "preview0.html");
    }
    
    // Reads the bytes still missing from a UTF-8 character cut off at the end of buf.
    private static byte[] completeUtf8(InputStream in, byte[] buf) throws IOException {
    	// Counts up to 3 trailing continuation bytes (10xxxxxx) and walks back to the byte before
    	// them.
    	int i = buf.length - 1, cont = 0;
    	while (i >= 0 && cont < 3 && (buf[i] & 0xC0) == 0x80) {
    		i--;
    		cont++;
    	}
    	// An empty buffer, or one made only of continuation bytes, is returned unchanged.
    	if (i < 0)
    		return buf;
    	// The lead byte gives the full sequence length: 4, 3 or 2 bytes. An ASCII or stray byte
    	// means the sequence is complete.
    	int lead = buf[i] & 0xFF, need;
    	if (lead >= 0xF0) need = 4;
    	else if (lead >= 0xE0) need = 3;
    	else if (lead >= 0xC0) need = 2;
    	else return buf;
    	// For example, a buffer ending E4 B8 has one continuation byte and needs 3 in total, so 1
    	// byte is missing. A buffer ending E4 B8 AD needs nothing.
    	int missing = need - cont - 1;
    	if (missing <= 0)
    		return buf;
    	byte[] out = new byte[buf.length + missing];
    	System.arraycopy(buf, 0, out, 0, buf.length);
    	int got = 0, n;
    	// Reads until the missing bytes arrive or the stream ends.
    	while (got < missing && (n = in.read(out, buf.length + got, missing - got)) > 0)
    		got += n;
    	if (got == missing)
    		return out;
    	// If the stream ended early, the buffer is returned with only the bytes that could be
    	// read.
    	byte[] part = new byte[buf.length + got];
    	System.arraycopy(out, 0, part, 0, part.length);
    	return part;
    }
    
    /*After each parsed web page, delete cache files of the local pictures. */
    public void deletePngFiles(){
    	// Uses the same two-pass directory walk as deleteCacheDirFiles, deleting every tracked PNG
    	// name from each directory.
    	String fileDir = null;
    	File file = null;
    	boolean bOkk = false;
    	while (true) {
    		if (AndroidUtil.hasStorage() && !bOkk) {
    			fileDir = getSdCachePath();
    			bOkk = true;
        	} else {
        		fileDir = getCacheDir().toString() + "/";
        		bOkk = false;
        	}
    		Iterator<String> it = mHashSet.iterator();
    		String str = null;
    		while (it.hasNext()) {
    			str = it.next();
    			if (str != null){
    				file = new File(fileDir, str);
    				if (file != null)
    					file.delete();
    			}
    		}    	
	    	if (!bOkk)
	    		break;
    	}    	
    }
    
    //Create the preview cache directory on the storage card.
    public void createDir(){
    	// Creates the storage-card directory only when storage is present. The app cache directory
    	// is not created here, and a failed mkdirs is ignored.
    	if (AndroidUtil.hasStorage()) {
	    	String fileDir = getSdCachePath();
	    	File file = new File(fileDir);
	    	 if (!file.exists())  {
	             if (file.mkdirs()) {; } 
	         }
    	}	
    }
    
    public void deleteRes(){
    	// Removes every file whose name starts with "preview" and ends in .html, from both cache
    	// directories.
    	deleteCacheDirFiles(this, "preview", "html");
    	if (LOAD_OPTIM)
    		deleteCacheDirFiles(this, "preview0", "html");
    	String fileDir = null;   
    	if (AndroidUtil.hasStorage())
    		fileDir = getSdCachePath();
    	else
    		fileDir = getCacheDir().toString() + "/";
    	File file = new File(fileDir);
    	// image.png is removed only from the directory chosen for the current storage state.
    	File imageFile = new File(file, "image.png");
    	if (imageFile != null && imageFile.exists())
    		imageFile.delete();
    	deletePngFiles();   	
    }   
    //Start loading the picture entity, if the cache, load directly. 
    public void loadTrigger(String imgurl, String uri,boolean operate, boolean triger){
    	// Builds a request, records navigation when operate is set, and shows the cached result or
    	// starts a download. If both imgurl and uri are null, the call does nothing.
    	if (imgurl != null || uri != null) {
    		Intent intent = new Intent(); 
    		if (imgurl != null)
    			intent.putExtra("URL", imgurl);
    		if (uri != null)
    			intent.putExtra("URI", uri);
    		intent.putExtra("AccountId", mAccountId);
    		intent.putExtra("MessageId", mMessageId);
    		intent.putExtra("AttachmentId", mAttachmentId);
    		// These fixed values are passed unchanged to the Controller along with the request.
    		intent.putExtra("PID", "0");
    		intent.putExtra("MC", Integer.toString(Integer.MAX_VALUE));
    		intent.putExtra("SZ", Integer.toString(Integer.MAX_VALUE));
    		intent.putExtra("SH", "240");
    		intent.putExtra("SW", "320");    		
    		// operate marks a navigation step. The previous request is pushed for the back key,
    		// and on the first call from onCreate nothing is pushed because mPreIntent is null.
    		if (operate){
    			if (mPreIntent != null)
    				mStack.push(mPreIntent);
    			mPreIntent = intent;
    		}
    		// Tagging the request with IMG makes IsCache write an img page, and makes the reload
    		// read "preview" plus the id with .html appended.
    		if (triger) {
    			intent.putExtra("IMG", "image" + Integer.toString(mImgId));
    			mMap.put(imgurl, "image" + Integer.toString(mImgId));
    			mImgId = mImgId + 1;
    		}  		
    		// mCurIntent must be set before IsCache or the Controller run, because the reload
    		// reads it.
    		mCurIntent = intent;
    		if (IsCache(intent))
    			mHandler.updateWholeMessage();
    		else
    			mController.loadAttachmentForPreview(intent, mControllerCallback);
    	}
    }
    
    /*Determining whether pictures are uploaded, trigger the picture to 
     * load and return true if exists. */
    public boolean hasImage(String str) {
    	// A null page has no images and returns false without loading anything.
    	if (str == null)
    		return false;
    	boolean bOk = false;
    	String fileDir = null;//store image path
    	if (AndroidUtil.hasStorage())
    		fileDir = getSdCachePath();
    	else
    		fileDir = getCacheDir().toString() + "/";
    	Pattern imgpattern, srcpattern;
    	Matcher imgmatcher, srcmatcher; 
    	HashMap<String, String> hashMap = new HashMap<String, String>();
    	// Finds each img tag, ignoring case, then takes its src value. The regex is greedy up to
    	// the last jpg, png or gif in the tag.
    	String regexImg = "<(?i)img\\s+[^>]+>";
    	imgpattern = Pattern.compile(regexImg);
    	imgmatcher = imgpattern.matcher(str);
    	while (imgmatcher.find())
    	{
    		String imgstr = str.substring(imgmatcher.start(), imgmatcher.end());
    		String regexSrc = "src=.+.(jpg|png|gif)";
    		srcpattern = Pattern.compile(regexSrc);
        	srcmatcher = srcpattern.matcher(imgstr);
        	while (srcmatcher.find()) {
        		String srcstr = imgstr.substring(srcmatcher.start()+5,srcmatcher.end());
        		if (!hashMap.containsKey(srcstr))
        				hashMap.put(srcstr, null);
        	}
    	}
    	Set<Map.Entry<String, String>> eneities = hashMap.entrySet();
    	Iterator<Map.Entry<String, String>> it =  eneities.iterator();
    	Map.Entry<String, String> entry = null;
    	String imgId = null, imgUrl = null;
    	// Every distinct URL with a cached row has the row's file copied to <id>.png and tracked
    	// for deletion.
    	while (it.hasNext()) {
    		entry = it.next();
    		imgUrl = entry.getKey();
    		Intent intent = new Intent(); 
    		if (imgUrl != null)
    			intent.putExtra("URL", imgUrl);
    		intent.putExtra("AccountId", mAccountId);
    		intent.putExtra("MessageId", mMessageId);
    		intent.putExtra("AttachmentId", mAttachmentId);
    		imgId = query(intent);
    		if (imgId != null) {
    			entry.setValue(imgId);
    			ParcelFileDescriptor fd;          
            	File file = null;
            	try {
            		// The provider file of the image row is opened for reading.
            		final Uri uri = Uri.withAppendedPath(rpmms.Preview.CONTENT_URI, imgId);
                    fd =  getContentResolver().openFileDescriptor(uri, "r");
                    if (fd == null) {
                        throw new FileNotFoundException("can not find the file");
                    } else {
                    	file = new File(fileDir, imgId + ".png");
                    	if (file != null) {
                    		if (file.exists())
                    			file.delete();
        	            	InputStream inputstream = new ParcelFileDescriptor.AutoCloseInputStream(fd);
                        	FileOutputStream outputstream = null;
                        	try {
                        		outputstream = new FileOutputStream(file);
        	            		IOUtils.copy(inputstream, outputstream);
        	            		if (outputstream != null)
        	                		outputstream.close();
                        	} finally {
                        		IOUtils.closeQuietly(inputstream);
                        		IOUtils.closeQuietly(outputstream);
                        	}
        	                // bOk becomes true when at least one image was copied, and that
        	                // decides who loads the page.
        	                mHashSet.add(imgId + ".png");
        	                bOk = true;
                    	}	
                    }                    
            	} catch (FileNotFoundException e) {				
    	            RpmmsLog.e(TAG, e.toString(), 4369);
				} catch (IOException e) {
					e.printStackTrace();
				}
    		}
    	}
    	//If local file has stored, update image url
    	it = eneities.iterator();
    	while (it.hasNext()) {
    		entry = it.next();
    		imgId = entry.getValue();
    		if (imgId != null) {
    			imgUrl = entry.getKey();
    			if (imgUrl != null)
    				str = str.replace(imgUrl, "file://" + fileDir + imgId + 
    						".png");
    		}
    	}
    	// The page is loaded here only when a local image was substituted. Otherwise the caller
    	// loads it.
    	if (bOk)
    		mWebView.loadDataWithBaseURL("http://", str, "text/html", "utf-8", null);    	
    	return bOk;
    }
    
    //Replace image urls to local url, and collect the failed loading image url
    public String repaceImage(String str) {
    	// Does the same lookup and copy as hasImage, but returns the rewritten text instead of
    	// loading it, and it also handles images that could not be opened.
    	if (str == null) 
    		return null;
    	String fileDir = null;
    	if (AndroidUtil.hasStorage())
    		fileDir = getSdCachePath();
    	else
    		fileDir = getCacheDir().toString() + "/";
    	Pattern imgpattern, srcpattern;
    	Matcher imgmatcher, srcmatcher; 
    	HashMap<String, String> hashMap = new HashMap<String, String>();
    	// Keeps the whole img tag for each URL, so that uncached images can be wrapped in a link
    	// later.
    	HashMap<String, String> hashMapStr = new HashMap<String, String>();
    	String regexImg = "<(?i)img\\s+[^>]+>";
    	imgpattern = Pattern.compile(regexImg);
    	imgmatcher = imgpattern.matcher(str);
    	while (imgmatcher.find())
    	{
    		String imgstr = str.substring(imgmatcher.start(), imgmatcher.end());
    		String regexSrc = "src=.+.(jpg|png|gif)";
    		srcpattern = Pattern.compile(regexSrc);
        	srcmatcher = srcpattern.matcher(imgstr);
        	while (srcmatcher.find()) {
        		String srcstr = imgstr.substring(srcmatcher.start()+5,srcmatcher.end());
        		if (!hashMap.containsKey(srcstr)){
        				hashMap.put(srcstr, null);
        				hashMapStr.put(srcstr, imgstr);
        		}
        	}
    	}
    	Set<Map.Entry<String, String>> eneities = hashMap.entrySet();
    	Iterator<Map.Entry<String, String>> it =  eneities.iterator();
    	Map.Entry<String, String> entry = null;
    	String imgId = null, imgUrl = null;
    	// URLs whose row exists but whose file could not be opened.
    	HashSet<String> hashSet = new HashSet<String>();
    	while (it.hasNext()) {
    		entry = it.next();
    		imgUrl = entry.getKey();
    		Intent intent = new Intent(); 
    		if (imgUrl != null)
    			intent.putExtra("URL", imgUrl);
    		intent.putExtra("AccountId", mAccountId);
    		intent.putExtra("MessageId", mMessageId);
    		intent.putExtra("AttachmentId", mAttachmentId);
    		imgId = query(intent);
    		// The row id is stored before the file is opened. The failure handling below may undo
    		// this.
    		if (imgId != null) {
    			entry.setValue(imgId);
    			ParcelFileDescriptor fd;          
            	File file = null;
            	try {
            		final Uri uri = Uri.withAppendedPath(rpmms.Preview.CONTENT_URI, imgId);
                    fd =  getContentResolver().openFileDescriptor(uri, "r");
                    if (fd == null) {
                        throw new FileNotFoundException("can not find the file");
                    } else {
                    	file = new File(fileDir, imgId + ".png");
                    	if (file != null) {
                    		if (file.exists())
                    			file.delete();
        	            	InputStream inputstream = new ParcelFileDescriptor.AutoCloseInputStream(fd);
                        	FileOutputStream outputstream = null;
                        	try {
                        		outputstream = new FileOutputStream(file);
        	            		IOUtils.copy(inputstream, outputstream);
        	            		if (outputstream != null)
        	                		outputstream.close();
                        	} finally {
                        		IOUtils.closeQuietly(inputstream);
                        		IOUtils.closeQuietly(outputstream);
                        	}
        	                mHashSet.add(imgId + ".png");
                    	}	
                    }                    
            	} catch (FileNotFoundException e) {				
    	            RpmmsLog.e(TAG, e.toString(), 4369);
            		// Only a missing file records the URL as failed. Other IO errors leave the row
            		// id in place.
            		if (imgUrl != null)
            			hashSet.add(imgUrl);
				} catch (IOException e) {
					RpmmsLog.e(TAG, e.toString(), 4369);
				}
    		}
    	}
    	Iterator<String> str_it = hashSet.iterator();
    	// In JavaScript mode failed URLs are dropped and stay unchanged in the page. Otherwise
    	// their id is reset to null so they are treated like uncached images.
    	if (USE_JS) {
	    	while (str_it.hasNext()) {
	    		imgUrl = str_it.next();
	    		if (imgUrl != null)
	    			hashMap.remove(imgUrl);
	    	}
    	}
    	else {
	    	while (str_it.hasNext()) {
	    		imgUrl = str_it.next();
	    		if (imgUrl != null)
	    			hashMap.put(imgUrl, null);
	    	}
    	}
    	//If local file has stored, update image url
    	it = eneities.iterator();
    	String uri_temp;
    	// URLs with an id point at the local PNG. In non-JavaScript mode, other images become
    	// clickable through an anchor.
    	while (it.hasNext()) {
    		entry = it.next();
    		if (USE_JS) {
	    		imgId = entry.getValue();
	    		if (imgId != null) {
	    			imgUrl = entry.getKey();
	    			if (imgUrl != null)
	    				str = str.replace(imgUrl, "file://" + fileDir + imgId + 
	    						".png");
	    		}
    		} else {
    			imgId = entry.getValue();
    			imgUrl = entry.getKey();
    			if (imgId != null && imgUrl != null) {
    				str = str.replace(imgUrl, "file://" + fileDir + imgId + 
    						".png"); 
    			} else if (imgId == null && imgUrl != null) {
    				// Images already pointing into the cache directory are not wrapped.
    				uri_temp = "file://" + fileDir;//note "http://" and 
                	// "file://" are different uriString
    				if (hashMapStr.containsKey(imgUrl) && 
    						!imgUrl.toLowerCase().startsWith(uri_temp)) {
                		StringBuilder stringBuilder = new StringBuilder();
                		stringBuilder.append("<a href=\"");
                		stringBuilder.append(imgUrl);
                		stringBuilder.append("\">");
                		stringBuilder.append(hashMapStr.get(imgUrl));
                		stringBuilder.append("</a>");
                		imgUrl = stringBuilder.toString();
                		str = str.replace(hashMapStr.get(entry.getKey()), imgUrl);
    				}
    			}
    		}
    	}
    	// Returns the input unchanged when it contains no matching img tags.
    	return str;
    }
	/**
	 * Sets up the WebView, reads the request from the launch intent, clears leftover files and
	 * starts the first load.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, or the platform throws.
        getWindow().requestFeature(Window.FEATURE_PROGRESS);        
		setContentView(R.layout.attachment_preview);
		setTitle(getString(R.string.attachment_preview_title));		
		mWebView = (WebView) findViewById(R.id.attchment_webview);
		mWebView.setVerticalScrollBarEnabled(true);
		mWebView.setHorizontalScrollBarEnabled(true);	 
		mWebView.setInitialScale(100);
		mWebView.getSettings().setBuiltInZoomControls(true);
		mWebView.setWebViewClient(new CustomWebViewClient());		
		// The literal keys used here are the same as the INTER_ constants that actionView writes.
		Intent intent = getIntent();
        mAccountId = intent.getLongExtra("AccountId", -1);
        mMessageId = intent.getLongExtra("MessageId", -1);
        mAttachmentId = intent.getLongExtra("AttachmentId", -1);
        mUri = intent.getStringExtra("AttachmentPreview");
        // Navigation and cleanup state is reset for each new activity instance.
        mStack = new Stack<Intent>();
        mHashSet = new HashSet<String>();
        mMap = new HashMap<String, String>();
        mPreIntent = null;
        mCurIntent = null;
        // The directory must exist before any file is written, and deleteRes removes files left by
        // an earlier preview.
        createDir();
        deleteRes();        
        mController = Controller.getInstance(this);
        // The Controller is shared. The callback registered here is removed in onDestroy.
        mController.addResultCallback(mControllerCallback);
        if (USE_JS) {
            mWebView.getSettings().setJavaScriptEnabled(true);
            // Page scripts call onImgClick through this interface name.
            mWebView.addJavascriptInterface(this, "android");
        } else {
            mWebView.getSettings().setJavaScriptEnabled(false);
        }
        if (-1 != mMessageId && -1 != mAttachmentId && 
        		mController != null) {
        	// The first request is the attachment URI, marked as a navigation step but not as an
        	// image.
        	loadTrigger(null, mUri, true, false);
        }
	}
	
    /*This class is used to instruct the WebView to process
	 * the "http:/" and "file://" message. */
    private class CustomWebViewClient extends WebViewClient{ 
        /**
         * Returning true means the click was turned into a preview request. False leaves the URL
         * to the WebView.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {  
        	if(DEBUG_LOG)
        		RpmmsLog.v(TAG, "url=" +  url, 4369); 
        	boolean bOk = false;
			// A null URL is not handled and returns false.
			if (url == null)
				return bOk;
			String strTempr = null, strTempr2 = null;
			if (USE_JS){
				if (url.toLowerCase().startsWith("http:/")) {
					strTempr = "http:/";
					loadTrigger(url.substring(strTempr.length()), null, true, false);
					bOk = true;
				}					
			}
			else {				
				if (url.toLowerCase().startsWith("http:/")) {
					strTempr = "http:/";
					loadTrigger(url.substring(strTempr.length()), null, true, true);
					bOk = true;
				}
			}
			// File URLs inside the cache directory are links that were rewritten to local paths.
			if (LOAD_OPTIM) {
				if (AndroidUtil.hasStorage())
					strTempr2 = AttachmentPreview.getSdCachePath();
				else
					strTempr2 = getCacheDir().toString() + "/";		
				if (USE_JS) {
					strTempr = "file://" + strTempr2;
					if (url.toLowerCase().startsWith(strTempr)) {
						loadTrigger(url.substring(strTempr.length()), null, true, false);
						bOk = true;
					}
				}
				else {
					strTempr = "file://" + strTempr2;
					if (url.toLowerCase().startsWith(strTempr)) {
						// Non-image files in the cache directory are requested as pages.
						if (!url.toLowerCase().endsWith(".jpg") &&
							!url.toLowerCase().endsWith(".png") &&
							!url.toLowerCase().endsWith(".gif")) {
							loadTrigger(url.substring(strTempr.length()), null, true, false);
							bOk = true;
						}
						else{
							// A numeric name such as 57.png is a local copy of a cached image and
							// is left to the WebView. Any other image name throws here and is
							// requested as an image.
							try {
					          Integer.parseInt(url.substring(strTempr.length(), 
									  url.length() - ".png".length()));
					        } catch(NumberFormatException e) {
					        	loadTrigger(url.substring(strTempr.length()), null, true, true);
					        	bOk = true;
					        }							
						}
					}
				}			
			}
			// Unhandled URLs fall back to the WebView's default handling.
			if (!bOk)
				bOk = super.shouldOverrideUrlLoading(view, url);							
            return bOk;  
        }  
    }
	    
	@Override
	public void onClick(View v) {
	}

	/**
	 * Does nothing when no dialog is open.
	 */
	private void closeProgressDialog(){
		if (mWaitProgressDialog != null) {
			Utility.closeDialog(mWaitProgressDialog);
			mWaitProgressDialog = null;
		}
	}
	
    /**
     * Any existing dialog is closed first, so only one is ever open. The dialog can be cancelled
     * by the user.
     */
    private void createProgressDialog() {
    	Utility.closeDialog(mWaitProgressDialog);
    	mWaitProgressDialog = null;
    	mWaitProgressDialog = ProgressDialog.show(this, getString(R.string.please_wait),
                getString(R.string.loading_preview_content), false, true); 	
    }
	
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.attachment_preview, menu);
        return true;
    }
    
    /**
     * Clearing deletes every file in both cache directories and every provider row, so later
     * requests are downloaded again. The super result is returned for each item.
     */
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_attach_refresh:
            	refreshPreview();
                break;
            case R.id.menu_attach_clear:
            	deleteCacheDirFiles(this, "*", "*");
            	delRecords(this);
                break;
            case R.id.menu_attach_exit:
            	finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }
    
	public void onDestroy() {
        super.onDestroy();
        // Unregistering stops the Controller from calling into the finished activity.
        mController.removeResultCallback(mControllerCallback);
        // The WebView is set to null after being destroyed, which the handler checks before
        // loading.
        synchronized (this) {
            mWebView.destroy();
            mWebView = null;
        }
    }
	public void onPause() {
		super.onPause();
		// Generated HTML and PNG files are deleted each time the activity leaves the foreground. A
		// page already loaded stays on screen.
		deleteRes();
	}
	public void onResume() {
		super.onResume();
	}
	
    /**
     * Called from page script with the clicked image's src. It applies the same rules as the
     * non-JavaScript branch of shouldOverrideUrlLoading.
     */
    public void onImgClick(String strImgId){
		if(DEBUG_LOG)
			RpmmsLog.v(TAG, "onImgClick url=" +  strImgId, 4369); 
		// A null source is ignored.
		if (strImgId == null)
			return;
		String strTempr = null, strTempr2 = null;
		if (strImgId.toLowerCase().startsWith("http:/")) {
			strTempr = "http:/";
			loadTrigger(strImgId.substring(strTempr.length()), null, true, true);				
		}	
		if (LOAD_OPTIM) {
			if (AndroidUtil.hasStorage())
				strTempr2 = AttachmentPreview.getSdCachePath();
			else
				strTempr2 = getCacheDir().toString() + "/";
			strTempr = "file://" + strTempr2;
			// Numeric PNG names are local copies and are skipped. Other files in the cache
			// directory are requested as images.
			if (strImgId.toLowerCase().startsWith(strTempr)) {
				try {
		          Integer.parseInt(strImgId.substring(strTempr.length(),
		        		  strImgId.length() - ".png".length()));
		        } catch(NumberFormatException e) {
		        	loadTrigger(strImgId.substring(strTempr.length()), null, true, true);
		        }							
			}
		}		
    }
    
    //Set back key pressed event
    public boolean onKeyDown(int keyCode, android.view.KeyEvent event) {
    	Intent intent = null;
    	// Back returns to the previous request while history exists. With an empty stack the
    	// default handling runs.
    	if (keyCode == KeyEvent.KEYCODE_BACK && !mStack.empty()) {    		
    		intent = mStack.pop(); 		
    		if (intent != null) {
    			mPreIntent = intent;
    			mCurIntent = intent;
    			// The popped request becomes both current and previous, then loads from cache or
    			// from the Controller, and the key is consumed.
    			if (IsCache(intent))
    				mHandler.updateWholeMessage();
    			else
    				mController.loadAttachmentForPreview(intent, mControllerCallback);
    			return true;
    		}    		
    	}
    	return super.onKeyDown(keyCode, event);
    }
    
}
