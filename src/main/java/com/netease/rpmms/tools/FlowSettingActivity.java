/*
 * Stores a traffic limit and a used-traffic figure in the private "flow_control" preferences, and
 * provides a screen to edit them. The static setters write the preference and also push the change
 * into RpmmsApp: the limit through setFlowLimit, and a zero used value through resetFlowCurr.
 * Callers should therefore use the setters rather than editing the preferences directly. The
 * screen shows RpmmsApp's running count in Byte, KB or MB and pre-fills the limit in whole
 * megabytes. It lets the user clear the count or save a new limit, and both actions also clear
 * RpmmsApp's over-flow state when it was set.
 */
package com.netease.rpmms.tools;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.netease.rpmms.app.RpmmsApp;
import com.netease.rpmms.framework.ActivityEx;
import com.netease.rpmms16.R;

public class FlowSettingActivity extends ActivityEx {
	private static final String TAG = "FlowSettingActivity";
	
	private static final String FLOW_CONTROL = "flow_control";
	private static final String FLOW_LIMIT = "flow_limit";
	private static final String FLOW_USED = "flow_used";
	
	/**
	 * Default limit in bytes (31457280), used when no valid limit is stored.
	 */
	private final static long DEFAULT_LIMIT = 30 * 1024 * 1024; // 30M
	
	/**
	 * Persists the limit in bytes with a synchronous commit and mirrors it into RpmmsApp, so the
	 * in-memory value matches the stored one.
	 */
	public static synchronized void SetFlowLimit(Context contex, long flow_limit) {
	    SharedPreferences sharedPrefs = contex.getSharedPreferences(FLOW_CONTROL, Context.MODE_PRIVATE);
	    sharedPrefs.edit().putLong(FLOW_LIMIT, flow_limit).commit();
	    RpmmsApp.setFlowLimit(flow_limit);
	}
	
    public static synchronized void SetFlowUsed(Context contex, long flow_used) {
        SharedPreferences sharedPrefs = contex.getSharedPreferences(FLOW_CONTROL, Context.MODE_PRIVATE);
        sharedPrefs.edit().putLong(FLOW_USED, flow_used).commit();
        
        // Only a reset to zero clears RpmmsApp's running counter; other values are stored without
        // touching it.
        if (0 == flow_used) {
		RpmmsApp.resetFlowCurr();
        }
	}

	public static void actionHandleFlowSettingActivity(Activity context) {
		Intent intent=new Intent();
        intent.setClass(context, FlowSettingActivity.class);
        context.startActivity(intent);
	}
	
	public static synchronized long getFlowLimit(Context contex) {
	    SharedPreferences sharedPrefs = contex.getSharedPreferences(FLOW_CONTROL, Context.MODE_PRIVATE);
	    // -1 marks a missing key; any negative value, stored or missing, is replaced by the 30 MB
	    // default and written back so later reads find it.
	    long ret = sharedPrefs.getLong(FLOW_LIMIT, -1);
	    if (0 > ret) {
	        ret = DEFAULT_LIMIT;
	        SetFlowLimit(contex, ret);
	    }
	    return ret;
	}
	
	public static synchronized long getFlowUsed(Context contex) {
	    SharedPreferences sharedPrefs = contex.getSharedPreferences(FLOW_CONTROL, Context.MODE_PRIVATE);
	    
	    return sharedPrefs.getLong(FLOW_USED, 0);
	}
	
	private Button mCleareButton;
	private Button mSaveButton;
	private Button mCancelButton;
	private EditText mEditInput;
	private TextView mUsedFlow;
	private TextView mUsedFlowScale;

	
	/**
	 * Formats a byte count with two decimals of KB or MB, truncating rather than rounding: 1536
	 * bytes gives 150 hundredths, split as "1.50", and 31457280 gives "30.00". Below 1024 the
	 * plain count is returned, and flowScale picks the matching unit using the same thresholds.
	 */
	private String flow2String(long flow) {
		StringBuilder szbFlow = new StringBuilder();
		 
		if (flow < 1024) {
			szbFlow.append(flow);
		} else if (flow < 1024 * 1024) {
			String szFlow = Long.toString(flow * 100 / 1024);
			szbFlow.append(szFlow.substring(0, szFlow.length()-2));
			szbFlow.append(".");
			szbFlow.append(szFlow.substring(szFlow.length()-2));
		} else {
			String szFlow = Long.toString(flow * 100 / (1024 * 1024));
			szbFlow.append(szFlow.substring(0, szFlow.length()-2));
			szbFlow.append(".");
			szbFlow.append(szFlow.substring(szFlow.length()-2));
		}
		return szbFlow.toString();
	}
	
	private String flowScale(long flow) {
		StringBuilder szbFlow = new StringBuilder();
		 
		if (flow < 1024) {
			szbFlow.append("Byte");
		} else if (flow < 1024 * 1024) {
			szbFlow.append("KB");
		} else {
			szbFlow.append("MB");
		}
		return szbFlow.toString();
	}
	
    private void setTextViewFlowUsed() {
    	RpmmsApp.getApplication(this);
        // Shows RpmmsApp's in-memory counter, not the FLOW_USED preference.
        long flow_used = RpmmsApp.getFlowCurr(); 
        if (null != mUsedFlow) {
            mUsedFlow.setText(flow2String(flow_used));
        }
        
        if (null != mUsedFlowScale) {
            mUsedFlowScale.setText(flowScale(flow_used));
        }
    }
    
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);        
        setContentView(R.layout.flowsetting);
        
        mUsedFlow = (TextView)findViewById(R.id.usedflow);
        mUsedFlowScale = (TextView)findViewById(R.id.used_flow_scale);
        mEditInput = (EditText)findViewById(R.id.edtInput);
        mCleareButton = (Button)findViewById(R.id.btnCleare);
        mSaveButton = (Button)findViewById(R.id.btnSave);
        mCancelButton = (Button)findViewById(R.id.btnCancel);
        
        setTextViewFlowUsed();
        
        // Integer division shows whole megabytes, so a stored limit of 1.5 MB appears as 1.
        long flow_limit = RpmmsApp.getFlowLimit() / (1024 * 1024);
        if (null != mEditInput) {
		mEditInput.setText(String.valueOf(flow_limit));
        }
        
        mCleareButton.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) { 
		// The over-flow state is read before the counter is zeroed, and is reset afterwards only
		// if it was set.
		boolean isOverControl = RpmmsApp.IsOverFlow();
		SetFlowUsed(FlowSettingActivity.this, 0);
		
		setTextViewFlowUsed();
		if (isOverControl) {
		    RpmmsApp.resetOverFlow();
		}
            } 
        }); 
        
        mSaveButton.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) { 
		boolean isOverControl = RpmmsApp.IsOverFlow();
		String szStr = mEditInput.getText().toString();
		// Empty input is saved as a limit of 0.
		if (null == szStr || 0 == szStr.length()) {
		    szStr = "0";
		}
		// Input is in megabytes, so 50 becomes 52428800 bytes.
		long flow_limit = Long.parseLong(szStr) * 1024 * 1024;
		SetFlowLimit(FlowSettingActivity.this, flow_limit);

		if (isOverControl) {
		    RpmmsApp.resetOverFlow();
		}
		
		finish();
            } 
        }); 
        
        mCancelButton.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) { 
            	finish();
            } 
        });
		
    }
}
