/*
 * Robolectric tests of FrameSelector, opened from the settings screen's frame row: stepping
 * through frames, zoom limits, dragging the photo, and switching to the round image. setUp gives
 * each widget a plain green 292 by 292 square photo. open stores the shape preference, opens the
 * settings screen and builds the selector from the intent that screen started. width and height
 * describe the frame_image area that draw renders into. The tests read its pixels and the result
 * extras to tell where the photo lies.
 */
package widget.photofree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FrameSelectorTest {

	private int id;
	private FrameSelector selector;
	private int width;
	private int height;

	@Before
	public void setUp() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		id = PhotoWidgetTest.addWidget(RuntimeEnvironment.getApplication());
		PhotoWidgetTest.writeImage(PhotoWidgetTest.imageFile(id + WidgetSetting.squareFilenameExt),
				292, 292, Color.GREEN);
	}

	/** Opens the frame picker from the settings screen's menu row 2, for a widget of that shape. */
	private void open(int shape) {
		// The shape is stored before the settings screen opens, so both that screen and the
		// selector it starts see it.
		RuntimeEnvironment.getApplication().getSharedPreferences(WidgetSetting.PREFS_NAME, 0)
				.edit().putInt("ShapeNum-" + id, shape).commit();
		WidgetSetting setting = WidgetSettingTest.open(id);
		WidgetSettingTest.clickRow(setting, 2);
		Intent intent = shadowOf(setting).getNextStartedActivityForResult().intent;
		selector = Robolectric.buildActivity(FrameSelector.class, intent).setup().get();
		width = selector.getWindowManager().getDefaultDisplay().getWidth();
		height = selector.getWindowManager().getDefaultDisplay().getHeight();
		// The photo area is taken as the display less two bands of height / BUTTON_HEIGHT_FACTOR
		// each, in integer division; with an 800-pixel display and a factor of 10, that leaves 800
		// - 2 * 80 = 640.
		height -= 2 * (height / WidgetSetting.BUTTON_HEIGHT_FACTOR);
	}

	private Bitmap draw() {
		Bitmap shown = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		selector.findViewById(R.id.frame_image).draw(new Canvas(shown));
		return shown;
	}

	private void click(int button, int times) {
		for (int i = 0; i < times; i++) {
			selector.findViewById(button).performClick();
		}
	}

	private Intent ok() {
		click(R.id.frame_set, 1);
		assertEquals(Activity.RESULT_OK, shadowOf(selector).getResultCode());
		assertTrue(selector.isFinishing());
		return shadowOf(selector).getResultIntent();
	}

	@Test
	public void previousAndNextWrapAroundTheFrames() {
		open(WidgetSetting.SQUARE_SHAPE);
		// The photo sits centred vertically, so ringY is 3 pixels below its top edge, the same row
		// at which frameColor samples the frame image.
		int ringY = (height - 292) / 2 + 3;
		assertEquals(PhotoWidgetTest.frameColor(1), draw().getPixel(width / 2, ringY));
		// One step back from frame 1 shows no frame: the green photo at ringY, and mid-grey two
		// pixels higher.
		click(R.id.frame_previous, 1);
		Bitmap empty = draw();
		assertEquals(Color.GREEN, empty.getPixel(width / 2, ringY));
		assertEquals(Color.rgb(128, 128, 128), empty.getPixel(width / 2, ringY - 2));
		// Two steps forward from the frameless view reach frame 2, and OK reports 2.
		click(R.id.frame_next, 2);
		assertEquals(PhotoWidgetTest.frameColor(2), draw().getPixel(width / 2, ringY));
		assertEquals(2, ok().getIntExtra(WidgetSetting.CURR_FRAME_NUM, 0));
	}

	@Test
	public void zoomStaysBetweenFourAndFourteenTenthsAndKeepsThePhotoCentred() {
		open(WidgetSetting.SQUARE_SHAPE);
		// Six presses reach the upper zoom limit, which disables zoom_in while zoom_out stays
		// enabled; twelve presses out then reach the lower limit of 4.
		click(R.id.zoom_in, 6);
		// The button states are read only after the view has been drawn once.
		draw();
		assertFalse(selector.findViewById(R.id.zoom_in).isEnabled());
		assertTrue(selector.findViewById(R.id.zoom_out).isEnabled());
		click(R.id.zoom_out, 12);
		draw();
		assertFalse(selector.findViewById(R.id.zoom_out).isEnabled());
		Intent result = ok();
		assertEquals(4, result.getIntExtra(WidgetSetting.CURR_PHOTO_ZOOM, 0));
		// The photo's left edge is the centred 292-pixel position less PHOTO_X. At zoom 4 it is
		// (int)(292 * 0.4f) = 116 pixels wide, so its middle, left + 58, must be within 3 pixels
		// of the screen's middle.
		int left = (width - 292) / 2 - result.getIntExtra(WidgetSetting.CURR_PHOTO_X, 0);
		assertTrue(Math.abs(left + (int) (292 * 0.4f) / 2 - width / 2) <= 3);
	}

	private void drag(float dx, float dy) {
		long time = SystemClock.uptimeMillis();
		float x = width / 2;
		float y = height / 2;
		// The drag starts at the screen's centre and moves in ten equal steps 10 ms apart, all
		// dispatched to the activity rather than to one view.
		selector.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int step = 1; step <= 10; step++) {
			selector.dispatchTouchEvent(MotionEvent.obtain(time, time + step * 10,
					MotionEvent.ACTION_MOVE, x + dx * step / 10, y + dy * step / 10, 0));
		}
		selector.dispatchTouchEvent(MotionEvent.obtain(time, time + 110, MotionEvent.ACTION_UP,
				x + dx, y + dy, 0));
	}

	@Test
	public void dragMovesThePhotoWithinTheScreen() {
		open(WidgetSetting.SQUARE_SHAPE);
		drag(-40, 30);
		Intent moved = ok();
		// The stored offsets run opposite to the finger: moving left 40 and down 30 gives PHOTO_X
		// 40 and PHOTO_Y -30, within one pixel.
		assertEquals(40, moved.getIntExtra(WidgetSetting.CURR_PHOTO_X, 0), 1);
		assertEquals(-30, moved.getIntExtra(WidgetSetting.CURR_PHOTO_Y, 0), 1);

		open(WidgetSetting.SQUARE_SHAPE);
		drag(2000, -2000);
		Intent bounded = ok();
		// A far drag is clamped: the photo's left edge stops three quarters of the way across, and
		// its bottom edge a quarter of the way down. With width 480, PHOTO_X is (480 - 292) / 2 -
		// (480 - 120) = 94 - 360 = -266.
		assertEquals((width - 292) / 2 - (width - width / 4),
				bounded.getIntExtra(WidgetSetting.CURR_PHOTO_X, 0));
		assertEquals((height - 292) / 2 - (height / 4 - 292),
				bounded.getIntExtra(WidgetSetting.CURR_PHOTO_Y, 0));
	}

	@Test
	public void shapeSwitchNeedsARoundFileAndReloadResetsZoomAndOffset() throws Exception {
		open(WidgetSetting.SQUARE_SHAPE);
		// The switch stays disabled while only the square file exists; the round file written next
		// is what enables it.
		assertFalse(selector.findViewById(R.id.shape_switch).isEnabled());

		PhotoWidgetTest.writeImage(PhotoWidgetTest.imageFile(WidgetSetting.roundFilename),
				400, 300, Color.BLUE);
		open(WidgetSetting.SQUARE_SHAPE);
		View shape = selector.findViewById(R.id.shape_switch);
		assertTrue(shape.isEnabled());
		shape.performClick();
		Bitmap landscape = draw();
		assertEquals(Color.BLUE, landscape.getPixel(width / 2, height / 2));
		// Blue at 150 pixels right of centre, beyond where a centred 292-pixel square would end,
		// shows that the landscape round image is the one now drawn.
		assertEquals(Color.BLUE, landscape.getPixel(width / 2 + 150, height / 2));
		click(R.id.zoom_in, 2);
		drag(-40, 30);
		// Reload discards the zoom and drag just made. The result carries the default zoom and
		// offsets of 0, read with a default of -1 so the extras must be present.
		click(R.id.photo_reload, 1);
		Intent result = ok();
		assertEquals(WidgetSetting.ROUND_SHAPE, result.getIntExtra(WidgetSetting.CURR_SHAPE_NUM, 0));
		assertEquals(WidgetSetting.defaultPhotoZoom,
				result.getIntExtra(WidgetSetting.CURR_PHOTO_ZOOM, 0));
		assertEquals(0, result.getIntExtra(WidgetSetting.CURR_PHOTO_X, -1));
		assertEquals(0, result.getIntExtra(WidgetSetting.CURR_PHOTO_Y, -1));
	}
}
