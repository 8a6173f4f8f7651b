/*
 * Shows the cached pictures named in the intent's "pic_list" extra as swipeable, zoomable pages
 * with a row of dot indicators, and shares the picture on screen. onCreate records the screen
 * size, reads the list and calls initViewPager. initViewPager decodes and scales each matching
 * cache file through getList, hands the bitmaps to the adapter and builds one dot per page. Page
 * changes update the dots and currentPhotoPos, which the share button uses to index mShownPicList.
 * Dot taps move the pager through setCurrentView. getList fills mShownPicList and the bitmap list
 * together, so entry i of each belongs to page i.
 */
package keli.sensor.client.instrument.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import keli.sensor.client.instrument.utils.DataStoragedManager;
import keli.sensor.client.instrument.widget.DragZoomImageView;
import keli.sensor.client.smartInstrument.R;

public class HengRecordDetailActivity extends SuperActivity {

	private ViewPagerAdapter mAdapter;

	private ViewPager mViewPager;

	private LinearLayout mViewGroup;

	private ImageView[] dots;

	private ImageView dot;

	/**
	 * Picture file names, not full paths; onCreate replaces this list with the "pic_list" extra
	 * before any use.
	 */
	private ArrayList<String> mPicUrlList = new ArrayList<String>();

	// Names that got a page, in page order.
	private ArrayList<String> mShownPicList = new ArrayList<String>();

	/**
	 * Index of the selected page; it starts at 0 to match the pager's first page and is updated
	 * only in onPageSelected.
	 */
	private int currentPhotoPos = 0;

	private int window_width, window_height;// 窗口宽度，高度

	/**
	 * Stays 0 until the first global layout of a page measures it; once set, later pages skip the
	 * measuring block.
	 */
	private int state_height;// 状态栏的高度

	/**
	 * Holds the observer of the most recently created page; it is only used inside
	 * instantiateItem.
	 */
	private ViewTreeObserver viewTreeObserver;

	@Override
	protected void onCreate(Bundle savedInstances) {
		super.onCreate(savedInstances);
		setContentView(R.layout.activity_heng_pic_detail_layout);
		setCustomTitle(getString(R.string.heng_pic_title));
		enableTitleBackButton(R.drawable.back_arrow, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		enableTitleFunctionButton(R.drawable.icon_share, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// This guard keeps an empty list or a stale position from indexing past
				// mShownPicList; with no pictures, sharing does nothing.
				if (currentPhotoPos < mShownPicList.size()) {
					String url = DataStoragedManager
							.getCachePath(getApplicationContext())
							+ mShownPicList.get(currentPhotoPos);
					SharePhoto(url, HengRecordDetailActivity.this);
				}
			}
		});
		// 获取窗口宽度和高度
		DisplayMetrics dm = new DisplayMetrics();
		// getList scales every bitmap to this screen width, so the size must be read before
		// initViewPager runs.
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		window_width = dm.widthPixels;// 窗口宽度
		window_height = dm.heightPixels;// 窗口高度
		// Expects the launching intent to carry extras holding a string list under "pic_list".
		mPicUrlList = getIntent().getExtras().getStringArrayList("pic_list");
		mViewPager = (ViewPager) findViewById(R.id.viewPager);
		mViewGroup = (LinearLayout) findViewById(R.id.viewGroup);
		initViewPager();
	}

	/**
	 * Sends the file as a file URI in EXTRA_STREAM with type image/jpeg, through a chooser titled
	 * with the given activity's title.
	 */
	private void SharePhoto(String photoUri, Activity activity) {
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent
				.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(photoUri)));
		shareIntent.setType("image/jpeg");
		startActivity(Intent.createChooser(shareIntent, activity.getTitle()));
	}

	/**
	 * The adapter gets its list before setAdapter because getCount reads that list, and initDot
	 * runs last because it sizes the dots from the adapter's count.
	 */
	private void initViewPager() {
		mAdapter = new ViewPagerAdapter(getApplicationContext());
		mAdapter.changed(getList());
		mViewPager.setAdapter(mAdapter);
		mViewPager.setOnPageChangeListener(mOnPagerChangeListener);

		initDot();
	}

	/**
	 * Takes the requested names in order, scans the cache directory listing and, on an exact name
	 * match, decodes, scales and appends the bitmap and its name. Example: for pic_list [b.jpg,
	 * x.jpg, a.jpg] where x.jpg is absent, the pages are b then a, so later pages shift down.
	 */
	private List<Bitmap> getList() {
		List<Bitmap> strlist = new ArrayList<Bitmap>();
		// Cleared so the names stay aligned with the bitmaps built in this pass.
		mShownPicList.clear();
		File f = new File(
				DataStoragedManager.getCachePath(getApplicationContext()));
		for (int i = 0; i < mPicUrlList.size(); i++) {
			String str[] = f.list();
			for (String url : str) {
				if (url.equals(mPicUrlList.get(i))) {
					Bitmap bitmap = null;
					bitmap = getLoacalBitmap(DataStoragedManager
							.getCachePath(getApplicationContext()) + url);
					Bitmap bt = getBitmap(bitmap, window_width, window_height);
					strlist.add(bt);
					mShownPicList.add(url);
				}
			}

		}
		return strlist;
	}

	/**
	 * Uses the width ratio for both axes, so the aspect ratio is kept. Example: a 540x960 bitmap
	 * on a 1080-wide screen gets scale 2.0 and becomes 1080x1920.
	 */
	public Bitmap getBitmap(Bitmap bitmap, int screenWidth, int screenHight) {
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		Matrix matrix = new Matrix();
		float scale = (float) screenWidth / w;
		float scaleH = (float) screenHight / h;
		matrix.postScale(scale, scale);
		Bitmap newbmp = Bitmap.createBitmap(bitmap, 0, 0, w, h, matrix, true);
		return newbmp;
	}

	/**
	 * Takes a full file path and returns null if the file cannot be opened or decodeStream cannot
	 * decode it; the stream is closed in finally either way.
	 */
	public static Bitmap getLoacalBitmap(String url) {
		Bitmap bitmap = null;
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(url);
			bitmap = BitmapFactory.decodeStream(fis);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return bitmap;
	}

	/**
	 * Builds one 15x15-pixel dot per page with 4 and 3 pixel margins. Each dot's tag holds its
	 * page index for the click listener, and only the first dot starts selected, matching the
	 * pager's first page.
	 */
	private void initDot() {
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(15, 15);
		layoutParams.setMargins(4, 3, 4, 3);

		dots = new ImageView[mAdapter.getCount()];
		for (int i = 0; i < mAdapter.getCount(); i++) {
			dot = new ImageView(this);
			dot.setLayoutParams(layoutParams);
			dots[i] = dot;
			dots[i].setTag(i);
			dots[i].setOnClickListener(mOnClickListener);

			if (i == 0) {
				dots[i].setBackgroundResource(R.drawable.page_indicator_selected);
			} else {
				dots[i].setBackgroundResource(R.drawable.page_indicator_unselected);
			}
			mViewGroup.addView(dots[i]);
		}

	}

	private final View.OnClickListener mOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int position = (Integer) v.getTag();
			setCurrentView(position);
		}
	};

	/**
	 * Drops negative positions and positions greater than the page count before moving the pager.
	 */
	private void setCurrentView(int position) {
		if (position < 0 || position > mAdapter.getCount()) {
			return;
		}
		mViewPager.setCurrentItem(position);
	}

	/**
	 * Serves the pre-scaled bitmaps; changed must be called before getCount, because mList stays
	 * null until then.
	 */
	private class ViewPagerAdapter extends PagerAdapter {

		private Context mContext;

		private List<Bitmap> mList;

		public ViewPagerAdapter(Context context) {
			mContext = context;
		}

		public void changed(List<Bitmap> list) {
			mList = list;
		}

		@Override
		public int getCount() {
			return mList.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == (View) object;
		}

		/**
		 * Builds a fresh zoomable view for each page, inserts it at child index 0 and returns it.
		 * That view is also the page key that isViewFromObject compares by identity.
		 */
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			final DragZoomImageView dzImageView = new DragZoomImageView(
					mContext);
			dzImageView.setAdjustViewBounds(true);
			dzImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			dzImageView.setImageBitmap(mList.get(position));
			dzImageView.setActivity(HengRecordDetailActivity.this);
			viewTreeObserver = dzImageView.getViewTreeObserver();
			viewTreeObserver
					.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

						@Override
						public void onGlobalLayout() {
							if (state_height == 0) {
								// 获取状态栏高度
								Rect frame = new Rect();
								// The top of the visible display frame is taken as the status bar
								// height, and the zoom view gets the window height minus it as its
								// usable height.
								getWindow().getDecorView()
										.getWindowVisibleDisplayFrame(frame);
								state_height = frame.top;
								dzImageView
										.setScreenHight(window_height
												- state_height);
								dzImageView.setScreenWidth(window_width);
							}

						}
					});
			((ViewPager) container).addView(dzImageView, 0);
			return dzImageView;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Only the view is removed; the bitmap stays in mList, so the page reuses it when it
			// comes back.
			container.removeView((View) object);
		}
	}

	/**
	 * Marks the dot at position as selected and every other dot as unselected.
	 */
	private void setCurrentDot(int position) {
		for (int i = 0; i < dots.length; i++) {
			if (position == i) {
				dots[i].setBackgroundResource(R.drawable.page_indicator_selected);
			} else {
				dots[i].setBackgroundResource(R.drawable.page_indicator_unselected);
			}
		}
	}

	private final ViewPager.OnPageChangeListener mOnPagerChangeListener = new ViewPager.OnPageChangeListener() {
		@Override
		public void onPageSelected(int position) {
			setCurrentDot(position);
			currentPhotoPos = position;
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		@Override
		public void onPageScrollStateChanged(int state) {
		}
	};

	/**
	 * Moves one page forward and wraps after the last one. With 3 pages at index 2, index becomes
	 * 3, which is at least 3, so it resets to 0; the index is then sent as the message's what.
	 */
	private final Runnable mAutoChangeRunnable = new Runnable() {
		@Override
		public void run() {
			int index = mViewPager.getCurrentItem() + 1;
			if (index >= mAdapter.getCount()) {
				index = 0;
			}
			mViewChangedHandler.sendEmptyMessage(index);
		}
	};

	/**
	 * The handler runs on the main thread it was created on, so setCurrentView touches the pager
	 * there, with msg.what as the page index.
	 */
	@SuppressLint("HandlerLeak")
	private final Handler mViewChangedHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			setCurrentView(msg.what);
		}
	};

}
