/*
 * Keeps a toolbar's navigation icon in step with the start drawer. As a DrawerListener it moves
 * the arrow's progress with each slide. When the drawer fully opens or closes, it also sets the
 * icon and its content description. syncState does the same from the drawer's current state and is
 * what onConfigurationChanged runs. onOptionsItemSelected opens or closes the drawer through
 * toggle when the home item is selected.
 */
package com.britetix.androidnative.gui.customviews;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

/**
 * Ties a DrawerLayout to a Toolbar: the toolbar's navigation icon is a DrawerArrowDrawable that
 * follows the drawer (position 0 = drawer icon, 1 = back arrow), and clicking it opens or closes
 * the drawer, or runs the toolbar navigation click listener when one is set.
 */
public class ActionBarDrawerToggle implements DrawerLayout.DrawerListener {
    private final DrawerLayout mDrawerLayout;
    private final Toolbar mToolbar;
    private final DrawerArrowDrawable mSlider;
    private final int mOpenDrawerContentDescRes;
    private final int mCloseDrawerContentDescRes;
    /**
     * When set, this drawable replaces the arrow as the navigation icon, but the arrow's progress
     * still tracks the drawer.
     */
    private Drawable mHomeAsUpIndicator;
    private View.OnClickListener mToolbarNavigationClickListener;

    public ActionBarDrawerToggle(Activity activity, DrawerLayout drawerLayout, Toolbar toolbar, int openDrawerContentDescRes, int closeDrawerContentDescRes) {
        mDrawerLayout = drawerLayout;
        mToolbar = toolbar;
        mOpenDrawerContentDescRes = openDrawerContentDescRes;
        mCloseDrawerContentDescRes = closeDrawerContentDescRes;
        mSlider = new DrawerArrowDrawable(toolbar != null ? toolbar.getContext() : activity) {
            @Override
            public boolean isLayoutRtl() {
                // Reads the drawer layout's direction on each call, so a direction change is
                // picked up without rebuilding the arrow.
                return ViewCompat.getLayoutDirection(mDrawerLayout) == ViewCompat.LAYOUT_DIRECTION_RTL;
            }
        };
    }

    /**
     * Sets the icon position and the navigation icon from the drawer's current state.
     */
    public void syncState() {
        // Only the start drawer is considered; an end drawer never affects the icon.
        boolean open = mDrawerLayout.isDrawerOpen(GravityCompat.START);
        setPosition(open ? 1f : 0f);
        updateIndicator(open);
    }

    public void onConfigurationChanged(Configuration newConfig) {
        syncState();
    }

    /**
     * Handles the home item by opening or closing the drawer.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        // A null item or any other item returns false so the activity can handle it.
        if (item != null && item.getItemId() == android.R.id.home) {
            toggle();
            return true;
        }
        return false;
    }

    /**
     * Shows the given drawable as the navigation icon instead of the drawer arrow; null shows the
     * arrow again.
     */
    public void setHomeAsUpIndicator(Drawable indicator) {
        mHomeAsUpIndicator = indicator;
        updateIndicator(mDrawerLayout.isDrawerOpen(GravityCompat.START));
    }

    public View.OnClickListener getToolbarNavigationClickListener() {
        return mToolbarNavigationClickListener;
    }

    public void setToolbarNavigationClickListener(View.OnClickListener onToolbarNavigationClickListener) {
        mToolbarNavigationClickListener = onToolbarNavigationClickListener;
    }

    public float getPosition() {
        return mSlider.getProgress();
    }

    public void setPosition(float position) {
        mSlider.setProgress(position);
    }

    @Override
    public void onDrawerSlide(View drawerView, float slideOffset) {
        // Clamped to 0..1, e.g. an offset of 1.2 is shown as 1 and -0.1 as 0.
        setPosition(Math.min(1f, Math.max(0f, slideOffset)));
    }

    @Override
    public void onDrawerOpened(View drawerView) {
        // Fully open: the arrow is set to 1 and the description switches to the close text.
        setPosition(1f);
        updateIndicator(true);
    }

    @Override
    public void onDrawerClosed(View drawerView) {
        setPosition(0f);
        updateIndicator(false);
    }

    /**
     * Drag states need no handling, since the slide callbacks already move the arrow.
     */
    @Override
    public void onDrawerStateChanged(int newState) {
    }

    private void toggle() {
        // isDrawerVisible is true while the drawer is even partly shown, so a tap during a drag
        // closes it.
        if (mDrawerLayout.isDrawerVisible(GravityCompat.START)) {
            mDrawerLayout.closeDrawer(GravityCompat.START);
        } else {
            mDrawerLayout.openDrawer(GravityCompat.START);
        }
    }

    private void updateIndicator(boolean open) {
        // Without a toolbar only the arrow's progress changes, and no icon or description is set.
        if (mToolbar != null) {
            mToolbar.setNavigationIcon(mHomeAsUpIndicator != null ? mHomeAsUpIndicator : mSlider);
            // The description names the action a tap would take: close when the drawer is open,
            // open when it is closed.
            mToolbar.setNavigationContentDescription(open ? mCloseDrawerContentDescRes : mOpenDrawerContentDescRes);
        }
    }
}
