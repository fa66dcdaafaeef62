package widget.photofree;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Environment;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Crop screen of the camera and advanced gallery paths. It shows the image at "imageFilePath"
 * with the largest square that fits in it, which the user drags to the part to keep. OK writes
 * that square as WidgetSetting's temporary square and round files and answers RESULT_OK with the
 * frame and shape it was given; "change image" answers 1, upon which WidgetSetting opens the
 * picker.
 */
public class CropWidgetPhoto extends Activity {

	static final int RESULT_CHANGE_IMAGE = 1;

	private CropView mCropView;
	private int currFrameNum;
	private int currShapeNum;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle extras = getIntent().getExtras();
		currFrameNum = extras.getInt(WidgetSetting.CURR_FRAME_NUM, 1);
		currShapeNum = extras.getInt(WidgetSetting.CURR_SHAPE_NUM, WidgetSetting.ROUND_SHAPE);
		Bitmap image = BitmapFactory.decodeFile(extras.getString("imageFilePath"));
		if (image == null) {
			Toast.makeText(this, "Sorry, the image is crashed.", Toast.LENGTH_SHORT).show();
			finish();
			return;
		}

		setContentView(R.layout.crop_widget_photo);
		mCropView = (CropView) findViewById(R.id.crop_view);
		mCropView.setImage(image);

		findViewById(R.id.crop_ok).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				saveCroppedImage();
				Intent resultValue = new Intent();
				resultValue.putExtra(WidgetSetting.CURR_FRAME_NUM, currFrameNum);
				resultValue.putExtra(WidgetSetting.CURR_SHAPE_NUM, currShapeNum);
				setResult(RESULT_OK, resultValue);
				finish();
			}
		});
		findViewById(R.id.crop_change_image).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setResult(RESULT_CHANGE_IMAGE);
				finish();
			}
		});
	}

	/** Writes the chosen square at the widget's pixel size as the square and round files. */
	private void saveCroppedImage() {
		Bitmap square = Bitmap.createScaledBitmap(
				Bitmap.createBitmap(mCropView.mImage, mCropView.mCropX, mCropView.mCropY,
						mCropView.mSide, mCropView.mSide),
				WidgetSetting.destWidthPixel, WidgetSetting.destHeightPixel, false);
		File file = new File(Environment.getExternalStorageDirectory(),
				WidgetSetting.imageFolderName + File.separator + WidgetSetting.squareFilename
						+ WidgetSetting.imageFileExt);
		try {
			FileOutputStream out = new FileOutputStream(file);
			square.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		WidgetSetting.calculateCoordinateXY(WidgetSetting.destHeightPixel * 2);
		WidgetSetting.saveRoundBitmap(square);
	}

	/**
	 * Draws the image fitted into the view and dims all but the square to keep; a drag moves the
	 * square, which stays inside the image.
	 */
	public static class CropView extends View {

		private final Paint mPaint = new Paint();
		Bitmap mImage;
		int mCropX;
		int mCropY;
		int mSide;
		private float mLastX;
		private float mLastY;

		public CropView(Context context, AttributeSet attrs) {
			super(context, attrs);
		}

		void setImage(Bitmap image) {
			mImage = image;
			mSide = Math.min(image.getWidth(), image.getHeight());
			mCropX = (image.getWidth() - mSide) / 2;
			mCropY = (image.getHeight() - mSide) / 2;
			invalidate();
		}

		/** View pixels per image pixel. */
		private float scale() {
			return Math.min((float) getWidth() / mImage.getWidth(),
					(float) getHeight() / mImage.getHeight());
		}

		@Override
		protected void onDraw(Canvas canvas) {
			float scale = scale();
			int width = mImage.getWidth();
			int height = mImage.getHeight();
			canvas.translate((getWidth() - width * scale) / 2, (getHeight() - height * scale) / 2);
			canvas.scale(scale, scale);
			canvas.drawBitmap(mImage, 0, 0, null);
			mPaint.setColor(0xA0000000);
			canvas.drawRect(0, 0, width, mCropY, mPaint);
			canvas.drawRect(0, mCropY + mSide, width, height, mPaint);
			canvas.drawRect(0, mCropY, mCropX, mCropY + mSide, mPaint);
			canvas.drawRect(mCropX + mSide, mCropY, width, mCropY + mSide, mPaint);
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_MOVE) {
				// Moves by whole image pixels; the last point keeps the rest of the step, so
				// small moves add up.
				float scale = scale();
				int dx = Math.round((event.getX() - mLastX) / scale);
				int dy = Math.round((event.getY() - mLastY) / scale);
				mCropX = Math.max(0, Math.min(mImage.getWidth() - mSide, mCropX + dx));
				mCropY = Math.max(0, Math.min(mImage.getHeight() - mSide, mCropY + dy));
				mLastX += dx * scale;
				mLastY += dy * scale;
				invalidate();
			} else {
				mLastX = event.getX();
				mLastY = event.getY();
			}
			return true;
		}
	}
}
