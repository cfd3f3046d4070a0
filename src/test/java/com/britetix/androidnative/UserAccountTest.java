/*
 * Covers signing in, signing up, logging out and editing the profile by clicking through the
 * screens the user sees. Every test starts the main screen from the launcher intent against a
 * catalog server reset in @Before, with external storage mounted and a media store provider
 * registered. Screens started for a result are caught with nextStarted, which waits for the next
 * one and checks its request code. Each such screen is then built and set up by hand, and its
 * result is handed back with returnResult. Facebook logins are answered by returning a prepared
 * profile to the login request. Google sign-in relies on accounts and tokens added to the shadow
 * AccountManager.
 */
package com.britetix.androidnative;

import static com.britetix.androidnative.AppTestSupport.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.britetix.androidnative.extras.Constants;
import com.britetix.androidnative.gui.LoginChooserActivity;
import com.britetix.androidnative.gui.NewUserActivity;
import com.britetix.androidnative.gui.ProfileEditActivity;
import com.britetix.androidnative.webapp.WebAppInterface;
import com.facebook.login.LoginManager;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.fakes.RoboIntentSender;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import appcatalog.server.CatalogServer;

/**
 * Sign-in with Facebook and Google, the login chooser, the new user, logout and the profile, started the way the user
 * does. The profile tests use native graphics: ImageView.setImageURI decodes the picked files.
 */
@RunWith(AppTestRunner.class)
public class UserAccountTest {
	/**
	 * The server is started as the test instance is built and reset before each test.
	 */
	private final CatalogServer server = CatalogServer.start();

	@Before
	public void cleanServerAndDevice() {
		server.reset();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Robolectric.setupContentProvider(AppTestSupport.MediaStoreStandIn.class, MediaStore.AUTHORITY);
	}

	@Test
	public void facebookButtonSignsInAKnownUserOrFails() throws Exception {
		AppsZoomViewActivity main = mainScreen();
		View facebook = main.findViewById(R.id.facebook_login);
		View google = main.findViewById(R.id.google_login);
		facebook.performClick();
		// While a login is in progress both login buttons stop taking clicks, and a cancelled
		// login makes them clickable again.
		assertFalse(facebook.isClickable() || google.isClickable());
		answerFacebook(main, Activity.RESULT_CANCELED, null);
		assertTrue(facebook.isClickable() && google.isClickable());

		facebook.performClick();
		// A profile with no email cannot sign in and leads to the unable_email alert.
		answerFacebook(main, Activity.RESULT_OK, profile(null, "Nina", "Ruiz"));
		waitFor("the email error", () -> main.findViewById(R.id.confirmationview).getVisibility() == View.VISIBLE);
		assertEquals(main.getString(R.string.unable_email), text(main, R.id.alert_text));
		main.findViewById(R.id.confirmationaccept).performClick();
		assertFalse(main.getAppUser().isUserLogged());

		ImageView picture = (ImageView) main.findViewById(R.id.myuser_picture);
		ImageView blurred = (ImageView) main.findViewById(R.id.header_background);
		// A relative picture path on the server user is turned by the app into a full URL on the
		// catalog host, as the next assertion expects.
		server.user("ann.lee@example.com").put("picture", "/images/users/1.png"); // a path on the catalog's own host
		signIn(main, "ann.lee@example.com", "Ann", "Lee");
		assertEquals("https://m.appcatalog.example/images/users/1.png", main.getAppUser().getUserInfo(false, true).picture);
		assertEquals("Always looking for the next good app", text(main, R.id.myuser_quotation));
		assertEquals(View.VISIBLE, main.findViewById(R.id.navlogout).getVisibility());
		// The stub drawable's pixel serves as the placeholder colour; the header picture counts as
		// loaded once its pixel differs and the blurred background has a drawable.
		int stub = ((BitmapDrawable) main.getResources().getDrawable(R.drawable.stub)).getBitmap().getPixel(1, 1);
		waitFor("the pictures", () -> blurred.getDrawable() != null
				&& ((BitmapDrawable) picture.getDrawable()).getBitmap().getPixel(1, 1) != stub);
	}

	@Test
	public void googleButtonSignsInTheDeviceAccountOrSendsANewUserOn() throws Exception {
		AppsZoomViewActivity main = mainScreen();
		View google = main.findViewById(R.id.google_login);
		googleAccount("nina.ruiz@example.com", "Nina", "Ruiz");
		google.performClick();
		// A device account the server does not know goes to the new user screen under request code
		// 1558, carrying the account's given name and access token.
		Intent newUser = nextStarted(main, 1558);
		assertEquals("Nina", newUser.getStringExtra("user_name"));
		assertEquals("g-access-Nina", newUser.getStringExtra("google_auth_token"));

		// no Google account: the account chooser, for 9000
		shadowOf(AccountManager.get(main)).removeAllAccounts();
		google.performClick();
		// With no account, a chooser is started as an IntentSender under request code 9000, and
		// its component is compared with the system's own account chooser intent.
		waitFor("the account chooser", () -> shadowOf(main).getLastIntentSenderRequest() != null);
		ShadowActivity.IntentSenderRequest chooser = shadowOf(main).getLastIntentSenderRequest();
		assertEquals(9000, chooser.requestCode);
		assertEquals(AccountManager.newChooseAccountIntent(null, null, new String[] {"com.google"}, false, null, null, null, null)
				.getComponent(), shadowOf(((RoboIntentSender) chooser.intentSender).getPendingIntent()).getSavedIntent().getComponent());
		// Cancelling the chooser leaves the user signed out and writes no logged flag.
		shadowOf(main).callOnActivityResult(9000, Activity.RESULT_CANCELED, null);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(main.getAppUser().isUserLogged() || prefs(main).contains("logged"));

		googleAccount("ann.lee@example.com", "Ann", "Lee");
		// Returning OK once an account exists signs that account in and sets loggedgplus to true.
		shadowOf(main).callOnActivityResult(9000, Activity.RESULT_OK, null);
		waitFor("the signed-in header", () -> "Ann Lee".equals(text(main, R.id.myuser_name)));
		assertEquals("true", prefs(main).getString("loggedgplus", null));
	}

	@Test
	public void loginChooserFromAPageLeadsToTheChosenSignIn() throws Exception {
		AppsZoomViewActivity main = mainScreen();
		// Cancelling the chooser starts nothing further and leaves the login buttons usable.
		choose(main, R.id.newuser_cancel);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(main.findViewById(R.id.facebook_login).isClickable());
		assertNull(shadowOf(main).getNextStartedActivityForResult());

		choose(main, R.id.newuser_fb);
		// The Facebook choice starts the Facebook login request directly.
		assertEquals(LoginManager.ACTION_LOGIN, nextStarted(main, LoginManager.REQUEST_CODE_LOGIN).getAction());

		googleAccount("ann.lee@example.com", "Ann", "Lee");
		choose(main, R.id.newuser_gplus);
		waitFor("the signed-in header", () -> "Ann Lee".equals(text(main, R.id.myuser_name)));
		assertEquals("true", prefs(main).getString("loggedgplus", null));
	}

	@Test
	public void newUserPicksDevicesAcceptsTheTermsAndIsSignedIn() throws Exception {
		AppsZoomViewActivity main = mainScreen();
		main.findViewById(R.id.facebook_login).performClick();
		answerFacebook(main, Activity.RESULT_OK, profile("nina.ruiz@example.com", "Nina", "Ruiz"));
		Intent started = nextStarted(main, 1558);
		assertEquals(NewUserActivity.class.getName(), started.getComponent().getClassName());
		NewUserActivity newUser = Robolectric.buildActivity(NewUserActivity.class, started).setup().get();
		assertEquals("Nina, which devices do you use?", text(newUser, R.id.newuser_which_devices));
		View phone = newUser.findViewById(R.id.newuser_android);
		View tablet = newUser.findViewById(R.id.newuser_androidt);
		// On a phone-sized screen the phone option starts selected with the white icon; selecting
		// or deselecting a device swaps its icon between the white and black variants.
		assertTrue(phone.isSelected() && !tablet.isSelected());
		assertIcon(newUser, R.id.newuser_deviceandroid, R.drawable.androidp_white);
		assertIcon(newUser, R.id.newuser_deviceandroidt, R.drawable.androidt_black);

		View accept = newUser.findViewById(R.id.newuser_accept);
		accept.performClick();
		// Accepting before the terms box is ticked is refused with a toast.
		assertEquals(newUser.getString(R.string.please_accept), ShadowToast.getTextOfLatestToast());
		newUser.findViewById(R.id.tosacceptcheck).performClick();
		// Deselecting the only device leaves none selected, which is refused as well.
		phone.performClick();
		assertIcon(newUser, R.id.newuser_deviceandroid, R.drawable.androidp_black);
		accept.performClick();
		assertEquals(newUser.getString(R.string.please_devices), ShadowToast.getTextOfLatestToast());

		tablet.performClick();
		newUser.findViewById(R.id.newuser_iphone).performClick();
		assertIcon(newUser, R.id.newuser_deviceandroidt, R.drawable.androidt_white);
		accept.performClick();
		waitFor("the accepted sign-up", newUser::isFinishing);
		// Acceptance finishes with Constants.TOKEN_ACCEPTED_CODE rather than RESULT_OK.
		assertEquals(Constants.TOKEN_ACCEPTED_CODE, shadowOf(newUser).getResultCode());
		assertEquals("true", prefs(main).getString("logged", null));
		JSONObject created = server.user("nina.ruiz@example.com");
		assertEquals("Nina Ruiz", created.getString("name"));
		// The iphone and Android tablet picks are stored on the server as the short codes ip and
		// at.
		assertEquals("[\"ip\",\"at\"]", created.getJSONArray("devices").toString());
		returnResult(newUser, main, started);
		waitFor("the signed-in header", () -> "Nina Ruiz".equals(text(main, R.id.myuser_name)));

		// The sw600dp qualifier makes the screen count as a tablet, so the tablet option starts
		// selected instead.
		RuntimeEnvironment.setQualifiers("+sw600dp");
		NewUserActivity onTablet = Robolectric.buildActivity(NewUserActivity.class, started).setup().get();
		assertTrue(onTablet.findViewById(R.id.newuser_androidt).isSelected() && !onTablet.findViewById(R.id.newuser_android).isSelected());
	}

	@Test
	public void logoutAsksAndSignsOutOnlyOnYes() throws Exception {
		AppsZoomViewActivity main = mainScreen();
		signIn(main, "tom.berg@example.com", "Tom", "Berg");
		View logout = main.findViewById(R.id.navlogout);
		logout.performClick();
		// The logout question reuses the main screen's confirmation view; cancel hides it and
		// keeps all sign-in state.
		assertEquals(main.getString(R.string.log_out_sure), text(main, R.id.alert_text));
		main.findViewById(R.id.confirmationcancel).performClick();
		assertEquals(View.GONE, main.findViewById(R.id.confirmationview).getVisibility());
		assertTrue(main.getAppUser().isUserLogged() && prefs(main).contains("logged"));

		logout.performClick();
		main.findViewById(R.id.confirmationaccept).performClick();
		assertFalse(main.getAppUser().isUserLogged());
		SharedPreferences prefs = prefs(main);
		// Yes removes the logged flag and both tokens from preferences and loads the web logout
		// path.
		assertFalse(prefs.contains("logged") || prefs.contains("private_token") || prefs.contains("public_token"));
		assertTrue(shadowOf((WebView) main.findViewById(R.id.webview)).getLastLoadedUrl().contains("/w/user/logout"));
		assertEquals(View.VISIBLE, main.findViewById(R.id.loggedout_layout).getVisibility());
		assertEquals(View.GONE, logout.getVisibility());
		assertEquals(main.getString(R.string.loggedout), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void unreachableDialogRetriesTheKeyPair() {
		AppsZoomViewActivity main = mainScreen();
		// A public token the server will not recognise is stored first, and the login then shows
		// the unreachable dialog.
		prefs(main).edit().putString("public_token", "forgotten").commit();
		main.findViewById(R.id.facebook_login).performClick();
		waitFor("the dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(R.string.unreachable), shadowOf(dialog).getTitle());
		assertEquals(main.getString(R.string.trylater), shadowOf(dialog).getMessage());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The positive button retries, the retry fails the same way, and a new dialog instance
		// appears.
		waitFor("the dialog again", () -> ShadowAlertDialog.getLatestAlertDialog() != dialog);
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void galleryPictureIsCheckedCroppedUploadedAndShownOnTheMainScreen() throws Exception {
		AppsZoomViewActivity main = mainScreen();
		signIn(main, "ann.lee@example.com", "Ann", "Lee");
		main.findViewById(R.id.logged_layout).performClick();
		// Clicking the signed-in header opens the profile editor under request code 1458.
		Intent started = nextStarted(main, 1458);
		ProfileEditActivity profile = Robolectric.buildActivity(ProfileEditActivity.class, started).setup().get();

		pickFromGallery(profile, "small.png", 100, 100, 0);
		// A 100 by 100 picture is rejected as too small with a toast.
		assertEquals(profile.getString(R.string.image_small), ShadowToast.getTextOfLatestToast());

		// The 300 by 150 picture reports orientation 90 through the media store, so the file
		// handed to the crop screen under request 950 is rotated to 150 by 300.
		pickFromGallery(profile, "wide.png", 300, 150, 90);
		Intent crop = nextStarted(profile, 950);
		Bitmap source = BitmapFactory.decodeFile(crop.getData().getPath());
		assertEquals(Arrays.asList(150, 300), Arrays.asList(source.getWidth(), source.getHeight()));
		// The crop output is written as a 200 by 200 image at the URI the app asked for, then
		// reported as done.
		write((Uri) crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT), 200, 200);
		shadowOf(profile).receiveResult(crop, Activity.RESULT_OK, null);

		profile.onOptionsItemSelected(new RoboMenuItem(R.id.action_send));
		waitFor("the saved profile", profile::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(profile).getResultCode());
		// Saving uploads the picture, and the server's stored picture value is what the main
		// screen must show afterwards.
		String uploaded = server.user("ann.lee@example.com").getString("picture");

		returnResult(profile, main, started);
		ImageView header = (ImageView) main.findViewById(R.id.myuser_picture);
		waitFor("the new picture", () -> uploaded.equals(main.getAppUser().getUserInfo(false, true).picture)
				&& ((BitmapDrawable) header.getDrawable()).getBitmap().getWidth() == 200);
		// The main screen reloads its page exactly once after the profile result comes back.
		assertEquals(1, shadowOf((WebView) main.findViewById(R.id.webview)).getReloadInvocations());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void cameraSquarePictureFromTheEditMenuIsKeptAsItIsAndUpWithoutSendingCancels() throws Exception {
		AppsZoomViewActivity main = mainScreen();
		signIn(main, "tom.berg@example.com", "Tom", "Berg");
		// The page reports a user profile with editing on, so action_edit opens the same profile
		// editor.
		page(main).setupView("user_profile showedit", "Tom", -1, "");
		shadowOf(Looper.getMainLooper()).idle();
		main.onOptionsItemSelected(new RoboMenuItem(R.id.action_edit));
		Intent started = nextStarted(main, 1458);
		ProfileEditActivity profile = Robolectric.buildActivity(ProfileEditActivity.class, started).setup().get();

		profile.findViewById(R.id.upload_picture).performClick();
		profile.findViewById(R.id.pickcamera).performClick();
		// The camera is started under request code 948 with an output URI in its extra.
		Intent camera = nextStarted(profile, 948);
		write((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT), 200, 200);
		shadowOf(profile).receiveResult(camera, Activity.RESULT_OK, null);
		// A square camera picture is kept as taken, so no crop screen is started.
		assertNull(shadowOf(profile).getNextStartedActivityForResult());
		Bitmap shown = ((BitmapDrawable) ((ImageView) profile.findViewById(R.id.attachimage)).getDrawable()).getBitmap();
		assertEquals(Arrays.asList(200, 200), Arrays.asList(shown.getWidth(), shown.getHeight()));

		// The home button cancels the edit, and nothing is uploaded.
		profile.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		assertTrue(profile.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(profile).getResultCode());
		assertTrue(server.stored("uploadImage").isEmpty());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void aCancelledCropLeavesNoPictureToSend() throws Exception {
		AppsZoomViewActivity main = mainScreen();
		signIn(main, "tom.berg@example.com", "Tom", "Berg");
		main.findViewById(R.id.logged_layout).performClick();
		ProfileEditActivity profile = Robolectric.buildActivity(ProfileEditActivity.class, nextStarted(main, 1458)).setup().get();
		// A square pick is accepted first; a wide pick then starts the crop, and cancelling it
		// leaves no picture at all, so sending uploads nothing.
		pickFromGallery(profile, "square.png", 200, 200, 0);
		pickFromGallery(profile, "wide.png", 300, 150, 0);
		shadowOf(profile).receiveResult(nextStarted(profile, 950), Activity.RESULT_CANCELED, null);

		profile.onOptionsItemSelected(new RoboMenuItem(R.id.action_send));
		waitFor("the saved profile", profile::isFinishing);
		assertTrue(server.stored("uploadImage").isEmpty());
	}

	private static void choose(AppsZoomViewActivity main, int button) {
		// pleaseLogin from the page opens the login chooser under request code 1625, and the
		// chosen button's result is handed straight back to the main screen.
		page(main).pleaseLogin();
		Intent chooser = nextStarted(main, 1625);
		LoginChooserActivity choice = Robolectric.buildActivity(LoginChooserActivity.class, chooser).setup().get();
		choice.findViewById(button).performClick();
		returnResult(choice, main, chooser);
	}

	private static void assertIcon(Activity activity, int view, int drawable) {
		// getCreatedFromResId tells which drawable resource the view currently shows.
		assertEquals(drawable, shadowOf(((ImageView) activity.findViewById(view)).getDrawable()).getCreatedFromResId());
	}

	/** A Google account on the device, with its profile and the tokens for the app's two scopes. */
	private static void googleAccount(String email, String first, String last) {
		AccountManager accounts = AccountManager.get(RuntimeEnvironment.getApplication());
		Account account = new Account(email, "com.google");
		shadowOf(accounts).addAccount(account);
		String[] data = {"given_name", first, "family_name", last, "gender", "female", "language", "en", "id", "g-" + first,
				"image_url", "https://g.example/" + first + ".png"};
		// Each name/value pair becomes user data on the account. The two tokens are keyed by the
		// full scope strings: an audience token for the id, and an oauth2 token whose value,
		// g-access- plus the first name, the new user intent carries on.
		for (int i = 0; i < data.length; i += 2)
			accounts.setUserData(account, data[i], data[i + 1]);
		String client = "server:client_id:YOUR_SERVER_CLIENT_ID.apps.googleusercontent.com";
		accounts.setAuthToken(account, "audience:" + client, "g-id-" + first);
		accounts.setAuthToken(account, "oauth2:" + client + ":api_scope:email https://www.googleapis.com/auth/plus.login", "g-access-" + first);
	}

	/** A new picture picked in the gallery; the media store gives its orientation unless 0. */
	private static void pickFromGallery(ProfileEditActivity profile, String name, int width, int height, int orientation) throws Exception {
		profile.findViewById(R.id.upload_picture).performClick();
		profile.findViewById(R.id.pickgallery).performClick();
		Intent pick = nextStarted(profile, 1722);
		// The file goes in the app's external files directory, which the mounted storage state
		// makes usable.
		Uri picture = Uri.fromFile(new File(profile.getExternalFilesDir(null), name));
		write(picture, width, height);
		// Only for a nonzero orientation is a one-row cursor with the ORIENTATION column returned
		// for this URI.
		if (orientation != 0) {
			RoboCursor row = new RoboCursor();
			row.setColumnNames(Arrays.asList(MediaStore.Images.Media.ORIENTATION));
			row.setResults(new Object[][] {{orientation}});
			shadowOf(profile.getContentResolver()).setCursor(picture, row);
		}
		shadowOf(profile).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picture));
	}

	/** A real image file, as the gallery, camera or crop screen leaves it. */
	private static void write(Uri uri, int width, int height) throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		// One solid colour is enough, since only the size and the decoded pixels matter.
		bitmap.eraseColor(0xffc87828);
		try (FileOutputStream out = new FileOutputStream(uri.getPath())) {
			// The extension decides the format: .png is written as PNG and anything else as JPEG.
			bitmap.compress(uri.getPath().endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, out);
		}
	}

	/** The media store, as far as the camera needs it: Android (app target below 30) has it index the output file. */
	private static AppsZoomViewActivity mainScreen() {
		Context context = RuntimeEnvironment.getApplication();
		// The main screen is started from the launcher intent and fully set up, as when the user
		// opens the app.
		return Robolectric.buildActivity(AppsZoomViewActivity.class,
				context.getPackageManager().getLaunchIntentForPackage(context.getPackageName())).setup().get();
	}

	private static WebAppInterface page(Activity main) {
		return (WebAppInterface) shadowOf((WebView) main.findViewById(R.id.webview)).getJavascriptInterface("AZAndroid");
	}

	private static Intent nextStarted(Activity activity, int requestCode) {
		IntentForResult[] next = new IntentForResult[1];
		// Polls because the app may start the screen later from a callback; the array slot keeps
		// the intent the lambda found.
		waitFor("an activity started for result", () -> (next[0] = shadowOf(activity).getNextStartedActivityForResult()) != null);
		// The request code shows which screen the app meant to start.
		assertEquals(requestCode, next[0].requestCode);
		return next[0].intent;
	}

	/** The Facebook profile the login screen hands back (no email for null). */
	private static String profile(String email, String first, String last) throws JSONException {
		return new JSONObject().put("id", "fb-" + first).put("name", first + " " + last).put("first_name", first)
				.put("last_name", last).put("gender", "female").put("locale", "en_US").putOpt("email", email).toString();
	}

	/** Waits for the Facebook login screen the app starts and answers it. */
	private static void answerFacebook(Activity activity, int resultCode, String profile) {
		Intent login = nextStarted(activity, LoginManager.REQUEST_CODE_LOGIN);
		assertEquals(LoginManager.ACTION_LOGIN, login.getAction());
		// The answer carries an access token, an expiry and the profile JSON as the login screen's
		// extras.
		shadowOf(activity).receiveResult(login, resultCode, new Intent().putExtra(LoginManager.EXTRA_ACCESS_TOKEN, "fb-token")
				.putExtra(LoginManager.EXTRA_EXPIRES, 1893456000000L).putExtra(LoginManager.EXTRA_PROFILE, profile));
	}

	private static void signIn(AppsZoomViewActivity main, String email, String first, String last) throws JSONException {
		main.findViewById(R.id.facebook_login).performClick();
		answerFacebook(main, Activity.RESULT_OK, profile(email, first, last));
		waitFor("the signed-in header", () -> (first + " " + last).equals(text(main, R.id.myuser_name)));
	}

	private static SharedPreferences prefs(Activity activity) {
		return activity.getSharedPreferences("ANDROIDZOOMAPP_PREFS", 0);
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Hands a finished activity's result back to the activity that started it. */
	private static void returnResult(Activity finished, Activity caller, Intent started) {
		// The finished activity's result code and data reach the caller as the answer to the
		// intent that started it.
		shadowOf(caller).receiveResult(started, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
	}
}
