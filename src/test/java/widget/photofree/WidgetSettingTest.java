/*
 * Robolectric tests of the WidgetSetting configure screen, plus static helpers that
 * CropWidgetPhotoTest and FrameSelectorTest also use to drive it. Each test adds a widget, opens
 * the screen with a configure intent for its id, and clicks menu rows and dialog entries. It then
 * feeds activity results back through the shadow, replaying by hand what the picker, camera and
 * frame screens would answer. The checks cover which files under the image folder are kept or
 * deleted, the preferences written on OK, and the update alarm it schedules, which
 * fireScheduledUpdate delivers. They also cover the dialogs and the market and mail intents of the
 * other rows, with MediaStoreStandIn answering media store queries with a path the test chooses.
 */
package widget.photofree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static widget.photofree.PhotoWidgetTest.imageFile;
import static widget.photofree.PhotoWidgetTest.writeImage;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.ListView;

import java.io.File;
import java.nio.file.Paths;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WidgetSettingTest {

	private Application app;
	private int id;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		id = PhotoWidgetTest.addWidget(app);
		// Registered under MediaStore.AUTHORITY, so queries and calls the screen sends to the
		// media store reach MediaStoreStandIn.
		Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
	}

	/** Opens the settings screen as the host opens a widget's configure activity. */
	static WidgetSetting open(int id) {
		Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
		// setup() runs create, start and resume, so the returned screen is ready to be clicked.
		return Robolectric.buildActivity(WidgetSetting.class, configure).setup().get();
	}

	/**
	 * Position and id are both set to row: 0 opens the store page, 1 the photo source dialog, 2
	 * the frame selector and 4 the restriction dialog, as the tests below show.
	 */
	static void clickRow(Activity activity, int row) {
		((ListView) activity.findViewById(R.id.clock_setting_list)).performItemClick(null, row, row);
	}

	/** Menu row 1, then the entry of the photo source dialog; returns what it starts. */
	static Intent choosePhoto(WidgetSetting setting, int source) {
		clickRow(setting, 1);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(source);
		return shadowOf(setting).getNextStartedActivityForResult().intent;
	}

	static void clickButton(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		// AlertDialog buttons reach their listeners through a Handler message, so the main looper
		// is idled for the listener to run before the caller checks its effect.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void clickOk(Activity activity) {
		activity.findViewById(R.id.widget_setting_ok_btn).performClick();
	}

	/** AlarmManager's part: fires the update broadcast that OK scheduled. */
	static void fireScheduledUpdate(Application app) throws Exception {
		// Alarms are taken in order and discarded until one carries a URI_SCHEME intent; call this
		// only after OK has scheduled such an alarm, and note that the skipped alarms are gone for
		// later calls.
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService("alarm"));
		ShadowAlarmManager.ScheduledAlarm update = alarms.getNextScheduledAlarm();
		while (!WidgetSetting.URI_SCHEME.equals(
				shadowOf(update.operation).getSavedIntent().getScheme())) {
			update = alarms.getNextScheduledAlarm();
		}
		PhotoWidgetTest.deliver(app, shadowOf(update.operation).getSavedIntent());
	}

	@Test
	public void galleryPhotoIsSavedOnOkAndShownByTheWidget() throws Exception {
		WidgetSetting setting = open(id);
		Intent pick = choosePhoto(setting, 1);
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// The pick asks the gallery to write its crop to the file Uri in EXTRA_OUTPUT, so the test
		// writes a green 292-pixel square there as the gallery would.
		File crop = new File(((Uri) pick.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		writeImage(crop, 292, 292, Color.GREEN);
		// An empty result intent is enough: the screen reads the crop from its own output file and
		// makes the temporary round and square images from it.
		shadowOf(setting).receiveResult(pick, Activity.RESULT_OK, new Intent());
		assertTrue(imageFile(WidgetSetting.roundFilename).exists());
		assertTrue(imageFile(WidgetSetting.squareFilename).exists());

		clickOk(setting);
		assertEquals(Activity.RESULT_OK, shadowOf(setting).getResultCode());
		assertTrue(setting.isFinishing());
		// OK moves the temporary images to this widget's names: the temporary round file is gone,
		// and the widget's round copy has a transparent corner.
		assertFalse(imageFile(WidgetSetting.roundFilename).exists());
		File round = imageFile(id + WidgetSetting.roundFilenameExt);
		assertEquals(0, Color.alpha(BitmapFactory.decodeFile(round.getPath()).getPixel(2, 2)));
		assertTrue(imageFile(id + WidgetSetting.squareFilenameExt).exists());
		SharedPreferences prefs = app.getSharedPreferences(WidgetSetting.PREFS_NAME, 0);
		assertEquals(id, prefs.getInt("WidgetID-" + id, -1));
		assertEquals(WidgetSetting.ROUND_SHAPE, prefs.getInt("ShapeNum-" + id, -1));

		// The update that OK scheduled renders the picked green photo at the widget's centre.
		fireScheduledUpdate(app);
		assertEquals(Color.GREEN, PhotoWidgetTest.rendered(id).getPixel(146, 146));
	}

	@Test
	public void cancelledPickDeletesTheCropFile() {
		WidgetSetting setting = open(id);
		Intent pick = choosePhoto(setting, 1);
		File crop = new File(((Uri) pick.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		// The crop file already exists once the pick starts, and a cancelled pick must remove it.
		assertTrue(crop.exists());
		shadowOf(setting).receiveResult(pick, Activity.RESULT_CANCELED, null);
		assertFalse(crop.exists());
	}

	/**
	 * The media store's part: the picked image's file path under its DATA column, or no cursor;
	 * a file that Android has it scan before the camera starts keeps its own Uri.
	 */
	public static class MediaStoreStandIn extends ContentProvider {
		/**
		 * query reads this on every call, and it is never reset between tests, so each test that
		 * relies on a value sets it first; null makes query return no cursor.
		 */
		static String path;

		public boolean onCreate() {
			return true;
		}

		public Bundle call(String method, String arg, Bundle extras) {
			Bundle scanned = new Bundle();
			// Whatever the method, the Bundle holds Uri.fromFile(arg) under EXTRA_STREAM; the
			// method name and extras are not looked at.
			scanned.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return scanned;
		}

		public Cursor query(Uri uri, String[] projection, String selection, String[] args,
				String sortOrder) {
			if (path == null) {
				return null;
			}
			// The columns come from the caller's projection but the row holds one value, so the
			// projection must have exactly one column; the Uri, selection and sort order are
			// ignored.
			MatrixCursor cursor = new MatrixCursor(projection);
			cursor.addRow(new Object[] { path });
			return cursor;
		}

		public String getType(Uri uri) {
			return null;
		}

		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Test
	public void advancedGalleryCropsTheMediaStorePathOrShowsTheError() {
		WidgetSetting setting = open(id);
		Intent pick = choosePhoto(setting, 2);
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		assertEquals("image/*", pick.getType());
		Uri picked = Uri.parse("content://media/external/images/media/7");

		// With no path the picked Uri cannot be resolved, and the screen shows
		// image_loading_error_str in a dialog.
		MediaStoreStandIn.path = null;
		shadowOf(setting).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
		assertEquals(app.getString(R.string.image_loading_error_str),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		MediaStoreStandIn.path = "/sdcard/DCIM/picked.png";
		// With a path set, the same result starts CropWidgetPhoto on that file and carries the
		// widget id along.
		shadowOf(setting).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
		Intent crop = shadowOf(setting).getNextStartedActivityForResult().intent;
		assertEquals(CropWidgetPhoto.class.getName(), crop.getComponent().getClassName());
		assertEquals("/sdcard/DCIM/picked.png", crop.getStringExtra("imageFilePath"));
		assertEquals(id, crop.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
	}

	@Test
	public void chosenFrameIsKeptAndSavedOnOk() {
		WidgetSetting setting = open(id);
		clickRow(setting, 2);
		Intent frames = shadowOf(setting).getNextStartedActivityForResult().intent;
		assertEquals(FrameSelector.class.getName(), frames.getComponent().getClassName());
		// MAX_ITEM_NUM tells the selector how many frames exist.
		assertEquals(WidgetSetting.maxFrameNum, frames.getIntExtra(WidgetSetting.MAX_ITEM_NUM, 0));

		// The selector's answer is only held until OK, which writes each value under its name, a
		// dash and the widget id, such as FrameNum-5 for id 5.
		shadowOf(setting).receiveResult(frames, Activity.RESULT_OK, new Intent()
				.putExtra(WidgetSetting.CURR_FRAME_NUM, 5)
				.putExtra(WidgetSetting.CURR_SHAPE_NUM, WidgetSetting.SQUARE_SHAPE)
				.putExtra(WidgetSetting.CURR_PHOTO_X, 3)
				.putExtra(WidgetSetting.CURR_PHOTO_Y, 4)
				.putExtra(WidgetSetting.CURR_PHOTO_ZOOM, 12));
		clickOk(setting);
		SharedPreferences prefs = app.getSharedPreferences(WidgetSetting.PREFS_NAME, 0);
		assertEquals(5, prefs.getInt("FrameNum-" + id, -1));
		assertEquals(WidgetSetting.SQUARE_SHAPE, prefs.getInt("ShapeNum-" + id, -1));
		assertEquals(3, prefs.getInt("PhotoX-" + id, -1));
		assertEquals(4, prefs.getInt("PhotoY-" + id, -1));
		assertEquals(12, prefs.getInt("PhotoZoom-" + id, -1));
	}

	@Test
	public void cancelDeletesTemporaryFilesAndAnswersCanceled() throws Exception {
		WidgetSetting setting = open(id);
		// The three temporary names are written, plus this widget's own round file, which cancel
		// must leave in place.
		for (String name : new String[] { WidgetSetting.roundFilename,
				WidgetSetting.squareFilename, WidgetSetting.cameraImageFileName }) {
			writeImage(imageFile(name), 4, 4, Color.RED);
		}
		writeImage(imageFile(id + WidgetSetting.roundFilenameExt), 4, 4, Color.RED);
		setting.findViewById(R.id.widget_setting_cancel_btn).performClick();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(setting).getResultCode());
		assertTrue(setting.isFinishing());
		assertFalse(imageFile(WidgetSetting.roundFilename).exists());
		assertFalse(imageFile(WidgetSetting.squareFilename).exists());
		assertFalse(imageFile(WidgetSetting.cameraImageFileName).exists());
		assertTrue(imageFile(id + WidgetSetting.roundFilenameExt).exists());
	}

	@Test
	public void noWritableStorageShowsErrorWhoseOkLeaves() {
		// A storage directory that does not exist makes the screen show sdcard_error_str as soon
		// as it opens, and that dialog's positive button finishes the activity.
		ShadowEnvironment.setExternalStorageDirectory(Paths.get("/nonexistent/storage"));
		WidgetSetting setting = open(id);
		AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.sdcard_error_str),
				shadowOf(error).getMessage().toString());
		clickButton(error, DialogInterface.BUTTON_POSITIVE);
		assertTrue(setting.isFinishing());
	}

	@Test
	public void rateAndBuyOpenTheMarketAndTheRestrictionDialog() {
		WidgetSetting setting = open(id);
		clickRow(setting, 0);
		Intent market = shadowOf(setting).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		// Row 0 opens the store page with ACTION_VIEW straight away, with no dialog.
		assertEquals("market://details?id=widget.photo", market.getDataString());

		clickRow(setting, 4);
		AlertDialog restriction = ShadowAlertDialog.getLatestAlertDialog();
		// Of the restriction dialog's buttons, positive opens the same store page and neutral a
		// mailto ACTION_SENDTO. Negative only closes the dialog, starting nothing and leaving the
		// screen open with its adView.
		assertEquals(app.getString(R.string.restriction_str), shadowOf(restriction).getTitle());
		clickButton(restriction, DialogInterface.BUTTON_POSITIVE);
		assertEquals("market://details?id=widget.photo",
				shadowOf(setting).getNextStartedActivity().getDataString());

		clickRow(setting, 4);
		clickButton(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEUTRAL);
		Intent mail = shadowOf(setting).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto", mail.getData().getScheme());

		clickRow(setting, 4);
		clickButton(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
		assertEquals(null, shadowOf(setting).getNextStartedActivity());
		assertFalse(setting.isFinishing());
		assertNotNull(setting.findViewById(R.id.adView));
	}
}
