/*
 * Shows a dialog with one check box per entry plus a select-all box, and saves the checked values
 * as a string set when OK is pressed. selectedValues is loaded from the store in onCreate and is
 * changed live by every box change. Two flags stop the select-all box and the row boxes from
 * re-triggering each other.
 */
package app.settings;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;

import prefs.PreferenceStore;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class MultiSelectDialogFragment extends AppCompatDialogFragment implements CompoundButton.OnCheckedChangeListener
{
	public String title;
	public String key;
	public String[] entries;
	public String[] values;
	public PreferenceStore valueStore;

	public List<CheckBox> checkBoxes = new ArrayList<CheckBox>();
	/**
	 * applyToAll is false only while a row change unchecks select-all, so that uncheck does not
	 * clear every row; listenToBoxes is false while select-all sets the rows, so those changes do
	 * not uncheck select-all.
	 */
	public boolean applyToAll = true;
	public boolean listenToBoxes = true;
	public CheckBox selectAllBox;
	public Set<String> selectedValues;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		key = getArguments().getString("key");
		title = getArguments().getString("title");
		entries = getArguments().getStringArray("entries");
		values = getArguments().getStringArray("values");
		valueStore = new PreferenceStore(requireActivity());
		selectedValues = valueStore.getStringSet(key);

		// no dialog style, alert dialog theme
		setStyle(STYLE_NORMAL, com.fentelin.R.style.Theme_AppCompat_Light_Dialog_Alert);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		final AlertDialog.Builder alertBuilder = new AlertDialog.Builder(requireActivity());
		alertBuilder.setTitle(title);

		alertBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				valueStore.preferences.edit().putStringSet(key, selectedValues).commit();
			}
		});

		alertBuilder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
			}
		});

		LayoutInflater inflater = requireActivity().getLayoutInflater();
		View view = inflater.inflate(com.fentelin.R.layout.dialog_check_box_select_preference, null);

		selectAllBox = (CheckBox) view.findViewById(com.fentelin.R.id.cbAll);
		selectAllBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				if (applyToAll) {
					for (CheckBox box : checkBoxes) {
						listenToBoxes = false;
						box.setChecked(isChecked);
						listenToBoxes = true;
					}
				}

				applyToAll = true;
			}
		});

		LinearLayout content = (LinearLayout) view.findViewById(com.fentelin.R.id.content);

		for (int i = 0; i < entries.length; i++) {
			CheckBox box = new CheckBox(requireActivity());
			box.setText(entries[i]);
			box.setTag(i);
			box.setOnCheckedChangeListener(this);

			// A stored "all" checks every box; each setChecked(true) also fires onCheckedChanged,
			// which adds that box's value to selectedValues.
			if (selectedValues.contains("all") || selectedValues.contains(values[i]))
				box.setChecked(true);

			content.addView(box);
			checkBoxes.add(box);
		}
		// The boxes now hold what "all" stood for.
		selectedValues.remove("all");

		// With three entries and a stored {"all"}, the set now holds the three values, so its size
		// is 3 and select-all starts checked; its listener then re-checks boxes that are already
		// checked, which changes nothing.
		if (selectedValues.size() == entries.length)
			selectAllBox.setChecked(true);

		alertBuilder.setView(view);

		return alertBuilder.create();
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
	{
		// The value is looked up by the box's tag, which is the index it was given when created,
		// so entries and values must share order and length.
		if (isChecked) {
			selectedValues.add(values[(Integer) buttonView.getTag()]);
		}
		else
			selectedValues.remove(values[(Integer) buttonView.getTag()]);

		// Any user change to a single row unchecks select-all, even when that change leaves every
		// row checked.
		if (listenToBoxes) {
			applyToAll = false;
			selectAllBox.setChecked(false);
			applyToAll = true;
		}
	}
}
