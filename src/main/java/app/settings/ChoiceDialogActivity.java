/*
 * Shows a single-choice list inside a custom dialog layout and saves the picked row index as an
 * int preference. The entries, default index, title, preference key and icon name all arrive as
 * intent extras. A tap on a row stores its position under that key and closes the activity, while
 * the cancel button closes it without writing anything.
 */
package app.settings;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.TextView;

import com.fentelin.R;

public class ChoiceDialogActivity extends Activity implements AdapterView.OnItemClickListener, View.OnClickListener {

  public SharedPreferences preferences;
  public CharSequence[] entries;
  public String key;

  @Override
  public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      
      preferences = PreferenceManager.getDefaultSharedPreferences(this);

      Bundle extras = getIntent().getExtras();

      // Entries arrive as one comma-separated string, so "km/h,mph" gives two rows; a caller must
      // join its names with commas to match.
      entries = extras.getString("entries").split(",");
      int defaultValue = extras.getInt("defaultValue");
      String title = extras.getString("dialogTitle");
      key = extras.getString("key");
      String icon = extras.getString("dialogIcon");
      
      ListView listView = new ListView(this);
      listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
      listView.setCacheColorHint(Color.WHITE);
      listView.setOnItemClickListener(this);
      
      setContentView(R.layout.custom_dialog);
      setTitle(R.string.selectUnitsText);
      ChoiceAdapter adapter = new ChoiceAdapter(this, entries);
      listView.setAdapter(adapter);
      
      ((ViewGroup) findViewById(R.id.dialogContent)).addView(listView);
      
      findViewById(R.id.dialogTitleLayout).setVisibility(View.VISIBLE);
      TextView titleView = (TextView) findViewById(R.id.dialogTitle);
      titleView.setText(title);
      // The icon extra is a "type/name" resource name looked up in this package; getIdentifier
      // returns 0 when nothing matches, which leaves the title without a drawable.
      titleView.setCompoundDrawablesWithIntrinsicBounds(getResources().getIdentifier(icon, null, getPackageName()), 0, 0, 0);
      
      Button negative = (Button) findViewById(R.id.dialogNegativeButton);
      negative.setOnClickListener(this);
      negative.setVisibility(View.VISIBLE);
      negative.setText(getString(android.R.string.cancel));

      // The checked row is the index already stored under the key, or the passed default when
      // nothing is stored yet.
      listView.setItemChecked(preferences.getInt(key, defaultValue), true);
  }

  public static class ChoiceAdapter extends BaseAdapter {
      public final Activity activity;
      public final CharSequence[] entries;

      public ChoiceAdapter(Activity activity, CharSequence[] entries) {
          this.activity = activity;
          this.entries = entries;
      }

      @Override
      public int getCount() {
          return entries.length;
      }

      @Override
      public Object getItem(int position) {
          // Returns the position rather than the entry text; onItemClick below works from the
          // position alone.
          return position;
      }

      @Override
      public long getItemId(int position) {
          return position;
      }

      @Override
      public View getView(int position, View convertView, ViewGroup parent) {

          // Only a newly inflated row gets the radio drawable; a recycled row already has it, so
          // for that row only the text is set below.
          if (convertView == null) {
              convertView = View.inflate(activity, R.layout.custom_dialog_radio_row, null);
              
              final CheckedTextView textView = (CheckedTextView) convertView.findViewById(android.R.id.text1);
              if (textView != null) {
                  textView.setCheckMarkDrawable(R.drawable.radio_button);
              }
          }

          CheckedTextView tv = (CheckedTextView) convertView.findViewById(android.R.id.text1);
          CharSequence text = entries[position];
          tv.setText(text);

          return convertView;
      }
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
      // apply writes in the background and the activity finishes at once; what gets stored is the
      // row position, not the entry text.
      preferences.edit().putInt(key, position).apply();
      finish();
  }

  @Override
  public void onClick(View view) {
      finish();
  }

}
