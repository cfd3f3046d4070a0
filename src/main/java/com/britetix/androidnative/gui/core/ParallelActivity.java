/*
 * Base for helper objects that act for one activity. It holds that activity and forwards access to
 * resources, views, preferences and activity starts, and to the navigation drawer, web view
 * controller, user and actions objects. Every forwarding call goes through getActivity, which
 * casts the stored activity to AppsZoomViewActivity. The constructor therefore needs that type, or
 * the first call throws a ClassCastException.
 */
package com.britetix.androidnative.gui.core;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.view.View;

import com.britetix.androidnative.AppsZoomViewActivity;
import com.britetix.androidnative.gui.fragments.NavigationDrawerFragment;
import com.britetix.androidnative.webapp.WebViewController;

public abstract class ParallelActivity {
	private final Activity mActivity;
	 
	public ParallelActivity(Activity mActivity) {
		this.mActivity = mActivity;
	}
	
	protected NavigationDrawerFragment getNavigation(){
		return getActivity().getNavigationDrawerFragment();
	}
	
	protected WebViewController getWebView()
	{
		return  getActivity().getWebViewController();
	}
	
	protected User getUser()
	{
		return  getActivity().getAppUser();
	}
	
	protected Actions getActions()
	{
		return  getActivity().getActions();
	}
	
	protected AppsZoomViewActivity getActivity()
	{
		// The cast runs on every call rather than once in the constructor.
		return (AppsZoomViewActivity)mActivity;
	}
	protected void setMenuUserInfo(){
		// getUserInfo() returns the cached info. When none is cached, it starts a fetch and
		// returns null.
		getNavigation().setMenuUserInfo(getUser().getUserInfo());
	}
	
	protected void setMenuNotLogged() {
		getNavigation().setMenuNotLogged();
	}
	
	protected String getString(int resId){
		return getActivity().getResources().getString(resId);
	}
	
	protected View findViewById(int resId)
	{
		return getActivity().findViewById(resId);
	}
	
	protected void startActivity(Intent mIntent)
	{
		getActivity().startActivity(mIntent);
	}
	
	protected void startActivityForResult(Intent mIntent, int requestCode)
	{
		getActivity().startActivityForResult(mIntent, requestCode);
	
	}
	
	protected SharedPreferences getSharedPreferences(String name, int mode)
	{
		return getActivity().getSharedPreferences(name, mode);
	}
	
	protected Resources getResources()
	{
		return getActivity().getResources();
	}
	
	
}
