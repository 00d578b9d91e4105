/*
 * Reads the ad size and unit id from layout attributes, builds a banner AdView inside the inflated
 * radar_map_ads layout and gives it to the AdManager holder obtained for adListener; detaching
 * from the window destroys a holder obtained the same way.
 */
package com.fentelin.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.fentelin.AdManager;
import com.fentelin.R;

import app.radar.AttributeIds;

/**
 * Ad container: inflates radar_map_ads, puts a new AdView into its adMobView and attaches it to
 * the AdManager holder obtained for adListener.
 */
public class CustomAdsView extends RelativeLayout {

	public Context context;
	public AdView adView;
	public AdManager.AdHolder adManager;
	public String adSize;
	public String adUnitId;

	public AdListener adListener = new AdListener(){
		
	};
	/**
	 * setUpAds runs in the constructors, so a unit id set here afterwards does not reach the
	 * AdView already configured.
	 */
	public void setAdUnitId(String id) {
		adUnitId = id;
	}

	public CustomAdsView(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);
		this.context = context;
		setUpAds(attributeSet);
	}

	public CustomAdsView (Context context) {
		super(context);
		this.context = context;
		setUpAds(null);
	}
	public final void setUpAds(AttributeSet attributeSet) {		
		// Load attributes
		if(attributeSet != null){
			// Index 0 of AttributeIds.ATTRIBUTE_IDS holds the size and index 1 the unit id; the
			// array is recycled even if reading throws.
			TypedArray a = context.getTheme().obtainStyledAttributes(attributeSet, AttributeIds.ATTRIBUTE_IDS, 0, 0);
			try {
				this.adUnitId = a.getString(1);
				this.adSize = a.getString(0);
			} finally {
				a.recycle();
			}
		}
		// Any exception during setup is only logged at verbose level, leaving the view with
		// whatever was added before the failure.
		try {
			View rootView = RelativeLayout.inflate(this.getContext(),
					R.layout.radar_map_ads, null);
			
			View adMobView = rootView.findViewById(R.id.adMobView);
			
			adView = new AdView(this.context);
			TypedValue.applyDimension(
					TypedValue.COMPLEX_UNIT_DIP, 50, getResources()
							.getDisplayMetrics());
			TypedValue.applyDimension(
					TypedValue.COMPLEX_UNIT_DIP, 320, getResources()
							.getDisplayMetrics());
			
			// A missing size becomes BANNER and a missing unit id the admob_dialog_id string;
			// either size value ends up as AdSize.BANNER.
			if (adSize == null) {
				adSize = "BANNER";
			}
			if (adUnitId == null) {
				adUnitId = context.getString(R.string.admob_dialog_id);
			}
			if (adSize.compareTo("BANNER") == 0) {
				adView.setAdSize(AdSize.BANNER);
			}
			else {
				adView.setAdSize(AdSize.BANNER);

			}
			adView.setAdUnitId(adUnitId);
			((RelativeLayout)adMobView).addView(adView);
			
			addView(rootView);
			adManager = AdManager
					.getHolder(this.context, adListener);
			adManager.attachAdView(adView);
		}catch(Exception e){
			Log.v("CustomAdsView",e.getLocalizedMessage());
		}

	}

	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Looked up with the same context and listener that setUpAds used.
		AdManager.AdHolder holder = AdManager
				.getHolder(this.context, adListener);
		holder.destroy();
		adView = null;
	}
}
