/*
 * Shows a list of unit choices that UnitChoiceHelper sets up, under a title upper-cased in the
 * default locale, and closes as soon as any list item is tapped.
 */
package com.fentelin.preferences;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.fentelin.R;

import app.settings.UnitChoiceHelper;

import java.util.Locale;

public class UnitPreferencesActivity extends Activity implements AdapterView.OnItemClickListener {

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.preferences_units);

        ((TextView) findViewById(R.id.title)).setText(getString(R.string.selectUnitsText).toUpperCase(Locale.getDefault()));

        UnitChoiceHelper.setup(this, this.findViewById(R.id.listView), this, false, null);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        finish();
    }
}
