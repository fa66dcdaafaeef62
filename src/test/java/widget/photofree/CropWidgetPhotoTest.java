/*
 * Robolectric tests of CropWidgetPhoto as reached from the settings screen. In the main path, a
 * camera photo is written where the capture intent asks, handed to the cropper, dragged and
 * confirmed; the saved square and round files must then show in the widget. Other tests cover the
 * cropper's change-image answer, which sends the settings screen back to the gallery picker, and
 * an image file that does not decode. setUp opens a fresh settings screen for a new widget, with
 * MediaStoreStandIn serving media store requests. The helpers then replay each screen's answer in
 * the order it would arrive.
 */
package widget.photofree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static widget.photofree.PhotoWidgetTest.imageFile;


import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CropWidgetPhotoTest {

	private Application app;
	private int id;
	private WidgetSetting setting;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		id = PhotoWidgetTest.addWidget(app);
		// MediaStoreStandIn is registered under the media store authority before the screen opens,
		// so the resolver requests the screen makes there reach it.
		Robolectric.setupContentProvider(WidgetSettingTest.MediaStoreStandIn.class,
				MediaStore.AUTHORITY);
		setting = WidgetSettingTest.open(id);
	}

	/** The camera's part: writes a 400x200 photo, red on its left half, blue on its right. */
	private Intent takePhoto() throws Exception {
		Intent capture = WidgetSettingTest.choosePhoto(setting, 0);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
		// The output Uri is a file Uri; its path is where the settings screen expects the camera
		// to leave the photo, and the same path is later handed to the cropper.
		File photo = new File(((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		Bitmap bitmap = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.BLUE);
		Paint red = new Paint();
		red.setColor(Color.RED);
		// Red covers x 0 to 200, the left half; the rest of the 400 by 200 bitmap stays blue.
		new Canvas(bitmap).drawRect(0, 0, 200, 200, red);
		FileOutputStream out = new FileOutputStream(photo);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		// The file is written before the capture result is delivered, because the settings screen
		// answers that result by starting CropWidgetPhoto on this path.
		shadowOf(setting).receiveResult(capture, Activity.RESULT_OK, null);
		Intent crop = shadowOf(setting).getNextStartedActivityForResult().intent;
		assertEquals(CropWidgetPhoto.class.getName(), crop.getComponent().getClassName());
		assertEquals(photo.getPath(), crop.getStringExtra("imageFilePath"));
		return crop;
	}

	/** A slow finger: 1000 moves, each under half an image pixel. */
	private static void drag(View view, float fromX, float toX) {
		long time = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, fromX, 100, 0));
		// Going from 10 to 300 takes steps of (300 - 10) / 1000 = 0.29 view pixels, and every
		// event shares one timestamp.
		for (int i = 1; i <= 1000; i++) {
			view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_MOVE,
					fromX + (toX - fromX) * i / 1000, 100, 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, toX, 100, 0));
	}

	@Test
	public void cameraPhotoCroppedWhereDraggedIsShownByTheWidget() throws Exception {
		Intent crop = takePhoto();
		CropWidgetPhoto cropper = Robolectric.buildActivity(CropWidgetPhoto.class, crop).setup()
				.get();
		// Dragging right to x 300 must leave the crop over the blue half: the assertions below
		// find blue at the saved square's corner and at 146,146 in the round image.
		drag(cropper.findViewById(R.id.crop_view), 10, 300);
		cropper.findViewById(R.id.crop_ok).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(cropper).getResultCode());
		Intent result = shadowOf(cropper).getResultIntent();
		// Frame 1 and the round shape come back without either being chosen in the cropper.
		assertEquals(1, result.getIntExtra(WidgetSetting.CURR_FRAME_NUM, 0));
		assertEquals(WidgetSetting.ROUND_SHAPE, result.getIntExtra(WidgetSetting.CURR_SHAPE_NUM, 0));

		Bitmap square = BitmapFactory.decodeFile(imageFile(WidgetSetting.squareFilename).getPath());
		assertEquals(WidgetSetting.destWidthPixel, square.getWidth());
		assertEquals(Color.BLUE, square.getPixel(2, 2));
		Bitmap round = BitmapFactory.decodeFile(imageFile(WidgetSetting.roundFilename).getPath());
		// The round image is fully transparent at its corner yet opaque blue at 146,146.
		assertEquals(0, Color.alpha(round.getPixel(2, 2)));
		assertEquals(Color.BLUE, round.getPixel(146, 146));

		// Feeding the cropper's result back and pressing OK must remove the camera's temporary
		// file before the scheduled update renders the widget from the saved crop.
		shadowOf(setting).receiveResult(crop, Activity.RESULT_OK, result);
		WidgetSettingTest.clickOk(setting);
		assertFalse(imageFile(WidgetSetting.cameraImageFileName).exists());
		WidgetSettingTest.fireScheduledUpdate(app);
		assertEquals(Color.BLUE, PhotoWidgetTest.rendered(id).getPixel(146, 146));
	}

	@Test
	public void changeImageAnswersOneAndTheSettingsOpenThePicker() throws Exception {
		Intent crop = takePhoto();
		CropWidgetPhoto cropper = Robolectric.buildActivity(CropWidgetPhoto.class, crop).setup()
				.get();
		cropper.findViewById(R.id.crop_change_image).performClick();
		// Result code 1 is neither RESULT_OK (-1) nor RESULT_CANCELED (0); the settings screen
		// reads it as a request for another picture and starts ACTION_PICK.
		assertEquals(1, shadowOf(cropper).getResultCode());
		shadowOf(setting).receiveResult(crop, 1, null);
		Intent pick = shadowOf(setting).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());

		// MediaStoreStandIn.path is static, so it is set here before the picked content Uri is
		// resolved to a file path.
		WidgetSettingTest.MediaStoreStandIn.path = "/sdcard/DCIM/picked.png";
		shadowOf(setting).receiveResult(pick, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://media/external/images/media/8")));
		Intent next = shadowOf(setting).getNextStartedActivityForResult().intent;
		assertEquals(CropWidgetPhoto.class.getName(), next.getComponent().getClassName());
		assertEquals("/sdcard/DCIM/picked.png", next.getStringExtra("imageFilePath"));
	}

	@Test
	public void imageThatDoesNotDecodeClosesWithToastAndNoResult() throws Exception {
		Intent crop = takePhoto();
		// Opening a stream on the photo truncates it to zero bytes, so it can no longer decode.
		new FileOutputStream(crop.getStringExtra("imageFilePath")).close();
		CropWidgetPhoto cropper = Robolectric.buildActivity(CropWidgetPhoto.class, crop).setup()
				.get();
		assertEquals("Sorry, the image is crashed.", ShadowToast.getTextOfLatestToast());
		assertTrue(cropper.isFinishing());
		// RESULT_CANCELED is an activity's default result, so together with the null intent this
		// shows the cropper set no result at all.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(cropper).getResultCode());
		assertNull(shadowOf(cropper).getResultIntent());
	}
}
