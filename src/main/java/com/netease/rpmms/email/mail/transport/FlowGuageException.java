/*
 * Signals a flow-gauge condition as an IOException whose message and text are always a fixed
 * marker. Code holding only a caught exception's message can test it with IsFlowGuageException and
 * rethrow it with throwOverFlowException.
 */
package com.netease.rpmms.email.mail.transport;

import android.util.Log;

import java.io.IOException;

public class FlowGuageException extends IOException {

	private static final long serialVersionUID = 5465982708579117077L;
	static final String s_exceptionString = "--Flow Gauge--";
	public FlowGuageException(String s) {
		super(s);
	}
	
	public static boolean IsFlowGuageException(String message){
		return (message!=null)&&(s_exceptionString.equals(message));
	}

	public static void throwOverFlowException() throws IOException {
		throw new FlowGuageException(s_exceptionString);
	}
	
	public String getMessage(){
		Log.i(s_exceptionString, "getMessage");
		return s_exceptionString;
	}
	
	public String toString(){
		Log.i(s_exceptionString, "toString");
		return s_exceptionString;
	}

}
