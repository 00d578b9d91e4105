/*
 * First step of the NFC sticker order. The user sets black and white counts with plus and minus
 * buttons and watches the total change, then Next passes the currency, unit price and both counts
 * to NfcBuyActivity. onCreate picks the currency and unit price from the SIM country, and
 * updateTotals refreshes the buttons, counts and total after each change. Tapping a sticker image
 * opens NfcStickersGalleryActivity for that colour.
 */
package com.fentelin.preferences;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import app.radar.BaseActivity;

import com.fentelin.R;

import app.geo.GeoUtils;

import java.util.Arrays;
import java.util.List;

public class NfcBuySelectStickersActivity extends BaseActivity implements OnClickListener
{

	public Button moreBlackButton;
	public Button lessBlackButton;
	public Button moreWhiteButton;
	public Button lessWhiteButton;

	public TextView blackCountView;
	public TextView whiteCountView;

	public TextView totalView;

	/**
	 * Kept between 0 and 10 by the buttons that updateTotals enables.
	 */
	public int blackCount;
	public int whiteCount;
	public double unitPrice;
	public String currencyCode;

	public String countryCode;

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{

			case R.id.buttonMoreBlack:
				blackCount++;
				updateTotals();
				break;

			case R.id.buttonLessBlack:
				blackCount--;
				updateTotals();
				break;

			case R.id.buttonMoreWhite:
				whiteCount++;
				updateTotals();
				break;

			case R.id.buttonLessWhite:
				whiteCount--;
				updateTotals();
				break;

			// At least one sticker of either colour is required before moving on.
			case R.id.buttonNext:
				if (blackCount == 0 && whiteCount == 0)
				{
					GeoUtils.showToast(this, getResources().getText(R.string.selectAtLeastOneSticker), Toast.LENGTH_LONG);
				}
				else
				{
					// Launch second step => Sticker and user info.
					Intent nfcBuyIntent = new Intent(this, NfcBuyActivity.class);
					// These keys must match those read in NfcBuyActivity.onCreate.
					nfcBuyIntent.putExtra("unit", currencyCode);
					nfcBuyIntent.putExtra("pvpItem", unitPrice);
					nfcBuyIntent.putExtra("stickerBlack", blackCount);
					nfcBuyIntent.putExtra("stickerWhite", whiteCount);
					startActivity(nfcBuyIntent);
				}
				break;

			case R.id.stickerBlack:
			{
				Intent stickersGalleryIntent = new Intent(this, NfcStickersGalleryActivity.class);
				stickersGalleryIntent.putExtra("stickerColor", "black");
				startActivity(stickersGalleryIntent);
			}
			break;

			case R.id.stickerWhite:
			{
				Intent stickersGalleryIntent = new Intent(this, NfcStickersGalleryActivity.class);
				stickersGalleryIntent.putExtra("stickerColor", "white");
				startActivity(stickersGalleryIntent);
			}
			break;
		}
	}

	public final void updateTotals()
	{
		// Turning off plus at 10 and minus at 0 keeps each count in 0..10.
		moreBlackButton.setEnabled(blackCount != 10);
		lessBlackButton.setEnabled(blackCount != 0);
		blackCountView.setText(Integer.toString(blackCount));

		moreWhiteButton.setEnabled(whiteCount != 10);
		lessWhiteButton.setEnabled(whiteCount != 0);
		whiteCountView.setText(Integer.toString(whiteCount));

		// For example, 3 stickers at 6.95 USD gives 20.85, shown as "$20.85".
		totalView.setText(NfcBuyActivity.formatPrice(unitPrice * (blackCount + whiteCount), currencyCode));
	}

	@SuppressLint("DefaultLocale")
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.preferences_nfc_buy_select_stickers);

		((TextView) findViewById(R.id.title)).setText(getString(R.string.nfcStickers).toUpperCase());

		totalView = findViewById(R.id.textTotalAmount);

		findViewById(R.id.buttonNext).setOnClickListener(this);

		moreBlackButton = findViewById(R.id.buttonMoreBlack);
		moreBlackButton.setOnClickListener(this);

		moreWhiteButton = findViewById(R.id.buttonMoreWhite);
		moreWhiteButton.setOnClickListener(this);

		lessBlackButton = findViewById(R.id.buttonLessBlack);
		lessBlackButton.setOnClickListener(this);

		lessWhiteButton = findViewById(R.id.buttonLessWhite);
		lessWhiteButton.setOnClickListener(this);

		// The order starts at one black sticker, so only the white minus button needs disabling
		// here.
		blackCount = 1;
		whiteCount = 0;
		lessWhiteButton.setEnabled(false);

		blackCountView = findViewById(R.id.textNumStickersBlack);
		// Clicks on the count labels match no case in onClick, so they do nothing.
		blackCountView.setOnClickListener(this);
		blackCountView.setText(String.valueOf(blackCount));

		whiteCountView = findViewById(R.id.textNumStickersWhite);
		whiteCountView.setOnClickListener(this);
		whiteCountView.setText(String.valueOf(whiteCount));

		findViewById(R.id.stickerBlack).setOnClickListener(this);
		findViewById(R.id.stickerWhite).setOnClickListener(this);

		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// The euro list check is case-sensitive, while the "gb" check ignores case. A code that
		// matches neither falls back to USD.
		countryCode = tm.getSimCountryIso();

		List<String> euroCountries = Arrays.asList(getResources().getStringArray(R.array.euroCountries));

		if (euroCountries.contains(countryCode))
		{
			currencyCode = "EUR";
			unitPrice = 5.95;
		}
		else if ("gb".equalsIgnoreCase(countryCode))
		{
			currencyCode = "GBP";
			unitPrice = 4.95;
		}
		else
		{
			currencyCode = "USD";
			unitPrice = 6.95;

		}

		// Sets the first total without updateTotals; for EUR, 1 × 5.95 shows as "5.95 €".
		totalView.setText(NfcBuyActivity.formatPrice(unitPrice * (blackCount + whiteCount), currencyCode));
	}

}
