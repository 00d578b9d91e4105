package app.settings;

import android.preference.PreferenceManager;

import com.fentelin.preferences.PreferencesActivity;

import app.billing.BillingCallback;

public class PreferencesCallback implements BillingCallback
{
	public final PreferencesActivity activity;
	public final boolean reload;

	public PreferencesCallback(PreferencesActivity activity, boolean reload)
	{
		this.activity = activity;
		this.reload = reload;
	}

	@Override
	public void onPurchaseState(String key, int code)
	{
		// An owned product (code 0) is stored and its entry hidden, only when built with reload
		// true. Other codes are ignored.
		if (code == 0 && reload) {
			PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("ads_purchased", true).commit();
			activity.removeAdsPreference();
		}
	}
}
