package cn.com.ralvivan.sdkdefault.mediator.bluetooth;

import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class DeviceLog {
	/**
	 * With the level at Integer.MAX_VALUE, both checks below fail, so nothing is logged until
	 * level is lowered to 5 or less for errors, or 2 or less for warnings.
	 */
	public static int level = Integer.MAX_VALUE;

	private static boolean logRecord = false;
	private static String logPath = Environment.getExternalStorageState()
			+ "/SenterVer"; // 日志文件夹名称
	private static final SimpleDateFormat DateFormat = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());

	private static boolean logEnable = true;
	private static String LogTag_prefix = ""; // 标签前缀
	private static int CharFileSize = 0;
	private static int byteFileSize = 1024 * 1024 * 6;

	private static String FormatTag(String tag) {
		// An empty tag is replaced by the simple class name of the caller of log, warn or error.
		// The result is always wrapped in brackets.
		if (TextUtils.isEmpty(tag) && new Throwable().getStackTrace().length > 2) {
			tag = new Throwable().getStackTrace()[2].getClassName();
			tag = tag.substring(tag.lastIndexOf(".") + 1);
		}
		return '[' + tag + ']';
	}

	public static final void log(String tag, String info) {
		if (level <= 1)
			Log.d(DeviceLog.FormatTag(tag), info);
	}

	public static final void warn(String tag, String info) {
		if (level <= 2)
			Log.w(DeviceLog.FormatTag(tag), info);
	}

	public static final void error(String tag, String info) {
		if (level <= 5)
			Log.e(DeviceLog.FormatTag(tag), info);
	}
}
