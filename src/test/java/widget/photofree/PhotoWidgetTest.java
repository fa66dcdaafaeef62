/*
 * Robolectric tests of the PhotoWidget2x2 provider, plus static helpers the other test classes
 * share. The helpers add a widget, locate image files on external storage, read back the last
 * rendered image, write solid PNGs, sample frame colours, and deliver broadcasts through the
 * manifest's filters. The tests check what an update renders for each shape, frame and broken
 * file, and that a tap opens WidgetSetting. They also check how updates schedule a wakeup and a
 * storage retry through AlarmManager, and what deleting a widget removes. Rendered images are read
 * back from the files the provider writes, and alarms through ShadowAlarmManager, whose
 * getNextScheduledAlarm removes the alarm it returns.
 */
package widget.photofree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PhotoWidgetTest {

	/**
	 * The colour the default image shows at the widget's centre when no photo has been set.
	 */
	static final int DEFAULT_COLOR = Color.rgb(70, 130, 180);

	private Application app;
	private AppWidgetManager manager;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		manager = AppWidgetManager.getInstance(app);
	}

	/** The host's part: enables the provider and adds one widget of it. */
	static int addWidget(Context context) {
		// The enable broadcast is sent, and the main looper idled, before createWidget, so the
		// provider has handled it by the time the widget exists.
		context.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED)
				.setComponent(new ComponentName(context, PhotoWidget2x2.class)));
		shadowOf(Looper.getMainLooper()).idle();
		// createWidget inflates R.layout.main for the host and returns the new widget's id.
		return shadowOf(AppWidgetManager.getInstance(context)).createWidget(PhotoWidget2x2.class,
				R.layout.main);
	}

	static File imageFile(String name) {
		// A name maps to imageFolderName/name + imageFileExt under external storage, so
		// imageFile("") is a file directly inside the image folder, which lets tests reach the
		// folder through getParentFile.
		return new File(Environment.getExternalStorageDirectory(),
				WidgetSetting.imageFolderName + File.separator + name + WidgetSetting.imageFileExt);
	}

	/** The image the widget was last rendered into, "<id>0.img" or "<id>1.img". */
	static Bitmap rendered(int id) {
		File file = imageFile(id + "0");
		if (!file.exists()) {
			// The provider may write either name, and "0" is tried first; decodeFile gives null
			// when the file does not exist.
			file = imageFile(id + "1");
		}
		return BitmapFactory.decodeFile(file.getPath());
	}

	static void writeImage(File file, int width, int height, int color) throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}

	static int frameColor(int frameNum) {
		// Frame numbers are 1-based, so frame n is clockFrames[n - 1]; point 146,3 is also where
		// the rendered widget images are sampled.
		return BitmapFactory.decodeResource(RuntimeEnvironment.getApplication().getResources(),
				WidgetSetting.clockFrames[frameNum - 1]).getPixel(146, 3);
	}

	/**
	 * Android's part in delivering a broadcast: each receiver that the manifest resolves the
	 * intent to gets it. Robolectric's own delivery leaves out the manifest's data filters.
	 */
	static void deliver(Context context, Intent intent) throws Exception {
		List<ResolveInfo> receivers = context.getPackageManager().queryBroadcastReceivers(intent, 0);
		// An empty list means no manifest filter matches, which fails here instead of silently
		// delivering nothing.
		assertFalse(receivers.isEmpty());
		// Each receiver the manifest resolves to is built afresh with its no-argument constructor
		// and handed the intent directly.
		for (ResolveInfo receiver : receivers) {
			((BroadcastReceiver) Class.forName(receiver.activityInfo.name)
					.getDeclaredConstructor().newInstance()).onReceive(context, intent);
		}
		// Idling lets any work the receivers posted to the main thread run before the caller
		// checks results.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void sendUpdate(int id, boolean wakeup) throws Exception {
		Intent update = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { id });
		if (wakeup) {
			update.setData(Uri.parse(WidgetSetting.URI_SCHEME + "://widget/id/" + id));
		} else {
			// The plain form addresses PhotoWidget2x2 explicitly.
			update.setComponent(new ComponentName(app, PhotoWidget2x2.class));
		}
		deliver(app, update);
	}

	@Test
	public void addedWidgetShowsDefaultImageRoundUnderFirstFrame() throws Exception {
		int id = addWidget(app);
		assertTrue(imageFile("").getParentFile().isDirectory());
		assertNotNull(PhotoWidget.paintMy);

		sendUpdate(id, false);
		Bitmap widget = rendered(id);
		// The default shape is round: the centre shows the default colour, the corner at 4,4 is
		// transparent, and frame 1 is drawn over the top.
		assertEquals(DEFAULT_COLOR, widget.getPixel(146, 146));
		assertEquals(0, Color.alpha(widget.getPixel(4, 4)));
		assertEquals(frameColor(1), widget.getPixel(146, 3));
		ImageView photo = (ImageView) shadowOf(manager).getViewFor(id)
				.findViewById(R.id.widget_photo);
		assertNotNull(photo.getDrawable());
	}

	@Test
	public void squareShapeKeepsCornersAndUnknownFrameFallsBackToFirst() throws Exception {
		int id = addWidget(app);
		app.getSharedPreferences(WidgetSetting.PREFS_NAME, 0).edit()
				.putInt("ShapeNum-" + id, WidgetSetting.SQUARE_SHAPE)
				.putInt("FrameNum-" + id, 99).commit();
		// FrameNum 99 names no frame, yet the render must show frame 1, while the square shape
		// keeps the default colour in its corner.
		sendUpdate(id, false);
		Bitmap widget = rendered(id);
		assertEquals(DEFAULT_COLOR, widget.getPixel(4, 4));
		assertEquals(frameColor(1), widget.getPixel(146, 3));
	}

	@Test
	public void brokenPhotoFileShowsToastAndDefaultImage() throws Exception {
		int id = addWidget(app);
		File round = imageFile(id + WidgetSetting.roundFilenameExt);
		// An empty file in this widget's round slot cannot decode.
		new FileOutputStream(round).close();
		sendUpdate(id, false);
		assertEquals("Sorry, the image is crashed.", ShadowToast.getTextOfLatestToast());
		assertEquals(DEFAULT_COLOR, rendered(id).getPixel(146, 146));
	}

	@Test
	public void tapOpensSettingsForThatWidget() {
		int id = addWidget(app);
		shadowOf(manager).getViewFor(id).findViewById(R.id.widget_photo).performClick();
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(WidgetSetting.class.getName(), started.getComponent().getClassName());
		assertEquals(id, started.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
	}

	@Test
	public void plainUpdateSchedulesWakeupThatUpdatesOnlyItsWidget() throws Exception {
		int first = addWidget(app);
		int second = addWidget(app);
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService("alarm"));
		// getNextScheduledAlarm removes each alarm it returns, so this empty loop clears every
		// alarm set while the widgets were added.
		while (alarms.getNextScheduledAlarm() != null) {
			// the host's own update when adding the widgets scheduled these
		}
		// Robolectric's clock does not advance unless told to, so the wakeup time below can be
		// matched exactly.
		long now = SystemClock.elapsedRealtime();
		sendUpdate(first, false);

		ShadowAlarmManager.ScheduledAlarm wakeup = alarms.getNextScheduledAlarm();
		assertEquals(AlarmManager.ELAPSED_REALTIME, wakeup.type);
		// A plain update schedules a wakeup 3000 ms later on the elapsed-realtime clock, which
		// does not wake the device, carrying an implicit URI_SCHEME intent with no component.
		assertEquals(now + 3000, wakeup.triggerAtTime);
		Intent intent = shadowOf(wakeup.operation).getSavedIntent();
		assertEquals(WidgetSetting.URI_SCHEME, intent.getScheme());
		assertEquals(null, intent.getComponent());

		// All rendered files are removed so the wakeup's effect can be seen: only the first
		// widget's image must come back, and no further alarm may be set.
		imageFile(first + "0").delete();
		imageFile(first + "1").delete();
		imageFile(second + "0").delete();
		imageFile(second + "1").delete();
		deliver(app, intent);
		assertNotNull(rendered(first));
		assertFalse(imageFile(second + "0").exists() || imageFile(second + "1").exists());
		assertTrue(alarms.getScheduledAlarms().isEmpty());
	}

	@Test
	public void updateWhileStorageIsCheckedIsRetriedInFiveSeconds() throws Exception {
		int id = addWidget(app);
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService("alarm"));
		// Drops the alarm set when the widget was added.
		alarms.getNextScheduledAlarm();
		// MEDIA_CHECKING leaves storage unavailable for now; the update must write no image and
		// instead retry 5000 ms later with an intent naming the same id.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_CHECKING);
		imageFile(id + "0").delete();
		imageFile(id + "1").delete();
		long now = SystemClock.elapsedRealtime();
		sendUpdate(id, true);

		ShadowAlarmManager.ScheduledAlarm retry = alarms.getNextScheduledAlarm();
		assertEquals(now + 5000, retry.triggerAtTime);
		assertEquals(id, shadowOf(retry.operation).getSavedIntent()
				.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS)[0]);
		assertFalse(imageFile(id + "0").exists() || imageFile(id + "1").exists());
	}

	@Test
	public void deletedWidgetLosesFilesWakeupAndPrefs() throws Exception {
		int id = addWidget(app);
		// Four keys for this widget and one FrameNum key for id + 1, which must survive the
		// delete.
		app.getSharedPreferences(WidgetSetting.PREFS_NAME, 0).edit()
				.putInt("WidgetID-" + id, id).putInt("FrameNum-" + id, 3)
				.putInt("PhotoZoom-" + id, 12).putInt("FrameNum-" + (id + 1), 4).commit();
		writeImage(imageFile(id + WidgetSetting.squareFilenameExt), 10, 10, Color.RED);
		sendUpdate(id, false);
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService("alarm"));
		assertFalse(alarms.getScheduledAlarms().isEmpty());

		app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
				.setComponent(new ComponentName(app, PhotoWidget2x2.class))
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
		shadowOf(Looper.getMainLooper()).idle();

		assertFalse(imageFile(id + WidgetSetting.squareFilenameExt).exists());
		assertFalse(imageFile(id + "0").exists() || imageFile(id + "1").exists());
		assertTrue(alarms.getScheduledAlarms().isEmpty());
		// One entry is left, which is the neighbour's FrameNum key once every key written for this
		// widget is gone.
		assertEquals(1, app.getSharedPreferences(WidgetSetting.PREFS_NAME, 0).getAll().size());
	}
}
