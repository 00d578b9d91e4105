/*
 * Runs a checkout screen. onCreate reads the launching intent's extras into the shared AppSettings
 * store, covering orientation, feature flags, the invoice, header colors, amount, currency and app
 * key, and checks the required ones. onStart then runs a subscription cancel or check task, or,
 * when no fund sources are loaded yet, starts a register or login task. AppSettings and
 * SessionManager singletons hold the state shared with the rest of the library. Each failed check
 * in onCreate sets FORCE_EXIT, which stops onStart from starting the payment tasks. Errors go
 * through showError, and onActivityResult updates a selected PayPalFundSource and the dialogs
 * showing it.
 */
package com.elnerio.android.lib;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Surface;
import android.view.Window;
import android.widget.ListView;

import com.elnerio.android.lib.a.CancelSubscriptionTask;
import com.elnerio.android.lib.a.LoginTask;
import com.elnerio.android.lib.a.PaymentTask;
import com.elnerio.android.lib.a.ProfileDialogTask;
import com.elnerio.android.lib.a.RegisterTask;
import com.elnerio.android.lib.b.c.ConfirmDialog;
import com.elnerio.android.lib.b.c.FundSourceDialog;
import com.elnerio.android.lib.b.c.MessageDialog;
import com.elnerio.android.lib.b.c.PayPalDialog;
import com.elnerio.android.lib.b.c.SecurityDialog;
import com.elnerio.android.lib.c.Bootstrap;
import com.elnerio.android.lib.c.Messages;
import com.elnerio.android.lib.c.ScreenManager;
import com.elnerio.android.lib.c.SecurePreferences;
import com.elnerio.android.lib.c.SessionManager;
import com.elnerio.android.lib.c.StringUtils;
import com.elnerio.android.lib.c.TokenTask;
import com.elnerio.android.lib.c.ZoozException;
import com.elnerio.android.lib.e.FundSource;
import com.elnerio.android.lib.e.FundSourceStatus;
import com.elnerio.android.lib.e.IntentExtrasHolder;
import com.elnerio.android.lib.e.Invoice;
import com.elnerio.android.lib.e.PayPalFundSource;
import com.elnerio.android.lib.e.Subscription;
import com.elnerio.android.lib.e.TransactionItems;
import com.elnerio.android.lib.e.a.SubscriptionAction;

import java.util.Locale;

/**
 * ZooZ checkout activity.
 */
public class CheckoutActivity extends Activity {
	public static final String TAG = CheckoutActivity.class.getSimpleName();

	/**
	 * Registered near the end of onCreate, after the camera check. It is unregistered by whichever
	 * of finish or onDestroy runs first.
	 */
	private BroadcastReceiver	finishReceiver;
	private IntentFilter		finishFilter;
	/**
	 * Set just before a subscription cancel or check task is executed, so a later onStart of this
	 * instance does not send it again. Nothing resets it.
	 */
	private boolean			subscriptionTaskStarted;

    /**
     * Locks the orientation to the stored IS_PORTRAIT value, then stores a RESULT_CANCELED result
     * carrying error code 1 and the message. The result is set before the dialog is shown, so it
     * is already in place whenever the activity ends. DismissListener receives the dialog's
     * dismissal.
     */
    public final void showError(String message) {
    	if ( AppSettings.getInstance().getBoolean("IS_PORTRAIT") ) {
    		CheckoutActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    	}
    	else {
    		CheckoutActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    	}
    	Log.e(TAG, message);
    	Intent intent = new Intent();
    	intent.putExtra("com.tactus.android.lib.ZOOZ_ERROR_CODE", 1);
    	intent.putExtra("com.tactus.android.lib.ZOOZ_ERROR_MSG", message);
    	setResult(RESULT_CANCELED, intent);

    	MessageDialog dialog = new MessageDialog(CheckoutActivity.this, Messages.get(MessageKeys.error), message,
    			false, null, false);
    	dialog.setOnDismissListener(new DismissListener(CheckoutActivity.this));
    	dialog.show();
    }

	@Override
	public void finish() {
		// unregisterReceiver throws IllegalArgumentException for a receiver that is not
		// registered, for example after onCreate returned early or onDestroy already ran.
		// Swallowing it lets super.finish always run.
		try {
			unregisterReceiver(finishReceiver);
		}
		catch (IllegalArgumentException ignored) {}
		super.finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a PayPalFundSource stored under SELECTED_FUND_SOURCE is handled; any other result
		// is ignored. requestCode is not checked, so every returning activity result goes through
		// this switch.
		FundSource  selectedFundSource = (FundSource) AppSettings.getInstance().get("SELECTED_FUND_SOURCE");
		if ( selectedFundSource != null && selectedFundSource instanceof PayPalFundSource ) {
			PayPalFundSource ppFundSource = (PayPalFundSource) selectedFundSource;
			FundSourceDialog fsDialog = SessionManager.getInstance().getFundSourceDialog();
			PayPalDialog ppDialog = SessionManager.getInstance().getPayPalDialog();
			switch (resultCode) {
			case RESULT_OK: {
				// The payment was approved by PayPal user
				ppFundSource.setStatus(FundSourceStatus.PENDING);
				// When both dialogs exist, the fund source dialog takes priority; the PayPal
				// dialog is only switched when the fund source dialog is not showing.
				if ( fsDialog != null && fsDialog.isShowing() ) {
					ListView listView = fsDialog.getListView();
					if ( listView != null ) {
						listView.clearChoices();
						listView.setEnabled(true);
					}
					fsDialog.setMode(1);
				}
				else if ( ppDialog != null && ppDialog.isShowing() ) {
					ppDialog.setMode(1);
				}
				break;
			}
			// Cancel marks the source INACTIVE, re-enables the list and deselects the entry. The
			// PayPal dialog is left as it is.
			case RESULT_CANCELED: {
				// The payment was canceled by PayPal user
				ppFundSource.setStatus(FundSourceStatus.INACTIVE);
				if ( fsDialog != null && fsDialog.isShowing() ) {
					ListView listView = fsDialog.getListView();
					if ( listView != null ) {
						listView.clearChoices();
						listView.setEnabled(true);
					}
					fsDialog.deselect();
				}
				break;
			}
			// Result code 2 also marks the source INACTIVE and re-enables the list, but does not
			// deselect. The error text from the result intent is shown through SessionManager with
			// a "PayPal: " prefix.
			case 2: {
				// The PayPal payment failed
				ppFundSource.setStatus(FundSourceStatus.INACTIVE);
				if ( fsDialog != null && fsDialog.isShowing() ) {
					ListView listView = fsDialog.getListView();
					if ( listView != null ) {
						listView.clearChoices();
						listView.setEnabled(true);
					}
				}
				String error = data.getStringExtra("com.paypal.android.ERROR_MESSAGE");
				SessionManager.getInstance().showError("PayPal: " + error);
				break;
			}
			}
		}
	}

    @Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// During a server call or in forced portrait, the stored orientation flags stay untouched
		// and no refresh happens.
		if (AppSettings.getInstance().getBoolean("IS_SERVER_CALL")
				|| AppSettings.getInstance().getBoolean("IS_FORCE_PORTRAIT") )
			return;

		// IS_PORTRAIT is flipped on every change that gets past the check above, so each
		// configuration change is treated as a portrait/landscape swap. For example, if
		// wasPortrait is true and rotation is ROTATION_270, IS_REVERSE_LANDSCAPE becomes true and
		// IS_PORTRAIT becomes false.
		Boolean wasPortrait = AppSettings.getInstance().getBoolean("IS_PORTRAIT");
		int rotation = CheckoutActivity.this.getWindowManager().getDefaultDisplay().getRotation();
		if (wasPortrait) {
			switch (rotation) {
			case Surface.ROTATION_0:
			case Surface.ROTATION_90:
			case Surface.ROTATION_180:
				AppSettings.getInstance().put("IS_REVERSE_LANDSCAPE", Boolean.FALSE);
				break;
			case Surface.ROTATION_270:
				AppSettings.getInstance().put("IS_REVERSE_LANDSCAPE", Boolean.TRUE);
				break;
			default:
				Log.e(TAG, "Unknown screen orientation. Defaulting to portrait");
				break;
			}
		} else {
			// Coming from landscape, the rotation that sets reverse depends on the previous
			// reverse flag: ROTATION_0 when it was set, ROTATION_180 when it was not. Any other
			// known rotation clears it.
			if ( AppSettings.getInstance().getBoolean("IS_REVERSE_LANDSCAPE") ) {
				switch (rotation) {
				case Surface.ROTATION_0:
					AppSettings.getInstance().put("IS_REVERSE_LANDSCAPE", Boolean.TRUE);
					break;
				case Surface.ROTATION_90:
				case Surface.ROTATION_180:
				case Surface.ROTATION_270:
					AppSettings.getInstance().put("IS_REVERSE_LANDSCAPE", Boolean.FALSE);
					break;
				default:
					Log.e(TAG, "Unknown screen orientation. Defaulting to landscape");
					break;
				}
			} else {
				switch (rotation) {
				case Surface.ROTATION_270:
				case Surface.ROTATION_0:
				case Surface.ROTATION_90:
					AppSettings.getInstance().put("IS_REVERSE_LANDSCAPE", Boolean.FALSE);
					break;
				case Surface.ROTATION_180:
					AppSettings.getInstance().put("IS_REVERSE_LANDSCAPE", Boolean.TRUE);
					break;
				// An unknown rotation only logs; IS_REVERSE_LANDSCAPE keeps its old value while
				// IS_PORTRAIT is still flipped.
				default:
					Log.e(TAG, "Unknown screen orientation. Defaulting to landscape");
					break;
				}
			}
		}

		// Change current portrait mode
		AppSettings.getInstance().put("IS_PORTRAIT", Boolean.valueOf(!wasPortrait));
		// The refresh runs after both flags are written, so it sees the new orientation.
		SessionManager.getInstance().refresh();
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
    	Log.i(TAG, "Start ZooZ CheckoutActivity");

    	super.onCreate(savedInstanceState);

    	// Either of the two extras forces portrait. IS_FORCE_PORTRAIT also makes
    	// onConfigurationChanged ignore later rotations.
    	if (getIntent().getBooleanExtra("com.elnerio.android.lib.ZOOZ_FORCE_PORTRAIT_ORIENTATION", false)
    			|| getIntent().getBooleanExtra("com.elnerio.android.lib.ORIENTATION_ALWAYS_PORTRAIT", false)) {
    		AppSettings.getInstance().put("IS_FORCE_PORTRAIT", Boolean.TRUE);
    		AppSettings.getInstance().put("IS_PORTRAIT", Boolean.TRUE);
    		CheckoutActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    		// In this branch IS_TABLET is written only for large or xlarge screens; otherwise any
    		// earlier stored value is kept.
    		if ( (this.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE
    				|| (this.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
    			AppSettings.getInstance().put("IS_TABLET", Boolean.TRUE);
    		}
    	}
    	else {
    		boolean isPortrait = CheckoutActivity.this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    		AppSettings.getInstance().put("IS_PORTRAIT", Boolean.valueOf(isPortrait));
    		// Without forced portrait, the starting orientation is stored and the sensor decides
    		// the rotation from then on.
    		CheckoutActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
    		if ( (this.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE ||
    			 (this.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
    			AppSettings.getInstance().put("IS_TABLET", Boolean.TRUE);
        	}
    		else {
    			AppSettings.getInstance().put("IS_TABLET", Boolean.FALSE);
    		}
    	}
    	// requestWindowFeature must run before any content is set, which is why it comes this
    	// early.
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
    	AppSettings.getInstance().put("MANDATORY_PATTERN",
    			getIntent().getBooleanExtra("com.elnerio.android.lib.ZOOZ_REQUIRE_PATTERN", false) ||
    			getIntent().getBooleanExtra("com.elnerio.android.lib.MANDATORY_PATTERN", false));
    	AppSettings.getInstance().put("ZIP_CODE_REQUIRED",
    			getIntent().getBooleanExtra("com.elnerio.android.lib.ZOOZ_REQUIRE_ZIP_CODE", false)|| 
    			getIntent().getBooleanExtra("com.elnerio.android.lib.ZIP_CODE_REQUIRED", false));
    	AppSettings.getInstance().setActivity(CheckoutActivity.this);
    	AppSettings.getInstance().put(new IntentExtrasHolder(getIntent().getExtras(), CheckoutActivity.this));
    	boolean isSandbox = getIntent().getBooleanExtra("com.elnerio.android.lib.ZOOZ_IS_SANDBOX", false) || getIntent().getBooleanExtra("com.elnerio.android.lib.IS_SANDBOX", false);
    	Log.i(TAG, "Is sandbox: " + isSandbox);
    	AppSettings.getInstance().put("IS_SANDBOX", Boolean.valueOf(isSandbox));
    	boolean isAuthorize = getIntent().getBooleanExtra("com.elnerio.android.lib.ZOOZ_IS_AUTHORIZE", false);
    	Log.i(TAG, "Is authorize: " + isAuthorize);
    	AppSettings.getInstance().put("IS_AUTHORIZE", Boolean.valueOf(isAuthorize));
    	// These initializers run before the camera check because showError builds its text with
    	// Messages.get.
    	Bootstrap.init(CheckoutActivity.this);
    	Messages.load(CheckoutActivity.this);
    	SecurePreferences.init();

    	boolean isCamera = getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
    	boolean isIxrerex = getIntent().getBooleanExtra("com.elnerio.android.lib.ZOOZ_IXREREX", false);
    	Log.i(TAG, "Ixrerex: " + isIxrerex);
    	// Camera.open throws a RuntimeException when the camera cannot be opened. The camera is
    	// then released at once on success; on failure FORCE_EXIT is set, an error is shown and
    	// onCreate returns before the receiver is registered and the remaining extras are read.
    	if (isIxrerex) {
    		try {
    			Camera.open().release();}
    		catch (RuntimeException e) {
    			AppSettings.getInstance().put("FORCE_EXIT", Boolean.TRUE);
    			showError(Messages.get(MessageKeys.missing_permission) + "CAMERA" + Messages.get(MessageKeys.missing_premission_instructions));
    			return;
    		}
    	}
    	Log.i(TAG, "Camera: " + isCamera);
    	// IXREREX is written only when the extra asks for it. It also needs a camera feature.
    	if ( isIxrerex ) {
    		TelephonyManager tmanager = AppSettings.getInstance().getTelephonyManager();
    		// When the telephony manager reports a device id equal to this exact string, IXREREX
    		// is stored false even though it was requested.
    		if ( tmanager != null && "000000000000000".equals(tmanager.getDeviceId()) ) {
    			AppSettings.getInstance().put("IXREREX", Boolean.FALSE);
    		}
    		else {
    			AppSettings.getInstance().put("IXREREX", Boolean.valueOf(isIxrerex && isCamera));
    		}
    	}

    	// Items come from TRANSACTION_ITEMS, then TRX_ITEMS, then an empty object. The transaction
    	// number and additional info are filled from separate extras only where the items left
    	// them null.
    	TransactionItems transactionItems = (TransactionItems) getIntent().getSerializableExtra("com.elnerio.android.lib.TRANSACTION_ITEMS");
    	if ( transactionItems == null )
    		transactionItems = (TransactionItems) getIntent().getSerializableExtra("com.elnerio.android.lib.TRX_ITEMS");
    	if ( transactionItems == null )
    		transactionItems = new TransactionItems();
    	if ( transactionItems.getTrxNum() == null ) {
    		transactionItems.setTrxNum(getIntent().getStringExtra("com.elnerio.android.lib.TRX_NUM"));
    	}

    	if ( transactionItems.getAdditionalInfo() == null )
    		transactionItems.setAdditionalInfo(getIntent().getStringExtra("com.elnerio.android.lib.TRANSACTION_ADDITIONAL_INFO"));

    	// A passed invoice is used as is. Otherwise one is built from the transaction items, so
    	// TRX_NUM and the additional info still reach it.
    	Invoice invoice = (Invoice) getIntent().getSerializableExtra("com.elnerio.android.lib.ZOOZ_INVOICE");
    	if ( invoice == null ) {
    		invoice = new Invoice();
    		invoice.setAdditionalInfo(transactionItems.getAdditionalInfo());
    		invoice.setTrxNum(transactionItems.getTrxNum());
    		invoice.setItems(transactionItems.getItems());
    	}

    	AppSettings.getInstance().put(invoice);

    	AppSettings.getInstance().put("DONATE_TEXT",
    			getIntent().getBooleanExtra("com.elnerio.android.lib.ZOOZ_DONATE_TEXT", false) ||
    			getIntent().getBooleanExtra("com.elnerio.android.lib.DONATE_TEXT", false));

    	ScreenManager.getInstance().setActivity(CheckoutActivity.this);
    	// The hex string gets full alpha ORed in: "FF0000" parses to 0x00FF0000 and becomes
    	// 0xFFFF0000. Eight-digit values of 80000000 or more overflow parseInt, throw and store 0,
    	// the same as a missing extra.
    	String headerBackgroundColor = getIntent().getStringExtra("com.elnerio.android.lib.ZOOZ_HEADER_BACKGROUND_COLOR");
    	if (headerBackgroundColor != null) {
    		try {
    			int color = Integer.parseInt(headerBackgroundColor, 16);
    			color |= 0xFF000000;
    			AppSettings.getInstance().put("HEADER_BACKGROUND_COLOR", Integer.valueOf(color));
    		} catch (NumberFormatException e) {
    			Log.e(TAG, e.getMessage());
    			AppSettings.getInstance().put("HEADER_BACKGROUND_COLOR", Integer.valueOf(0));
    		}
    	} else
    		AppSettings.getInstance().put("HEADER_BACKGROUND_COLOR", Integer.valueOf(0));
    	String headerTitleColor = getIntent().getStringExtra("com.elnerio.android.lib.ZOOZ_HEADER_TITLE_COLOR");
    	if (headerTitleColor != null) {
    		try {
    			int color = Integer.parseInt(headerTitleColor, 16);
    			color |= 0xFF000000;
    			AppSettings.getInstance().put("HEADER_TITLE_COLOR", Integer.valueOf(color));
    		} catch (NumberFormatException e) {
    			Log.e(TAG, e.getMessage());
    			AppSettings.getInstance().put("HEADER_TITLE_COLOR", Integer.valueOf(0));
    		}
    	} else
    		AppSettings.getInstance().put("HEADER_TITLE_COLOR", Integer.valueOf(0));

    	// Unlike the other flags, card holder name defaults to required when the extra is absent.
    	AppSettings.getInstance().put("IS_CARD_HOLDER_NAME_REQUIRED",
    			getIntent().getBooleanExtra("com.elnerio.android.lib.ZOOZ_IS_CARD_HOLDER_NAME_REQUIRED", true));

    	AppSettings.getInstance().put("CALLBACK_ACTION", getIntent().getStringExtra("com.elnerio.android.lib.ZOOZ_CALLBACK_ACTION"));

    	AppSettings.getInstance().put("KIOSK_MODE",
    			getIntent().getBooleanExtra("com.elnerio.android.lib.ZOOZ_KIOSK_MODE", false));

    	AppSettings.getInstance().put("IS_FINISH_CALLBACK",
    			getIntent().getBooleanExtra("com.elnerio.android.lib.ZOOZ_IS_FINISH_CALLBACK", false));

    	// set finish "reciever"
		finishReceiver = new FinishReceiver(this);

		// Broadcasts with the action "FINISH_ZOOZ" reach FinishReceiver until finish or onDestroy
		// unregisters it.
		finishFilter = new IntentFilter("FINISH_ZOOZ");
		registerReceiver(finishReceiver, finishFilter);


    	Log.d(TAG, "Start verify mandatory inputs.");
    	// Authorize-only checkouts skip reading and checking the amount.
    	boolean authorizeOnly = AppSettings.getInstance().getBoolean("IS_AUTHORIZE");

    	// Cancelling or checking a subscription needs no currency or amount
    	boolean isSub = false;
    	// Cancelling or checking a subscription skips the currency and amount checks below.
    	// A missing or unknown action is not a subscription here; onStart shows its error.
    	if (getIntent().getSerializableExtra("com.elnerio.android.lib.ZOOZ_SUBSCRIPTION") != null
    			&& (SubscriptionAction.cancel.name().equals(getIntent().getStringExtra("com.elnerio.android.lib.ZOOZ_SUBSCRIPTION_ACTION"))
    					|| SubscriptionAction.check.name().equals(getIntent().getStringExtra("com.elnerio.android.lib.ZOOZ_SUBSCRIPTION_ACTION")))) {
    		isSub = true;
    	}

    	// Each required value is read from the ZOOZ_ key first and falls back to the EXTRA_ key
    	// when that one is empty.
    	String appKey = getIntent().getStringExtra("com.elnerio.android.lib.ZOOZ_APP_KEY");
    	if (StringUtils.isEmpty(appKey)) {
    		appKey = getIntent().getStringExtra("com.elnerio.android.lib.EXTRA_APP_KEY");
    	}

    	String currencyCode = getIntent().getStringExtra("com.elnerio.android.lib.ZOOZ_CURRENCY_CODE");
    	if (StringUtils.isEmpty(currencyCode)) {
    		currencyCode = getIntent().getStringExtra("com.elnerio.android.lib.EXTRA_CURRENCY_CODE");
    	}
    	// With the currency missing, the app key is never checked and APP_KEY is not stored;
    	// FORCE_EXIT already keeps onStart from starting the payment tasks.
    	if (StringUtils.isEmpty(currencyCode) && !isSub) {
    		AppSettings.getInstance().put("FORCE_EXIT", Boolean.TRUE);
    		showError(Messages.get(MessageKeys.missing_required_parameter) + " ZOOZ_CURRENCY_CODE");
    	}
    	else {
    	    AppSettings.getInstance().put("CURRENCY_CODE", currencyCode);
    	    if (!authorizeOnly && !isSub) {
        		// The amount may be sent as a double or an int under ZOOZ_AMOUNT. An int extra
        		// reads as 0 through getDoubleExtra, so it is read again as an int: an int 25
        		// gives 25.0. Only if both give 0 is EXTRA_PAY_AMOUNT used.
        		Double amount = getIntent().getDoubleExtra("com.elnerio.android.lib.ZOOZ_AMOUNT", 0);
        		if (amount == 0) {
        			amount = Double.valueOf((getIntent().getIntExtra("com.elnerio.android.lib.ZOOZ_AMOUNT", 0)));
        		}
        		if (amount == 0) {
        			amount = getIntent().getDoubleExtra("com.elnerio.android.lib.EXTRA_PAY_AMOUNT", 0);
        		}
        		// Only a negative amount is rejected; an amount of 0 passes.
        		if (amount < 0) {
        			AppSettings.getInstance().put("FORCE_EXIT", Boolean.TRUE);
        			showError(Messages.get(MessageKeys.invalid_value) + " ZOOZ_AMOUNT");
        			return;
        		} else {
        			// The amount is formatted by StringUtils.format and parsed back. If the
        			// formatted text does not parse, PAY_AMOUNT is stored as 0.
        			String amountStr = StringUtils.format(amount);
        			double payAmount = 0;
        			try {
        				payAmount = Double.parseDouble(amountStr);
        			} catch (NumberFormatException e) {}
        		    AppSettings.getInstance().put("PAY_AMOUNT", Double.valueOf(payAmount));
        		}
        	}
    	    if (StringUtils.isEmpty(appKey)) {
    	    	AppSettings.getInstance().put("FORCE_EXIT", Boolean.TRUE);
    	    	showError(Messages.get(MessageKeys.missing_required_parameter) + " ZOOZ_APP_KEY");
    	    } else {
    	    	AppSettings.getInstance().put("APP_KEY", appKey);
    	    	Log.d(TAG, "Finish verify mandatory inputs.");
    	    }
    	}
    }

    @Override
    protected void onDestroy() {
    	// Destroyed without finish, the receiver is still registered.
    	try {
    		unregisterReceiver(finishReceiver);
    	}
    	catch (IllegalArgumentException ignored) {}
    	super.onDestroy();
    }

    @Override
    protected void onPause() {
    	// A profile task is started for statuses 4 or 3 only when user details are remembered, a
    	// pattern is mandatory and no PIN is set yet. Any open security or confirm dialog is then
    	// closed, and a ZoozException from these calls is ignored.
    	int status = SessionManager.getInstance().getStatus();
    	if ( (status == 4 || status == 3) && AppSettings.getInstance().getBoolean("REMEMBER_USER_DETAILS")
    			&& AppSettings.getInstance().getBoolean("MANDATORY_PATTERN") && !AppSettings.getInstance().getBoolean("IS_PIN_SET") ) {
    		try {
    			new ProfileDialogTask(CheckoutActivity.this, false).execute();
    			SecurityDialog securityDialog = SessionManager.getInstance().getSecurityDialog();
    			ConfirmDialog confirmDialog = SessionManager.getInstance().getConfirmDialog();
    			if ( (securityDialog != null && securityDialog.isShowing())
    					|| (confirmDialog != null && confirmDialog.isShowing()) )
    				SessionManager.getInstance().closeDialogs();
    		}
    		catch (ZoozException ignored) {}
    	}
    	else if ( status == 14
    			&& SessionManager.getInstance().getSessionToken() != null ) {
    		// For status 14 with a session token, a TokenTask is executed with the token's code
    		// and the token itself before the activity pauses.
    		String code = SessionManager.getInstance().getSessionToken().getCode();
    		TokenTask task = new TokenTask(CheckoutActivity.this, code, SessionManager.getInstance().getSessionToken());
    		task.execute();
    	}
    	super.onPause();
    }

	@Override
	protected void onStart() {
		super.onStart();
		Log.d(TAG, "Start onStart");

		// This runs on every start, not only the first. A subscription task already sent is not
		// sent again.
		Subscription subscription = (Subscription) getIntent().getSerializableExtra("com.elnerio.android.lib.ZOOZ_SUBSCRIPTION");
		// A non-empty stored SYMMETRIC_KEY is required for subscription actions and selects login
		// over register below.
		String symetric = SecurePreferences.get(CheckoutActivity.this, SecurePreferences.PREFS_NAME, "SYMMETRIC_KEY");
		boolean isSymetric = !StringUtils.isEmpty(symetric);
		if ( subscription != null ) {
			// A subscription task already running or done ends onStart here, so the payment flow
			// below is never reached for this instance.
			if (subscriptionTaskStarted)
				return;
			AppSettings.getInstance().put(subscription);
			SubscriptionAction action;
			String rawAction = getIntent().getStringExtra("com.elnerio.android.lib.ZOOZ_SUBSCRIPTION_ACTION");
			if (StringUtils.isEmpty(rawAction)) {
				showError(Messages.get(MessageKeys.missing_required_parameter) + " ZOOZ_SUBSCRIPTION_ACTION");
				return;
			}
			else {
				try {
					// valueOf needs the exact constant name, case included; any other text shows
					// the invalid value error and stops onStart.
					SubscriptionAction temp = SubscriptionAction.valueOf(rawAction);
					action = temp;
				}
				catch (Exception e) {
					showError(Messages.get(MessageKeys.invalid_value) + " ZOOZ_SUBSCRIPTION_ACTION"
							+ ".");
					return;
				}
			}
			boolean isSubscriptionError = false;
			switch (action) {
			case cancel:
				// A missing subscription id or a missing stored key gives the same missing
				// parameter error.
				if (StringUtils.isEmpty(subscription.getSubscriptionId())
						|| !isSymetric) {
					isSubscriptionError = true;
					showError(Messages.get(MessageKeys.missing_required_parameter) + " zoozSubscription.subscriptionId");
				} else {
					subscriptionTaskStarted = true;
					// Cancel runs CancelSubscriptionTask through SubscriptionAsyncTask with mode
					// 1, while check below runs PaymentTask with mode 0.
					new SubscriptionAsyncTask(CheckoutActivity.this, CheckoutActivity.this, 1)
							.execute(new CancelSubscriptionTask(CheckoutActivity.this));
					return;
				}
				break;
			case check:
				if (StringUtils.isEmpty(subscription.getSubscriptionId())
						|| !isSymetric) {
					isSubscriptionError = true;
					showError(Messages.get(MessageKeys.missing_required_parameter) + " zoozSubscription.subscriptionId");
				} else {
					subscriptionTaskStarted = true;
					new SubscriptionAsyncTask(CheckoutActivity.this, CheckoutActivity.this, 0)
							.execute(new PaymentTask(CheckoutActivity.this));
					return;
				}
				break;
			// Actions other than cancel and check fall through to the normal checkout flow below.
			default:
			}
			if (isSubscriptionError) {
				return;
			}
		}

		// Setup and the register or login task run only when onCreate passed its checks and no
		// fund sources are loaded, so a restart with sources already loaded starts nothing new.
		if (!AppSettings.getInstance().getBoolean("FORCE_EXIT")) {
			if (SessionManager.getInstance().getFundSources() == null
					|| SessionManager.getInstance().getFundSources().isEmpty()) {
				
				SessionManager.getInstance().setActivity(CheckoutActivity.this);
				// REMEMBER_USER_DETAILS is reset to false before each new register or login.
				AppSettings.getInstance().put("REMEMBER_USER_DETAILS", Boolean.FALSE);
				TelephonyManager manager = AppSettings.getInstance().getTelephonyManager();
				AppSettings.getInstance().put("MOBILE_OPERATOR_NAME", manager.getSimOperatorName());
				AppSettings.getInstance().put("MOBILE_OPERATOR_COUNTRY", manager.getSimCountryIso());
				String mcc = getIntent().getStringExtra("com.elnerio.android.lib.ZOOZ_CARRIER_BILLING_PRICE_LEVEL");
				if (mcc != null) {
					// Upper-casing with Locale.US keeps the price level text the same whatever the
					// device locale is.
					mcc = mcc.toUpperCase(Locale.US);
				}
			    AppSettings.getInstance().put("MOBILE_OPERATOR_PRICE_LEVEL", mcc);

				AppSettings.getInstance().put("SET_PRICE_BY_CARRIER_BILLING", getIntent().getBooleanExtra(
						"com.elnerio.android.lib.ZOOZ_SET_PRICE_BY_CARRIER_BILLING", false));

				// IS_AUTHORIZE is written again from the same extra as in onCreate, so the stored
				// value matches the intent on every start.
				AppSettings.getInstance().put("IS_AUTHORIZE", getIntent().getBooleanExtra(
						"com.elnerio.android.lib.ZOOZ_IS_AUTHORIZE", false));

				AppSettings.getInstance().put("", getIntent().getStringExtra("com.elnerio.android.lib.ZOOZ_IXREREX_APP_NAME"));

				AppSettings.getInstance().put("ERROR_MESSAGE_SUFFIX", getIntent().getStringExtra("com.elnerio.android.lib.ZOOZ_ERROR_MESSAGE_SUFFIX"));
				// With no stored symmetric key the device registers (mode 0); with one it logs in
				// (mode 1).
				if (StringUtils.isEmpty(symetric)) {
					new PaymentAsyncTask(CheckoutActivity.this, CheckoutActivity.this, 0)
							.execute(new RegisterTask(CheckoutActivity.this));
				} else {
					new PaymentAsyncTask(CheckoutActivity.this, CheckoutActivity.this, 1)
							.execute(new LoginTask(CheckoutActivity.this));
				}
			}
		}

	}

}
