/*
 * Click handler that opens a mail app with a report of a failed task. The subject and recipient
 * come from string resources, and the body holds the task name and the exception's stack trace.
 */
package app.errors;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.View;

import app.radars.RadarsBaseTask;

import com.fentelin.R;

/**
 * Report button of the first-download error screen: mails the failed task and its error.
 */
public class RetryAction implements View.OnClickListener {

   public final Activity activity;
   public final RadarsBaseTask<?,?,?> task;
   public final Exception exception;

   public RetryAction(Activity activity, RadarsBaseTask<?,?,?> task, Exception exception) {
      this.activity = activity;
      this.task = task;
      this.exception = exception;
   }

   @Override
   public void onClick(View view) {
      // ACTION_SENDTO with a bare mailto: URI offers only apps that handle mail.
      Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
      intent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.contactEmailSubject));
      intent.putExtra(Intent.EXTRA_EMAIL, new String[]{activity.getString(R.string.emailAndroid)});
      // A null task leaves an empty first line before the stack trace.
      intent.putExtra(Intent.EXTRA_TEXT, (task != null ? task.getTaskName() : "") + "\n" + Log.getStackTraceString(exception));
      activity.startActivity(intent);
   }
}
