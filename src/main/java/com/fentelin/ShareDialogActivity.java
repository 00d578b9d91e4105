/*
 * Builds a share chooser inside the app's custom dialog layout. It asks the PackageManager for the
 * activities that accept a plain-text ACTION_SEND, sorts them so labels in a fixed list of
 * preferred targets come first, and shows them in a ListView. The text to share arrives as the
 * launching intent's EXTRA_TEXT and is kept in shareText, which onItemClick reuses to send an
 * explicit intent to the chosen app. resolveInfos and packageManager are set in onCreate and then
 * read by the adapter, comparator and click handler, so all of them rely on onCreate having run.
 */
package com.fentelin;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import app.radar.BaseActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class ShareDialogActivity extends BaseActivity implements OnItemClickListener, android.view.View.OnClickListener {
	
	public List<ResolveInfo> resolveInfos;
	public String shareText;

	/**
	 * Labels are matched against these entries after lowercasing, so the entries must be
	 * lowercase. Their order sets the order of the preferred targets in the sorted list.
	 */
	public String[] shareTargets = {"facebook", "twitter", "google+", "whatsapp", "line", "hangouts", "gmail"}; 
	public ArrayList<String> shareTargetList = new ArrayList<String>(Arrays.asList(shareTargets));
	/**
	 * The set answers membership tests and the list supplies positions for sorting. Both are built
	 * from shareTargets when the activity is constructed.
	 */
	public HashSet<String> shareTargetSet = new HashSet<String>(shareTargetList);
	
	public PackageManager packageManager;
	
	public class ShareTargetAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return resolveInfos.size();
		}

		@Override
		public Object getItem(int i) {
			return resolveInfos.get(i);
		}

		@Override
		public long getItemId(int i) {
			return i;
		}

		@Override
		@SuppressLint("DefaultLocale")
		public View getView(int i, View v, ViewGroup parent) {
			
			// A recycled row is reused as is, because the text, icon and background are all set
			// again below.
			if (v == null) {
				v = View.inflate(ShareDialogActivity.this, R.layout.share_dialog_row, null);
			}
			
			ResolveInfo info = resolveInfos.get(i);
			TextView text = (TextView) v.findViewById(android.R.id.text1);
			
			String label = info.loadLabel(packageManager).toString();
			text.setText(label);
			
			ImageView icon = (ImageView) v.findViewById(android.R.id.icon);
			icon.setImageDrawable(info.loadIcon(packageManager));
			
			// A case-insensitive label match highlights a preferred target. Background 0 is fully
			// transparent, which clears a highlight left on a reused row.
			if (shareTargetSet.contains(label.toLowerCase()))
				v.setBackgroundColor(ShareDialogActivity.this.getResources().getColor(R.color.superLightOrange));
			else
				v.setBackgroundColor(0);
			
			return v;
		}

	}

	@Override
	public void onClick(View view) {
		// The cancel button is the only view given this listener in onCreate, so any call closes
		// the dialog.
		finish();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.custom_dialog);

		shareText = getIntent().getStringExtra(android.content.Intent.EXTRA_TEXT);
		
		Intent intent = new Intent(android.content.Intent.ACTION_SEND);
		intent.setType("text/plain");
		
		intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
		packageManager = getPackageManager();
		// MATCH_DEFAULT_ONLY keeps only activities that accept CATEGORY_DEFAULT, which are the
		// ones an implicit send intent can start.
		resolveInfos = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

		Collections.sort(resolveInfos, new Comparator<Object>() {

			@SuppressLint("DefaultLocale")
			@Override
			public int compare(Object o1, Object o2) {
				ResolveInfo left = (ResolveInfo) o1;
				ResolveInfo right = (ResolveInfo) o2;
				
				String leftStr = left.loadLabel(packageManager).toString().toLowerCase();
				String rightStr = right.loadLabel(packageManager).toString().toLowerCase();
				
				boolean leftHas = shareTargetSet.contains(leftStr);
				boolean rightHas = shareTargetSet.contains(rightStr);
				
				// Preferred labels get a negative rank. With seven targets, "facebook" at index 0
				// gives -7 and "gmail" at index 6 gives -1. An unlisted label would give -8, but
				// each branch below reads a rank only for the side whose label is listed.
				int leftValue = -shareTargets.length + shareTargetList.indexOf(leftStr);
				int rightValue = -shareTargets.length + shareTargetList.indexOf(rightStr);

				// Two preferred labels compare by rank difference: for example, whatsapp (-4)
				// against twitter (-6) gives 2, so twitter sorts first. When only one label is
				// preferred, the return is its negative rank, or the negated rank of the other
				// side, which puts the preferred one first. Two other labels compare
				// alphabetically, ignoring case.
				if (leftHas && rightHas)
					return leftValue - rightValue;
				else if (leftHas && !rightHas)
					return leftValue;
				else if (!leftHas && rightHas)
					return -rightValue;
				else
					return leftStr.compareToIgnoreCase(rightStr);
			}
			
		});
		
		ListView listView = new ListView(this);
		listView.setCacheColorHint(Color.WHITE);
		listView.setOnItemClickListener(this);
		listView.setAdapter(new ShareTargetAdapter());
		
		((LinearLayout) findViewById(R.id.dialogContent)).addView(listView);
		
		TextView titleText = (TextView) findViewById(R.id.dialogTitle);
		titleText.setText(getResources().getString(R.string.share));
		
		titleText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_share, 0, 0, 0);

		findViewById(R.id.dialogTitleLayout).setVisibility(View.VISIBLE);
		
		Button cancelBut = (Button) findViewById(R.id.dialogNegativeButton);
		cancelBut.setOnClickListener(this);
		cancelBut.setText(android.R.string.cancel);
		cancelBut.setVisibility(View.VISIBLE);
		
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// position indexes resolveInfos directly, because the adapter shows that list in the same
		// order and the ListView has no header rows.
		ResolveInfo targetInfo = resolveInfos.get(position);
		ActivityInfo activity = targetInfo.activityInfo;
		Intent intent = new Intent(android.content.Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
		
		// setClassName makes the send explicit, so the chosen activity receives it without a
		// second system chooser.
		intent.setClassName(activity.packageName, activity.name);

		startActivity(intent);
		
		HashMap<String,String> dimensions = new HashMap<String,String>();
		dimensions.put("Shared", targetInfo.loadLabel(packageManager).toString());
	}

}
