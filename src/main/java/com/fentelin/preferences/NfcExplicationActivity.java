/*
 * Shows the NFC explanation layout and has no further logic.
 */
package com.fentelin.preferences;

import android.annotation.SuppressLint;
import android.os.Bundle;

import app.radar.BaseActivity;

import com.fentelin.R;

public class NfcExplicationActivity extends BaseActivity
{

	@SuppressLint("DefaultLocale")
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.preferences_nfc_explication_activity);

	}
}
