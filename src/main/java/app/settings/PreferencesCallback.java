package app.settings;

import com.fentelin.preferences.PreferencesActivity;

import events.ChangeListener;

public class PreferencesCallback implements ChangeListener
{
	public final PreferencesActivity activity;
	public final boolean reload;

	public PreferencesCallback(PreferencesActivity activity, boolean reload)
	{
		this.activity = activity;
		this.reload = reload;
	}

	@Override
	public void onChanged(String key, int code)
	{
		// Reloads only for code 0 and only when built with reload true. Other codes are ignored.
		if (code == 0 && reload) {
			activity.reload();
		}
	}
}
