package se.solbetec.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Build;
import android.os.Environment;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DateFormat;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Application metadata.
 */
public class AppInfo {
	private static final String TAG = AppInfo.class.getSimpleName();
	static boolean enabled = true;

	/**
	 * Expose Build.VERSION.SDK_INT for other classes.
	 * 
	 * @return Build.VERSION.SDK_INT
	 */
	public static int getSdkVersion() {
		return Build.VERSION.SDK_INT;
	}

	/**
	 * Convert string to integer.
	 * @param text
	 * @return i the parsed integer or a default integer
	 */
	public static int parseIntOr(String text) {
		// 3600 is returned when text is null or does not parse.
		int x = 60 * 60;
		try {
			x = Integer.parseInt(text);
		} catch (Exception e) {
		}
		
		return x;
	}

	/**
	 * Wrapper for getting the application metadata for the calling context.
	 * 
	 * @param context
	 * @return application version name or "Unknown".
	 */
	public static String getVersionName(Context context) {
		// Stays "Unknown" when context is null or the package is not found.
		String versionName = "Unknown";
		try {
			if ( context != null ) {
				PackageManager pm = context.getPackageManager();
				PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
				versionName = packageInfo.versionName;
			}
		} catch (NameNotFoundException e) {
		}
		return versionName;
	}


	public static String getActivityLabel(Context context, Activity activity) {
	    PackageManager packageManager = null;
	    ActivityInfo activityInfo = null;
	    String result = null;
	    
		try {
			packageManager = context.getPackageManager();
		    activityInfo = packageManager.getActivityInfo(activity.getComponentName(), PackageManager.GET_META_DATA);
		    result = activityInfo.loadLabel(packageManager).toString();
		} catch (NameNotFoundException e) {
			Logger.error(TAG, "getActivityLabel()failed e=", e);
		}

		// null when the activity is not found.
		return result;
	}
	
	/**
	 * 
	 * @param e
	 * @return stack trace as a string.
	 */
	public static final String stackTraceToString(Throwable e) {
		StringWriter errors = new StringWriter();
		PrintWriter pw = new PrintWriter(errors);
		e.printStackTrace(pw);
		String string = errors.toString();
		pw.close();
		return string;
	}
	
	/**
	 * Wrapper for getting the application metadata for the calling context.
	 * 
	 * @param context
	 * @return application version code or -1.
	 */
	public static int getVersionCode(Context context) {
		// Stays -1 when context is null or the package is not found.
		int versionCode = -1;
		try {
			if ( context != null ) {
				PackageManager pm = context.getPackageManager();
				PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
				versionCode = packageInfo.versionCode;
			}
		} catch (NameNotFoundException e) {
		}
		return versionCode;
	}

	/**
	 * Uses the modification time of classes.dex inside the installed APK. The date uses SHORT and
	 * the time MEDIUM in the default locale. Any failure gives null.
	 */
	public static String getBuildDate(Context context) {
	    try {
	        ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), 0);
	        ZipFile zf = new ZipFile(ai.sourceDir);
	        ZipEntry ze = zf.getEntry("classes.dex");
	        long time = ze.getTime();
	        zf.close();
	        return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM).format(time);
	    } catch (Exception e) {
	    	return null;
		}
	}

	/**
	 * Checks the application's FLAG_EXTERNAL_STORAGE flag; when the flags can't be read,
	 * falls back to checking where the files directory lies.
	 * 
	 * @param context
	 * @return
	 */
	public static boolean isInstalledOnSdCard(Context context) {
		boolean onSdCard = false;

		// From API 8 on, a readable flag decides the result at once. The path checks below run
		// only on older versions or when the package is not found.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
			PackageManager pm = context.getPackageManager();
			try {
				ApplicationInfo appinfo = pm.getPackageInfo(
						context.getPackageName(), 0).applicationInfo;
				// True only when FLAG_EXTERNAL_STORAGE is set.
				int externalStorageFlag = appinfo.flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE;
				onSdCard = (externalStorageFlag == ApplicationInfo.FLAG_EXTERNAL_STORAGE);
				return onSdCard;
			} catch (NameNotFoundException e) {
			}
		}

		if ( onSdCard == false ) {
			try {
				String apkPath = context.getFilesDir().getAbsolutePath();
				// Checked first, so a path under /data/ is false even if it also contains /mnt/.
				if ( apkPath.startsWith("/data/"))
					return false;
				if ( apkPath.contains("/mnt/"))
					return true;
				if ( apkPath.contains(Environment.getExternalStorageDirectory().getPath())) {
					return true;
				}
			} catch (Throwable e) {
			}

			onSdCard = false;
		}
		return onSdCard;
	}

}
