/*
 * A home-screen widget that shows an on or off image depending on RadarDetectionService.isRunning
 * and toggles the service when tapped. A "com.fentelin.action.SERVICE_NOTIFICATION" broadcast is
 * turned into a standard update for every instance of this widget, which runs onUpdate again to
 * redraw the image. A tap arrives as the "ACTION_ON_CLICK" broadcast set up in onUpdate. Until
 * their preferences are set, it routes first to WelcomeActivity and then to
 * FirstRadarsDownloadActivity.
 */
package com.fentelin;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.widget.RemoteViews;

public class Widget extends AppWidgetProvider {
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if("com.fentelin.action.SERVICE_NOTIFICATION".equals(action)){				    
			Intent updateIntent = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
			int[] ids = AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, Widget.class));
			updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
			// Passing the rebuilt intent to AppWidgetProvider.onReceive dispatches it to onUpdate
			// with all the widget ids.
			super.onReceive(context, updateIntent);
		}else if("ACTION_ON_CLICK".equals(action)){
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

			// Missing preferences read as false, so a fresh install goes to the welcome screen
			// first. FLAG_ACTIVITY_NEW_TASK is required because a receiver's context is not an
			// activity.
			if (prefs.getBoolean("license", false) == false) {
				context.startActivity(new Intent(context, WelcomeActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK));
			} else if (prefs.getBoolean("firstRadarsDownloadActivity", false) == false) {
				context.startActivity(new Intent(context, FirstRadarsDownloadActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK));
			} else {
				if (RadarDetectionService.isRunning == false) {
					// From Android O on, a service started from the background must go through
					// startForegroundService.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
						context.startForegroundService(new Intent(context, RadarDetectionService.class));
					} else {
						context.startService(new Intent(context, RadarDetectionService.class));
					}
				} else {
					context.stopService(new Intent(context, RadarDetectionService.class));
				}
			}
		}else{
			super.onReceive(context, intent);
		}
	}
	
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		RemoteViews updateViews = new RemoteViews(context.getPackageName(), R.layout.widget);

		if(RadarDetectionService.isRunning){						        
			updateViews.setImageViewResource(R.id.widget, R.drawable.widget_on);
		} else {						        
			updateViews.setImageViewResource(R.id.widget, R.drawable.widget_off);
		}

		Intent active = new Intent(context, Widget.class);
		active.setAction("ACTION_ON_CLICK");
		// Request code 0 and no flags mean every instance shares one pending intent, which matches
		// the click handling, since it never looks at widget ids.
		PendingIntent actionPendingIntent = PendingIntent.getBroadcast(context, 0, active, 0);
		updateViews.setOnClickPendingIntent(R.id.widget, actionPendingIntent);
		appWidgetManager.updateAppWidget(appWidgetIds, updateViews);
	}
}
