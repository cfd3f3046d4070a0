package com.britetix.androidnative.gui.customviews;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;

/**
 * Drawer toggle that can animate between the drawer icon and the back arrow on demand.
 */
public class MyDrawerToggle extends ActionBarDrawerToggle {
    private boolean menuEnabled = true;
    private boolean running = false;


    public MyDrawerToggle(Activity activity, DrawerLayout drawerLayout, Toolbar toolbar, int openDrawerContentDescRes, int closeDrawerContentDescRes) {
        super(activity, drawerLayout, toolbar, openDrawerContentDescRes, closeDrawerContentDescRes);
    }

    /**
     * Animates the toggle to the drawer position if open or back arrow position if close
     * @param enabled true for drawer position, false for back arrow position
     */
    public void setOpen(final boolean enabled) {

        if (running) { // deny if animation already in progress
            return;
        }

        // Only an arrow request is checked against menuEnabled; a drawer request falls through to
        // the position checks.
        if (!enabled && enabled == menuEnabled) { // if arrow is already pointing to specified position return
            return;
        }

        // Position 0 is the drawer icon and 1 is the back arrow, so nothing is animated when the
        // icon is already there.
        if (enabled && getPosition() == 0) {
            return;
        }

        if (!enabled && getPosition() == 1) {
            return;
        }

        int animDur = 250;
        ValueAnimator backAnim = ObjectAnimator.ofFloat(0f, 1f);
        backAnim.setDuration(animDur);
        backAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float slideOffset = (Float) animation.getAnimatedValue();
                setPosition(slideOffset);
            }
        });
        backAnim.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                running = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // menuEnabled changes only when the animation ends, so drawer slides keep driving
                // the icon until then.
                menuEnabled = enabled;
                running = false;
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });

        // reverse() runs the value from 1 down to 0, ending on the drawer icon; start() runs it
        // from 0 to 1, ending on the back arrow.
        if (enabled) {
            backAnim.reverse();
        } else {
            backAnim.start();
        }
    }

    @Override
    public void onDrawerSlide(View drawerView, float slideOffset) {
        // While the arrow is shown, drawer slides must not move the icon, or they would pull it
        // back toward the drawer icon.
        if (menuEnabled) {
            super.onDrawerSlide(drawerView, slideOffset);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.d("AZ - AD", "onOptionItemSelected");
        return super.onOptionsItemSelected(item);
    }

}
