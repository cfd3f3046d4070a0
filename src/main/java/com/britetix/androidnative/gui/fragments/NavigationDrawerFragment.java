/*
 * Runs the navigation drawer for the host activity: it builds a header/footer-wrapped menu list,
 * drives opening and closing through a custom drawer toggle, and reports selections back through
 * NavigationDrawerCallbacks. The menu rows come first from a local configuration and are then
 * replaced by a remote JSON configuration when the DAO call returns. The header switches between
 * logged-out and logged-in layouts, using the user object and actions helper fetched from the host
 * activity, and can show a blurred profile picture as its background. The host must call
 * setUp(int, DrawerLayout) after the fragment's view exists, because the toggle, toolbar listeners
 * and drawer references are all created there.
 */
package com.britetix.androidnative.gui.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.support.v8.renderscript.Allocation;
import android.support.v8.renderscript.Element;
import android.support.v8.renderscript.RSIllegalArgumentException;
import android.support.v8.renderscript.RenderScript;
import android.support.v8.renderscript.ScriptIntrinsicBlur;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.britetix.androidnative.AppsZoomApplication;
import com.britetix.androidnative.AppsZoomViewActivity;
import com.britetix.androidnative.R;
import com.britetix.androidnative.adapters.MyNavAdapter;
import com.britetix.androidnative.async.GetLoginAsyncTask;
import com.britetix.androidnative.beans.NavConfig;
import com.britetix.androidnative.beans.NavConfigList;
import com.britetix.androidnative.beans.UserInfo;
import com.britetix.androidnative.core.MyImageLoader;
import com.britetix.androidnative.dao.DAOApps;
import com.britetix.androidnative.extras.Constants;
import com.britetix.androidnative.extras.Utilities;
import com.britetix.androidnative.gui.PreferencesActivity;
import com.britetix.androidnative.gui.ProfileEditActivity;
import com.britetix.androidnative.gui.core.Actions;
import com.britetix.androidnative.gui.core.User;
import com.britetix.androidnative.gui.customviews.MyDrawerToggle;
import com.britetix.androidnative.webapp.WebViewController;
import com.facebook.login.LoginManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment used for managing interactions for and presentation of a navigation drawer.
 */
public class NavigationDrawerFragment extends Fragment {

    /**
     * Remember the position of the selected item.
     */
    private static final String STATE_SELECTED_POSITION = "selected_navigation_drawer_position";
    /**
     * Menu position that was last selected; it is saved in onSaveInstanceState and restored in
     * onCreate so the choice survives recreation.
     */
    private int mCurrentSelectedPosition = 0;
    /**
     * Shared preference tracking whether the user has manually opened the drawer.
     */
    private static final String PREF_USER_LEARNED_DRAWER = "navigation_drawer_learned";
    /**
     * When true, onCreateView shows the local menu at once and then swaps in the remote one; when
     * false, only the local menu is used.
     */
    private boolean remoteNavConfig = true; //check this to use remote or local navigation cfg

    /**
     * A pointer to the current callbacks instance (the Activity).
     */
    private NavigationDrawerCallbacks mCallbacks;

    /**
     * Helper component that ties the action bar to the navigation drawer.
     */
    private MyDrawerToggle mDrawerToggle;

    /**
     * Stays null until setUp(int, DrawerLayout) runs, so the methods that use it directly must not
     * be called before then.
     */
    private DrawerLayout mDrawerLayout;
    private ListView mDrawerListView;
    private View mFragmentContainerView;

    /**
     * Loaded in onCreate with a default of true, so the drawer opens by itself only when the
     * preference was stored as false.
     */
    private boolean mUserLearnedDrawer;

    private View navHeader;
    private View navFooter;
    private boolean mFromSavedInstanceState;
    /**
     * When false, the toolbar navigation button runs the back action instead of opening the
     * drawer, and onDrawerClosed skips the toggle's own close handling.
     */
    private boolean menuEnabled = true;
    /**
     * Rows behind the list adapter; list position p maps to row p - 1, because the header view
     * takes list position 0.
     */
    private NavConfigList mNavConfigList;
    private View mRootView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Read in the flag indicating whether or not the user has demonstrated awareness of the
        // drawer. See PREF_USER_LEARNED_DRAWER for details.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // The stored login keys are cleared only when both "azrateme_date" and "logged" exist;
        // commit writes synchronously, so the removal is done before the rest of creation.
        mUserLearnedDrawer = sp.getBoolean(PREF_USER_LEARNED_DRAWER, true);
        if (sp.getString("azrateme_date", null) != null && sp.getString("logged", null) != null) {
            //remove stored data of logged facebook or google
            SharedPreferences.Editor userEditor = sp.edit();
            userEditor.remove("logged");
            userEditor.remove("private_token");
            userEditor.remove("public_token");
            userEditor.remove("azrateme_date");
            userEditor.commit();
        }

        // A restored state also sets mFromSavedInstanceState, which stops setUp from opening the
        // drawer by itself after a rotation.
        if (savedInstanceState != null) {
            mCurrentSelectedPosition = savedInstanceState.getInt(STATE_SELECTED_POSITION);
            mFromSavedInstanceState = true;
        }

        // Select either the default item (0) or the last selected item.
        selectItem(mCurrentSelectedPosition);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        // The header is added before the adapter is set in setupNavigation; on older platforms a
        // ListView must receive its header before its adapter.
        mRootView = inflater.inflate(com.britetix.androidnative.R.layout.fragment_navigation_drawer, container, false);
        mDrawerListView = (ListView) mRootView.findViewById(R.id.menuList);

        try {
            LayoutInflater inflater2 = (LayoutInflater) getActivity().getSystemService(getActivity().LAYOUT_INFLATER_SERVICE);
            navHeader = inflater2.inflate(R.layout.nav_drawer_header, null, false);
            // Adding a header shifts every adapter row down by one, and the click listener and
            // setupNavigation allow for that shift.
            mDrawerListView.addHeaderView(navHeader);
            setupHeader();

            inflater2 = (LayoutInflater) getActivity().getSystemService(getActivity().LAYOUT_INFLATER_SERVICE);
            navFooter = inflater2.inflate(R.layout.nav_drawer_footer, null, false);
            mDrawerListView.addFooterView(navFooter);


            setupFooter();
        } catch (NullPointerException n) {
            n.printStackTrace();
        }

        mDrawerListView.setOnItemClickListener(
                new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                        try {
                            // list position 0 is the header
                            if (mNavConfigList.getNavRow(position - 1).type == 1) {
                                selectItem(position);
                            }
                        } catch (NullPointerException n) {
                            n.printStackTrace();
                        }


                    }
                }
        );

        // In remote mode the local configuration fills the list at once; when onGetJSONFinished
        // fires, setupNavigation builds a new list and adapter from the JSON and replaces the old
        // ones.
        if (remoteNavConfig) {

            // show the local config first, then replace it with the remote one when it arrives
            setupNavigation(null);


            DAOApps mDaoApps = new DAOApps();

            mDaoApps.getNavConfiguration(getActivity(), new DAOApps.DAOListener() {

                @Override
                public void onGetJSONFinished(JSONObject jsonObject) {
                    setupNavigation(jsonObject);
                }

            });

        } else {
            setupNavigation(null);
            //we will get the local nav cfg
        }

        return mRootView;
    }

    /**
     * Each call replaces the whole list and adapter. Without JSON, and with no live activity, the
     * adapter gets an empty NavConfigList. A missing "data" array ends in the JSONException catch
     * before the list and the adapter are replaced.
     */
    private void setupNavigation(JSONObject jsonObject) {
        try {
            NavConfigList navConfigList = new NavConfigList();
            if (jsonObject != null) {
                navConfigList.fillNavList(jsonObject.getJSONArray("data"), getActivity());
            } else if (getActivity() != null && !getActivity().isFinishing()) {
                navConfigList.fillLocallyNavList(getActivity());
            }
            mNavConfigList = navConfigList;

            MyNavAdapter mNavAdapter = new MyNavAdapter(getActivity(), mNavConfigList);
            mDrawerListView.setAdapter(mNavAdapter);
            // The +1 skips the header, so a stored position of 2 checks list row 3.
            mDrawerListView.setItemChecked(mCurrentSelectedPosition + 1, true);

        } catch (JSONException j) {
            j.printStackTrace();
        }


    }

    /**
     * Makes both header login buttons unclickable before starting the login task; a null root view
     * or missing button is only logged, and the task still starts.
     */
    public void loginRun(int type) {
        LinearLayout loginOutGoogle = (LinearLayout) mRootView.findViewById(R.id.google_login);
        LinearLayout loginOutFacebook = (LinearLayout) mRootView.findViewById(R.id.facebook_login);
        try {
            loginOutGoogle.setClickable(false);  //it will run an asyntask
            loginOutFacebook.setClickable(false);
        } catch (NullPointerException n) {
            n.printStackTrace();
        }
        GetLoginAsyncTask asyncGetLogin = new GetLoginAsyncTask(getActivity(), type);
        asyncGetLogin.execute();
    }


    @Override
    public void onResume() {
        super.onResume();
        // Refreshes the header each time the fragment resumes, so a login or logout done elsewhere
        // shows when the drawer comes back.
        checkLoginStatus();
    }

    /**
     * When logged in, only the logged-out layout is hidden here; the logged-in header content is
     * filled in separately by setMenuUserInfo.
     */
    public void checkLoginStatus() { //hide the logged out layout when logged in
        if (getUser() != null && getUser().isUserLogged()) {
            navHeader.findViewById(R.id.loggedout_layout).setVisibility(View.GONE);
        } else {
            setMenuNotLogged();
        }
    }


    public boolean isDrawerOpen() {
        // Returns false, rather than failing, when setUp has not yet supplied the drawer.
        return mDrawerLayout != null && mDrawerLayout.isDrawerOpen(mFragmentContainerView);
    }

    /**
     * Users of this fragment must call this method to set up the navigation drawer interactions.
     *
     * @param fragmentId   The android:id of this fragment in its activity's layout.
     * @param drawerLayout The DrawerLayout containing this fragment's UI.
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout) {
        // Looks the fragment's container up in the activity, so the activity's layout must already
        // be set; openDrawer and closeDrawer act on this view.
        mFragmentContainerView = getActivity().findViewById(fragmentId);
        mDrawerLayout = drawerLayout;

        // set a custom shadow that overlays the main content when the drawer opens
        mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);

        // The cast in getActionBar requires an ActionBarActivity host; a null action bar is only
        // logged.
        ActionBar actionBar = getActionBar();
        try {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);

            // This last call wins, so the action bar ends with home-as-up turned off and the
            // toolbar's navigation button is handled by the toggle.
            actionBar.setDisplayHomeAsUpEnabled(false);
        } catch (NullPointerException n) {
            n.printStackTrace();
        }

        // getActions returns null when there is no activity, and calling getToolbar on that null
        // would throw.
        Toolbar mToolbar = getActions().getToolbar();

        // ActionBarDrawerToggle ties together the the proper interactions
        // between the navigation drawer and the action bar app icon.
        mDrawerToggle = new MyDrawerToggle(
                getActivity(),                    /* host Activity */
                mDrawerLayout,                    /* DrawerLayout object */
                mToolbar,
                R.string.navigation_drawer_open,  /* "open drawer" description for accessibility */
                R.string.navigation_drawer_close  /* "close drawer" description for accessibility */
        ) {
            @Override
            public void onDrawerClosed(View drawerView) {

                // While the menu is disabled the toggle's own close handling is skipped, so its
                // indicator is not reset to the drawer icon.
                if (menuEnabled) {
                    super.onDrawerClosed(drawerView);
                }
                // isAdded guards against the drawer closing after the fragment has left its
                // activity, when getActivity would return null.
                if (isAdded()) {
                    getActivity().invalidateOptionsMenu(); // calls onPrepareOptionsMenu()
                }
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                if (isAdded()) {
                    if (!mUserLearnedDrawer) {
                        // The user manually opened the drawer; store this flag to prevent auto-showing
                        // the navigation drawer automatically in the future.
                        mUserLearnedDrawer = true;
                        SharedPreferences sp = PreferenceManager
                                .getDefaultSharedPreferences(getActivity());
                        sp.edit().putBoolean(PREF_USER_LEARNED_DRAWER, true).apply();
                    }

                    getActivity().invalidateOptionsMenu(); // calls onPrepareOptionsMenu()
                }
            }
        };

        // If the user hasn't 'learned' about the drawer, open it to introduce them to the drawer.
        if (!mUserLearnedDrawer && !mFromSavedInstanceState) {
            mDrawerLayout.openDrawer(mFragmentContainerView);
        }

        if (mToolbar != null) {
            mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)          {
                    // With the menu disabled and the drawer closed, the button acts as back
                    // through the toggle's listener, set just below to getActions().clickBack();
                    // in every other case it opens or closes the drawer.
                    if (!menuEnabled && !mDrawerLayout.isDrawerOpen(mFragmentContainerView)) {
                        if (mDrawerToggle.getToolbarNavigationClickListener() != null) {
                            mDrawerToggle.getToolbarNavigationClickListener().onClick(v);
                        }
                    } else {
                        toggleMenu();
                    }

                }
            });
        }

        mDrawerToggle.setToolbarNavigationClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActions().clickBack();
            }
        });

        // Defer code dependent on restoration of previous instance state.
        mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {
                mDrawerToggle.syncState();
            }
        });

        // Registering the toggle lets it receive the open and close events handled by the
        // overrides above.
        mDrawerLayout.setDrawerListener(mDrawerToggle);
    }

    /**
     * Requires the toggle from setUp(int, DrawerLayout) and a host that is an
     * AppsZoomViewActivity; it takes the up indicator from that activity's toggle delegate.
     */
    public void setUp() {
        //restore the theme's up indicator on the toggle
        mDrawerToggle.setHomeAsUpIndicator(((AppsZoomViewActivity) getActivity()).getDrawerToggleDelegate().getThemeUpIndicator());


    }


    /**
     * Takes a raw list position with no header offset and passes that same value to the callback;
     * each null check lets it run from onCreate, before the list and drawer exist.
     */
    private void selectItem(int position) {
        mCurrentSelectedPosition = position;
        if (mDrawerListView != null) {
            mDrawerListView.setItemChecked(position, true);
        }
        if (mDrawerLayout != null) {
            mDrawerLayout.closeDrawer(mFragmentContainerView);
        }
        if (mCallbacks != null) {
            mCallbacks.onNavigationDrawerItemSelected(position);
        }
    }

    //selecting like normal item
    public void manuallySelectItem(int position) {
        mCurrentSelectedPosition = position;
        if (mDrawerListView != null) {
            mDrawerListView.setItemChecked(position + 1, true);
        }

    }

    public void unSelectItems() {
        if (mDrawerListView != null) {
            // The count includes the header and footer, so every checkable row, these included, is
            // cleared.
            int menuCount = mDrawerListView.getCount();
            for (int i = 0; i < menuCount; i++) {
                mDrawerListView.setItemChecked(i, false);
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Failing the cast at attach time stops the fragment early, rather than failing later
            // when an item is selected.
            mCallbacks = (NavigationDrawerCallbacks) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement NavigationDrawerCallbacks.");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the reference keeps a detached activity from getting callbacks; selectItem
        // checks for null.
        mCallbacks = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_SELECTED_POSITION, mCurrentSelectedPosition);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Forward the new configuration the drawer toggle component.
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // If the drawer is open, show the global app actions in the action bar. See also
        // showGlobalContextActionBar, which controls the top-left area of the action bar.
        if (mDrawerLayout != null && isDrawerOpen()) {
            inflater.inflate(R.menu.global, menu);
            showGlobalContextActionBar();
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        // The toggle sees every item first. When it declines, the home item opens or closes the
        // drawer, but because its id is not action_search it also falls into the else branch, so
        // the result comes from the superclass.
        if (mDrawerToggle.onOptionsItemSelected(item) == false) {
            if (item.getItemId() == android.R.id.home) {
                toggleMenu();
            }
            // Handle action buttons
            if (item.getItemId() == R.id.action_search) {
                Toast.makeText(getActivity(), "Example action.", Toast.LENGTH_SHORT).show();
            } else {
                handled = super.onOptionsItemSelected(item);
            }

        }


        return handled;
    }

    /**
     * Updates the action bar to show the global app 'context',
     * rather than just what's in the current screen.
     */
    private void showGlobalContextActionBar() {
        try {
            // A non-ActionBarActivity host would throw ClassCastException here, which this catch
            // does not handle; only a null action bar is caught.
            ActionBarActivity activity = (ActionBarActivity) getActivity();
            ActionBar actionBar = activity.getSupportActionBar();
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
            actionBar.setTitle(R.string.app_name);
        } catch (NullPointerException n) {
            n.printStackTrace();
        }
    }

    private ActionBar getActionBar() {
        return ((ActionBarActivity) getActivity()).getSupportActionBar();
    }

    /**
     * Callbacks interface that all activities using this fragment must implement.
     */
    public interface NavigationDrawerCallbacks {
        /**
         * Called when an item in the navigation drawer is selected.
         */
        void onNavigationDrawerItemSelected(int position);
    }

    /**
     * Requires setUp first; the flag controls the toolbar button's behaviour and close handling,
     * and setOpen passes the same state on to the custom toggle.
     */
    public void setMenuEnabled(boolean enabled) {
        menuEnabled = enabled;
        mDrawerToggle.setOpen(enabled);
    }

    /**
     * Returns true only when it actually closed an open drawer, so a caller can tell whether
     * anything was dismissed. It needs the drawer from setUp.
     */
    public boolean canCloseMenu() {
        boolean status;
        if (mDrawerLayout.isDrawerOpen(mFragmentContainerView)) {
            mDrawerLayout.closeDrawer(mFragmentContainerView);
            status = true;
        } else {
            status = false;
        }
        return status;
    }

    public void toggleMenu() {
        if (mDrawerLayout.isDrawerOpen(mFragmentContainerView)) {
            mDrawerLayout.closeDrawer(mFragmentContainerView);
        } else {
            mDrawerLayout.openDrawer(mFragmentContainerView);
        }
    }

    private void setupHeader() {

        // The Google button is looked up here; the Facebook button is wired below straight from
        // the header.
        LinearLayout loginOutTextView = (LinearLayout) navHeader.findViewById(R.id.google_login);  //Google login
        // Both logos, one for the logged-in header and one for the logged-out header, load the
        // root page and then close the drawer if it is open.
        navHeader.findViewById(R.id.az_logo).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                getWebView().loadAZPage("/");
                canCloseMenu(); //close it before if it's opened
            }
        });

        navHeader.findViewById(R.id.az_logo_not_logged).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                getWebView().loadAZPage("/");
                canCloseMenu(); //close it before if it's opened
            }
        });


        loginOutTextView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The Google button passes LOGINTYPE_GOOGLE and the Facebook one LOGINTYPE_FACEBOOK.
                // This button only ever logs in.
                if (getUser() != null && !getUser().isUserLogged()) {
                    getUser().loginUser(Constants.LOGINTYPE_GOOGLE);
                }
            }
        });

        navHeader.findViewById(R.id.facebook_login).setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {
                if (getUser() != null && !getUser().isUserLogged()) {

                    getUser().loginUser(Constants.LOGINTYPE_FACEBOOK);
                } else {
                    // When the user is already logged in, this button signs out of the Facebook
                    // SDK session only; the app's own logout is the footer button.
                    LoginManager.getInstance().logOut();
                }
            }
        });

    }

    private void setupFooter() {  //footer items

        navFooter.findViewById(R.id.navsettings).setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {
                // Each footer action starts its screen or page first and then closes the drawer;
                // these listeners need setUp to have set the drawer.
                Intent preferencesIntent = new Intent(getActivity(), PreferencesActivity.class);
                getActivity().startActivity(preferencesIntent);
                mDrawerLayout.closeDrawer(mFragmentContainerView);
            }


        });

        navFooter.findViewById(R.id.navlogout).setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {
                if (getUser() != null) {
                    // checkLoginStatus runs even when there is no user, so the header is reset to
                    // the logged-out state either way.
                    getUser().logoutUser(true, true);
                }
                checkLoginStatus();
                mDrawerLayout.closeDrawer(mFragmentContainerView);
            }
        });

        navFooter.findViewById(R.id.navshare).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Shares a fixed download link together with the app name string from resources.
                Utilities.shareIt("https://www.apps-portal.example/android_applications/tools/apps-discoverer_download.html", getActivity(), getActivity().getResources().getString(R.string.app));
                mDrawerLayout.closeDrawer(mFragmentContainerView);
            }

        });

        navFooter.findViewById(R.id.navaboutus).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                getWebView().loadAZPage("/about-us");
                mDrawerLayout.closeDrawer(mFragmentContainerView);
            }
        });

    }


    /**
     * Marks the About footer item as selected or not; a missing footer is only logged.
     */
    public void selectAbout(boolean selected) {
        try {
            navFooter.findViewById(R.id.navaboutus).setSelected(selected);
        } catch (NullPointerException n) {
            n.printStackTrace();
        }
    }


    /**
     * Resets the header and footer to the logged-out look, which also hides the logout button.
     */
    public void setMenuNotLogged() {
        navHeader.findViewById(R.id.logged_layout).setVisibility(View.GONE);  //no user information

        navHeader.findViewById(R.id.az_logo).setVisibility(View.GONE);
        navHeader.findViewById(R.id.az_logo_not_logged).setVisibility(View.VISIBLE);
        navFooter.findViewById(R.id.navlogout).setVisibility(View.GONE);  //no logout button

        navHeader.findViewById(R.id.loggedout_layout).setVisibility(View.VISIBLE);
        ImageView header_background = (ImageView) navHeader.findViewById(R.id.header_background);
        // Clearing the bitmap removes any blurred profile picture set earlier by setBlurImage.
        header_background.setImageBitmap(null);  //no blur behind


    }

    public void setMenuUserInfo(UserInfo mUserInfo) {

        try {
            // A null UserInfo leaves the header unchanged; any null view or activity met while
            // filling it is only logged by the catch below.
            if (mUserInfo != null) {

                TextView myUserName = (TextView) navHeader.findViewById(R.id.myuser_name);
                myUserName.setText(mUserInfo.name);
                if (mUserInfo.quotation != null) {
                    TextView myUserQuotation = (TextView) navHeader.findViewById(R.id.myuser_quotation);
                    myUserQuotation.setText(mUserInfo.quotation);
                    navHeader.findViewById(R.id.myuser_quotation_layout).setVisibility(View.VISIBLE);
                } else {
                    navHeader.findViewById(R.id.myuser_quotation_layout).setVisibility(View.GONE);  //no quotation hide the quotation
                }
                // The image loader from the application context shows the stub drawable until the
                // picture is loaded.
                ImageView myUserPicture = (ImageView) navHeader.findViewById(R.id.myuser_picture);
                ((AppsZoomApplication) getActivity().getApplicationContext()).getImageLoader().DisplayImage(mUserInfo.picture, myUserPicture, R.drawable.stub);

                //show the logged in header and footer
                navHeader.findViewById(R.id.az_logo).setVisibility(View.VISIBLE);

                navFooter.findViewById(R.id.navlogout).setVisibility(View.VISIBLE);
                navHeader.findViewById(R.id.az_logo_not_logged).setVisibility(View.GONE);
                navHeader.findViewById(R.id.loggedout_layout).setVisibility(View.GONE);
                View logged_layout = navHeader.findViewById(R.id.logged_layout);
                logged_layout.setVisibility(View.VISIBLE);
                logged_layout.setOnClickListener(new View.OnClickListener() {

                    public void onClick(View view) {

                        if (getUser() != null) {
                            Intent mIntent = new Intent(getActivity(), ProfileEditActivity.class);
                            // The intent carries the UserInfo fetched from getUser when the layout
                            // is clicked, not the one passed to this method; the request code is
                            // handled in the host activity's onActivityResult.
                            UserInfo mUserInfo = getUser().getUserInfo(false, false);
                            mIntent.putExtra("user_info", mUserInfo);
                            getActivity().startActivityForResult(mIntent, 1458);
                        }
                        canCloseMenu(); //close it before if it's opened
                    }
                });


                // The large picture is downloaded separately and, when it arrives, blurred in
                // place and used as the header background; with no large picture the background is
                // left as it was.
                if (mUserInfo.largePicture != null) {
                    MyImageLoader myImageLoader = new MyImageLoader();

                    myImageLoader.giveMyBitmap(mUserInfo.largePicture, new MyImageLoader.MyImageLoaderCallback() {
                        public void downloadFinished(Bitmap bitmap) {
                            //blur it

                            setBlurImage(bitmap);


                        }

                    });
                }

            }
        } catch (NullPointerException n) {
            n.printStackTrace();
        }


    }

    public NavConfig getNavRow(int position) {

        return mNavConfigList.getNavRow(position);
    }


    private void setBlurImage(Bitmap bitmap) {
        try {
            RenderScript rs = RenderScript.create(getActivity());
            //let's blur the image
            final Allocation input = Allocation.createFromBitmap(rs, bitmap, Allocation.MipmapControl.MIPMAP_NONE, Allocation.USAGE_SCRIPT);
            final Allocation output = Allocation.createTyped(rs, input.getType());
            // U8_4 is four 8-bit channels per pixel, which matches ARGB_8888 bitmaps; a bitmap in
            // another format can end in the RSIllegalArgumentException catch.
            final ScriptIntrinsicBlur script = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
            // The radius is in pixels; ScriptIntrinsicBlur accepts values above 0 and up to 25.
            script.setRadius(10f);
            script.setInput(input);
            script.forEach(output);

            output.copyTo(bitmap);
            // Destroying the RenderScript context frees its resources once the pixels have been
            // copied back.
            rs.destroy();
            ImageView header_background = (ImageView) navHeader.findViewById(R.id.header_background);
            header_background.setImageBitmap(bitmap);
        } catch (NullPointerException | RSIllegalArgumentException e) {
            e.printStackTrace();
        }
    }


    /**
     * Returns null instead of throwing when the fragment has no activity; a host that is not an
     * AppsZoomViewActivity still throws ClassCastException.
     */
    private User getUser() {
        User mUser = null;
        try {
            AppsZoomViewActivity mAppsZoomViewActivity = (AppsZoomViewActivity) getActivity();
            mUser = mAppsZoomViewActivity.getAppUser();
        } catch (NullPointerException n) {
            n.printStackTrace();
        }

        return mUser;
    }

    /**
     * Behaves like getUser, giving null when detached; setUp uses the result without checking it.
     */
    private Actions getActions() {
        Actions mActions = null;
        try {
            AppsZoomViewActivity mAppsZoomViewActivity = (AppsZoomViewActivity) getActivity();
            mActions = mAppsZoomViewActivity.getActions();
        } catch (NullPointerException n) {
            n.printStackTrace();
        }

        return mActions;
    }

    /**
     * Has no null handling, so calling it while detached throws; the header and footer click
     * handlers call it from user clicks.
     */
    private WebViewController getWebView() {
        AppsZoomViewActivity mAppsZoomViewActivity = (AppsZoomViewActivity) getActivity();
        return mAppsZoomViewActivity.getWebViewController();
    }


}
