package com.fentelin;

import android.net.Uri;
import android.os.Bundle;

/**
 * The terms page: WebActivity showing R.string.termsUrl.
 */
public class LegalWebActivity extends WebActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		getIntent().setData(Uri.parse(getString(R.string.termsUrl)));
		super.onCreate(savedInstanceState);
	}
}
