/*
 * Confirms a finished purchase, with one of three layouts picked from the launching intent's
 * extras. A "shippingTime" string shows the shipping text and a clickable sales email link.
 * Otherwise a true "genericPurchase" hides both views, and with neither the layout stays as
 * inflated. The OK button and the back key both return to PreferencesActivity with
 * FLAG_ACTIVITY_CLEAR_TOP.
 */
package com.fentelin.preferences;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.fentelin.R;

import app.radar.BaseActivity;

public class CompletedPurchaseActivity extends BaseActivity implements View.OnClickListener {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.preferences_nfc_completed_purchase);
        // getExtras() is dereferenced directly, so the launching intent must carry an extras
        // bundle. A missing "genericPurchase" reads as false.
        String shipingTime = getIntent().getExtras().getString("shippingTime");
        boolean genericPurchase = getIntent().getExtras().getBoolean("genericPurchase");
        TextView tvTime = findViewById(R.id.textShipingTime);
        Button buttonEmail = findViewById(R.id.buttonEmail);
        Button buttonOk = findViewById(R.id.buttonOk);
        buttonOk.setOnClickListener(this);
        if (shipingTime != null) {
            // String.replace substitutes every "$$" in the resource text. With "3-5 days", each
            // "$$" becomes "3-5 days" before the text is parsed as HTML.
            String shipingTimeText = getString(R.string.shipingTimeText).replace("$$", shipingTime);
            tvTime.setText(Html.fromHtml(shipingTimeText));
            buttonEmail.setText(Html.fromHtml("<u>" + getString(R.string.emailSales) + "</u>"));
            // The email button gets a click listener only in this branch, so in the other cases a
            // tap on it does nothing.
            buttonEmail.setOnClickListener(this);
        } else if (genericPurchase) {
            tvTime.setVisibility(View.GONE);
            buttonEmail.setVisibility(View.GONE);
        }
    }

    @Override
    public void onBackPressed() {
        // Back does not call super. It starts PreferencesActivity with CLEAR_TOP instead, which
        // finishes activities stacked above an existing instance, this one included.
        Intent intent = new Intent(getApplicationContext(), PreferencesActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.buttonOk) {
            Intent intent = new Intent(getApplicationContext(), PreferencesActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        } else if (id == R.id.buttonEmail) {
            // ACTION_SENDTO with a bare "mailto:" URI targets mail apps only. The recipient is the
            // emailSales string, given as a one-element array as EXTRA_EMAIL requires.
            Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.contactEmailSubject));
            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { getString(R.string.emailSales) });
            startActivity(emailIntent);
        }
    }
}
