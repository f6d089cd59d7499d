/*
 * Builds a support email carrying the app version name and code, the Android SDK level and the
 * device name. When a log writer can be had, it attaches a zip of the log files; otherwise it
 * sends text only. The email is offered through a chooser to any app that handles ACTION_SEND.
 */
package se.solbetec.appdrive.optionmenu;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.io.File;

import se.solbetec.apprite.R;
import se.solbetec.util.AppInfo;
import se.solbetec.util.LogWriter;
import se.solbetec.util.Logger;
import se.solbetec.util.TelephonyHelper;

public class ContactSender
{
	private static final String logTag = ContactSender.class.getSimpleName();
	/**
	 * Set on each call of sendContactEmail; null means the email goes out without an archive.
	 */
	File attachment;
	
	public final void sendContactEmail(Activity activity)
	{
		String emailAddress = activity.getText(R.string.contact_email_address).toString();
		String emailSubject = activity.getText(R.string.contact_email_subject).toString();
		String emailMessage = activity.getText(R.string.contact_email_version).toString()
		 + AppInfo.getVersionName(activity) + "-" + AppInfo.getVersionCode(activity) + "\n"
		 + "Android: " + AppInfo.getSdkVersion() + "\n"
		 + "Mobile: " + TelephonyHelper.getDeviceName() + "\n";

		if(Logger.fileLogger != null)
		{
			Logger.fileLogger.removeOldZipFiles();
		}

		// If no shared log writer exists yet, one is fetched from LogWriter and kept in
		// Logger.fileLogger for later callers. Old zip files are pruned only when the writer
		// already existed before this call.
		if(Logger.fileLogger != null)
		{
			attachment = Logger.fileLogger.getZippedLogFiles();
		}
		else
		{
			Logger.fileLogger = LogWriter.getInstance(activity);
			if(Logger.fileLogger != null)
			{
				attachment = Logger.fileLogger.getZippedLogFiles();
			}
			else
			{
				attachment = null;
			}
		}
		
		Intent emailIntent = new Intent(Intent.ACTION_SEND);
		emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {emailAddress});
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, emailSubject);
		emailIntent.putExtra(Intent.EXTRA_TEXT, emailMessage);
		if(this.attachment != null)
		{
			emailIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(attachment));
			emailIntent.setType("application/zip");
		}
		else
		{
			/* No log archive: send the message body only */
			emailIntent.setType("text/plain");
		}
		emailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		activity.startActivity(Intent.createChooser(emailIntent, activity.getText(R.string.contact_email_dialog_title)));
	}
}
