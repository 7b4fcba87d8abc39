/*
 * A three-tab strip that sits above a ViewPager and follows it. setViewPager adds the tabs once
 * the view has a width, registers a page-change listener and forwards its events to an optional
 * ViewPagerListener. Page scrolls move a small filled triangle along the bottom edge through
 * scrollTo and dispatchDraw, and page selection recolours the tab text. Triangle geometry comes
 * from onSizeChanged, and nothing is drawn until it exists. Width-dependent steps are posted to
 * the view's queue so they run after layout.
 */
package com.velvonex.sdk.facebooksocial.wiget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velvonex.sdk.facebooksocial.R;

public class ViewPagerIndicator extends LinearLayout implements OnClickListener {
	/**
	 * The triangle is one twelfth of a tab's width wide.
	 */
	private static final float RATIO_TRIANGLE_WIDTH = 1 / 12F;
	private static final int TABS = 3;
	private Paint paint;
	private Path path;
	private int mTriangleWidth;
	private int mTriangleHeight;
	/**
	 * Pixel offset of the triangle from its place under the first tab, set by scrollTo as the
	 * pager moves.
	 */
	private int mTranslationX = 0;
	/**
	 * Offset that centres the triangle under the first tab.
	 */
	private int mInitTranslationX;
	private ViewPager mViewPager;
	private ViewPagerListener viewPagerListener;

	private TextView mLike;
	private TextView mShare;
	private TextView mInvite;

	public ViewPagerIndicator(Context context) {
		this(context, null);
	}

	public ViewPagerIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(Color.parseColor("#ededed"));
		paint.setStyle(Style.FILL);
		// Rounds the triangle's corners with a radius of 3.
		paint.setPathEffect(new CornerPathEffect(3));
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (R.id.velvonex_like == id) {
			mViewPager.setCurrentItem(0, false);
		} else if (R.id.velvonex_share == id) {
			mViewPager.setCurrentItem(1, false);
		} else if (R.id.velvonex_invite == id) {
			mViewPager.setCurrentItem(2, false);
		}
	}

	private void addTabs() {
		// Posted so that getWidth returns the laid-out width; each tab gets a third, e.g. 720 px
		// gives three 240 px tabs.
		post(new Runnable() {

			@Override
			public void run() {
				Log.d("ViewPagerIndicator", "addTabs");
				int width = getWidth();
				int child_width = width / TABS;
				// One LayoutParams instance is shared by all three tabs.
				LayoutParams params = new LayoutParams(child_width, LayoutParams.MATCH_PARENT);

				mLike = new TextView(getContext());
				mLike.setLayoutParams(params);
				// The first tab starts in the selected colour and the other two in the normal
				// colour.
				mLike.setTextColor(getResources().getColor(R.color.velvonex_tab_select_color));
				mLike.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
				mLike.setText(R.string.velvonex_facebook_like);
				mLike.setGravity(Gravity.CENTER);
				mLike.setOnClickListener(ViewPagerIndicator.this);
				mLike.setId(R.id.velvonex_like);
				addView(mLike);

				mShare = new TextView(getContext());
				mShare.setLayoutParams(params);
				mShare.setTextColor(getResources().getColor(R.color.velvonex_tab_normal_color));
				mShare.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
				mShare.setText(R.string.velvonex_facebook_share);
				mShare.setGravity(Gravity.CENTER);
				mShare.setOnClickListener(ViewPagerIndicator.this);
				mShare.setId(R.id.velvonex_share);
				addView(mShare);

				mInvite = new TextView(getContext());
				mInvite.setLayoutParams(params);
				mInvite.setTextColor(getResources().getColor(R.color.velvonex_tab_normal_color));
				mInvite.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
				mInvite.setText(R.string.velvonex_facebook_invite);
				mInvite.setGravity(Gravity.CENTER);
				mInvite.setOnClickListener(ViewPagerIndicator.this);
				mInvite.setId(R.id.velvonex_invite);
				addView(mInvite);
				// A page selected before the tabs existed is shown on them now.
				setTabTextColor(mViewPager.getCurrentItem());
			}
		});

	}

	protected void onSizeChanged(final int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		post(new Runnable() {
			@Override
			public void run() {
				Log.d("ViewPagerIndicator", "onSizeChanged");
				// Example with w = 720: 720 / 3 = 240 by integer division, times 1/12 gives a
				// triangle width of 20. The height is 20 / 4 * 3 = 15, and the start offset is 120
				// - 10 = 110, centring it under tab 0.
				mTriangleWidth = (int) (w / TABS * RATIO_TRIANGLE_WIDTH);
				mTriangleHeight = mTriangleWidth / 4 * 3;
				mInitTranslationX = w / TABS / 2 - mTriangleWidth / 2;
				initTriangle();
			}
		});
	}

	private void initTriangle() {
		path = new Path();
		path.moveTo(0, 0);
		path.lineTo(mTriangleWidth, 0);
		// The apex has a negative y, so the triangle points up from a base on y = 0.
		path.lineTo(mTriangleWidth / 2, -mTriangleHeight);
		path.close();
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		Log.d("ViewPagerIndicator", "dispatchDraw");
		if (path == null) {
			return;
		}
		canvas.save();
		// Moving the origin to the bottom edge puts the base there, so the triangle rises into the
		// strip.
		canvas.translate(mInitTranslationX + mTranslationX, getHeight());
		canvas.drawPath(path, paint);
		canvas.restore();
		// The triangle is drawn before the children, so the tab text paints over it.
		super.dispatchDraw(canvas);
	}

	public void scrollTo(final int position, final float offset) {
		post(new Runnable() {
			@Override
			public void run() {
				int tabWidth = getWidth() / TABS;
				// Example: tabWidth 240, position 1, offset 0.5 gives 360, half-way between tabs 1
				// and 2.
				mTranslationX = (int) (tabWidth * (position + offset));
				// With two int arguments this resolves to View.scrollTo, not this method. It
				// shifts the strip's content by tabWidth * (position + offset - 1) and only runs
				// when there are more children than TABS.
				if (position + 2 >= TABS && offset > 0 && TABS < getChildCount()) {
					scrollTo((int) (tabWidth * (position + offset + 2 - TABS)), 0);
				}
				invalidate();
			}
		});
	}

	public void setViewPager(final ViewPager viewPager) {
		// addTabs only posts its work, so mViewPager is assigned before the posted code reads it.
		addTabs();
		mViewPager = viewPager;
		mViewPager.addOnPageChangeListener(new OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				setTabTextColor(position);
				if (viewPagerListener != null) {
					viewPagerListener.onPageSelected(position);
				}
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				scrollTo(position, positionOffset);
				if (viewPagerListener != null) {
					viewPagerListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
				}
			}

			@Override
			public void onPageScrollStateChanged(int state) {
				if (viewPagerListener != null) {
					viewPagerListener.onPageScrollStateChanged(state);
				}
			}
		});
	}

	/**
	 * May be null; each forwarding callback checks before calling it.
	 */
	public void setViewPagerListener(ViewPagerListener viewPagerListener) {
		this.viewPagerListener = viewPagerListener;
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
	}

	/**
	 * Positions other than 0 to 2 leave the colours unchanged. Before addTabs has added the tabs it
	 * does nothing; they take the current page when added.
	 */
	private void setTabTextColor(int position) {
		if (mLike == null) {
			return;
		}
		if (position == 0) {
			mLike.setTextColor(getResources().getColor(R.color.velvonex_tab_select_color));
			mShare.setTextColor(getResources().getColor(R.color.velvonex_tab_normal_color));
			mInvite.setTextColor(getResources().getColor(R.color.velvonex_tab_normal_color));
		} else if (position == 1) {
			mLike.setTextColor(getResources().getColor(R.color.velvonex_tab_normal_color));
			mShare.setTextColor(getResources().getColor(R.color.velvonex_tab_select_color));
			mInvite.setTextColor(getResources().getColor(R.color.velvonex_tab_normal_color));
		} else if (position == 2) {
			mLike.setTextColor(getResources().getColor(R.color.velvonex_tab_normal_color));
			mShare.setTextColor(getResources().getColor(R.color.velvonex_tab_normal_color));
			mInvite.setTextColor(getResources().getColor(R.color.velvonex_tab_select_color));
		}
	}

	/**
	 * Receives the pager's callbacks after the indicator has updated its own tabs and triangle.
	 */
	public interface ViewPagerListener {
		public void onPageScrollStateChanged(int state);

		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);

		public void onPageSelected(int position);
	}
}
