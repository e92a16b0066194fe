/*
 * Swipeable seven-page tutorial in which each page is an image and a text taken from
 * InstructionPage. A dot indicator follows the swipe, and one button shows Next until the last
 * page, where it closes the screen. Creation, each page selection and the back press send an
 * analytics event. The event's category depends on the fromRecord extra, which says whether
 * recording or onboarding opened the screen. The root background is a radial gradient that is
 * rebuilt for the view's size.
 */
package com.mivolia;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.mivolia.core.Constants;
import com.mivolia.fragments.BaseFragment;
import com.mivolia.widgets.ViewPagerIndicator;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class ActivityInstructions extends NonRootActivity {

	private ViewPager pager;
	private InstructionsPagerAdapter adapter;
	private ViewPagerIndicator indicator;
	private Button finishButton;
	/**
	 * Static and reassigned in every onCreate, so all instances share the tracker fetched last.
	 */
	private static Tracker tracker;

	/**
	 * Read in onCreate and used by trackPage to pick the Record or Onboarding category.
	 */
	private boolean fromRecord = false;

	public static Intent createIntent(Context context, boolean fromRecord) {
		final Intent intent = new Intent(context, ActivityInstructions.class);
		intent.putExtra("fromRecord", fromRecord);
		return intent;
	}

	public static void start(Context context, boolean fromRecord) {
		context.startActivity(createIntent(context, fromRecord));
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentLayout(R.layout.activity_instructions);
		fromRecord = getIntent().getBooleanExtra("fromRecord", false);

		DoISnoreOrGrind app = (DoISnoreOrGrind) getApplication();
		tracker = app.getTracker();

		if (fromRecord) {
			tracker.setScreenName("RecordViewController");
		} else {
			tracker.setScreenName("SignupViewController");
		}


		// Sends a page-0 Next event as soon as the screen is created, before any button press.
		trackPage(0, false);

		pager = findViewById(R.id.pager);
		indicator = findViewById(R.id.view_pager_indicator);
		finishButton = findViewById(R.id.button_finish);

		// setBackground exists only from API 16, so older devices take the deprecated
		// setBackgroundDrawable.
		if (Build.VERSION.SDK_INT < 16) {
			findViewById(R.id.root).setBackgroundDrawable(GradientBackground.DEFAULT_GRADIENT.createBackground());
		} else {
			findViewById(R.id.root).setBackground(GradientBackground.DEFAULT_GRADIENT.createBackground());
		}

		pager.setOnPageChangeListener(pageChangeListener);
		adapter = new InstructionsPagerAdapter(getSupportFragmentManager());
		pager.setAdapter(adapter);
		// The indicator gets its dot count from the adapter, which is 7, one per InstructionPage.
		indicator.setPageCount(adapter.getCount());
		indicator.setSelectedPage(0f);

		finishButton.setText(R.string.next);
		finishButton.setOnClickListener(finishClickListener);
	}

	/**
	 * Builds the label from a per-page prefix plus "Close" or "Next", e.g. page 2 closing gives
	 * "Tutorial Device height Close".
	 */
	public void trackPage(int page, boolean close) {

		String actionTracking = "";

		// Pages outside 0 to 6 match no case and keep the empty prefix, so page -1 yields just
		// "Next".
		switch (page) {
			case 0:
				actionTracking = "Tutorial Plug In ";
				break;
			case 1:
				actionTracking = "Tutorial Device distance ";
				break;
			case 2:
				actionTracking = "Tutorial Device height ";
				break;
			case 3:
				actionTracking = "Tutorial Position ";
				break;
			case 4:
				actionTracking = "Tutorial Sleep Alone ";
				break;
			case 5:
				actionTracking = "Tutorial Phone Down ";
				break;
			case 6:
				actionTracking = "Tutorial Close window ";
				break;
		}

		if (close)
			actionTracking += "Close";
		else actionTracking += "Next";

		if (fromRecord) {
			tracker.send(new HitBuilders.EventBuilder().setAction("Button Press").setCategory("Record").setLabel(actionTracking).build());
		} else {
			tracker.send(new HitBuilders.EventBuilder().setAction("Button Press").setCategory("Onboarding").setLabel(actionTracking).build());
		}


	}

	@Override
	public void onBackPressed() {
		// Reports the visible page as closed before super.onBackPressed finishes the activity.
		trackPage(pager.getCurrentItem(), true);

		super.onBackPressed();
	}

	private final View.OnClickListener finishClickListener = new View.OnClickListener() {
		@Override
		public void onClick(final View v) {
			switch (v.getId()) {
				case R.id.button_finish: {
					// With 7 pages at indices 0 to 6, a press on pages 0 to 5 advances one page,
					// and a press on 6 finishes.
					if (pager.getCurrentItem() < adapter.getCount() - 1) {
						pager.setCurrentItem(pager.getCurrentItem() + 1);
					} else {
						finish();
					}
					break;
				}
			}
		}
	};

	private final ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			// The fractional offset moves the indicator between dots, e.g. position 2 with offset
			// 0.25 gives 2.25.
			indicator.setSelectedPage(position + positionOffset);
		}

		@Override
		public void onPageSelected(int position) {
			// reports the page that was just left
			trackPage(position - 1, false);
			indicator.setSelectedPage(position);
			// Uses the same last-index bound as the click handler, so the label switches to the
			// got-it text exactly when the next press would finish.
			if (position < adapter.getCount() - 1) {

				finishButton.setText(R.string.next);
			} else {
				finishButton.setText(R.string.text_ive_got_it);
			}
		}
	};

	/**
	 * Static nested class, so the framework can recreate it without an outer activity instance.
	 */
	public static class InstructionFragment extends BaseFragment {
		/**
		 * Only serves as the prefix of the argument key below.
		 */
		private static final String FRAGMENT_NAME = "com.mivolia.ActivityInstructions$b";
		private static final String PAGE_KEY = FRAGMENT_NAME + ".PAGE";

		private ImageView imageView;
		private TextView infoText;

		/**
		 * Puts the page in the arguments Bundle, which the fragment keeps across recreation; enum
		 * constants are Serializable.
		 */
		public static InstructionFragment newInstance(final InstructionPage page) {
			final Bundle args = new Bundle();

			args.putSerializable(PAGE_KEY, page);

			final InstructionFragment fragment = new InstructionFragment();
			fragment.setArguments(args);
			return fragment;
		}

		@Override
		public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
			final View rootView = inflater.inflate(R.layout.fragment_instruction_item, container, false);

			imageView = rootView.findViewById(R.id.image);
			infoText = rootView.findViewById(R.id.text_info);
			return rootView;
		}

		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);

			// Expects arguments set by newInstance; a fragment built any other way has none to
			// read here.
			final InstructionPage page = (InstructionPage) getArguments().getSerializable(PAGE_KEY);
			imageView.setImageResource(page.drawableRes);
			infoText.setText(page.textRes);
		}
	}

	/**
	 * Declaration order is page order. Adding a constant adds a page and raises the adapter count,
	 * but trackPage labels only indices 0 to 6.
	 */
	public enum InstructionPage {
		PAGE1(R.drawable.bmp_tutorial_screen1, R.string.text_tutorial_screen1),
		PAGE2(R.drawable.bmp_tutorial_screen2, R.string.text_tutorial_screen2),
		PAGE3(R.drawable.bmp_tutorial_screen3, R.string.text_tutorial_screen3),
		PAGE4(R.drawable.bmp_tutorial_screen4, R.string.text_tutorial_screen4),
		PAGE5(R.drawable.bmp_tutorial_screen5, R.string.text_tutorial_screen5),
		PAGE6(R.drawable.bmp_tutorial_screen6, R.string.text_tutorial_screen6),
		PAGE7(R.drawable.bmp_tutorial_screen7, R.string.text_tutorial_screen7);

		public final int drawableRes;
		public final int textRes;

		private InstructionPage(final int drawableRes_, final int textRes_) {
			this.drawableRes = drawableRes_;
			this.textRes = textRes_;
		}
	}

	public class InstructionsPagerAdapter extends FragmentStatePagerAdapter {
		public InstructionsPagerAdapter(final FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			// Position runs from 0 to getCount() - 1, which matches the indices of values().
			return InstructionFragment.newInstance(InstructionPage.values()[position]);
		}

		@Override
		public int getCount() {
			return InstructionPage.values().length;
		}
	}

	/**
	 * Radial gradient from color at a center set relative to the view's size, fading out to
	 * Constants.BACKGROUND_COLOR.
	 */
	private enum GradientBackground {
		DEFAULT_GRADIENT(0.5f, 1f, 0.8f, Color.rgb(22, 55, 76));

		public final float centerXFactor;
		public final float centerYFactor;
		public final float radiusFactor;
		public final int color;

		GradientBackground(float centerXFactor_, float centerYFactor_, float radiusFactor_, int color_) {
			this.centerXFactor = centerXFactor_;
			this.centerYFactor = centerYFactor_;
			this.radiusFactor = radiusFactor_;
			this.color = color_;
		}

		public Drawable createBackground() {
			final ShapeDrawable drawable = new ShapeDrawable(new RectShape());

			// A shader factory is used because the gradient depends on pixel size, so resize
			// builds a new shader for each new size.
			drawable.setShaderFactory(new ShapeDrawable.ShaderFactory() {
				@Override
				public Shader resize(int width, int height) {
					// For a 1080 x 1920 view the center is (540, 1920), on the bottom edge, and
					// the radius is 864.
					final float centerX = width * centerXFactor;
					final float centerY = height * centerYFactor;
					// Keeps the radius at least 1, because RadialGradient rejects a radius that is
					// not positive, e.g. at width 0.
					final float radius = Math.max(1, width * radiusFactor);

					// CLAMP fills everything beyond the radius with the edge color.
					return new RadialGradient(centerX, centerY, radius, color, Constants.BACKGROUND_COLOR, Shader.TileMode.CLAMP);
				}
			});

			return drawable;
		}
	}
}
