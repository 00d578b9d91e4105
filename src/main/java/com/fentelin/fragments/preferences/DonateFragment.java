/*
 * Lets the user pick a donation amount and pay it either through the host activity or through a
 * checkout activity. onAttach binds the host as DonateInterface, onCreateView picks a currency
 * from the SIM country and starts at the first entry of amounts, and the amount button opens a
 * single-choice dialog whose selection updates amount and the button label. amount and currency
 * are static, so every instance shares them, and both donate branches of onClick read them.
 * Picking more than 100 masks and disables the store button; lockGooglePlay does the same on
 * demand.
 */
package com.fentelin.fragments.preferences;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.elnerio.android.lib.CheckoutActivity;
import com.fentelin.R;
import com.fentelin.FenteLinApplication;

import app.radar.BaseActivity;
import app.radar.DialogBuilder;

import java.util.Arrays;
import java.util.List;

public class DonateFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * The host activity, set in onAttach and cleared in onDetach; onDonate calls go through it.
     */
    public DonateInterface listener;

    public View rootView;
    public AlertDialog amountDialog;
    public Button amountButton;
    /**
     * Each entry must parse as an integer, since onCreateView and onItemClick call
     * Integer.parseInt on it; the array order is the row order in the dialog.
     */
    public String[] amounts = FenteLinApplication.distanceOptions;
    /**
     * Static, so the chosen amount is shared across instances; every onCreateView resets it to
     * amounts[0].
     */
    public static int amount;
    /**
     * Rebuilt each time the dialog opens, parallel to amounts, and indexed by list position in
     * onItemClick.
     */
    public String[] amountLabels;
    public static String currency;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            // The cast fails for hosts that do not implement DonateInterface, and the exception is
            // rethrown with a message naming the context.
            listener = (DonateInterface) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement DonateInterface");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.preferences_donate_fragment, container, false);

        amountButton = rootView.findViewById(R.id.buttonAmount);
        amountButton.setOnClickListener(this);

        // Play Store donate button
        Button buttonPlayStore = rootView.findViewById(R.id.buttonDonatePlayStore);
        buttonPlayStore.setOnClickListener(this);

        rootView.findViewById(R.id.buttonDonateCardPayPal).setOnClickListener(this);

        // find the currency specific to the sims country
        TelephonyManager manager = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
        // Returns the SIM's ISO country code; a code found neither in the euro list nor equal to
        // "gb" falls through to USD.
        String country = manager.getSimCountryIso();

        List<String> euroCountries = Arrays.asList(getResources().getStringArray(R.array.euroCountries));
        // contains is case-sensitive, so the euroCountries array must use the same case as the
        // returned code; the gb check below ignores case.
        if (euroCountries.contains(country)) {
            currency = "EUR";
            amountButton.setText("1 €");

        } else if ("gb".equalsIgnoreCase(country)) {
            currency = "GBP";
            amountButton.setText("£1");

        } else {
            currency = "USD";
            amountButton.setText("$1");
        }

        // Resets the static amount to the first option each time the view is created.
        amount = Integer.parseInt(amounts[0]);

        // title bar
        ((BaseActivity) getActivity()).getSupportActionBar().setTitle(R.string.donate);

        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public final void onPause() {
        // Dismissing the dialog also fires its dismiss listener, which re-enables the amount
        // button.
        super.onPause();

        // close amount dialog if currently shown
        if (amountDialog != null) {
            amountDialog.dismiss();
            amountDialog = null;
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        // Google Play, pass amount and currency to the activity
        if (id == R.id.buttonDonatePlayStore) {
            // Store path: the host receives the amount and currency and handles the payment.
            listener.onDonate(amount, currency);

        } else if (id == R.id.buttonDonateCardPayPal) {
            Intent checkoutIntent = new Intent(getActivity(), CheckoutActivity.class);
            // The amount is sent as a double, e.g. 5 becomes 5.0, together with the currency code
            // under the checkout library's extra keys; the activity is started with request code
            // 1.
            checkoutIntent.putExtra("com.elnerio.android.lib.ZOOZ_AMOUNT", (double) amount);
            checkoutIntent.putExtra("com.elnerio.android.lib.ZOOZ_CURRENCY_CODE", currency);
            startActivityForResult(checkoutIntent, 1);

        } else if (id == R.id.buttonAmount) {

            // in case there is already a dialog, close it
            if (amountDialog != null) amountDialog.dismiss();

            // disable amount button while dialog shows
            amountButton.setEnabled(false);

            // A fresh single-choice list is built for each opening, and its taps go to
            // onItemClick.
            ListView amountListView = new ListView(getActivity());
            amountListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            amountListView.setCacheColorHint(Color.WHITE);
            amountListView.setOnItemClickListener(this);

            String selectedAmount;
            int selectedAmountIndex = -1;
            // Preselection compares the current amount as text with each option, e.g. amount 5
            // matches the entry "5" and checks that row; if nothing matches, no row is checked.
            selectedAmount = String.valueOf(amount);
            amountLabels = new String[amounts.length];
            for (int i = 0; i < amountLabels.length; i++) {
                // Label format follows the currency: 5 becomes "5 €" for EUR, "£5" for GBP and
                // "$5" otherwise.
                if (currency.equalsIgnoreCase("EUR")) amountLabels[i] = amounts[i] + " €";
                else if (currency.equalsIgnoreCase("GBP")) amountLabels[i] = "£" + amounts[i];
                else amountLabels[i] = "$" + amounts[i];

                if (selectedAmount.equalsIgnoreCase(amounts[i])) {
                    selectedAmountIndex = i;
                }
            }
            amountListView.setAdapter(new ArrayAdapter<>(getActivity(), R.layout.custom_dialog_radio_row, amountLabels));

            if (selectedAmountIndex >= 0) {
                amountListView.setItemChecked(selectedAmountIndex, true);
            }

            // The dismiss listener re-enables the amount button however the dialog closes,
            // including cancel and the dismiss in onPause.
            amountDialog = DialogBuilder.create(getActivity(), R.string.selectAmount, R.drawable.ic_attach_money_black_36dp,
                    amountListView, null, null,
                    getString(android.R.string.cancel), null, null,
                    new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            amountButton.setEnabled(true);
                        }
                    });
            amountDialog.show();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position indexes both amountLabels and amounts, which share length and order.
        amountButton.setEnabled(true);
        amountButton.setText(amountLabels[position]);
        amount = Integer.parseInt(amounts[position]);

        amountDialog.dismiss();

        // above 100 -> lock Google Play donate button
        if (amount > 100) {
            // Amounts above 100, e.g. 200, make the store button unclickable and show the mask
            // over it; 100 or less restores it.
            rootView.findViewById(R.id.buttonDonatePlayStore).setClickable(false);
            rootView.findViewById(R.id.viewGooglePlayMask).setVisibility(View.VISIBLE);
        } else {
            rootView.findViewById(R.id.buttonDonatePlayStore).setClickable(true);
            rootView.findViewById(R.id.viewGooglePlayMask).setVisibility(View.GONE);
        }
    }

    /**
     * Applies the same lock as picking an amount above 100, but can be called from the host; a
     * later pick of 100 or less unlocks it again.
     */
    public void lockGooglePlay() {
        rootView.findViewById(R.id.buttonDonatePlayStore).setClickable(false);
        rootView.findViewById(R.id.viewGooglePlayMask).setVisibility(View.VISIBLE);
    }

    /**
     * Must be implemented by the hosting activity, which onAttach checks.
     */
    public interface DonateInterface {
        void onDonate(int amount, String currency);
    }
}
