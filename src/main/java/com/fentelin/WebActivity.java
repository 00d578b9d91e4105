/*
 * Shows the page named by the launching intent's data URI in a WebView, under an upper-cased
 * feedback title, with JavaScript and zoom enabled. PageClient drives the overlay views around it.
 * It shows a spinner while a page loads, and a logo, no-connection text and reload button once a
 * data: URL has finished loading, which is what onReceivedError switches to. The reload button
 * reloads the current page or, when the error page is showing, loads the original url again.
 */
package com.fentelin;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import app.radar.BaseActivity;

import java.util.Locale;

public class WebActivity extends BaseActivity implements View.OnClickListener {
	
	public ImageView logoView;
	public TextView noConnectionText;
	public ImageButton reloadButton;
	public View progressSpinner;
	public View progressSpinnerBg;
	public WebView webView;
	public String url;

	@Override
	public void onClick(View v) {
		// A data: URL means the error page is loaded, so reload would only repeat it. Loading url
		// returns to the requested page instead.
		if (webView.getUrl().startsWith("data:"))
			webView.loadUrl(url);
		else
			webView.reload();
	}
	
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.web);
		
		url = getIntent().getDataString();
		
		TextView title = (TextView) findViewById(R.id.title);
		title.setText(getString(R.string.feedback).toUpperCase(Locale.getDefault()));
		
		reloadButton = (ImageButton) findViewById(R.id.buttonReload);
		reloadButton.setOnClickListener(this);
		logoView = (ImageView) findViewById(R.id.logo);

		progressSpinner = findViewById(R.id.progressSpinner);
		progressSpinnerBg = findViewById(R.id.progressSpinnerBg);

		webView = (WebView) findViewById(R.id.web);
		webView.setWebViewClient(new PageClient());

		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setLoadWithOverviewMode(true);
		webView.getSettings().setUseWideViewPort(true);
		webView.getSettings().setSupportZoom(true);
		webView.getSettings().setBuiltInZoomControls(true);

		webView.loadUrl(url);
		
		noConnectionText = (TextView) findViewById(R.id.textNoConnection);

	}
	
	public class PageClient extends WebViewClient {

		/**
		 * Set while the error page is shown, so that the next real page clears the history and
		 * Back cannot return to the error page.
		 */
		public boolean errorShown;

		@Override
		public void onPageFinished(WebView view, String url) {
			webView.setVisibility(View.VISIBLE);
			progressSpinner.setVisibility(View.INVISIBLE);
			progressSpinnerBg.setVisibility(View.INVISIBLE);
			
			if (url.startsWith("data:")) {
				errorShown = true;
				webView.setVisibility(View.INVISIBLE);
				logoView.setVisibility(View.VISIBLE);
				noConnectionText.setVisibility(View.VISIBLE);
				reloadButton.setVisibility(View.VISIBLE);
				webView.clearHistory();
			} else {
				
				if (errorShown) {
					webView.clearHistory();
					errorShown = false;
				}
				
				webView.setVisibility(View.VISIBLE);
			}
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			progressSpinner.setVisibility(View.VISIBLE);
			progressSpinnerBg.setVisibility(View.VISIBLE);
			logoView.setVisibility(View.INVISIBLE);
			reloadButton.setVisibility(View.GONE);
			noConnectionText.setVisibility(View.INVISIBLE);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			// Failures from stopping or blanking the view are swallowed, so the error page is
			// still loaded below.
			try {
				view.stopLoading();
			} catch (Exception e) {
			}
	
			try {
				view.loadUrl("about:blank");
			} catch (Exception e) {
			}
	
			// Loads empty data with an empty MIME type. The resulting data: URL is what
			// onPageFinished and onClick recognise as the error state.
			view.loadData(Uri.encode(""), "", "");
		}

	}
	
}
