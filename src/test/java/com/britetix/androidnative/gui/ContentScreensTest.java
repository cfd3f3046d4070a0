/*
 * Exercises the content screens: new comments, forum topics and replies, user lists, private chat,
 * terms, settings and the new-user friends web step. Each test opens a screen with intent extras,
 * fills its fields and presses send. Screens.send returns the message that was shown, and
 * savedOnClose returns a JSON string that is compared with the expected fields for the named
 * server call. Validation is checked one missing field at a time in the order the screen checks
 * them. The catalog server is reset before each test so that saved bodies never mix.
 */
package com.britetix.androidnative.gui;

import static com.britetix.androidnative.gui.Screens.open;
import static com.britetix.androidnative.gui.Screens.savedOnClose;
import static com.britetix.androidnative.gui.Screens.send;
import static com.britetix.androidnative.gui.Screens.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.text.Html;
import android.text.Spanned;
import android.text.style.ReplacementSpan;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.britetix.androidnative.AppTestRunner;
import com.britetix.androidnative.AppTestSupport;
import com.britetix.androidnative.AppsZoomViewActivity;
import com.britetix.androidnative.R;
import com.britetix.androidnative.beans.UserInfo;
import com.britetix.androidnative.extras.Constants;
import com.britetix.androidnative.extras.Utilities;

import appcatalog.server.CatalogServer;

import java.util.Map;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

@RunWith(AppTestRunner.class)
public class ContentScreensTest {
	/**
	 * Signed in by most tests and expected as the "user" field of every saved body.
	 */
	private static final String TOM = "tom.berg@example.com";

	@Before
	public void startServer() {
		CatalogServer.start().reset();
	}

	/**
	 * Casts to EditText, so a view id of any other kind fails the test with a ClassCastException.
	 */
	private static void type(Activity activity, int field, String text) {
		((EditText) activity.findViewById(field)).setText(text);
	}

	private static String text(Activity activity, int view) {
		return ((TextView) activity.findViewById(view)).getText().toString();
	}

	/**
	 * Extras for a comment on object 42 of type "app". The title "Notes" is shown as "Comment for
	 * Notes".
	 */
	private static Intent comment() {
		return new Intent().putExtra("object_title", "Notes").putExtra("object_type", "app").putExtra("object_id", 42);
	}

	@Test
	public void commentIsSavedOnceAndCloses() throws Exception {
		signIn(TOM);
		NewCommentActivity activity = open(NewCommentActivity.class, comment());
		assertEquals("Comment for Notes", text(activity, R.id.object_title));
		type(activity, R.id.commentmessage, "Works well");
		// Threads alive before the taps are recorded so that request threads started by the sends
		// can be told apart afterwards.
		Set<Thread> running = Thread.getAllStackTraces().keySet();
		// Sending twice while the first request is still in flight; the single body asserted below
		// shows the double tap saves only once.
		send(activity);
		send(activity);
		// Joins only new threads with the default "Thread-" name, waiting up to 20 seconds each,
		// so every request is answered before the saved body is read.
		for (Thread request : Thread.getAllStackTraces().keySet())
			if (!running.contains(request) && request.getName().startsWith("Thread-"))
				request.join(20000); // the taps' requests answered
		// The integer extra 42 is sent as the string "42".
		assertEquals("{\"object_id\":\"42\",\"object_type\":\"app\",\"comment\":\"Works well\",\"user\":\"" + TOM + "\"}",
				savedOnClose(activity, "saveComment"));
		assertEquals("Comment saved", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void emptyOrRefusedCommentStaysForARetry() throws Exception {
		NewCommentActivity activity = open(NewCommentActivity.class, comment());
		// An empty message is refused on the device with message_needed, before any request is
		// made.
		assertEquals(activity.getString(R.string.message_needed), send(activity));
		type(activity, R.id.commentmessage, "Works well");
		send(activity);
		// Without a signed-in user the server refuses the save. waitFor polls until the refusal
		// toast appears, and the screen must stay open for a retry.
		AppTestSupport.waitFor("refusal", () -> "You must be logged in".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(activity.isFinishing());

		signIn(TOM);
		// After signing in, the same screen retries with its kept text and now saves and closes.
		send(activity);
		savedOnClose(activity, "saveComment");
	}

	@Test
	public void newTopicNeedsTitleTagsMessageAndGoesToTheChosenCategory() throws Exception {
		signIn(TOM);
		// With two categories the spinner is shown, and choosing "Tools" must send its catid "7"
		// as category_id.
		NewForumThreadActivity activity = open(NewForumThreadActivity.class, new Intent().putExtra("category_list",
				"[{\"catid\":\"3\",\"name\":\"Games\"},{\"catid\":\"7\",\"name\":\"Tools\"}]"));
		Spinner categories = (Spinner) activity.findViewById(R.id.categories_spinner);
		assertEquals(View.VISIBLE, categories.getVisibility());
		assertEquals("Tools", categories.getAdapter().getItem(1));
		categories.setSelection(1);
		// Idling runs the spinner's selection callback before sending.
		shadowOf(Looper.getMainLooper()).idle();

		// Each send returns the message for the first missing field, checked as title, then tags,
		// then message.
		assertEquals(activity.getString(R.string.title_needed), send(activity));
		type(activity, R.id.topic_title, "Best app?");
		assertEquals(activity.getString(R.string.tags_needed), send(activity));
		type(activity, R.id.topic_tags, "notes");
		assertEquals(activity.getString(R.string.message_needed), send(activity));
		type(activity, R.id.topic_message, "Which one?");
		send(activity);
		assertEquals("{\"title\":\"Best app?\",\"text_message\":\"Which one?\",\"tags\":\"notes\",\"category_id\":\"7\",\"user\":\"" + TOM + "\"}",
				savedOnClose(activity, "saveForumTopic"));
	}

	@Test
	public void aSingleCategoryIsHiddenAndUsed() throws Exception {
		signIn(TOM);
		// A single category hides the spinner and is still used, so its catid 5 is sent; an empty
		// list also hides the spinner.
		NewForumThreadActivity activity = open(NewForumThreadActivity.class, new Intent().putExtra("category_list", "[{\"catid\":\"5\",\"name\":\"All\"}]"));
		assertEquals(View.GONE, activity.findViewById(R.id.categories_spinner).getVisibility());
		for (int field : new int[] {R.id.topic_title, R.id.topic_tags, R.id.topic_message})
			type(activity, field, "Hi");
		send(activity);
		assertTrue(savedOnClose(activity, "saveForumTopic").contains("\"category_id\":\"5\""));
		NewForumThreadActivity none = open(NewForumThreadActivity.class, new Intent().putExtra("category_list", "[]"));
		assertEquals(View.GONE, none.findViewById(R.id.categories_spinner).getVisibility());
	}

	@Test
	public void replyShowsTheQuoteAndNamesTheQuotedReply() throws Exception {
		signIn(TOM);
		// The quote is rendered into a web view inside a cite element. reply_id 4 is sent as
		// quoted_reply_id "4", and topic_id 11 as "11".
		ForumReplyActivity activity = open(ForumReplyActivity.class, new Intent().putExtra("topic_message", "Best app?")
				.putExtra("topic_quote", "Notes is fine").putExtra("topic_id", 11).putExtra("reply_id", 4));
		assertEquals(activity.getString(R.string.replying_to) + "Best app?", text(activity, R.id.topic_title));
		WebView quote = (WebView) activity.findViewById(R.id.quoted_message);
		assertEquals(View.VISIBLE, quote.getVisibility());
		assertTrue(shadowOf(quote).getLastLoadDataWithBaseURL().data.contains("<cite> Notes is fine</cite>"));

		assertEquals(activity.getString(R.string.message_needed), send(activity));
		type(activity, R.id.replymessage, "Agreed");
		send(activity);
		assertEquals("{\"topic_id\":\"11\",\"text_message\":\"Agreed\",\"quoted_reply_id\":\"4\",\"user\":\"" + TOM + "\"}",
				savedOnClose(activity, "saveForumReply"));
	}

	@Test
	public void replyWithoutQuoteHidesItAndNamesNoReply() throws Exception {
		signIn(TOM);
		// A reply_id of 0 counts as no quote: the quote view is gone and quoted_reply_id is left
		// out of the body.
		ForumReplyActivity activity = open(ForumReplyActivity.class,
				new Intent().putExtra("topic_message", "Hello").putExtra("topic_id", 12).putExtra("reply_id", 0));
		assertEquals(View.GONE, activity.findViewById(R.id.quoted_message).getVisibility());
		type(activity, R.id.replymessage, "Welcome");
		send(activity);
		assertFalse(savedOnClose(activity, "saveForumReply").contains("quoted_reply_id"));
	}

	@Test
	public void newListNeedsNameAndDescription() throws Exception {
		signIn(TOM);
		NewAppsList activity = open(NewAppsList.class, new Intent());
		// These validation messages are compared as literal Spanish text, with the name checked
		// before the description.
		assertEquals("Se necesita un nombre", send(activity));
		type(activity, R.id.list_name, "Daily");
		assertEquals("Se necesita una descripci\u00f3n", send(activity));
		type(activity, R.id.list_description, "Every day");
		// A new list with no list_info extra is saved as "public" and without a listid.
		send(activity);
		assertEquals("{\"name\":\"Daily\",\"description\":\"Every day\",\"privacy\":\"public\",\"user\":\"" + TOM + "\"}",
				savedOnClose(activity, "saveUserList"));
	}

	@Test
	public void editedListIsPrefilledAndSavedUnderItsId() throws Exception {
		signIn(TOM);
		// An edited list fills the fields from list_info. catprivacy 0 is saved as "private", and
		// catid 9 is sent as listid "9".
		NewAppsList activity = open(NewAppsList.class, new Intent().putExtra("list_info",
				"{\"catid\":9,\"name\":\"Games\",\"catdesc\":\"Played\",\"catprivacy\":0}"));
		assertEquals("Games", text(activity, R.id.list_name));
		assertEquals("Played", text(activity, R.id.list_description));
		send(activity);
		assertEquals("{\"name\":\"Games\",\"description\":\"Played\",\"privacy\":\"private\",\"listid\":\"9\",\"user\":\"" + TOM + "\"}",
				savedOnClose(activity, "saveUserList"));
	}

	@Test
	public void privateChatShowsTheRecipientAsAChipAndSends() {
		UserInfo tom = new UserInfo();
		tom.name = "Tom Berg";
		NewPrivateChatActivity activity = open(NewPrivateChatActivity.class, new Intent().putExtra("user_info", tom));
		TextView to = (TextView) activity.findViewById(R.id.multiAutoCompleteTextView1);
		assertEquals("Tom Berg", to.getText().toString());
		// The recipient name "Tom Berg" spans characters 0 to 8 and must carry exactly one
		// ReplacementSpan, the chip.
		assertEquals(1, ((Spanned) to.getText()).getSpans(0, 8, ReplacementSpan.class).length);

		// Sending a chat returns "Message sent." and closes the screen; no saved body is checked
		// here.
		assertEquals("Message sent.", send(activity));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void termsShowTitleAndTextAndBackCloses() {
		TOSTextActivity activity = open(TOSTextActivity.class, new Intent());
		// Both texts come from string resources with markup, so the expected values are their
		// Html.fromHtml rendering.
		assertEquals(Html.fromHtml(activity.getString(R.string.tos_title)).toString(), text(activity, R.id.tostop));
		assertEquals(Html.fromHtml(activity.getString(R.string.tos_text2)).toString(), text(activity, R.id.tostextbody));
		activity.findViewById(R.id.tostextback).performClick();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void drawerSettingsSwitchNotificationsOffInTheAppPrefs() {
		AppsZoomViewActivity main = Robolectric.buildActivity(AppsZoomViewActivity.class).setup().get();
		main.findViewById(R.id.navsettings).performClick();
		// The drawer's settings entry must start PreferencesActivity.
		Intent settings = shadowOf(main).getNextStartedActivity();
		assertEquals(PreferencesActivity.class.getName(), settings.getComponent().getClassName());

		PreferencesActivity activity = Robolectric.buildActivity(PreferencesActivity.class, settings).setup().get();
		shadowOf(activity.getListView()).performItemClick(0);
		// The default of true means a missing key would read as enabled, so only an explicit false
		// written by the click passes.
		assertFalse(activity.getSharedPreferences(Constants.PREFS_NAME, 0).getBoolean("enable_notifications", true));
	}

	@Test
	public void friendsStepLoadsSignedReloadsBareStorefrontLinksAndClosesOnLoginOk() throws Exception {
		signIn(TOM);
		NewUserFriendsActivity activity = open(NewUserFriendsActivity.class, new Intent());
		WebView page = (WebView) activity.findViewById(R.id.webview);
		WebViewClient client = shadowOf(page).getWebViewClient();
		// The friends step loads with azandroid=1&mobsite=1 appended and carries signed headers.
		assertSigned(activity, page, "/newuser/login_step_friends?azandroid=1&mobsite=1");

		String link = "https://m.storefront.example/app/abc12";
		// A site link without azandroid is intercepted and reloaded signed with both parameters. A
		// link that already has azandroid=1 is left to the web view.
		assertTrue(client.shouldOverrideUrlLoading(page, link));
		assertSigned(activity, page, "/app/abc12?azandroid=1&mobsite=1");
		assertFalse(client.shouldOverrideUrlLoading(page, link + "?azandroid=1"));
		String outside = "https://www.elsewhere.example/offer";
		// A link to another host is handed to an external VIEW intent, and the web view's last
		// load stays on the previous signed page.
		assertTrue(client.shouldOverrideUrlLoading(page, outside));
		assertEquals(outside, shadowOf(activity).getNextStartedActivity().getDataString());
		assertSigned(activity, page, "/app/abc12?azandroid=1&mobsite=1");

		// The custom loginok scheme shows the "logged" toast and closes the step.
		assertTrue(client.shouldOverrideUrlLoading(page, "azandroidapp://loginok"));
		assertEquals(activity.getString(R.string.logged), ShadowToast.getTextOfLatestToast());
		assertTrue(activity.isFinishing());
	}

	/** Signed as the main web view signs its pages. */
	private static void assertSigned(Activity activity, WebView page, String pathAndQuery) {
		assertEquals("https://m.storefront.example" + pathAndQuery, shadowOf(page).getLastLoadedUrl());
		// The signature covers only the path and query, not the host. It is computed with
		// Utilities.md5 from the same string the test passes in.
		Map<String, String> headers = shadowOf(page).getLastAdditionalHttpHeaders();
		// A null default means that when no token is stored, the header is expected to be absent.
		assertEquals(activity.getSharedPreferences(Constants.PREFS_NAME, 0).getString("public_token", null), headers.get("aztoken"));
		assertEquals(Utilities.md5(activity, pathAndQuery), headers.get("azsignature"));
	}
}
