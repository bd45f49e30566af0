package com.netease.rpmms.app;

import android.content.Context;
import android.util.Log;

import com.netease.rpmms.login.AndroidUtil;
import com.netease.rpmms.loginex.AccountConfigEx;

public class RpmmsUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {
    static final String TAG = "RpmmsUncaughtExceptionHandler";
    Context mContext = null;

    public RpmmsUncaughtExceptionHandler(Context context) {
        mContext = context;
    }

    // 当有未处理的异常时，系统会回调该方法
    @Override
    public void uncaughtException(Thread t, Throwable ex) {
        Log.i(TAG, "uncaughtException");
        ex.printStackTrace();     // 打印异常信息
        AndroidUtil.cancelAllNotifications(mContext);
        AccountConfigEx.setSystemClosedflag(mContext, true);
        // Notifications are cancelled and the closed flag is saved before the process is killed,
        // because nothing after killProcess runs and no default handler is called.
        android.os.Process.killProcess(android.os.Process.myPid());
    }
}
