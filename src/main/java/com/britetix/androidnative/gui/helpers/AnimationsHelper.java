/*
 * Builds view animations that resize a view's width or height by rewriting its layout params on
 * every frame and requesting a new layout. Each animation method first tries to call the view's
 * own onMeasure through reflection with exact sizes. It then sets the starting dimension, makes
 * the view visible, and returns an Animation that has not been started, so the caller must start
 * it. The height variant can also hide the view once a collapse finishes. A helper also returns
 * the loading string used by the other helpers.
 */
package com.britetix.androidnative.gui.helpers;

import android.content.Context;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.Transformation;

import com.britetix.androidnative.R;

import java.lang.reflect.Method;

public class AnimationsHelper {

	/**
	 * Animates the width of a view between initialsize and finalsize.
	 * 
	 * @return {@link Animation}
	 *         <p>
	 *         Start it with view.startAnimation();
	 */
	public static Animation searchExpand(final View v, final boolean expand, final int initialsize, final int finalsize) {
		try {
			// Force a measure pass with the given sizes before animating
			Method m = v.getClass().getDeclaredMethod("onMeasure", int.class, int.class);
			m.setAccessible(true);
			m.invoke(v, MeasureSpec.makeMeasureSpec(initialsize, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(finalsize, MeasureSpec.EXACTLY));
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Expanding starts at initialsize and grows toward finalsize. Collapsing starts at
		// finalsize and shrinks back toward initialsize.
		if (expand) {
			v.getLayoutParams().width = initialsize;
		} else {
			v.getLayoutParams().width = finalsize;
		}
		v.setVisibility(View.VISIBLE);

		Animation a = new Animation() {
			@Override
			protected void applyTransformation(float interpolatedTime, Transformation t) {
				final int newWidth;
				if (expand) {
					// With initialsize 100 and finalsize 400, expanding gives these widths: at
					// t=0.1, 40 is below 100, so the width stays 100. At t=0.5 the width is 200,
					// and at t=1 it is 400.
					if (interpolatedTime * finalsize < initialsize) {
						newWidth = initialsize;
					} else {
						newWidth = (int) (finalsize * interpolatedTime);
					}
				} else {
					// Collapsing with the same sizes gives 200 at t=0.5. At t=0.8 the value 80 is
					// not above 100, so the width is clamped to 100 and the view never shrinks
					// below initialsize.
					if ((finalsize * (1 - interpolatedTime)) > initialsize) {
						newWidth = (int) (finalsize * (1 - interpolatedTime));
					} else {
						newWidth = initialsize;
					}
				}
				v.getLayoutParams().width = newWidth;
				// Changing the layout params has no effect until a new layout pass runs, so each
				// frame requests one.
				v.requestLayout();
			}

			@Override
			public boolean willChangeBounds() {
				return true;
			}
		};
		// The width animation runs for 400 ms. Its listener callbacks below do nothing.
		a.setDuration(400);

		a.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {

			}
		});
		return a;
	}

	/**
	 * Animates the height of a view between initialHeight and finalHeight.
	 * With activityID 1 the view is hidden after collapsing.
	 * 
	 * @return {@link Animation}
	 */
	public static Animation expand(final int activityID, final View mView, final boolean expand, final int initialHeight, final int finalHeight) {
		try {
			// Force a measure pass with the given sizes before animating
			Method m = mView.getClass().getDeclaredMethod("onMeasure", int.class, int.class);
			m.setAccessible(true);
			m.invoke(mView, MeasureSpec.makeMeasureSpec(initialHeight, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(finalHeight, MeasureSpec.EXACTLY));
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The height logic works the same way as in searchExpand, with its own clamping against
		// initialHeight.
		if (expand) {
			mView.getLayoutParams().height = initialHeight;
		} else {
			mView.getLayoutParams().height = finalHeight;
		}
		mView.setVisibility(View.VISIBLE);

		Animation a = new Animation() {
			@Override
			protected void applyTransformation(float interpolatedTime, Transformation t) {
				final int newHeight;
				if (expand) {
					if (interpolatedTime * finalHeight < initialHeight) {
						newHeight = initialHeight;
					} else {
						newHeight = (int) (finalHeight * interpolatedTime);
					}
				} else {
					if ((finalHeight * (1 - interpolatedTime)) > initialHeight) {
						newHeight = (int) (finalHeight * (1 - interpolatedTime));
					} else {
						newHeight = initialHeight;
					}
				}
				mView.getLayoutParams().height = newHeight;
				mView.requestLayout();
			}

			@Override
			public boolean willChangeBounds() {
				return true;
			}
		};
		// The height animation runs for 300 ms, shorter than the width animation.
		a.setDuration(300);
		a.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				if (expand && activityID == 1) {
					mView.setVisibility(View.VISIBLE);
				}

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// Only with activityID 1 does a finished collapse set the view to GONE, which
				// removes it from layout. With any other ID the view stays visible at
				// initialHeight.
				if (!expand && activityID == 1) {
					mView.setVisibility(View.GONE);
				}
			}
		});
		return a;
	}

	/**
	 * Returns the loading message
	 * 
	 * @param context The Activities Context
	 * @return The loading string
	 */
	public static String randomLoading(Context context) {
		// The result is always the same resource string, whatever the method name suggests. The
		// other helpers use it as the fallback for an empty message.
		String resultPhrase = context.getResources().getString(R.string.loading);
		return resultPhrase;
	}
}
