/*
 * Reuses WebActivity for the terms page by placing the terms URL in the intent before the parent
 * runs.
 */
package com.fentelin;

import android.net.Uri;
import android.os.Bundle;
import android.widget.TextView;

import java.util.Locale;

/**
 * The terms page: WebActivity showing R.string.termsUrl.
 */
public class LegalWebActivity extends WebActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate so the URL is already in the intent; the title is set
		// afterwards, once the parent's views exist.
		getIntent().setData(Uri.parse(getString(R.string.termsUrl)));
		super.onCreate(savedInstanceState);
		((TextView) findViewById(R.id.title)).setText(getString(R.string.terms).toUpperCase(Locale.getDefault()));
	}
}
