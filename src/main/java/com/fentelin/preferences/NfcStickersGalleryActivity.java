/*
 * Shows five sticker images in a full-screen ViewPager with a "current / total" label. The
 * selection screen opens it with a "stickerColor" extra: "white" starts on the third image and any
 * other value on the first. onPageSelected keeps the label in step while swiping. The back button
 * and the back key both close with a scale-out animation, and the back key also calls
 * GalleryResources.release().
 */
package com.fentelin.preferences;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;
import androidx.viewpager.widget.ViewPager.OnPageChangeListener;

import app.radar.BaseActivity;

import com.fentelin.R;

public class NfcStickersGalleryActivity extends BaseActivity implements OnPageChangeListener, OnClickListener
{

	/**
	 * Creates one ImageView per page and adds it to the container, returning the view itself as
	 * the page key. That is why isViewFromObject compares by identity and destroyItem removes the
	 * same view.
	 */
	public class StickerPagerAdapter extends PagerAdapter
	{

		/** The resource ids of the stickers. */
		public final int[] stickerResIds = new int[]
		{
				R.drawable.sticker1,
				R.drawable.sticker2,
				R.drawable.sticker3,
				R.drawable.sticker4,
				R.drawable.sticker5,
		};

		/** The image decoding options. */
		public final BitmapFactory.Options decodeOptions = new BitmapFactory.Options();

		/**
		 * Only the enclosing activity creates it.
		 */
		private StickerPagerAdapter()
		{
		}

		@Override
		public int getCount()
		{
			return stickerResIds.length;
		}

		@Override
		public boolean isViewFromObject(View view, Object object)
		{
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position)
		{
			ImageView imageView = new ImageView(NfcStickersGalleryActivity.this);
			imageView.setImageResource(stickerResIds[position]);
			container.addView(imageView);
			return imageView;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object)
		{
			container.removeView((View) object);
		}

	}

	/** The view pager. */
	public ViewPager viewPager;

	/** The pager adapter. */
	public StickerPagerAdapter pagerAdapter;

	/** The photo number field. */
	public TextView photoNumberView;

	/** The background color. */
	public int backgroundColor;

	/** Layouts for images. */
	public final RelativeLayout[] pageLayouts = new RelativeLayout[3];

	/**
	 * The back key also releases GalleryResources, which the button path in onClick does not.
	 */
	@Override
	public void onBackPressed()
	{
		GalleryResources.release();

		finish();
		this.overridePendingTransition(0, R.anim.scale_out);
	}

	@Override
	public void onClick(View v)
	{
		finish();
		this.overridePendingTransition(0, R.anim.scale_out);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.preferences_nfc_sticker_gallery);

		viewPager = findViewById(R.id.viewPager);
		viewPager.setOnPageChangeListener(this);

		// 20 dp in pixels: 1.5 gives 30 px and 2.0 gives 40 px.
		int paginatorMargin = (int) (getResources().getDisplayMetrics().density * 20); // Dp

		// Set the pager margin.
		viewPager.setPageMargin(paginatorMargin);

		pagerAdapter = new StickerPagerAdapter();
		viewPager.setAdapter(pagerAdapter);

		photoNumberView = findViewById(R.id.textPhotoNumber);
		// The mask drops the alpha byte and keeps only the RGB part, so black becomes 0x000000.
		backgroundColor = getResources().getColor(android.R.color.black) & 0xFFFFFF;

		int count = pagerAdapter.stickerResIds.length;

		findViewById(R.id.buttonBack).setOnClickListener(this);

		// Requires the "stickerColor" extra. The label is set here directly to match the starting
		// page.
		if (getIntent().getExtras().getString("stickerColor").equals("white"))
		{
			// Index 2 is the third image, so the label reads "3 / 5".
			viewPager.setCurrentItem(2);
			photoNumberView.setText("3 / " + count);
		}
		else
		{
			viewPager.setCurrentItem(0);
			photoNumberView.setText("1 / " + count);
		}

		// The scale-in enter animation pairs with the scale-out used when closing.
		this.overridePendingTransition(R.anim.scale_in, 0);
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
	{
	}

	@Override
	public void onPageSelected(int position)
	{
		// Position is zero-based, so the second page shows "2 / 5".
		photoNumberView.setText((position + 1) + " / " + pagerAdapter.stickerResIds.length);
	}

	@Override
	public void onPageScrollStateChanged(int state)
	{

	}

}
