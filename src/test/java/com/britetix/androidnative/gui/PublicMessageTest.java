/*
 * Robolectric tests of the public message screen, NewPublicMessageActivity. The screen is opened
 * three ways: as the share sheet would open it, with shared text or a shared image; blank; and
 * through the photo picker's camera and gallery paths. Each test then taps send through Screens
 * and checks what the catalog server stored. Every test first resets the shared CatalogServer and
 * signs a user in, so uploads and posts reach the server as that user. share checks manifest
 * resolution before starting the screen, and posted ties a send to the stored timeline record and
 * the success toast.
 */
package com.britetix.androidnative.gui;

import static com.britetix.androidnative.gui.Screens.open;
import static com.britetix.androidnative.gui.Screens.savedOnClose;
import static com.britetix.androidnative.gui.Screens.send;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ImageDecoder;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;

import com.britetix.androidnative.AppTestRunner;
import com.britetix.androidnative.AppTestSupport;
import com.britetix.androidnative.R;
import com.britetix.androidnative.gui.helpers.PhotoPickerHelper;

import appcatalog.server.CatalogServer;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowImageDecoder;
import org.robolectric.shadows.ShadowToast;

@RunWith(AppTestRunner.class)
@Config(shadows = PublicMessageTest.FileDescriptorImageDecoder.class)
public class PublicMessageTest {
	/** Robolectric's legacy ImageDecoder lacks SDK 35's file-descriptor entry (ImageView.setImageURI with a file). */
	@Implements(value = ImageDecoder.class, isInAndroidSdk = false)
	public static class FileDescriptorImageDecoder extends ShadowImageDecoder {
		@Implementation
		protected static ImageDecoder nCreate(FileDescriptor fd, long length, boolean preferAnimation, ImageDecoder.Source source) {
			// Wraps the descriptor in a stream and hands it to the superclass's stream-based
			// nCreate with an 8192-byte scratch buffer; the length argument is not used.
			return nCreate(new FileInputStream(fd), new byte[8192], preferAnimation, source);
		}
	}

	/** The device's media provider, missing under Robolectric: its scan of a file:// camera output answers that file. */
	private final CatalogServer server = CatalogServer.start();

	/**
	 * Reset comes before sign-in, so stored("uploadImage") and the saved timeline record hold only
	 * what this test sent.
	 */
	@Before
	public void signIn() throws Exception {
		server.reset();
		Screens.signIn("ann.lee@example.com");
	}

	/** Started as the share sheet starts it, through the manifest's filters. */
	private static NewPublicMessageActivity share(Intent share) {
		// Resolution uses MATCH_DEFAULT_ONLY before open sets the class explicitly, so a wrong or
		// missing intent filter fails here instead of being bypassed by setClass.
		assertEquals(NewPublicMessageActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
				.resolveActivity(share, PackageManager.MATCH_DEFAULT_ONLY).activityInfo.name);
		return open(NewPublicMessageActivity.class, share);
	}

	private static File png(File file) throws Exception {
		// Writes a decodable 40 x 30 solid red PNG and returns the same file, so a caller can wrap
		// it in a Uri in one expression; PNG is lossless, so the quality of 100 has no effect.
		Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.RED);
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}

	private static String posted(Activity activity) throws Exception {
		// Sends, waits for the screen to finish with RESULT_OK and exactly one saveContentTimeline
		// record, and returns that record's content field; the toast check makes a send that
		// stored nothing visible fail too.
		send(activity);
		String posted = new JSONObject(savedOnClose(activity, "saveContentTimeline")).getString("content");
		assertEquals("Message published", ShadowToast.getTextOfLatestToast());
		return posted;
	}

	@Test
	public void sharedTextIsPrefilledAndPosted() throws Exception {
		// The text arrives as EXTRA_TEXT of a text/plain ACTION_SEND and must already be in the
		// editor before anything is sent.
		NewPublicMessageActivity activity = share(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Try Notes"));
		assertEquals("Try Notes", ((EditText) activity.findViewById(R.id.timeline_content)).getText().toString());
		assertEquals("Try Notes", posted(activity));
		// Only text was shared, so nothing may reach uploadImage.
		assertEquals(0, server.stored("uploadImage").size());
	}

	@Test
	public void sharedImageIsUploadedAndItsUrlPosted() throws Exception {
		File image = png(new File(RuntimeEnvironment.getApplication().getCacheDir(), "shared.png"));
		NewPublicMessageActivity activity = share(new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(image)));
		// A visible attachimage shows the shared stream was read as the attachment when the screen
		// opened.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.attachimage).getVisibility());
		((EditText) activity.findViewById(R.id.timeline_content)).setText("Look");

		// The posted content is the typed text, one space, then the picture URL that uploadImage
		// recorded, so "Look" becomes "Look " followed by that URL.
		String content = posted(activity);
		JSONObject upload = server.stored("uploadImage").get(0);
		assertEquals("timelinefile", upload.getString("type"));
		assertEquals("Look " + upload.getString("picture"), content);
	}

	@Test
	public void emptyMessageIsRefused() {
		// A bare Intent leaves the editor empty; send must be refused, and send returns the latest
		// toast, which must be message_needed.
		NewPublicMessageActivity activity = open(NewPublicMessageActivity.class, new Intent());
		assertEquals(activity.getString(R.string.message_needed), send(activity));
	}

	@Test
	public void theFileOfACameraPickCanBeDeleted() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		NewPublicMessageActivity activity = open(NewPublicMessageActivity.class, new Intent());
		PhotoPickerHelper picker = new PhotoPickerHelper(activity, activity.findViewById(R.id.photopicker));
		// The captured file must already exist right after generateImageUri, before any photo is
		// taken, and deleteImageFile must remove it.
		picker.generateImageUri();
		File photo = new File(picker.getCapturedImageUri().getPath());
		assertTrue(photo.exists());
		picker.deleteImageFile(activity);
		assertFalse(photo.exists());
	}

	@Test
	public void attachButtonTakesAPhotoOrPicksOneFromTheGallery() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Puts a content provider under MediaStore.AUTHORITY so media queries made while handling
		// the camera or gallery result have somewhere to go.
		Robolectric.setupContentProvider(AppTestSupport.MediaStoreStandIn.class, MediaStore.AUTHORITY);
		// Runs the whole flow twice on a fresh screen: once through the camera button, once
		// through the gallery button.
		for (int source : new int[] {R.id.pickcamera, R.id.pickgallery}) {
			NewPublicMessageActivity activity = open(NewPublicMessageActivity.class, new Intent());
			// upload_picture opens the photopicker panel; choosing either source must close it
			// before the chooser starts.
			activity.findViewById(R.id.upload_picture).performClick();
			assertEquals(View.VISIBLE, activity.findViewById(R.id.photopicker).getVisibility());
			activity.findViewById(source).performClick();
			assertEquals(View.GONE, activity.findViewById(R.id.photopicker).getVisibility());

			ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
			Intent answer = null;
			if (source == R.id.pickcamera) {
				assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, picker.intent.getAction());
				// The camera writes to the EXTRA_OUTPUT Uri it was given, so the test writes a PNG
				// at that path and answers with no data intent; answer stays null.
				png(new File(((Uri) picker.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
			} else {
				assertEquals(Intent.ACTION_PICK, picker.intent.getAction());
				// A gallery pick answers instead with the chosen image's Uri as the data of the
				// result intent.
				answer = new Intent().setData(Uri.fromFile(png(new File(activity.getCacheDir(), "picked.png"))));
			}
			// Delivers RESULT_OK for the very intent the screen started; attachimage turning
			// visible shows that both paths end with an attachment.
			shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, answer);
			assertEquals(View.VISIBLE, activity.findViewById(R.id.attachimage).getVisibility());
		}
	}
}
