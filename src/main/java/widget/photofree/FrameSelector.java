/*
 * Lets the user pick a decorative frame, switch between round and square photo variants, and pan
 * and zoom the photo beneath the frame, then returns the choices to the calling activity. onCreate
 * reads the starting state from the intent extras, loads the photo and lays out a drawing area
 * above two rows of buttons. Button handlers and the scroll gesture change the shared position,
 * zoom, frame and shape fields and then call invalidate. GraphicsView.onDraw reads those fields
 * through its context to compose the picture and update the button states. The OK button sends the
 * same values back in a result bundle.
 */
package widget.photofree;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.File;

public class FrameSelector extends Activity {

	/**
	 * Static so that the static nested GraphicsView can read it. It is set only by
	 * setFrameResourceID from currFrameNum.
	 */
	private static int currentFrameRID = 0;
	/**
	 * Zoom is counted in tenths, so the range 4..14 gives scale factors 0.4 to 1.4, changed by one
	 * tenth per button press.
	 */
	private static int maxPhotoZoom = 14;
	private static int minPhotoZoom = 4;
	private static int photoZoomStep = 1;
	/**
	 * Bounds panning in onScroll. With 4 on an 800 px wide area, the photo's left edge may not
	 * pass x=600 and its right edge may not drop below x=200.
	 */
	private static int photoMoveBoundaryFactor = 4;
	
	private Bitmap clockBitmap;
	/**
	 * Size of the photo bitmap before zoom. It is static so GraphicsView can read it, and it is
	 * refreshed by reloadClockBitmap and by the stretch in onDraw.
	 */
	private static int clockBitmapOriWidth;
	private static int clockBitmapOriHeight;
	private GraphicsView gView;
	/**
	 * Kept equal to the photo size times mScaleFactor, and recomputed whenever either of them
	 * changes.
	 */
	private int scaledWidth;
	private int scaledHeight;
	private int screenWidth = 0;
	/**
	 * After onCreate this holds the height of the drawing area only, with the two button rows
	 * already subtracted.
	 */
	private int screenHeight = 0;
	private int btnHeight = 0;
	private int btnWidth = 0;
	private Button btnNext;
	private Button btnPrevious;
	private Button btnReload;
	private Button btnZoomOut;
	private Button btnZoomIn;
	private Button btnShape;
	private Button btnOK;
	private Handler handler;
	private int mAppWidgetId;
	/**
	 * One-based, so 1 selects clockFrames[0].
	 */
	private int currFrameNum = 0;
	private int currShapeNum = 0;
	/**
	 * Offset of the photo from its centred position. A positive value moves it left (or up for
	 * currPhotoY), because onDraw subtracts it.
	 */
	private int currPhotoX = 0;
	private int currPhotoY = 0;
	private int currPhotoZoom = 0;
	private int selectingType;
	
	private float mScaleFactor = 1.0f;
	private int maxItemNum = 0;

	private GestureDetector detector;
	private myGestureListener gListener;
	
	private AdView adView;
	
	
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The launching intent must carry extras, because bundle is used without a null check.
		Bundle bundle = getIntent().getExtras();
		selectingType = bundle.getInt(WidgetSetting.SELECTION_TYPE);
		maxItemNum = bundle.getInt(WidgetSetting.MAX_ITEM_NUM, 0);
		mAppWidgetId = bundle.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID);
		currFrameNum = bundle.getInt(WidgetSetting.CURR_FRAME_NUM, 1);
		currShapeNum = bundle.getInt(WidgetSetting.CURR_SHAPE_NUM, WidgetSetting.ROUND_SHAPE);
		currPhotoX = bundle.getInt(WidgetSetting.CURR_PHOTO_X, 0);
		currPhotoY = bundle.getInt(WidgetSetting.CURR_PHOTO_Y, 0);
		currPhotoZoom = bundle.getInt(WidgetSetting.CURR_PHOTO_ZOOM, WidgetSetting.defaultPhotoZoom);
		
		// Must run after currFrameNum is read, since it indexes clockFrames with it.
		setFrameResourceID();
		
		gListener = new myGestureListener();
		detector = new GestureDetector(this, gListener);
		// Depends on currShapeNum and mAppWidgetId being read first, because they choose which
		// file is loaded.
		reloadClockBitmap();
		
		// zoom is stored in tenths
		mScaleFactor = (float) currPhotoZoom/10.0f;
		// For example, a 400x300 photo at zoom 12 gives mScaleFactor 1.2 and a 480x360 scaled
		// size.
		scaledWidth = (int)((float) clockBitmapOriWidth * mScaleFactor);
		scaledHeight = (int)((float) clockBitmapOriHeight * mScaleFactor);
		
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// Window features have to be requested before setContentView, which is why this comes
		// ahead of the layout call below.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		screenWidth = getWindowManager().getDefaultDisplay().getWidth();
		screenHeight = getWindowManager().getDefaultDisplay().getHeight();
		// Buttons form a four-column grid: each is a quarter of the screen wide and a fixed
		// fraction of its height tall.
		btnHeight = screenHeight/WidgetSetting.BUTTON_HEIGHT_FACTOR;
		btnWidth = screenWidth/4;
		
		// leave room for two rows of buttons below the drawing area
		screenHeight = screenHeight - btnHeight*2;
		setContentView(R.layout.frame_selector);
		
		// Look up the AdView as a resource and load a request.
	    adView = (AdView) this.findViewById(R.id.adViewSelector);
	    AdRequest adRequest = new AdRequest.Builder()
        .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
        .addTestDevice("TEST_DEVICE_ID")
        .build();
	    adView.loadAd(adRequest);
		
		handler = new Handler();
		gView = new GraphicsView(FrameSelector.this);
		gView.setBackgroundColor(Color.BLACK);
		gView.setId(R.id.frame_image);
		// Uses the reduced screenHeight, so the view fills only the area above the button rows,
		// which start at topMargin screenHeight.
		LayoutParams lp = new LayoutParams(screenWidth, screenHeight);
		
		addContentView(gView, lp);
		
		btnReload = (Button) findViewById(R.id.photo_reload);
		btnZoomOut = (Button) findViewById(R.id.zoom_out);
		btnZoomIn = (Button) findViewById(R.id.zoom_in);
		btnShape = (Button) findViewById(R.id.shape_switch);
		btnPrevious = (Button) findViewById(R.id.frame_previous);
		btnOK = (Button) findViewById(R.id.frame_set);
		btnNext = (Button) findViewById(R.id.frame_next);

		// First button row: reload in column 0, zoom out in column 1, zoom in in column 2.
		LayoutParams lpReloadBnt = new RelativeLayout.LayoutParams(btnWidth, btnHeight);
		lpReloadBnt.topMargin = screenHeight;
		btnReload.setLayoutParams(lpReloadBnt);
		
		btnReload.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				reloadClockBitmap();
				// Reload discards any stretch applied by onDraw and returns position and zoom to
				// their defaults.
				scaledWidth = clockBitmapOriWidth;
				scaledHeight = clockBitmapOriHeight;
				currPhotoZoom = WidgetSetting.defaultPhotoZoom;
				mScaleFactor = (float) currPhotoZoom/10.0f;
				currPhotoX = 0;
				currPhotoY = 0;
				gView.invalidate();
			}
		});
		
		LayoutParams lpZoomOutBnt = new RelativeLayout.LayoutParams(btnWidth, btnHeight);
		lpZoomOutBnt.topMargin = screenHeight;
		lpZoomOutBnt.leftMargin = btnWidth;
		btnZoomOut.setLayoutParams(lpZoomOutBnt);
		
		btnZoomOut.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {		
				// Guarded by the minimum so zoom never drops below 4. For example, going from zoom
				// 10 to 9 on a 400 px wide photo shrinks it to 360, so currPhotoX falls by 20.
				// Because onDraw subtracts currPhotoX, the photo moves 20 px right and its centre
				// stays in place.
				if (currPhotoZoom > minPhotoZoom){
					int lastScaledWidth = scaledWidth;
					int lastScaledHeight = scaledHeight;
					currPhotoZoom = currPhotoZoom - photoZoomStep;
					mScaleFactor = (float) currPhotoZoom/10.0f;
					scaledWidth = (int)((float) clockBitmapOriWidth * mScaleFactor);
					scaledHeight = (int)((float) clockBitmapOriHeight * mScaleFactor);
					// keep the photo centred while zooming
					currPhotoX = currPhotoX + (scaledWidth - lastScaledWidth)/2;
					currPhotoY = currPhotoY + (scaledHeight - lastScaledHeight)/2;
				}
				gView.invalidate();
				
			}
		});

		LayoutParams lpZoomInBnt = new RelativeLayout.LayoutParams(btnWidth, btnHeight);
		lpZoomInBnt.topMargin = screenHeight;
		lpZoomInBnt.leftMargin = btnWidth*2;
		btnZoomIn.setLayoutParams(lpZoomInBnt);
		
		btnZoomIn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (currPhotoZoom < maxPhotoZoom){
					int lastScaledWidth = scaledWidth;
					int lastScaledHeight = scaledHeight;
					currPhotoZoom = currPhotoZoom + photoZoomStep;
					mScaleFactor = (float) currPhotoZoom/10.0f;
					scaledWidth = (int)((float) clockBitmapOriWidth * mScaleFactor);
					scaledHeight = (int)((float) clockBitmapOriHeight * mScaleFactor);
					currPhotoX = currPhotoX + (scaledWidth - lastScaledWidth)/2;
					currPhotoY = currPhotoY + (scaledHeight - lastScaledHeight)/2;
				}
				gView.invalidate();
			}
		});

		// Second row, last column, placed at screenWidth minus one button width.
		LayoutParams lpShapeBnt = new RelativeLayout.LayoutParams(btnWidth, btnHeight);
		lpShapeBnt.topMargin = screenHeight + btnHeight;
		lpShapeBnt.leftMargin = screenWidth - btnWidth;
		btnShape.setLayoutParams(lpShapeBnt);
		btnShape.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Toggles between the two shapes and reloads, because each shape reads a different
				// file; the current zoom then applies to the new file's size.
				if (currShapeNum == WidgetSetting.ROUND_SHAPE){
					currShapeNum = WidgetSetting.SQUARE_SHAPE;
				} else {
					currShapeNum = WidgetSetting.ROUND_SHAPE;
				}
				reloadClockBitmap();
				scaledWidth = (int)((float) clockBitmapOriWidth * mScaleFactor);
				scaledHeight = (int)((float) clockBitmapOriHeight * mScaleFactor);
				gView.invalidate();
			}
		});

		
		// The shape button stays enabled only if a round image exists, either this widget's own
		// round file or the shared round file.
		String fileSrc = Environment.getExternalStorageDirectory().toString() 
				+ File.separator + WidgetSetting.imageFolderName + File.separator 
				+ Integer.toString(mAppWidgetId)+ WidgetSetting.roundFilenameExt
				+ WidgetSetting.imageFileExt;
		File file = new File(fileSrc);
		if (file != null){
			if (!file.exists()){
				// if the special round file is not found, then disable the round shape button
				fileSrc = Environment.getExternalStorageDirectory().toString() 
						+ File.separator + WidgetSetting.imageFolderName + File.separator
						+ WidgetSetting.roundFilename + WidgetSetting.imageFileExt;
				file = new File(fileSrc);
				if (file != null){
					if (!file.exists()){
						btnShape.setEnabled(false);
					}
				} else {
					btnShape.setEnabled(false);
				}
			}
		} else {
			btnShape.setEnabled(false);
		}
		
		LayoutParams lpOKBnt = new RelativeLayout.LayoutParams(btnWidth, btnHeight);
		lpOKBnt.topMargin = screenHeight + btnHeight;
		btnOK.setLayoutParams(lpOKBnt);
		// Second row, column 0. Returns the chosen settings to the caller and closes the activity.
		btnOK.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				Intent resultValue = new Intent();
				resultValue.setClass(FrameSelector.this, WidgetSetting.class);
				Bundle bundle = new Bundle();
				// Uses the same keys that onCreate reads, so the caller can reopen this screen in
				// the same state.
				bundle.putInt(WidgetSetting.SELECTION_TYPE, selectingType);
				bundle.putInt(WidgetSetting.CURR_FRAME_NUM, currFrameNum);
				bundle.putInt(WidgetSetting.CURR_SHAPE_NUM, currShapeNum);
				bundle.putInt(WidgetSetting.CURR_PHOTO_X, currPhotoX);
				bundle.putInt(WidgetSetting.CURR_PHOTO_Y, currPhotoY);
				bundle.putInt(WidgetSetting.CURR_PHOTO_ZOOM, currPhotoZoom);
				resultValue.putExtras(bundle);
				setResult(RESULT_OK, resultValue);
				
				finish();
			}
		});
		
		LayoutParams lpPreviousBnt = new RelativeLayout.LayoutParams(btnWidth, btnHeight);
		lpPreviousBnt.topMargin = screenHeight + btnHeight;
		lpPreviousBnt.leftMargin = btnWidth;
		btnPrevious.setLayoutParams(lpPreviousBnt);
		btnPrevious.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Steps backward and wraps from frame 1 to the last entry of clockFrames. For
				// other selection types the frame is not changed and is only re-resolved.
				if (selectingType == WidgetSetting.ENUM_FRAME_SELECTION){
					if (currFrameNum == 1){
						currFrameNum = WidgetSetting.clockFrames.length;
					} else {
						currFrameNum = currFrameNum - 1;
					}
					
				}
				setFrameResourceID();
				gView.invalidate();
			}
		});
		
		LayoutParams lpNextBnt = new RelativeLayout.LayoutParams(btnWidth, btnHeight);
		lpNextBnt.topMargin = screenHeight + btnHeight;
		lpNextBnt.leftMargin = btnWidth + btnWidth;
		btnNext.setLayoutParams(lpNextBnt);
		btnNext.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (selectingType == WidgetSetting.ENUM_FRAME_SELECTION){
					// Steps forward and wraps from the last frame back to 1.
					if (currFrameNum == WidgetSetting.clockFrames.length){
						currFrameNum = 1;
					} else {
						currFrameNum = currFrameNum + 1;
					}
				}
				setFrameResourceID();
				gView.invalidate();
			}
		});


		
		
	}


	/** Called when leaving the activity */
    @Override
    public void onPause() {
        adView.pause();
        super.onPause();
    }

    /** Called when the activity is resumed */
	@Override
	protected void onResume() {
		super.onResume();
		// Reapplies the fullscreen flag one second after resuming.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
						WindowManager.LayoutParams.FLAG_FULLSCREEN);
			}
		}, 1000);
		adView.resume();
	}

    /** Called before the activity is destroyed */
    @Override
    public void onDestroy() {
        adView.destroy();
        super.onDestroy();
    }

	

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		// The detector sends drag movements to myGestureListener.onScroll, which pans the photo.
		boolean result = detector.onTouchEvent(event);
		
		if(result) {
			result = detector.onTouchEvent(event);
		}
		else {
			result = super.onTouchEvent(event);
		}
		
		return result;
	}
	
	/**
	 * A static nested class, so it reaches the activity's instance state only through the context
	 * cast in onDraw.
	 */
	private static class GraphicsView extends View {
		
		public GraphicsView(Context context) {
			super(context);
		}
		
		
		/** Canvas Drawing part*/
		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			Bitmap drawingClockBmp;
			// Only works when the view was created with a FrameSelector as its context, as
			// onCreate does.
			FrameSelector ctx = (FrameSelector)this.getContext();
			
			Paint paint = new Paint();
			paint.setAntiAlias(true);
			paint.setColor(Color.WHITE);
			paint.setTextSize(ctx.btnHeight/2);
			
			
			Bitmap bmp = BitmapFactory.decodeResource(getResources(), 
					currentFrameRID);
			// A photo shorter than the frame is stretched on each axis to exactly the frame size.
			// For example, a 300x200 photo under a 400x400 frame is scaled by 1.33 and 2.0 to
			// 400x400. The stored size and scaled size are then refreshed, and the stretched
			// bitmap replaces clockBitmap until the next reload.
			if (ctx.clockBitmap.getHeight() < bmp.getHeight()){
				int width = ctx.clockBitmap.getWidth();
				int height = ctx.clockBitmap.getHeight();
				float scaleWidth = ((float) bmp.getWidth()) / width; 
				float scaleHeight = ((float) bmp.getHeight()) / height; 
			    
			    // CREATE A MATRIX FOR THE MANIPULATION
			    Matrix matrix = new Matrix();
			    // RESIZE THE BIT MAP
			    matrix.postScale(scaleWidth, scaleHeight);
			    ctx.clockBitmap = Bitmap.createBitmap(ctx.clockBitmap, 0, 0, width, height, matrix, false);
				clockBitmapOriWidth = ctx.clockBitmap.getWidth();
				clockBitmapOriHeight = ctx.clockBitmap.getHeight();
				ctx.scaledWidth = (int)((float) clockBitmapOriWidth * ctx.mScaleFactor);
				ctx.scaledHeight = (int)((float) clockBitmapOriHeight * ctx.mScaleFactor);
			}
			// Applies the current zoom to the photo.
			Bitmap bmpSquare = Bitmap.createScaledBitmap(ctx.clockBitmap, 
					ctx.scaledWidth, ctx.scaledHeight, false);
			drawingClockBmp= Bitmap.createBitmap(bmpSquare, 0, 0, ctx.scaledWidth, ctx.scaledHeight);
			
			int paintedCenterX = 0;
			int paintedCenterY = 0;
			// Centres using the unscaled size and then subtracts the pan offset. The zoom handlers
			// adjust currPhotoX and currPhotoY so that this keeps the zoomed photo centred.
			paintedCenterX = (ctx.screenWidth - clockBitmapOriWidth)/2 - ctx.currPhotoX;
			paintedCenterY = (ctx.screenHeight - clockBitmapOriHeight)/2 - ctx.currPhotoY;
			canvas.drawBitmap(drawingClockBmp, paintedCenterX, paintedCenterY, null);
			
			// the frame is drawn centred on top of the photo
			paintedCenterX = (ctx.screenWidth - bmp.getWidth())/2;
			paintedCenterY = (ctx.screenHeight - bmp.getHeight())/2;
			canvas.drawBitmap(bmp, paintedCenterX, paintedCenterY, null);
			
			String titletext;

			int textY = (ctx.clockBitmap.getHeight())+ paintedCenterY + ctx.btnHeight;
			
			
			String infoText="";

			String[] settingMenu = getResources().getStringArray(R.array.clock_setting_menu);
			titletext = "";
			boolean enableNextButton = true;
			boolean enablePreviousButton = true;
			// Only frame selection shows the "n/max" counter and a title, taken from index 2 of
			// the settings menu array.
			if (ctx.selectingType == WidgetSetting.ENUM_FRAME_SELECTION){
				infoText = Integer.toString(ctx.currFrameNum) + "/" + ctx.maxItemNum;
				if (currentFrameRID == R.drawable.widgetdial_empty){
					infoText = infoText + getResources().getString(R.string.empty_case_str);
				}
				titletext = settingMenu[2];
				if (ctx.currFrameNum == ctx.maxItemNum){
					enableNextButton = true;
				}
				if (ctx.currFrameNum == 1){
					enablePreviousButton = true;
				}
			} 
			ctx.btnNext.setEnabled(enableNextButton);
			ctx.btnPrevious.setEnabled(enablePreviousButton);
			
			boolean enableZoomInButton = true;
			boolean enableZoomOutButton = true;
			// Disables zoom in at the maximum and zoom out at the minimum.
			if (ctx.currPhotoZoom == maxPhotoZoom){
				enableZoomInButton = false;
			} else if (ctx.currPhotoZoom == minPhotoZoom){
				enableZoomOutButton = false;
			}
			
			ctx.btnZoomIn.setEnabled(enableZoomInButton);
			ctx.btnZoomOut.setEnabled(enableZoomOutButton);
			
			// Title is right-aligned with a 5 px inset at the top; the counter sits near the
			// bottom-left of the drawing area.
			canvas.drawText(titletext, ctx.screenWidth - paint.measureText(titletext) - 5, 
					ctx.btnHeight, paint);
			canvas.drawText(infoText, 10, ctx.screenHeight - ctx.btnHeight/4, paint);
			ctx.adView.draw(canvas);
		}
	}
	
	/**
	 * Requires currFrameNum to be between 1 and clockFrames.length; outside that range the array
	 * index throws.
	 */
	private void setFrameResourceID(){
		currentFrameRID = WidgetSetting.clockFrames[currFrameNum-1];
	}
	
	/**
	 * Tries files in this order: the shared file for the current shape, this widget's own shaped
	 * file, this widget's plain file, and finally the bundled default_image.
	 */
	private void reloadClockBitmap(){
		String workingFilename = WidgetSetting.roundFilename;
		if (currShapeNum == WidgetSetting.ROUND_SHAPE){
			workingFilename = WidgetSetting.roundFilename;
		} else {
			workingFilename = WidgetSetting.squareFilename;
		}
		String fileSrc = Environment.getExternalStorageDirectory().toString() 
				+ File.separator + WidgetSetting.imageFolderName + File.separator 
				+ workingFilename + WidgetSetting.imageFileExt;
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = false;
		File file = new File(fileSrc);
		if (file.exists()){
			clockBitmap = BitmapFactory.decodeFile(fileSrc, options);
		} else {
			// fall back to the widget's own shaped file, then its plain file, then the default image
			if (currShapeNum == WidgetSetting.ROUND_SHAPE){
				workingFilename = Integer.toString(mAppWidgetId) + WidgetSetting.roundFilenameExt;
			} else {
				workingFilename = Integer.toString(mAppWidgetId)  + WidgetSetting.squareFilenameExt;
			}
			fileSrc = Environment.getExternalStorageDirectory().toString() 
					+ File.separator + WidgetSetting.imageFolderName + File.separator 
					+ workingFilename + WidgetSetting.imageFileExt;
			file = new File(fileSrc);
			if (file.exists()){
				clockBitmap = BitmapFactory.decodeFile(fileSrc, options);
			} else {
				fileSrc = Environment.getExternalStorageDirectory().toString() 
						+ File.separator + WidgetSetting.imageFolderName + File.separator 
						+ mAppWidgetId + WidgetSetting.imageFileExt;
				file = new File(fileSrc);
				if (file.exists()){
					clockBitmap = BitmapFactory.decodeFile(fileSrc, options);
				} else {
					clockBitmap = BitmapFactory.decodeResource(getResources(), 
							R.drawable.default_image);
				}
			}
		}
		
		// A file that exists but fails to decode falls back to the default image after a short
		// toast.
		if (clockBitmap == null){
			Toast.makeText(this, "Sorry, the image is crashed.", Toast.LENGTH_SHORT).show();
			clockBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.default_image);
			if (clockBitmap == null){
				finish();
			}
		}
		// Records the size that zoom, centring and panning are calculated from.
		clockBitmapOriWidth = clockBitmap.getWidth();
		clockBitmapOriHeight = clockBitmap.getHeight();
	}

	
    /**
     * Shows a restriction notice. Both buttons dismiss it and finish the activity only when
     * finishSetting is true; the positive button also opens a listing page through an ACTION_VIEW
     * intent.
     */
    public void displayRestrictionDialog(final boolean finishSetting) {
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);

    	builder.setPositiveButton(R.string.buy_str, 
    			new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface d, int which) {
				d.dismiss();
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse( 
						"market://details?id=widget.photo"));
				startActivity(browserIntent);	
				if (finishSetting){
					finish();
				}
			}	    	
		});
		
    	builder.setNegativeButton(R.string.ok_str, 
    			new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface d, int which) {
				d.dismiss();
				if (finishSetting){
					finish();
				}
			}	    	
		});
			
		builder.setMessage(getResources().getString(R.string.restriction_message_str_2));
		builder.setTitle(getResources().getString(R.string.restriction_str));
		
	    AlertDialog restrictionDialog = builder.create(); 
	    restrictionDialog.show();
	    
	}

	
	/**
	 * Only onScroll does any work; the other callbacks return false or do nothing.
	 */
	public class myGestureListener implements GestureDetector.OnGestureListener {

		@Override
		public boolean onDown(MotionEvent e) {
			return false;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			return false;
		}

		@Override
		public void onLongPress(MotionEvent e) {
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, 
				float distanceX, float distanceY) {
			// move the photo but keep part of it within the screen boundaries
			int paintedCenterX = (screenWidth - clockBitmapOriWidth)/2 - currPhotoX;
			int paintedCenterY = (screenHeight - clockBitmapOriHeight)/2 - currPhotoY;
			if (paintedCenterX - distanceX < screenWidth - screenWidth/photoMoveBoundaryFactor){
				if (paintedCenterX - distanceX + scaledWidth < screenWidth/photoMoveBoundaryFactor){
					paintedCenterX = screenWidth/photoMoveBoundaryFactor - scaledWidth;
				} else {
					paintedCenterX = (int)(paintedCenterX - distanceX);
				}
			} else {
				paintedCenterX = screenWidth - screenWidth/photoMoveBoundaryFactor;
			}
			// Stores the clamped position back as an offset from centre, which is the form onDraw
			// and the zoom handlers use.
			currPhotoX = (screenWidth - clockBitmapOriWidth)/2 - paintedCenterX;
			
			if (paintedCenterY - distanceY < screenHeight - screenHeight/photoMoveBoundaryFactor){
				if (paintedCenterY - distanceY + scaledHeight < screenHeight/photoMoveBoundaryFactor){
					paintedCenterY = screenHeight/photoMoveBoundaryFactor - scaledHeight;
				} else {
					paintedCenterY = (int)(paintedCenterY - distanceY);
				}
			} else {
				paintedCenterY = screenHeight - screenHeight/photoMoveBoundaryFactor;
			}
			currPhotoY = (screenHeight - clockBitmapOriHeight)/2 - paintedCenterY;

			// Redraws only if the drag actually moved.
			if (distanceX != 0.0f || distanceY != 0.0f){
				gView.invalidate();
			}
			return false;
		}

		@Override
		public void onShowPress(MotionEvent e) {
			
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			return false;
		}
		

	}
}
