/*
 * Stores a daily push-mail time window in a private preferences file and lets the user edit it on
 * a screen with two 24-hour time pickers. Static accessors read and write each of the four hour
 * and minute values, and isNeedPush tests the current local time against them. The activity copies
 * the saved values into its fields in onCreate, and the picker listeners change only those fields
 * and the labels. Nothing reaches storage until Save calls saveConfig, so Cancel or leaving the
 * screen drops any edits.
 */
package com.netease.rpmms.tools;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.TimePicker;

import com.netease.rpmms.framework.ActivityEx;
import com.netease.rpmms16.R;

import java.util.Calendar;

public class PushmailSettingActivity extends ActivityEx {
	
	/**
	 * File name and keys shared by every static accessor here; renaming any of them leaves values
	 * already saved on the device unread.
	 */
	public static final String FILE_NAME = "rpmms_setting_data";
	public static final String PUSH_START_HOUR = "push_start_hour";
	public static final String PUSH_START_MINUTE = "push_start_minute";
	public static final String PUSH_END_HOUR = "push_end_hour";
	public static final String PUSH_END_MINUTE = "push_end_minute";
	/**
	 * Missing start values default to 0:00 and missing end values to 23:59, so before the first
	 * save the window covers the whole day.
	 */
	public static synchronized int getStartHour(Context context){
		return context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE)
		.getInt(PUSH_START_HOUR, 0);
	}
	
	/**
	 * Each setter opens its own editor and commits synchronously, so saving a full window takes
	 * four separate writes.
	 */
	public static synchronized void setStartHour(Context context,int value){
		context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE).edit()
		.putInt(PUSH_START_HOUR, value).commit();
	}
	
	public static synchronized int getStartMinute(Context context){
		return context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE)
		.getInt(PUSH_START_MINUTE, 0);
	}
	
	public static synchronized void setStartMinute(Context context,int value){
		context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE).edit()
		.putInt(PUSH_START_MINUTE, value).commit();
	}
	
	public static synchronized int getEndHour(Context context){
		return context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE)
		.getInt(PUSH_END_HOUR, 23);
	}
	
	public static synchronized void setEndHour(Context context,int value){
		context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE).edit()
		.putInt(PUSH_END_HOUR, value).commit();
	}
	
	public static synchronized int getEndMinute(Context context){
		return context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE)
		.getInt(PUSH_END_MINUTE, 59);
	}
	
	public static synchronized void setEndMinute(Context context,int value){
		context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE).edit()
		.putInt(PUSH_END_MINUTE, value).commit();
	}

	
	/**
	 * Packs each time as the hour shifted left eight bits plus the minute, which keeps
	 * chronological order because minutes stay below 256. When end is after start the window is
	 * inclusive; when end is before start it wraps past midnight, e.g. 22:30 to 07:00 gives s=5662
	 * and e=1792, so 23:10 (t=5898) matches through t>=s and 06:00 (t=1536) through t<=e. Equal
	 * start and end match neither branch and return false.
	 */
	public static synchronized  boolean isNeedPush(Context context){
		int startHour = getStartHour(context);
		int startMinute = getStartMinute(context);
		int endHour = getEndHour(context);
		int endMinute = getEndMinute(context);
		// Uses the device's default time zone at call time; HOUR_OF_DAY runs from 0 to 23.
		Calendar c=Calendar.getInstance();
		int hour=c.get(Calendar.HOUR_OF_DAY); //24小制时间
		int minute=c.get(Calendar.MINUTE);

		int s=(startHour<<8)+startMinute;
		int e=(endHour<<8)+endMinute;
		int t=(hour<<8)+minute;	
		if (e>s && t>=s && t<=e ||
		   e<s && (t>=s || t<=e ))
		    return true;
		
		return false;
	}

	private  static final String TAG="PushmailSettingActivity";
    private static final int TIME_DIALOG_START_ID = 0;
    private static final int TIME_DIALOG_END_ID = 1;

    /**
     * Working copy of the window edited on screen; only saveConfig writes it back to preferences.
     */
    private int mStartHour;
    private int mStartMinute;
    private int mEndHour;
    private int mEndMinute;
    private TextView mStartTimeDisplay;
    private TextView mEndTimeDisplay;
    
    /**
     * Runs when the start picker is confirmed and updates only the fields and the label, not
     * storage.
     */
    private TimePickerDialog.OnTimeSetListener mStartTimeSetListener =
            new TimePickerDialog.OnTimeSetListener() {
                public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                    mStartHour = hourOfDay;
                    mStartMinute = minute;
                    updateStartDisplay();
                }
            };
    private TimePickerDialog.OnTimeSetListener mEndTimeSetListener =
	        new TimePickerDialog.OnTimeSetListener() {
	            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
	                mEndHour = hourOfDay;
	                mEndMinute = minute;
	                updateEndDisplay();
	            } 
	        };
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before findViewById, and both TextViews must be found before the
        // display updates run, since the listeners and the end of this method write to them.
        setContentView(R.layout.pushmail_setting);

        mStartTimeDisplay = (TextView) findViewById(R.id.starttime);
        mEndTimeDisplay=(TextView) findViewById(R.id.endtime);

        Button pickStartTime = (Button) findViewById(R.id.btnsetstarttime);
        pickStartTime.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    showDialog(TIME_DIALOG_START_ID);
                }
            });
        
        Button pickEndTime = (Button) findViewById(R.id.btnendtime);
        pickEndTime.setOnClickListener(new View.OnClickListener() {            
        public void onClick(View v) {
                showDialog(TIME_DIALOG_END_ID);
            }
        });

        Button save = (Button) findViewById(R.id.btnSave);
        save.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Persists whatever the fields hold at click time, including values left unchanged
                // since onCreate, then closes the screen.
                saveConfig(PushmailSettingActivity.this,
                        mStartHour, mStartMinute, mEndHour, mEndMinute);
                finish();
            }
        });

        Button cancel = (Button) findViewById(R.id.btnCancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });


        // Loads the stored window, or its defaults, into the fields that the dialogs and labels
        // read.
        mStartHour = getStartHour(this);
        mStartMinute = getStartMinute(this);
        mEndHour = getEndHour(this);
        mEndMinute = getEndMinute(this);

        // display the saved start and end times
        updateStartDisplay();
        updateEndDisplay();
    }

    private void saveConfig(Context context,int startHour,int startMinute,int endHour,int endMinute) {
        setStartHour(context, startHour);
        setStartMinute(context, startMinute);
        setEndHour(context, endHour);
        setEndMinute(context, endMinute);
    }

    /**
     * Updates the time we display in the TextView
     */
    private void updateStartDisplay() {
        // Label text is the localized prefix followed by zero-padded HH:MM, e.g. hour 9 and minute
        // 5 become "09:05".
        mStartTimeDisplay.setText(new StringBuilder().append(getString(R.string.starttime).toString()).append(pad(mStartHour)).append(":")
                    .append(pad(mStartMinute)));
    }
    
    
    private void updateEndDisplay() {
        mEndTimeDisplay.setText(new StringBuilder().append(getString(R.string.endtime).toString()).append(pad(mEndHour)).append(":")
                    .append(pad(mEndMinute)));
    }
    

    
    /** Add a leading zero to single digit numbers */
    private static String pad(int c) {
        // Values of 10 and above are returned as they are; smaller ones get one leading zero, so 7
        // becomes "07".
        if (c >= 10)
            return String.valueOf(c);
        else
            return "0" + String.valueOf(c);
    }

    /**
     * A managed dialog is built once per id from the field values current at its first show, in
     * 24-hour mode; an unknown id yields null.
     */
    @Override
	protected Dialog onCreateDialog(int id) {
	    switch (id) {
	    case TIME_DIALOG_START_ID:
	        return new TimePickerDialog(this,  mStartTimeSetListener, mStartHour, mStartMinute, true);
	    case TIME_DIALOG_END_ID:
		        return new TimePickerDialog(this,  mEndTimeSetListener, mEndHour, mEndMinute, true);
	    }
	    return null;
	}
	/**
	 * Runs before every show of a managed dialog, so a reused picker is reset to the current
	 * fields instead of the time it held when first built.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
	    
	    switch (id) {
	    case TIME_DIALOG_START_ID:
	        ((TimePickerDialog) dialog).updateTime(mStartHour, mStartMinute);
	        break;
	    case TIME_DIALOG_END_ID:	        
	    	((TimePickerDialog) dialog).updateTime(mEndHour, mEndMinute);
	    	break;
	    }
	}
	

}
