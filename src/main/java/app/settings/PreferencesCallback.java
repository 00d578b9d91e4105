package app.settings;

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
		// Reloads only for code 0 and only when built with reload true. Other codes are ignored.
		if (code == 0 && reload) {
			activity.reload();
		}
	}
}
