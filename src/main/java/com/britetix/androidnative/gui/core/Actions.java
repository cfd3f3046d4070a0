/*
 * Drives the hosting screen's toolbar and options menu and passes menu actions on to the web view.
 * The page sets flags such as show search, edit or ordering, a view id, a view status and a title,
 * either through setters or through setManuallyTitle. setManuallyTitle invalidates the menu, so
 * onCreateOptionsMenu rebuilds item visibility and restoreActionBar reapplies the title or list
 * navigation. Category spinners call back into the page's scripts. While the view status is 10 or
 * more, the home and back keys step the web view back.
 */
package com.britetix.androidnative.gui.core;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.britetix.androidnative.R;
import com.britetix.androidnative.adapters.MySpinnerAdapter;
import com.britetix.androidnative.beans.AppBean;
import com.britetix.androidnative.extras.Utilities;
import com.britetix.androidnative.gui.ProfileEditActivity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Actions extends ParallelActivity {
	/**
	 * Encodes two settings in one number. A value of 10 or more disables the navigation menu and
	 * lets home and back step the web view back, and any remainder above 0 selects list
	 * navigation. For example, 11 gives a disabled menu with a list spinner, and 10 gives a
	 * disabled menu with the standard title.
	 */
	private int viewStatus=0;
	private JSONArray mCategories;
	private boolean showEdit=false;
	private boolean showSearch=false;
    private boolean showOrders=false;
	private String viewId;
	private CharSequence mTitle;
	/**
	 * Set to true each time setSpinner installs callbacks, so the listener skips the selection
	 * fired by that installation.
	 */
	private boolean mNaviFirstHit = true;
	private AppBean widgetAppBean;
	private View progressBar;
	private String notifUrl;
	private boolean isSearchVisible;
	/**
	 * Field initialisers run after the super constructor has stored the activity, so findViewById
	 * can already reach it here.
	 */
	private Toolbar mToolbar=(Toolbar) findViewById(R.id.my_awesome_toolbar);
	public Actions (Activity mActivity){
		super(mActivity);
		try {
			// If this fails, the exception is caught and construction goes on with mTitle left
			// null, which onCreateOptionsMenu later replaces with the app name.
			getActivity().setSupportActionBar(mToolbar);
			mTitle = getActivity().getTitle();
		} catch (NullPointerException | NoClassDefFoundError e) {
			e.printStackTrace();
		}
		
	}
	public Toolbar getToolbar() {
		return mToolbar;
	}
	
	public int getViewStatus() {
		return viewStatus;
	}

	public String getViewId() {
		return viewId;
	}
	public void setViewId(String viewId) {
		this.viewId = viewId;
	}
	public boolean isShowEdit() {
		return showEdit;
	}
	public void setShowEdit(boolean showEdit) {
		this.showEdit = showEdit;
	}
	public boolean isShowSearch() {
		return showSearch;
	}
	public void setShowSearch(boolean showSearch) {
		this.showSearch = showSearch;
	}
	
	public boolean isShowOrders() {
		return showOrders;
	}

	public void setShowOrders(boolean showOrders) {
		this.showOrders = showOrders;
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		if (mTitle==null) mTitle=getString(R.string.app_name);
		getActivity().getMenuInflater().inflate(R.menu.apps_zoom_view, menu);

		MenuItem mSearch=menu.findItem(R.id.action_search);
		MenuItem mEdit=menu.findItem(R.id.action_edit);
		MenuItem orderPopularityItem = menu.findItem(R.id.action_orderpopularity);
		MenuItem orderDateItem = menu.findItem(R.id.action_orderdate);
		
		mSearch.setVisible(isShowSearch());
		// The search item shows a cancel icon while the page's search is open, and toggleSearch
		// flips this state before it invalidates the menu.
		if (isSearchVisible) mSearch.setIcon(getResources().getDrawable(R.drawable.ic_action_cancel));
		else mSearch.setIcon(getResources().getDrawable(R.drawable.ic_action_search));
		mEdit.setVisible(isShowEdit());
		orderPopularityItem.setVisible(isShowOrders());
		orderDateItem.setVisible(isShowOrders());
		try {
			// Share is shown only for view ids containing discovery_app or post_. The catch covers
			// a menu without a share item.
			if (viewId!=null && (viewId.contains("discovery_app") || viewId.contains("post_"))) {
				menu.findItem(R.id.action_share).setVisible(true);
			} else {
				menu.findItem(R.id.action_share).setVisible(false);
			}
		} catch (NullPointerException n) {
			n.printStackTrace();
		}

        if (isShowOrders()) {
            // The item for the current order is disabled, so only the other order can be picked.
            // Any order other than popularity, including null, counts as date order.
            String order = getWebView().getOrder();
            if (order!=null && order.equalsIgnoreCase("popularity")) {
                orderPopularityItem.setEnabled(false);
                orderDateItem.setEnabled(true);
            } else {
                orderPopularityItem.setEnabled(true);
                orderDateItem.setEnabled(false);
            }
        }

		// Runs on every menu rebuild, so each invalidation also reapplies the action bar mode and
		// calls setupWebView again.
		restoreActionBar();
		return true;
	}
	private void restoreActionBar() {
		ActionBar actionBar = getActivity().getSupportActionBar();
		// A local copy is used so that subtracting 10 below leaves the field intact for clickBack
		// and the home button.
		int mViewStatus = viewStatus;
		if (actionBar!=null) {
			if (mViewStatus <= 0) {
					actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
					actionBar.setTitle(mTitle);
					actionBar.setListNavigationCallbacks(null, null);
					actionBar.setDisplayShowTitleEnabled(true);
					getNavigation().setMenuEnabled(true);
			} else {
				// Status values of 10 or more also disable the navigation menu
				if (mViewStatus >= 10) {
						getNavigation().setMenuEnabled(false);
						mViewStatus -= 10;
				} else getNavigation().setMenuEnabled(true);
				if (mViewStatus > 0) {
						actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
						actionBar.setTitle(null);
						actionBar.setDisplayShowTitleEnabled(false);
				} else {
						actionBar.setListNavigationCallbacks(null, null);
						actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
						actionBar.setTitle(mTitle);
						actionBar.setDisplayShowTitleEnabled(true);
				}
			}
		}
		// A widget app URL takes precedence over a notification URL.
		String launchUrl="";
		if (widgetAppBean != null) {
			launchUrl=widgetAppBean.url; 
		} else {
			if (notifUrl!=null) {
				launchUrl=notifUrl;
			}
		}
		getWebView().setupWebView(launchUrl);
		
	}
	/**
	 * Strips HTML from the title, and a null title keeps the previous one. mode becomes
	 * viewStatus. Any view id without discovery_app unsets the web view's app. A negative position
	 * clears the drawer selection. The final invalidation triggers onCreateOptionsMenu and then
	 * restoreActionBar.
	 */
	public void setManuallyTitle(String title, int position, int mode, String viewId) {
		if (title != null) mTitle = Html.fromHtml(title).toString();
		viewStatus = mode;
		setViewId(viewId);
		if (viewId!=null && !viewId.contains("discovery_app")) getWebView().unsetApp();
		if (getNavigation()!=null) {
			if (position >= 0) {
    			getNavigation().manuallySelectItem(position);
    		} else {
    			getNavigation().unSelectItems();
    		}
		}
		if (viewId != null) {
			if (viewId.contains("about_us")) getNavigation().selectAbout(true);
			else getNavigation().selectAbout(false);
		}
		getActivity().invalidateOptionsMenu();
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		if (getActivity().getConfirmationHelper()!=null && getActivity().getConfirmationHelper().isConfirmationViewShowing()) return true;
			int id = item.getItemId();
			switch (id) {
			case R.id.action_orderpopularity:
			case R.id.action_orderdate:
				if (item.isEnabled()) {
				final String url = getWebView().getUrl();
				Uri urlParsed = Uri.parse(url);
				Uri.Builder uri = urlParsed.buildUpon();
				// Every query parameter is dropped, not only order. For example,
				// list?order=popularity&page=2 becomes list?order=publication_date when date order
				// is chosen.
				uri.clearQuery();
				if (id== R.id.action_orderpopularity) {
					uri.appendQueryParameter("order", "popularity");
				}
				else {
					uri.appendQueryParameter("order", "publication_date");
				}
				getWebView().loadAZUrl(uri.build().toString());
				return true;
				}

			case R.id.action_share:
				final String type;
				// Post views are shared as an article and every other view as an app.
				type=(viewId.contains("post_"))?getString(R.string.article):getString(R.string.app);
				Utilities.shareIt(getWebView().getUrlWithoutParameters(), getActivity(), type);
				break;
			case R.id.action_search:
				toggleSearch();
				return true;
			case R.id.action_edit:
				if (viewId.contains("user_profile")) {
		   			Intent mIntent=new Intent(getActivity(), ProfileEditActivity.class);
		   			mIntent.putExtra("user_info", getUser().getUserInfo(false, false));
		   			// Request code 1458 lets the activity recognise the result coming back from
		   			// profile editing.
		   			startActivityForResult(mIntent, 1458);	
		   			return true;
				}
				break; 
			case android.R.id.home:
				// Home is consumed only at status 10 or more when the web view actually went back.
				// Otherwise false lets the default handling run.
				if (viewStatus >= 10 && getWebView().goBack()) return true;
				break;
			}
			return false;

	}

	public void setNotifUrl(String notifUrl) {
		this.notifUrl = notifUrl;
		
	}
	public void setWidgetAppBean(AppBean widgetAppBean) {
		this.widgetAppBean = widgetAppBean;
	}
	/**
	 * Returns true when back is consumed: either a confirmation view is showing, or the status is
	 * 10 or more and the web view went back.
	 */
	public boolean clickBack() {
		if (getActivity().getConfirmationHelper()!=null && getActivity().getConfirmationHelper().isConfirmationViewShowing()) return true;
		if (viewStatus >= 10 && getWebView().goBack()) return true;
		return false;
	}
	public void setCategoriesList(JSONArray mJsonArray, String spinnerId) {
		ActionBar actionBar = getActivity().getSupportActionBar();
		// The spinner is rebuilt only when no navigation item is selected yet, or when the new
		// JSON's string form differs, ignoring case, from the stored list. Forum category and
		// search ids store the list without building a spinner.
		if (actionBar!=null && (actionBar.getSelectedNavigationIndex()==-1 || !mCategories.toString().equalsIgnoreCase(mJsonArray.toString()))) {
			mCategories = mJsonArray;
			if (!spinnerId.contains("forums_category") && !spinnerId.contains("forums_search")) setSpinner(mJsonArray);
		
		}
	}
	private void setSpinner(JSONArray mJsonArray) {
		// Each category gives a display name and a catid for the script call. The last entry with
		// a checked key becomes the preselected position.
		int countCategories=mJsonArray.length();
		final ArrayList<String> mArrayNames=new ArrayList<String>();
		final ArrayList<String> mArrayIds=new ArrayList<String>();
		int checked=0;
		for (int i=0;i<countCategories;i++) {
			try {
				final JSONObject category=mJsonArray.getJSONObject(i);
				mArrayNames.add(category.getString("name"));	
				mArrayIds.add(category.getString("catid"));	
				if (category.has("checked")) checked=i;
 			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		mNaviFirstHit=true;
		String[] newString = mArrayNames.toArray(new String[mArrayNames.size()]);
		ActionBar actionBar = getActivity().getSupportActionBar();
		if (actionBar!=null) {
			actionBar.setListNavigationCallbacks(new MySpinnerAdapter(getActivity(),
                    R.layout.navspinneritem, newString),
					new ActionBar.OnNavigationListener() {

						@Override
						public boolean onNavigationItemSelected(int itemPosition,
								long itemId) {
							// The first selection is fired by setting the callbacks, not by the user
							if (mNaviFirstHit) {
								mNaviFirstHit=false;
							} else {
								// The catid is inserted unquoted. The name is lowercased with
								// spaces turned into hyphens, for example "Top Games" becomes
								// 'top-games'. Backslashes and quotes in the name are escaped for the
								// single-quoted script string.
								getWebView().loadUrl("javascript: categoryClick("
										+ mArrayIds.get(itemPosition) + ", '"
										+ mArrayNames.get(itemPosition).replace(" ", "-").toLowerCase().replace("\\", "\\\\").replace("'", "\\'")
										+ "');");
							}
							return true;
						}
					});
	 		// A checked index of 0 leaves the navigation mode as it is. Otherwise list mode is
	 		// switched on and that item is selected.
	 		if (checked>0) {
				actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
				actionBar.setSelectedNavigationItem(checked);
			}
		}
		
	}
	/**
	 * Switching to list mode and selecting the position fires the navigation listener.
	 */
	public void setActionBarListPosition(int position) {
		ActionBar actionBar = getActivity().getSupportActionBar();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
	 	actionBar.setSelectedNavigationItem(position);
	}
	private void toggleIsSearchVisible() {
		isSearchVisible=!isSearchVisible;
	}
	public void setIsSearchVisible(boolean value) {
		isSearchVisible=value;
	}
	public boolean isSearchVisible() {
		return isSearchVisible;
	}

	/**
	 * The page toggles its search through a script and the local flag is flipped to match. When
	 * search opens, the page's active dropdown class is removed. Invalidating the menu then swaps
	 * the search icon.
	 */
	public void toggleSearch() {
		getWebView().loadUrl("javascript: searchToggle();");
		toggleIsSearchVisible();
		if(isSearchVisible()) getWebView().loadUrl("javascript: $('.blog-mobile-dropdown-items').removeClass('blog-mobile-dropdown-active');");
		getActivity().invalidateOptionsMenu();
	}
	private View getProgressBar() {
		// The view is looked up once and cached. A failed lookup leaves the field null, so the
		// next call tries again.
		if (progressBar!=null) return progressBar;
		else {
			progressBar = findViewById(R.id.progressbarlayout);
			return progressBar;
		}
	}
	public void showProgressBar() {
        // A NullPointerException is caught when the current layout has no progress bar view.
        try {
            getProgressBar().setVisibility(View.VISIBLE);
        } catch (NullPointerException n) {
            n.printStackTrace();
        }
	}
	public void hideProgressBar () {
        try {
            getProgressBar().setVisibility(View.GONE);
        } catch (NullPointerException n) {
            n.printStackTrace();
        }
	}

}
