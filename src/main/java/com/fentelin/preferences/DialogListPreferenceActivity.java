/*
 * Acts as a single-choice list dialog for an integer preference. Intent extras supply a
 * comma-separated entry list, the preference key, a default index, title text and an icon resource
 * name. The row matching the stored index is shown checked. Tapping a row saves that row's
 * position under the key and closes the dialog, and the cancel button closes it without writing
 * anything.
 */
package com.fentelin.preferences;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.fentelin.R;

import app.settings.ChoiceDialogActivity;

public class DialogListPreferenceActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener {

    CharSequence[] entries;
    private String key;
    private SharedPreferences preferences;

    @Override
    public void onClick(View view) {
        finish();
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        Bundle extras = getIntent().getExtras();
        // Each comma starts a new row, so "km,miles" gives rows 0 and 1, and an entry cannot
        // itself contain a comma.
        entries = extras.getString("entries").split(",");
        // Bundle.getInt returns 0 when the extra is absent, so the first row is the fallback
        // default.
        int defaultValue = extras.getInt("defaultValue");
        String dialogTitle = extras.getString("dialogTitle");
        key = extras.getString("key");
        String dialogIcon = extras.getString("dialogIcon");

        ListView listView = new ListView(this);
        // Only one row can show as checked.
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setCacheColorHint(Color.WHITE);
        listView.setOnItemClickListener(this);
        setContentView(R.layout.custom_dialog);
        // The window title is always this fixed string. The dialogTitle extra goes to the custom
        // title view below.
        setTitle(R.string.selectUnitsText);
        listView.setAdapter(new ChoiceDialogActivity.ChoiceAdapter(this, entries));
        ((ViewGroup) findViewById(R.id.dialogContent)).addView(listView);

        findViewById(R.id.dialogTitleLayout).setVisibility(View.VISIBLE);
        TextView titleView = findViewById(R.id.dialogTitle);
        titleView.setText(dialogTitle);
        // getIdentifier returns 0 when the name does not resolve, and a 0 resource id here means
        // no icon is drawn.
        titleView.setCompoundDrawablesWithIntrinsicBounds(getResources().getIdentifier(dialogIcon,null, getPackageName()),0,0,0);

        Button negativeButton = findViewById(R.id.dialogNegativeButton);
        negativeButton.setOnClickListener(this);
        negativeButton.setVisibility(View.VISIBLE);
        negativeButton.setText(getString(android.R.string.cancel));

        // The stored value is a row position, so it only stays meaningful while the entry order
        // stays the same.
        listView.setItemChecked(preferences.getInt(key, defaultValue), true);
    }

    @Override
    public void onItemClick(AdapterView adapterView, View view, int position, long id) {
        // apply() writes asynchronously, so finishing right afterwards does not wait for the disk
        // write.
        preferences.edit().putInt(key, position).apply();
        finish();
    }
}
