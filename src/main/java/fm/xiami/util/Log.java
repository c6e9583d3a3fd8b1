/*
 * Forwards d/e/w/i/v calls to android.util.Log, using the tag "xiami" when none is given. Each
 * call is gated by isLogable: while it is false, nothing is logged and 0 is returned. dumpToFile
 * runs "logcat -d" and copies its output to xiami_log.log at the external storage root.
 */
package fm.xiami.util;

import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;

public class Log {
	
	private final static String TAG = "xiami";
	
	/**
	 * No member of this class assigns this flag.
	 */
	private static boolean isLogable = false;
	
	public static int d(String message) {
		return d(TAG, message);
	}
	
	public static int d(String tag, String message) {
		// Appending "" turns a null message into the text "null" before it reaches
		// android.util.Log.
		return isLogable ? android.util.Log.d(tag, message+"") : 0;
	}
	
	public static int e(String message) {
		return e(TAG, message);
	}
	
	public static int e(String tag, String message) {
		return isLogable ? android.util.Log.e(tag, message+"") : 0;
	}
	
	public static int w(String message) {
		return w(TAG, message);
	}
	
	public static int w(String tag, String message) {
		return isLogable ? android.util.Log.w(tag, message+"") : 0;
	}
	
	public static int i(String message) {
		return i(TAG, message);
	}
	
	public static int i(String tag, String message) {
		return isLogable ? android.util.Log.i(tag, message+"") : 0;
	}
	
	public static int v(String message) {
		return v(TAG, message);
	}
	
	public static int v(String tag, String message) {
		return isLogable ? android.util.Log.v(tag, message+"") : 0;
	}
	
	/**
	 * With -d, logcat prints the current buffer and exits, so the read loop below reaches end of
	 * stream. If exec or the file write fails, the IOException is printed and swallowed.
	 */
	public static void dumpToFile() {
		String[] commands;
		ArrayList<String> commandLine = new ArrayList<String>();
		commandLine.add("logcat");
		commandLine.add("-d");
        commands = commandLine.toArray(new String[0]);
		
		Process logCatProcess;
		try {
			logCatProcess = Runtime.getRuntime().exec(commands);

			BufferedReader bufferedReader = new BufferedReader(
					new InputStreamReader(logCatProcess.getInputStream()));
			File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath().concat(File.separator).concat(TAG+"_log.log"));
			// The old file is deleted so each dump replaces the previous one.
			if (file.exists())
				file.delete();
			// The writer uses the platform default charset.
			Writer writer = new OutputStreamWriter(new FileOutputStream(file));
			int value = -1;
			// The output is copied one char at a time, encoded as the reader decoded it.
			try {
				while ( (value = bufferedReader.read()) != -1) {
					writer.write(value);
				}
			} finally {
				writer.close();
				bufferedReader.close();
			}
		} catch (IOException e1) {
			e1.printStackTrace();
		}
	}
}
