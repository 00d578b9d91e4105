/*
 * Collects shipping details and an email for a sticker order, checks them, and passes the amount
 * and currency to CheckoutActivity for payment. onCreate reads the counts, unit price and currency
 * sent by the selection screen, and fills in the price rows and the total. It also loads the
 * country catalog from RadarDatabase and sorts it. The country button, and the editor action on
 * the region field, open a single-choice dialog; picking an item sets countryCode and moves focus
 * to the zip field. The pay button checks every field in a fixed order, and an OK result for
 * request 1 opens CompletedPurchaseActivity.
 */
package com.fentelin.preferences;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import app.radar.BaseActivity;
import app.radar.DialogBuilder;
import app.radar.RadarDatabase;

import com.fentelin.R;

import app.geo.GeoUtils;
import com.elnerio.android.lib.CheckoutActivity;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import app.sorting.CountryComparator;

import app.radar.model.CountryDescriptor;

public class NfcBuyActivity extends BaseActivity implements OnClickListener, OnEditorActionListener, OnItemClickListener, TextWatcher
{

	/**
	 * Sticker counts taken from the "stickerWhite" and "stickerBlack" extras; a count of zero
	 * hides that colour's row in onCreate.
	 */
	public int whiteStickers;
	public int blackStickers;

	public Button payButton;
	public EditText fullNameInput;
	public EditText addressInput;
	public EditText cityInput;
	public EditText regionInput;
	public EditText zipCodeInput;
	public Button countryButton;
	public EditText emailInput;

	public AlertDialog countryDialog;
	/**
	 * Stays null until a country is picked in the dialog; the pay check rejects null or empty.
	 */
	public String countryCode = null;
	/**
	 * Localized and sorted in onCreate; showCountryDialog builds its names in this same order, so
	 * onItemClick can use the list position as an index here.
	 */
	public CountryDescriptor[] countries;

	/**
	 * unitPrice times the total sticker count; shipping is shown as zero and is not added.
	 */
	public double totalAmount;
	public double unitPrice;
	public String currencyCode;

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after)
	{

	}

	@Override
	public void afterTextChanged(Editable s)
	{
		// The activity is the watcher on all six text fields, so clearing any one of them tints
		// every hint red.
		if (s.length() == 0)
		{
			fullNameInput.setHintTextColor(getResources().getColor(R.color.red));
			emailInput.setHintTextColor(getResources().getColor(R.color.red));
			addressInput.setHintTextColor(getResources().getColor(R.color.red));
			cityInput.setHintTextColor(getResources().getColor(R.color.red));
			regionInput.setHintTextColor(getResources().getColor(R.color.red));
			zipCodeInput.setHintTextColor(getResources().getColor(R.color.red));

			// Resets the text colour only when the cleared field is the email field and it has
			// focus, which undoes a red shown for an earlier bad address.
			if (emailInput.getRootView().findFocus() == emailInput)
			{
				emailInput.setTextColor(Color.BLACK);
			}
		}

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count)
	{

	}

	@Override
	public void onActivityResult(int requestCode, int resultStatus, Intent returnedIntent)
	{
		// 1 is the request code passed to startActivityForResult in the pay branch of onClick.
		if (requestCode == 1)
		{
			if (resultStatus == BaseActivity.RESULT_OK)
			{
				Map<String, String> trackingMap = new HashMap<String, String>();
				trackingMap.put("Amount", totalAmount + " " + currencyCode);
				if (blackStickers > 0)
				{
					trackingMap.put("Color", "Black " + blackStickers);
				}
				if (whiteStickers > 0)
				{
					trackingMap.put("Color", "White " + whiteStickers);
				}

				Intent completedPurchaseIntent = new Intent(this, CompletedPurchaseActivity.class);
				// Shipping time is sent as the string "0", not as an int extra.
				completedPurchaseIntent.putExtra("shippingTime", Integer.toString(0));
				startActivity(completedPurchaseIntent);

				getApplicationContext();
			}
		}
	}

	@Override
	public void onClick(View v)
	{
		// The edit fields also send their clicks here, but their ids match no case, so those
		// clicks do nothing.
		switch (v.getId())
		{

			case R.id.buttonCountry:
				showCountryDialog();
				break;

			case R.id.buttonPay:
			{
				// Hints show only in empty fields, so this marks just the fields the user has not
				// filled.
				fullNameInput.setHintTextColor(getResources().getColor(R.color.red));
				emailInput.setHintTextColor(getResources().getColor(R.color.red));
				addressInput.setHintTextColor(getResources().getColor(R.color.red));
				cityInput.setHintTextColor(getResources().getColor(R.color.red));
				regionInput.setHintTextColor(getResources().getColor(R.color.red));
				zipCodeInput.setHintTextColor(getResources().getColor(R.color.red));

				// The button still shows its default label when no country has been chosen.
				if (countryButton.getText().equals(getString(R.string.country)))
				{
					countryButton.setTextColor(Color.RED);
				}

				String emailContent = emailInput.getText().toString();
				boolean emailOk = Patterns.EMAIL_ADDRESS.matcher(emailContent).matches();
				// An empty email is not coloured red here; the empty case gets its own toast
				// below.
				if (emailInput.length() > 0 && !emailOk)
				{
					emailInput.setTextColor(getResources().getColor(R.color.red));
				}
				else
				{
					emailInput.setTextColor(Color.BLACK);
				}

				// Checks stop at the first failure, which shows a toast and focuses that field.
				// The country step has no field to focus, so it shows only the toast.
				if (fullNameInput.length() == 0)
				{
					GeoUtils.showToast(this, getString(R.string.enterFullName), Toast.LENGTH_SHORT);
					fullNameInput.requestFocus();
				}
				else if (emailInput.length() == 0)
				{
					GeoUtils.showToast(this, getString(R.string.enterEmail), Toast.LENGTH_SHORT);
					emailInput.requestFocus();
				}
				else if (!emailOk)
				{
					GeoUtils.showToast(this, getString(R.string.enterCorrectEmail), Toast.LENGTH_SHORT);
					emailInput.requestFocus();
				}
				else if (addressInput.length() == 0)
				{
					GeoUtils.showToast(this, getString(R.string.enterAddres), Toast.LENGTH_SHORT);
					addressInput.requestFocus();
				}
				else if (cityInput.length() == 0)
				{
					GeoUtils.showToast(this, getString(R.string.enterCity), Toast.LENGTH_SHORT);
					cityInput.requestFocus();
				}
				else if (regionInput.length() == 0)
				{
					GeoUtils.showToast(this, getString(R.string.enterRegion), Toast.LENGTH_SHORT);
					regionInput.requestFocus();
				}
				else if (countryCode == null || countryCode.length() <= 0)
				{
					GeoUtils.showToast(this, getString(R.string.enterCountry), Toast.LENGTH_SHORT);
				}
				else if (zipCodeInput.length() == 0)
				{
					GeoUtils.showToast(this, getString(R.string.enterZipCode), Toast.LENGTH_SHORT);
					zipCodeInput.requestFocus();
				}
				else
				{
					// Reached only when all checks pass; the amount and currency go under the
					// extra keys that CheckoutActivity reads.
					Intent checkoutIntent = new Intent(this, CheckoutActivity.class);
					checkoutIntent.putExtra("com.elnerio.android.lib.ZOOZ_AMOUNT", totalAmount);
					checkoutIntent.putExtra("com.elnerio.android.lib.ZOOZ_CURRENCY_CODE", currencyCode);
					startActivityForResult(checkoutIntent, 1);
				}
			}
			break;

		}
	}

	@SuppressLint("DefaultLocale")
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.preferences_nfc_buy);

		((TextView) findViewById(R.id.title)).setText(getString(R.string.nfcStickers).toUpperCase());

		Intent intent = getIntent();

		// Requires extras set by NfcBuySelectStickersActivity: "unit", "pvpItem", "stickerBlack"
		// and "stickerWhite".
		currencyCode = intent.getExtras().getString("unit");
		unitPrice = intent.getExtras().getDouble("pvpItem");

		blackStickers = intent.getExtras().getInt("stickerBlack");
		whiteStickers = intent.getExtras().getInt("stickerWhite");
		// For example, 5.95 EUR with 2 black and 1 white gives 5.95 × 3 = 17.85.
		totalAmount = unitPrice * (blackStickers + whiteStickers);

		if (blackStickers == 0)
		{
			findViewById(R.id.layoutItemBlackStickers).setVisibility(View.GONE);
		}

		if (whiteStickers == 0)
		{
			findViewById(R.id.layoutItemWhiteStickers).setVisibility(View.GONE);
		}

		((TextView) findViewById(R.id.priceBlackSticker)).setText(formatPrice(unitPrice, currencyCode));
		((TextView) findViewById(R.id.priceWhiteSticker)).setText(formatPrice(unitPrice, currencyCode));
		((TextView) findViewById(R.id.numBlackStickers)).setText(Integer.toString(blackStickers));
		((TextView) findViewById(R.id.numWhiteStickers)).setText(Integer.toString(whiteStickers));

		((TextView) findViewById(R.id.totalPriceBlackStickers)).setText(formatPrice(unitPrice * blackStickers, currencyCode));
		((TextView) findViewById(R.id.totalPriceWhiteStickers)).setText(formatPrice(unitPrice * whiteStickers, currencyCode));

		((TextView) findViewById(R.id.totalPriceShipping)).setText(formatPrice(0.00, currencyCode));
		((TextView) findViewById(R.id.textTotalAmount)).setText(formatPrice(totalAmount, currencyCode));

		// Each edit field gets the click, editor-action and text listeners; the country button
		// gets only the click listener.
		payButton = findViewById(R.id.buttonPay);
		payButton.setOnClickListener(this);

		fullNameInput = findViewById(R.id.editTextFullName);
		fullNameInput.setOnClickListener(this);
		fullNameInput.setOnEditorActionListener(this);
		fullNameInput.addTextChangedListener(this);

		emailInput = findViewById(R.id.editTextEmailAddress);
		emailInput.setOnClickListener(this);
		emailInput.setOnEditorActionListener(this);
		emailInput.addTextChangedListener(this);

		addressInput = findViewById(R.id.editTextAddress);
		addressInput.setOnClickListener(this);
		addressInput.setOnEditorActionListener(this);
		addressInput.addTextChangedListener(this);

		cityInput = findViewById(R.id.editTextCity);
		cityInput.setOnClickListener(this);
		cityInput.setOnEditorActionListener(this);
		cityInput.addTextChangedListener(this);

		regionInput = findViewById(R.id.editTextRegion);
		regionInput.setOnClickListener(this);
		regionInput.setOnEditorActionListener(this);
		regionInput.addTextChangedListener(this);

		countryButton = findViewById(R.id.buttonCountry);
		countryButton.setOnClickListener(this);

		zipCodeInput = findViewById(R.id.editTextZipcode);
		zipCodeInput.setOnClickListener(this);
		zipCodeInput.setOnEditorActionListener(this);
		zipCodeInput.addTextChangedListener(this);

		// The database is released as soon as the catalog has been read.
		RadarDatabase db = new RadarDatabase(this);
		countries = db.loadCatalog().countries;
		db.release();
		for (CountryDescriptor country : countries)
		{
			// A Locale with an empty language and the ISO code gives the country name in the
			// device's default language.
			country.displayName = new Locale("", country.countryIso).getDisplayCountry();
		}
		// Sorting runs after the display names are set, so the dialog lists countries in the order
		// the comparator gives.
		Arrays.sort(countries, CountryComparator.INSTANCE);

	}

	public static String formatPrice(double price, String currencyCode)
	{
		// Codes are matched exactly and with case. EUR puts the euro sign after the number, GBP
		// puts the pound sign before it, and any other code gets a dollar prefix. The default
		// locale picks the decimal separator, so 17.85 in EUR prints as "17.85 €" or "17,85 €".
		if (currencyCode.equals("EUR"))
		{
			return String.format(Locale.getDefault(), "%.2f \u20ac", price);
		}
		else if (currencyCode.equals("GBP"))
		{
			return String.format(Locale.getDefault(), "\u00a3%.2f", price);
		}

		return String.format(Locale.getDefault(), "$%.2f", price);
	}

	@Override
	public boolean onEditorAction(TextView textView, int actionId, KeyEvent event)
	{
		// Finishing the region field opens the country dialog, and finishing the zip field acts as
		// a tap on pay. Returning false leaves the editor's default handling in place.
		if (textView == regionInput)
		{
			showCountryDialog();
		}
		else if (textView == zipCodeInput)
		{
			onClick(payButton);
		}

		return false;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		// Position indexes countries directly, because the adapter names were built from that
		// array in the same order.
		countryButton.setText(countries[position].displayName);
		countryButton.setTextColor(Color.BLACK);
		countryCode = countries[position].countryIso;
		countryDialog.dismiss();

		zipCodeInput.requestFocus();
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// Shows the keyboard for the zip field, which gets focus after the dialog closes.
		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
	}

	public final void showCountryDialog()
	{
		ListView listView = new ListView(this);
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		listView.setCacheColorHint(Color.WHITE);
		listView.setOnItemClickListener(this);

		int countriesCount = countries.length;
		final String[] names = new String[countriesCount];

		// Stays -1 when no country matches, including a null countryCode, which equalsIgnoreCase
		// never matches; then no row is checked.
		int pos = -1;
		for (int n = 0; n < countriesCount; n++)
		{
			names[n] = countries[n].displayName;

			if (countries[n].countryIso.equalsIgnoreCase(countryCode))
			{
				pos = n;
			}
		}

		// Set the selected country if exists.
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.custom_dialog_radio_row, names);
		listView.setAdapter(adapter);
		if (pos >= 0)
		{
			listView.setItemChecked(pos, true);
		}

		// The dialog icon depends on the SIM country. It uses the America icon if the code is in
		// that array, else the Asia icon if it is in that array, else the generic one.
		String countryISO = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).getSimCountryIso();

		List<String> americaCountries = Arrays.asList(getResources().getStringArray(R.array.americaCountries));
		List<String> asiaCountries = Arrays.asList(getResources().getStringArray(R.array.asiaCountries));

		int resourceId = americaCountries.contains(countryISO) ? R.drawable.icon_countries_america : asiaCountries.contains(countryISO) ? R.drawable.icon_countries_asia : R.drawable.icon_countries;

		// The dialog is kept in a field so that onItemClick can dismiss it.
		countryDialog = DialogBuilder.create(this, R.string.selectCountry, resourceId, listView, null, null, getString(android.R.string.cancel), null, null, null);
		countryDialog.show();
	}
}
