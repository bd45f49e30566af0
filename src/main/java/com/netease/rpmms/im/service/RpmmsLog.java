package com.netease.rpmms.im.service;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The application log. Every line goes to android.util.Log; once iniAppPath has named the app
 * folder (external storage/&lt;package&gt;/), lines are also appended to &lt;process&gt;.log there
 * between start() and close(). The int flags passed by callers are a category mask that this log
 * does not filter on.
 */
public class RpmmsLog {
	private static final String TAG = "Rpmms";
	private static final String LOG_EXT = ".log";
	private static final String BACKUP_SUFFIX = "_bak";
	private static final String LEVEL_LETTERS = "??VDIWEA";

	private static String sAppPath = null;
	private static String sProcessTag = "rpmms";
	private static PrintWriter sWriter = null;
	private static final SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

	private RpmmsLog() {
	}

	/**
	 * Names the folder that holds the log files (and that callers use as the app's own folder),
	 * and opens the log file of this process.
	 */
	public static synchronized void iniAppPath(String pkgName, String processTag) {
		sAppPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + pkgName + "/";
		if (processTag != null && processTag.length() > 0) {
			sProcessTag = processTag;
		}
		start();
	}

	/**
	 * The app folder with a trailing "/", or null before iniAppPath.
	 */
	public static synchronized String getAppPath() {
		return sAppPath;
	}

	/**
	 * Opens (appends to) the log file of this process; does nothing if it is open or if there is
	 * no app folder yet.
	 */
	public static synchronized void start() {
		if (sWriter != null || sAppPath == null) {
			return;
		}
		try {
			File dir = new File(sAppPath);
			if (!dir.exists()) {
				dir.mkdirs();
			}
			sWriter = new PrintWriter(new OutputStreamWriter(new FileOutputStream(getLogFile(), true), "UTF-8"));
		} catch (IOException e) {
			Log.w(TAG, "cannot open log file: " + e);
			sWriter = null;
		}
	}

	/**
	 * Closes the log file; logging goes on to android.util.Log only until the next start().
	 */
	public static synchronized void close() {
		if (sWriter != null) {
			sWriter.close();
			sWriter = null;
		}
	}

	/**
	 * Keeps the current log file as the backup (replacing the previous backup) and starts a new
	 * one.
	 */
	public static synchronized void backLogFile() {
		if (sAppPath == null) {
			return;
		}
		boolean wasOpen = sWriter != null;
		close();
		File log = getLogFile();
		File backup = new File(sAppPath + sProcessTag + BACKUP_SUFFIX + LOG_EXT);
		if (log.exists()) {
			backup.delete();
			log.renameTo(backup);
		}
		if (wasOpen) {
			start();
		}
	}

	/**
	 * Absolute paths of the log files in the app folder (current and backup ones of every
	 * process); an empty array when there are none.
	 */
	public static synchronized String[] getLogFiles() {
		ArrayList<String> result = new ArrayList<String>();
		if (sAppPath != null) {
			if (sWriter != null) {
				sWriter.flush();
			}
			File[] files = new File(sAppPath).listFiles();
			if (files != null) {
				for (File f : files) {
					if (f.isFile() && f.getName().endsWith(LOG_EXT)) {
						result.add(f.getAbsolutePath());
					}
				}
			}
		}
		return result.toArray(new String[result.size()]);
	}

	/**
	 * A file of the given name in the app folder, or null before iniAppPath.
	 */
	public static synchronized File openAbsoluteFile(String name) {
		if (sAppPath == null) {
			return null;
		}
		return new File(sAppPath + name);
	}

	/**
	 * Packs every log file into zipName in the app folder. False when there is no app folder, no
	 * log file, or the zip cannot be written.
	 */
	public static synchronized boolean zipLogFile(String zipName) {
		String[] logs = getLogFiles();
		if (sAppPath == null || logs.length == 0) {
			return false;
		}
		ZipOutputStream zos = null;
		try {
			zos = new ZipOutputStream(new FileOutputStream(sAppPath + zipName));
			byte[] buffer = new byte[4096];
			for (String path : logs) {
				File f = new File(path);
				zos.putNextEntry(new ZipEntry(f.getName()));
				FileInputStream in = new FileInputStream(f);
				try {
					int n;
					while ((n = in.read(buffer)) > 0) {
						zos.write(buffer, 0, n);
					}
				} finally {
					in.close();
				}
				zos.closeEntry();
			}
			zos.close();
			zos = null;
			return true;
		} catch (IOException e) {
			Log.w(TAG, "zipLogFile failed: " + e);
			return false;
		} finally {
			if (zos != null) {
				try {
					zos.close();
				} catch (IOException e) {
				}
			}
		}
	}

	public static void log(String msg) {
		log(TAG, msg, Log.INFO, 0);
	}

	/**
	 * level is an android.util.Log priority (Log.VERBOSE .. Log.ASSERT).
	 */
	public static void log(String tag, String msg, int level, int flags) {
		msg = String.valueOf(msg);
		Log.println(level, tag, msg);
		writeLine(level, tag, msg);
	}

	public static void v(String tag, String msg, int flags) {
		log(tag, msg, Log.VERBOSE, flags);
	}

	public static void d(String tag, String msg, int flags) {
		log(tag, msg, Log.DEBUG, flags);
	}

	public static void i(String tag, String msg, int flags) {
		log(tag, msg, Log.INFO, flags);
	}

	public static void w(String tag, String msg, int flags) {
		log(tag, msg, Log.WARN, flags);
	}

	public static void e(String tag, String msg, int flags) {
		log(tag, msg, Log.ERROR, flags);
	}

	private static File getLogFile() {
		return new File(sAppPath + sProcessTag + LOG_EXT);
	}

	private static synchronized void writeLine(int level, String tag, String msg) {
		if (sWriter == null) {
			return;
		}
		// Index = android.util.Log priority (2 VERBOSE .. 7 ASSERT).
		char letter = (level >= 0 && level < LEVEL_LETTERS.length()) ? LEVEL_LETTERS.charAt(level) : '?';
		sWriter.println(sDateFormat.format(new Date()) + " " + letter + "/" + tag + ": " + msg);
		sWriter.flush();
	}
}
