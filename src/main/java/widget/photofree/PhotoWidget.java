package widget.photofree;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.text.format.Time;
import android.widget.RemoteViews;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Timer;

public class PhotoWidget extends AppWidgetProvider {

	/**
	 * Click intent built by the most recent updateAppWidget call; it is shared by every instance
	 * and overwritten on each update.
	 */
	public static PendingIntent pendingIntent;
	public static Time currentTime;
	/**
	 * Paint for both drawBitmap calls in updateAppWidget; it is created only in onEnabled, with
	 * its text size from textSize and a 10-pixel stroke.
	 */
	public static Paint paintMy;
	public static int clockMinutes = 60;
	public static int textSize = 35;
	/**
	 * Toggles between 0 and 1 on each save. Each save first sets it from the file that widget
	 * shows, so two widgets updating in turn do not flip it for each other.
	 */
	static int nameRotate = 0;

	/**
	 * Sample points of a quarter circle, filled by calculateCoordinateXY and read by the
	 * round-shape clearing in updateAppWidget; coX holds columns and coY the matching rows.
	 */
	private int[] coX;
	private int[] coY;
	public Context staticContext;
	public Timer timer;

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {

		// Perform this loop procedure for each App Widget that belongs to this
		// provider
		for (int appWidgetId : appWidgetIds) {
			// Tell the AppWidgetManager to perform an update on the current app
			// widget

			try {
				// An IOException from saving the composed image is only logged, so one widget's
				// failure does not stop the remaining ids from updating.
				updateAppWidget(context, appWidgetManager, appWidgetId);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Removes every image file that may exist for the widget: the plain name, both alternating
	 * names written by saveToTempFile, and the round and square photo files read by
	 * updateAppWidget. Results of delete are ignored, so files that were never created are simply
	 * passed over.
	 */
	public void deleteWidgetRecord(int mAppWidgetId) {
		File file;
		String fileSrc = Environment.getExternalStorageDirectory().toString()
				+ File.separator + WidgetSetting.imageFolderName
				+ File.separator + mAppWidgetId + WidgetSetting.imageFileExt;
		file = new File(fileSrc);
		file.delete();
		fileSrc = Environment.getExternalStorageDirectory().toString()
				+ File.separator + WidgetSetting.imageFolderName
				+ File.separator + mAppWidgetId + "0"
				+ WidgetSetting.imageFileExt;
		file = new File(fileSrc);
		file.delete();
		fileSrc = Environment.getExternalStorageDirectory().toString()
				+ File.separator + WidgetSetting.imageFolderName
				+ File.separator + mAppWidgetId + "1"
				+ WidgetSetting.imageFileExt;
		file = new File(fileSrc);
		file.delete();
		fileSrc = Environment.getExternalStorageDirectory().toString()
				+ File.separator + WidgetSetting.imageFolderName
				+ File.separator + mAppWidgetId
				+ WidgetSetting.roundFilenameExt + WidgetSetting.imageFileExt;
		file = new File(fileSrc);
		file.delete();
		fileSrc = Environment.getExternalStorageDirectory().toString()
				+ File.separator + WidgetSetting.imageFolderName
				+ File.separator + mAppWidgetId
				+ WidgetSetting.squareFilenameExt + WidgetSetting.imageFileExt;
		file = new File(fileSrc);
		file.delete();
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		final String action = intent.getAction();

		// A deleted widget is handled here rather than by the base class: its files are removed
		// first, then onDeleted cancels its alarm and clears its preferences. super.onReceive is
		// not called on this path, so onDeleted is reached only through the direct call below.
		if (AppWidgetManager.ACTION_APPWIDGET_DELETED.equals(action)) {

			// Get the widget ids of the deleted App Widget
			final Bundle extras = intent.getExtras();
			if (extras != null) {
				int mAppWidgetId = extras.getInt(
						AppWidgetManager.EXTRA_APPWIDGET_ID,
						AppWidgetManager.INVALID_APPWIDGET_ID);
				// Without a valid id there is nothing to address, so a missing extra makes the
				// broadcast a no-op.
				if (mAppWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
					deleteWidgetRecord(mAppWidgetId);
					this.onDeleted(context, new int[] { mAppWidgetId });
				}
			}
		} else if (AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(action)) {
			// processing wakeup
			if (!WidgetSetting.URI_SCHEME.equals(intent.getScheme())) {
				final Bundle extras = intent.getExtras();
				if (extras == null) {
					return;
				}
				int[] appWidgetIds = extras
						.getIntArray(AppWidgetManager.EXTRA_APPWIDGET_IDS);
				if (appWidgetIds == null) {
					return;
				}
				for (int mAppWidgetId : appWidgetIds) {
					SharedPreferences loadSettings = context
							.getSharedPreferences(
									WidgetSetting.PREFS_NAME,
									Context.MODE_PRIVATE);
					// The stored id defaults to -1 when absent, so a wakeup is scheduled for every
					// id except one whose stored value is exactly 0.
					int loadAppWidgetId = loadSettings.getInt(String.format(
							WidgetSetting.PREFS_WIDGET_ID_FIELD_PATTERN, mAppWidgetId), -1);
					if (appWidgetIds == null) {
						return;
					}
					if (loadAppWidgetId != 0) {
						Intent intentTemp = new Intent(); // Intent to receive
															// update
						intentTemp
								.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);

						intentTemp.putExtra(
								AppWidgetManager.EXTRA_APPWIDGET_IDS,
								new int[] { mAppWidgetId });
						// The data URI keeps this intent distinct per widget, because every
						// PendingIntent here uses request code 0 and PendingIntent matching
						// ignores extras; for widget 7 the URI ends in widget/id/7.
						intentTemp.setData(Uri.withAppendedPath(Uri
								.parse(WidgetSetting.URI_SCHEME
										+ "://widget/id/"), String
								.valueOf(mAppWidgetId)));

						// FLAG_UPDATE_CURRENT reuses the widget's existing PendingIntent, so
						// setting the alarm again replaces any earlier alarm for that widget
						// rather than adding a second one.
						PendingIntent widgetWakeup = PendingIntent.getBroadcast(
								context, 0, intentTemp,
								PendingIntent.FLAG_UPDATE_CURRENT);

						AlarmManager alarm = (AlarmManager) context
								.getSystemService(Context.ALARM_SERVICE);

						// ELAPSED_REALTIME does not wake a sleeping device; the wakeup fires three
						// seconds from now, or when the device next wakes.
						alarm.set(AlarmManager.ELAPSED_REALTIME,
								SystemClock.elapsedRealtime() + 3 * 1000,
								widgetWakeup);
					}
				}
			}
			// The base class reads EXTRA_APPWIDGET_IDS and calls onUpdate, both for system updates
			// and for the wakeups, which carry the ids array for that reason.
			super.onReceive(context, intent);
		} else {
			super.onReceive(context, intent);
		}
	}

	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {

		for (int appWidgetId : appWidgetIds) {
			Intent deletedIntent;
			PendingIntent widgetWakeup;

			// Create Intent of delete
			deletedIntent = new Intent();
			deletedIntent
					.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE); // Intent
																			// to
																			// receive
																			// update
			deletedIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
					appWidgetId);
			// Action and data match the wakeup intents built in onReceive and updateAppWidget,
			// which is what lets alarm.cancel find the same PendingIntent; the differing extra
			// takes no part in the match.
			deletedIntent.setData(Uri
					.withAppendedPath(Uri
							.parse(WidgetSetting.URI_SCHEME + "://widget/id/"),
							String.valueOf(appWidgetId)));
			widgetWakeup = PendingIntent.getBroadcast(context, 0,
					deletedIntent, PendingIntent.FLAG_UPDATE_CURRENT);

			// Cancel pending intent
			AlarmManager alarm = (AlarmManager) context
					.getSystemService(Context.ALARM_SERVICE);

			alarm.cancel(widgetWakeup);

			// delete preference setting
			SharedPreferences loadSettings;
			loadSettings = context.getSharedPreferences(
					WidgetSetting.PREFS_NAME, Context.MODE_PRIVATE);
			SharedPreferences.Editor edit = loadSettings.edit();
			// Removes all six per-widget keys that this class reads; commit writes them out
			// synchronously before the base class runs.
			edit.remove(String.format(WidgetSetting.PREFS_WIDGET_ID_FIELD_PATTERN, appWidgetId));
			edit.remove(String.format(WidgetSetting.PREFS_FRAME_FIELD_PATTERN, appWidgetId));
			edit.remove(String.format(WidgetSetting.PREFS_SHAPE_FIELD_PATTERN, appWidgetId));
			edit.remove(String.format(WidgetSetting.PREFS_PHOTO_X_FIELD_PATTERN, appWidgetId));
			edit.remove(String.format(WidgetSetting.PREFS_PHOTO_Y_FIELD_PATTERN, appWidgetId));
			edit.remove(String.format(WidgetSetting.PREFS_PHOTO_ZOOM_FIELD_PATTERN, appWidgetId));
			edit.commit();
		}

		super.onDeleted(context, appWidgetIds);
	}

	@Override
	public void onDisabled(Context context) {
		super.onDisabled(context);
	}

	/**
	 * Runs when the first widget of this provider is placed: it creates the image folder if
	 * absent, since saveToTempFile writes into it without creating it, and mkdir makes only that
	 * last level. It also builds the shared paint.
	 */
	@Override
	public void onEnabled(Context context) {

		// Create folder
		String path = Environment.getExternalStorageDirectory().toString()
				+ File.separator + WidgetSetting.imageFolderName;
		File dir = new File(path);
		if (!dir.exists()) {
			dir.mkdir();
		}

		// Default paint
		paintMy = new Paint(Paint.ANTI_ALIAS_FLAG);
		paintMy.setTextSize(textSize);
		paintMy.setStrokeWidth(10f);

		super.onEnabled(context);
	}

	/**
	 * Builds and pushes one widget's view. While external storage is still being checked it only
	 * schedules a retry in five seconds; otherwise it loads the photo, fits it to the frame,
	 * applies the saved offset and zoom, clears outside the circle for the round shape, draws the
	 * frame on top and publishes the result.
	 */
	public void updateAppWidget(Context context,
			AppWidgetManager appWidgetManager, int appWidgetId)
			throws IOException {

		final SharedPreferences loadSettings = context.getSharedPreferences(
				WidgetSetting.PREFS_NAME, Context.MODE_PRIVATE);

		int shapeNum;

		// A widget with no saved shape setting is drawn round.
		shapeNum = loadSettings.getInt(
				String.format(WidgetSetting.PREFS_SHAPE_FIELD_PATTERN, appWidgetId),
				WidgetSetting.ROUND_SHAPE);

		String state = Environment.getExternalStorageState();

		if (state.compareTo(Environment.MEDIA_CHECKING) == 0) {
			// Checking
			Intent intentTemp = new Intent(); // Intent to receive update
			intentTemp.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);

			intentTemp.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS,
					new int[] { appWidgetId });
			intentTemp.setData(Uri.withAppendedPath(
					Uri.parse(WidgetSetting.URI_SCHEME + "://widget/id/"),
					String.valueOf(appWidgetId)));

			PendingIntent widgetWakeup = PendingIntent.getBroadcast(context, 0,
					intentTemp, PendingIntent.FLAG_UPDATE_CURRENT);

			AlarmManager alarm = (AlarmManager) context
					.getSystemService(Context.ALARM_SERVICE);
			// Cancelling before setting keeps a single pending retry for this widget; when it
			// fires, onReceive passes it to onUpdate, which comes back here.
			alarm.cancel(widgetWakeup);
			alarm.set(AlarmManager.ELAPSED_REALTIME,
					SystemClock.elapsedRealtime() + 5 * 1000, widgetWakeup);

		} else {
			String fileSrc;

			if (shapeNum == WidgetSetting.ROUND_SHAPE) {
				// Round shape
				fileSrc = Environment.getExternalStorageDirectory().toString()
						+ File.separator + WidgetSetting.imageFolderName
						+ File.separator + appWidgetId
						+ WidgetSetting.roundFilenameExt
						+ WidgetSetting.imageFileExt;
			} else {
				// Square shape
				fileSrc = Environment.getExternalStorageDirectory().toString()
						+ File.separator + WidgetSetting.imageFolderName
						+ File.separator + appWidgetId
						+ WidgetSetting.squareFilenameExt
						+ WidgetSetting.imageFileExt;
			}
			File file = new File(fileSrc);
			Bitmap clock;
			// When the photo file is present, any pending wakeup for this widget is cancelled;
			// otherwise the bundled default image is shown.
			if (file.exists()) {
				// Photo file exists
				BitmapFactory.Options bfo = new BitmapFactory.Options();
				bfo.inJustDecodeBounds = false;

				clock = BitmapFactory.decodeFile(fileSrc, bfo);

				// Cancel any pending wakeup for this widget
				Intent intentTemp = new Intent(); // Intent to receive update
				intentTemp.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);

				// Set appWidgetId into intent in order to be able to determine
				// which widget
				// should be updated.
				intentTemp.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
						appWidgetId);
				intentTemp.setData(Uri.withAppendedPath(Uri
						.parse(WidgetSetting.URI_SCHEME + "://widget/id/"),
						String.valueOf(appWidgetId)));

				PendingIntent widgetWakeup = PendingIntent.getBroadcast(
						context, 0, intentTemp, PendingIntent.FLAG_UPDATE_CURRENT);

				AlarmManager alarm = (AlarmManager) context
						.getSystemService(Context.ALARM_SERVICE);

				alarm.cancel(widgetWakeup);
			} else {
				// Photo file does not exist, use default image
				clock = BitmapFactory.decodeResource(context.getResources(),
						R.drawable.default_image);
			}

			// decodeFile returns null for a file it cannot decode; the user is told, the default
			// image is used instead, and if even that fails the widget is left as it was.
			if (clock == null) {
				Toast.makeText(context, "Sorry, the image is crashed."
						, Toast.LENGTH_SHORT).show();
				clock = BitmapFactory.decodeResource(context.getResources(),
						R.drawable.default_image);

				if (clock == null)
					return;
			}
			int backgroundNow;
			// Frame numbers are 1-based: a missing setting gives 1, and any value outside
			// 1..maxFrameNum falls back to the first frame, so 0 or a too-large value never
			// indexes past clockFrames.
			backgroundNow = loadSettings.getInt(
					String.format(WidgetSetting.PREFS_FRAME_FIELD_PATTERN, appWidgetId), 1);

			Bitmap bitmapClockDisplay;

			if (backgroundNow > WidgetSetting.maxFrameNum || backgroundNow < 1)
				bitmapClockDisplay = BitmapFactory.decodeResource(
						context.getResources(),
						WidgetSetting.clockFrames[0]);
			else
				bitmapClockDisplay = BitmapFactory
						.decodeResource(
								context.getResources(),
								WidgetSetting.clockFrames[backgroundNow - 1]);

			// The output canvas takes the frame image's size, so the frame decides the dimensions
			// of the widget bitmap.
			Bitmap bitmapClock = Bitmap.createBitmap(
					bitmapClockDisplay.getWidth(),
					bitmapClockDisplay.getHeight(), Bitmap.Config.ARGB_8888);
			Canvas canvasClock = new Canvas(bitmapClock);

// paste the photo into the widget
			
			int photoX, photoY;
			float photoZoom;

			photoX = loadSettings.getInt(
					String.format(WidgetSetting.PREFS_PHOTO_X_FIELD_PATTERN, appWidgetId), 0);
			photoY = loadSettings.getInt(
					String.format(WidgetSetting.PREFS_PHOTO_Y_FIELD_PATTERN, appWidgetId), 0);
			// Zoom is stored as an integer in tenths: a stored 15 becomes 1.5 after the division
			// below, which is done in float because photoZoom is a float.
			photoZoom = loadSettings
					.getInt(String.format(WidgetSetting.PREFS_PHOTO_ZOOM_FIELD_PATTERN,
							appWidgetId), WidgetSetting.defaultPhotoZoom);

// resize photo onto the canvas
			photoZoom /= 10;
			// Whenever the photo's height differs from the frame's, it is stretched to the frame's
			// exact width and height with each axis scaled on its own, so aspect ratio is not
			// kept; a photo already of the frame's height keeps its width. Example: a 400x300
			// photo in a 200x200 frame is scaled by 0.5 and 0.667 to 200x200.
			if (clock.getHeight() < bitmapClockDisplay.getHeight()) {
				int width = clock.getWidth();
				int height = clock.getHeight();
				// calculate the scale
				float scaleWidth = ((float) bitmapClockDisplay.getWidth())
						/ width;
				float scaleHeight = ((float) bitmapClockDisplay.getHeight())
						/ height;
				// define matrix object
				Matrix matrix = new Matrix();
				// resize
				matrix.postScale(scaleWidth, scaleHeight);
				// create a new bitmap
				clock = Bitmap.createBitmap(clock, 0, 0, width, height, matrix,
						false);
			} else if (clock.getHeight() > bitmapClockDisplay.getHeight()) {
				int width = clock.getWidth();
				int height = clock.getHeight();
				// calculate the scale
				float scaleWidth = ((float) bitmapClockDisplay.getWidth())
						/ width;
				float scaleHeight = ((float) bitmapClockDisplay.getHeight())
						/ height;
				// define matrix object
				Matrix matrix = new Matrix();
				// resize
				matrix.postScale(scaleWidth, scaleHeight);
				// create a new bitmap
				clock = Bitmap.createBitmap(clock, 0, 0, width, height, matrix,
						false);
			}

			// The crop size is computed from the unscaled clock, so it equals the scaled bitmap's
			// size and nothing is cut; the net effect is scaling by the zoom. Example: 200x200 at
			// zoom 1.5 gives 300x300.
			clock = Bitmap.createBitmap(
					Bitmap.createScaledBitmap(clock, (int) (clock.getWidth()
							* photoZoom), (int) (clock.getHeight() * photoZoom), false),
					0, 0,
					(int) (clock.getWidth() * photoZoom),
					(int) (clock.getHeight() * photoZoom));
			// Drawing at the negated offset moves the photo left and up by photoX and photoY;
			// whatever falls outside the canvas is clipped.
			canvasClock.drawBitmap(clock, -photoX, -photoY, paintMy);

			// clear the pixels outside the circle for the round shape
			if (shapeNum == WidgetSetting.ROUND_SHAPE) {
				// round shape
				int frameWidth = bitmapClockDisplay.getWidth();
				// Rows are indexed with frameWidth too, so the circle treats the frame as square.
				// Passing twice the width gives radius sample points; for a 200-pixel frame they
				// run from (199,100) to (102,199), a quarter circle of radius 99 about (100,100).
				int radius = frameWidth / 2;
				calculateCoordinateXY(frameWidth * 2);
				int boundXmin = 0;
				for (int m = 0; m < radius; m++) {
					boundXmin = coX[m];
					for (int k = boundXmin; k < frameWidth; k++) {
						// Each sample clears from the circle edge rightward, mirrored into all
						// four quadrants. Coordinates frameWidth - k and frameWidth - coY reach
						// frameWidth only when k or coY is 0, which setPixel rejects as out of range.
						bitmapClock.setPixel(k, coY[m], 0);
						bitmapClock.setPixel(frameWidth - k, coY[m], 0);
						bitmapClock.setPixel(k, frameWidth - coY[m], 0);
						bitmapClock.setPixel(frameWidth - k, frameWidth - coY[m], 0);
					}
					// When consecutive samples skip rows, the rows in between are cleared with the
					// earlier sample's bound so no gap is left. When several samples share a row,
					// m moves past the whole run, so only the first sample of that row, the one
					// farthest right, sets its bound.
					if (m < radius - 1) {
						if (coY[m + 1] - coY[m] > 1) {
							for (int n = coY[m] + 1; n < coY[m + 1]; n++) {
								for (int k = boundXmin; k < frameWidth; k++) {
									bitmapClock.setPixel(k, n, 0);
									bitmapClock.setPixel(frameWidth - k, n, 0);
									bitmapClock.setPixel(k, frameWidth - n, 0);
									bitmapClock.setPixel(frameWidth - k,
											frameWidth - n, 0);
								}
							}
						} else if (coY[m + 1] - coY[m] == 0) {
							m++;
							while (m < radius - 1 && coY[m + 1] - coY[m] == 0) {
								m++;
							}
						}
					}
				}
				// Mirroring uses frameWidth - k with k below frameWidth, which never yields 0, so
				// row 0 and column 0 are cleared here in full.
				for (int k = 0; k < frameWidth; k++) {
					bitmapClock.setPixel(k, 0, 0);
				}
				for (int l = 0; l < frameWidth; l++) {
					bitmapClock.setPixel(0, l, 0);
				}
			}

			// The frame is drawn last so it lies over the photo; pixels cleared above stay clear
			// only where the frame image itself is transparent.
			canvasClock.drawBitmap(bitmapClockDisplay, 0, 0, paintMy);

			Intent intent = new Intent(context, WidgetSetting.class);

			// Add the app widget ID to the intent.
			intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
			// The widget id as data keeps each widget's click PendingIntent distinct, since all
			// use request code 0 and extras do not count when intents are matched.
			intent.setData(ContentUris.withAppendedId(Uri.EMPTY, appWidgetId));

			pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
			RemoteViews views = new RemoteViews(context.getPackageName(),
					R.layout.main);

			// Register an onClickListener
			views.setOnClickPendingIntent(R.id.widget_photo, pendingIntent);
			// The composed image is written to a file and read back as a check. If it decodes, the
			// views get the file URI and the check bitmap is recycled; if saving or reading fails,
			// the bitmap itself is put into the views.
			String name = saveToTempFile(bitmapClock, appWidgetId);
			if (name != null) {
				Uri uri = Uri.fromFile(new File(name));
				Bitmap bitmap = null;
				try {
					bitmap = MediaStore.Images.Media.getBitmap(
							context.getContentResolver(), uri);
				} catch (IOException e) {
				}
				if (bitmap == null) {
					android.util.Log.d("PhotoWidget",
							"*******************baseBitmap case");
					views.setImageViewBitmap(R.id.widget_photo, bitmapClock);
				} else {
					bitmap.recycle();
					views.setImageViewUri(R.id.widget_photo, uri);
				}
			} else {
				views.setImageViewBitmap(R.id.widget_photo, bitmapClock);
			}

			appWidgetManager.updateAppWidget(appWidgetId, views);
		}
	}

	/**
	 * Writes bmp as PNG into the image folder under whichever of the two alternating names is
	 * absent, after deleting the other, and returns the full path; it returns null when the
	 * storage root is not writable or the written file is empty. Example for widget 7: with no
	 * file 71 it writes 71; the next call finds 71, deletes it and writes 70; the call after that
	 * writes 71 again.
	 */
	private String saveToTempFile(final Bitmap bmp, final int appWidgetId) throws IOException {

		String filename;
		String oldfile;
		String saveName = null;

		File root = Environment.getExternalStorageDirectory();
		if (root.canWrite()) {

			// alternate between two file names so the widget sees a new uri; the file this
			// widget shows now tells which name it had last
			nameRotate = new File(root, WidgetSetting.imageFolderName + File.separator
					+ appWidgetId + "1" + WidgetSetting.imageFileExt).exists() ? 1 : 0;
			if (nameRotate == 0) {
				oldfile = WidgetSetting.imageFolderName + File.separator
						+ String.valueOf(appWidgetId) + String.valueOf(nameRotate)
						+ WidgetSetting.imageFileExt;
				nameRotate = 1;
				filename = WidgetSetting.imageFolderName + File.separator
						+ String.valueOf(appWidgetId) + String.valueOf(nameRotate)
						+ WidgetSetting.imageFileExt;
			} else {

				oldfile = WidgetSetting.imageFolderName + File.separator
						+ String.valueOf(appWidgetId) + String.valueOf(nameRotate)
						+ WidgetSetting.imageFileExt;
				nameRotate = 0;
				filename = WidgetSetting.imageFolderName + File.separator
						+ String.valueOf(appWidgetId) + String.valueOf(nameRotate)
						+ WidgetSetting.imageFileExt;
			}

			File file = new File(root, oldfile);
			file.delete();

			file = new File(root, filename);
			OutputStream outStream = new FileOutputStream(file);
			bmp.compress(Bitmap.CompressFormat.PNG, 100, outStream);

			// An empty file after compress counts as a failed write and yields null, so the caller
			// falls back to the in-memory bitmap.
			if (file.length() == 0) {
				outStream.close();
			} else {
				outStream.close();
				saveName = root.toString() + File.separator + filename;
			}
		} else {
			android.util.Log.i("PhotoClockWidget",
					"*************PhotoClockWidget.java saveToTempFile root can not write");
		}
		return saveName;
	}

	/**
	 * Fills coX/coY with numPoints/4 points on the first quarter of a circle whose centre and
	 * radius come from numPoints/4 minus 1. The step is 2*PI/numPoints, so numPoints/4 steps cover
	 * 90 degrees, from 3 o'clock down to 6 o'clock. The caller passes twice the real size.
	 */
	private void calculateCoordinateXY(int numPoints) {

		double t = 0;
		int m;
		// Centre and radius both come from a quarter of numPoints: with numPoints 400 the centre
		// is (100,100) and the radius 99. The arrays get one spare slot that the loop never fills
		// and updateAppWidget never reads.
		int gwidth1_2 = numPoints / 4;
		int gheigh1_2 = numPoints / 4;

		coX = new int[numPoints / 4 + 1];
		coY = new int[numPoints / 4 + 1];

		for (m = 0; m < numPoints / 4 && t < 2 * Math.PI; m++, t += 2 * Math.PI
				/ numPoints) {
			// Multiplying and dividing by Math.pow(10, 0), which is 1, leaves a plain Math.round,
			// so each point lands on a whole pixel.
			coX[m] = (int) (Math.round((gwidth1_2 - 1) * Math.cos(t)
					* Math.pow(10, 0))
					/ Math.pow(10, 0) + gwidth1_2);
			coY[m] = (int) (Math.round((gheigh1_2 - 1) * Math.sin(t)
					* Math.pow(10, 0))
					/ Math.pow(10, 0) + gheigh1_2);
		}
	}

}
