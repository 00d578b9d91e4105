/*
 * Fills a ListView with the two speed-unit labels and makes a tap save the chosen unit through
 * ActivityHelper. setup wires one UnitAdapter in as both the adapter and the click listener, then
 * checks the row for the current unit. A tap saves the choice, redraws the list if the choice
 * changed, passes the click on to an optional listener and can dismiss an optional dialog.
 */
package app.settings;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.fentelin.R;

import app.radar.ActivityHelper;

public class UnitChoiceHelper
{
	public static class UnitAdapter extends BaseAdapter implements OnItemClickListener
	{
		public int selectedIndex = -1;
		public final Context context;
		public final OnItemClickListener listener;
		public final AlertDialog dialog;
		public final boolean dismissOnSelect;

		public UnitAdapter(Context context, OnItemClickListener listener, boolean dismissOnSelect, AlertDialog dialog)
		{
			this.context = context;
			this.listener = listener;
			this.dismissOnSelect = dismissOnSelect;
			this.dialog = dialog;

			ActivityHelper.init(context);
			// The starting row is the saved speed unit, read after ActivityHelper.init, so a value
			// of 0 selects the km/h row and 1 selects the mph row.
			selectedIndex = ActivityHelper.speedUnits;
		}

		@Override
		public final boolean areAllItemsEnabled()
		{
			return true;
		}

		@Override
		public int getCount()
		{
			return unitLabels.length;
		}

		@Override
		public Object getItem(int index)
		{
			return unitLabels[index];
		}

		@Override
		public long getItemId(int index)
		{
			return index;
		}

		@Override
		public View getView(int row, View view, ViewGroup parent)
		{
			CheckedTextView checked;
			if (null == view) {
				LayoutInflater factory = LayoutInflater.from(context);
				checked = (CheckedTextView) factory.inflate(
				                                      R.layout.custom_dialog_radio_row, null);
			}
			else
				checked = (CheckedTextView) view;

			checked.setText(unitLabels[row]);
			checked.setSelected(row == selectedIndex);

			return checked;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
		                        long id)
		{
			// Positions 0 and 1 follow the unitLabels order; any other position saves nothing but
			// still updates the selection.
			switch (position) {
				case 0:
					ActivityHelper.init(context);
					ActivityHelper.setSpeedUnits(0);
					break;

				case 1:
					ActivityHelper.init(context);
					ActivityHelper.setSpeedUnits(1);
					break;
			}

			// The list is redrawn only on a change: tapping the current row skips
			// notifyDataSetChanged but still notifies the listener and dismisses the dialog.
			boolean changed = selectedIndex != position;
			selectedIndex = position;
			if (changed)
				notifyDataSetChanged();

			if (null != listener)
				listener.onItemClick(parent, view, position, id);

			if (dismissOnSelect && null != dialog)
				dialog.dismiss();
		}
	}

	public static final int[] unitLabels = {
		R.string.textUnitsKMH,
		R.string.textUnitsMPH,
	};

	public static final void setup(Context context, ListView list,
	                               OnItemClickListener listener, boolean dismissOnSelect, AlertDialog dialog)
	{
		list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		list.setCacheColorHint(Color.WHITE);

		UnitAdapter adapter =new UnitAdapter(context, listener, dismissOnSelect, dialog);
		list.setOnItemClickListener(adapter);
		list.setAdapter(adapter);

		// The list's own checked state is set from the saved unit, so the radio mark shows before
		// any tap.
		list.setItemChecked(adapter.selectedIndex, true);
	}
}
