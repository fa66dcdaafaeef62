/*
 * Shows a widget photo swinging back and forth above a list of alarms, and lets the user add,
 * edit, toggle and delete alarms tied to the widget id. onCreate reads the widget's frame, shape,
 * offset and zoom from the launch extras and loads the photo and frame bitmaps through
 * reloadAllBitmaps. It then places a GraphicsView on the top part of the screen and the alarm list
 * below it. A handler reruns the rotation runnable every half second; each run changes the angle
 * and redraws the view. The runnable is stopped before SetAlarm is launched and in onPause, and
 * onResume starts it again.
 */
package widget.photofree;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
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
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.util.Calendar;

public class AlarmClock extends Activity {
    static final boolean DEBUG = false;
    
	//Variables for image rotation
	private int rotateCenterX = 0;
	private int rotateCenterY = 0;
    private Bitmap mClockBitmap;        
    private final Handler mHandler = new Handler();
    /**
     * Current photo angle in degrees, read by onDraw and changed only by the rotation runnable;
     * onCreate resets it to 0 before the first step.
     */
    private int mRoatationDegree = 270;
    static final String PREFERENCES = "AlarmClock";
	/**
	 * Direction flag for the runnable; it flips at 90 and at 270.
	 */
	private boolean rightRotating = true;

	/**
	 * One-based index into WidgetSetting.clockFrames, as reloadAllBitmaps subtracts one.
	 */
	private int currFrameNum = 0;
	private int currShapeNum = 0;
	private int currPhotoX = 0;
    private int currPhotoY = 0;
    /**
     * Zoom in tenths: onDraw divides it by 10, so 15 draws the photo at 1.5 times its size.
     */
    private int currPhotoZoom = 0;
	private LayoutInflater mFactory;    
    
    private int mAppWidgetId;

	private int screenWidth =0;
	private int screenHeight =0;
	static final int MAX_ALARM_COUNT = 12;
	static final int SET_ALARM = 1;
	private ListView mAlarmsList;
	private Cursor mCursor;
	/**
	 * Base name of the photo file under the image folder; reloadAllBitmaps may replace it with the
	 * widget-id form.
	 */
	private String workingFilename;
	private Bitmap mFrameBmp;

	private AdView adView;
	/**
	 * Doubles as the rotation-running flag: null means stopped, and onResume only restarts
	 * rotation when it is null.
	 */
	private Handler mShowingHandler;

	// Variables for image rotation
	private final static int PHOTO_ROTATION_PERIOD = 500;// Milliseconds between
														// rotation steps
	private final static int PHOTO_ROTATION_STEP = 30;
	private GraphicsView gView;
    
	
	/**
	 * Static so the broken-image toast appears at most once until onCreate clears it again.
	 */
	private static boolean imageCrashInfoShowed = false;
	
    public static Paint paintMy;
    
    
    private boolean mAttached;


    private MenuItem mAddAlarmItem;

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the alarm id, because the row's context menu adds its delete item with
        // the alarm id as item id.
        Alarms.deleteAlarm(this, item.getItemId());
        return true;
    }

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        
        imageCrashInfoShowed = false;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        // Get the widget id from the extra data.
        final Bundle bunde = getIntent().getExtras();
        // -1 marks a missing widget id; the id is stored with new alarms and passed to SetAlarm.
        mAppWidgetId = bunde.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
        currFrameNum = bunde.getInt(WidgetSetting.CURR_FRAME_NUM, 1);        
        currShapeNum = bunde.getInt(WidgetSetting.CURR_SHAPE_NUM, WidgetSetting.ROUND_SHAPE);
        currPhotoX = bunde.getInt(WidgetSetting.CURR_PHOTO_X, 0);
        currPhotoY = bunde.getInt(WidgetSetting.CURR_PHOTO_Y, 0);
        currPhotoZoom = bunde.getInt(WidgetSetting.CURR_PHOTO_ZOOM, WidgetSetting.defaultPhotoZoom);
        
        // The shape picks which saved photo file is loaded first.
        if (currShapeNum == WidgetSetting.ROUND_SHAPE) 
        	workingFilename = WidgetSetting.roundFilename;
		else
			workingFilename = WidgetSetting.squareFilename;
        
        paintMy = new Paint(Paint.ANTI_ALIAS_FLAG);              
        
        if (getContentResolver() == null) {
            new AlertDialog.Builder(this)
            .setTitle(getString(R.string.error))
            .setMessage(getString(R.string.dberror))
            .setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                            int which) {
                        finish();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        finish();
                    }
                })
            .setIcon(android.R.drawable.ic_dialog_alert)
            .create()
            .show();
            
        } else {
            setContentView(R.layout.alarm_clock);
            
            screenWidth = getWindowManager().getDefaultDisplay().getWidth();
            // The photo area takes 60% of the display height, so on an 800-pixel display it is 480
            // pixels high.
            screenHeight = getWindowManager().getDefaultDisplay().getHeight() * 60 / 100;
            
        	rotateCenterX = screenWidth /2;
        	rotateCenterY = screenHeight /2;
        	
        	// Must run before the view is created, because onDraw reads both bitmaps.
        	reloadAllBitmaps();
        	
        	gView = new GraphicsView(this);
        	gView.setBackgroundColor(Color.TRANSPARENT);
        	gView.setId(R.id.alarm_clock_photo);       
        	
        	RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
					screenWidth, screenHeight);
        	
        	this.addContentView(gView, lp);
        	
            mFactory = LayoutInflater.from(this);
        	
            mCursor = Alarms.getAlarmsCursor(getContentResolver());
            mAlarmsList = (ListView) findViewById(R.id.alarms_list);
            mAlarmsList.setAdapter(new AlarmTimeAdapter(this, mCursor));
            mAlarmsList.setVerticalScrollBarEnabled(true);
            mAlarmsList.setItemsCanFocus(true);
                        
            RelativeLayout.LayoutParams lpListView = new RelativeLayout.LayoutParams(
					screenWidth, RelativeLayout.LayoutParams.MATCH_PARENT);
            // The list starts right below the photo area and ends above the banner.
            lpListView.topMargin = screenHeight;
            lpListView.addRule(RelativeLayout.ABOVE, R.id.adViewSelector);
            mAlarmsList.setLayoutParams(lpListView);
            
          //Prepare for Auto Image Rotation
        	mShowingHandler = new Handler();
 			mRoatationDegree = 0;
 			// Starts the swing; the runnable posts itself again after every step.
 			mShowingHandler.postDelayed(runnable, PHOTO_ROTATION_PERIOD);
 			
 			adView = (AdView)this.findViewById(R.id.adViewSelector);
 			AdRequest adRequest = new AdRequest.Builder()
 			.addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
 		    .addTestDevice("YOUR_TEST_DEVICE_ID")
 		    .build();

 			adView.loadAd(adRequest);
        }        
    }
        
	@Override
	protected void onResume() {
		super.onResume();
		gView.invalidate();
		
		//Prepare for Auto Image Rotation
		if (mShowingHandler == null) {
			mShowingHandler = new Handler();
			mShowingHandler.postDelayed(runnable, PHOTO_ROTATION_PERIOD);
		}		
		
		adView.resume();
	}
	
	@Override
	protected void onPause() {
		adView.pause();
		
		super.onPause();
		
		//Prepare for Auto Image Rotation if pause
		if (mShowingHandler != null) {
			mShowingHandler.removeCallbacks(runnable);
			mShowingHandler = null;
		}
	}

	
    @Override
    protected void onDestroy() {
    	adView.destroy();
    	
        super.onDestroy();
        ToastMaster.cancelToast();
        mCursor.close();
        
        //Prepare for Auto Image Rotation if destroy
        if (mShowingHandler != null) {
			mShowingHandler.removeCallbacks(runnable);
			mShowingHandler = null;
		}        
    }    

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        
        mAddAlarmItem =
            menu.add(0, 0, 0, R.string.add_alarm)
            .setIcon(android.R.drawable.ic_menu_add);
        
        return true;
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
    	super.onPrepareOptionsMenu(menu);
        // Add is offered only while the list holds fewer than MAX_ALARM_COUNT alarms.
        mAddAlarmItem.setVisible(mAlarmsList.getCount() < MAX_ALARM_COUNT);
    	return true;
    }    

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {        
        if (item == mAddAlarmItem) {
        	// A new alarm row is inserted for this widget first; the second path segment of the
        	// returned Uri is its id, which SetAlarm then edits.
        	Uri uri = Alarms.addAlarm(getContentResolver(), mAppWidgetId);
            String segment = uri.getPathSegments().get(1);
            int newId = Integer.parseInt(segment);
            // Created a new alarm
            Intent intent = new Intent(AlarmClock.this, SetAlarm.class);        
            final Bundle bunde = new Bundle();
            bunde.putInt(Alarms.ALARM_ID, newId);
            bunde.putInt("alarm_widget_id", mAppWidgetId);          
            intent.putExtras(bunde);
            
            // Rotation is stopped while SetAlarm is in front; clearing the handler lets onResume
            // start it again on return.
            if (mShowingHandler != null) {
    			mShowingHandler.removeCallbacks(runnable);
    			mShowingHandler = null;
    		}
            startActivityForResult(intent, SET_ALARM);             
        } else {
            return false;
        }
        
        return true;
    }
    
	/**
	 * Binds each alarm row from the cursor to a time view, an enable checkbox, a repeat-days label
	 * and a delete context menu.
	 */
	private class AlarmTimeAdapter extends CursorAdapter {
        public AlarmTimeAdapter(Context context, Cursor cursor) {
			super(context, cursor);
		}

		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			// Rows are inflated once here and reused, so all per-alarm data is set in bindView.
			View ret = mFactory.inflate(R.layout.alarm_time, parent, false);
			
			DigitalClock digitalClock =
                (DigitalClock) ret.findViewById(R.id.digitalClock);
            digitalClock.setLive(false);
            
            return ret;
		}

		public void bindView(View view, Context context, Cursor cursor) {
			// Reads columns by position: 0 id, 1 hour, 2 minutes, 3 repeat-day bits, 5 enabled
			// flag, where 1 means on.
			final int id = cursor.getInt(0);
            final int hour = cursor.getInt(1);
            final int minutes = cursor.getInt(2);
            final Alarms.DaysOfWeek daysOfWeek =
                    new Alarms.DaysOfWeek(cursor.getInt(3));
            final boolean enabled = (cursor.getInt(5) == 1);
            
            // set the alarm text
            final Calendar c = Calendar.getInstance();
            // Only hour and minute are set on today's calendar; it is used just to show the time
            // and title the context menu.
            c.set(Calendar.HOUR_OF_DAY, hour);
            c.set(Calendar.MINUTE, minutes);
            
            // Set the activate button
            CheckBox onButton = (CheckBox) view.findViewById(R.id.alarmButton);
            onButton.setChecked(enabled);
            onButton.setOnClickListener(new View.OnClickListener() {
               
				public void onClick(View v) {
                    boolean isChecked = ((CheckBox) v).isChecked();
                    // Update the enabled state of the alarm in the database.
                    Alarms.enableAlarm(AlarmClock.this, id, isChecked);                    
                    
                    if (isChecked) {
                        // A confirmation toast appears only when an alarm is switched on, not when
                        // it is switched off.
                        SetAlarm.popAlarmSetToast(AlarmClock.this, hour, minutes, daysOfWeek);
                    }
                }
            });
            
            DigitalClock digitalClock =
                (DigitalClock) view.findViewById(R.id.digitalClock);
            
            // set the alarm button handler
            digitalClock.setOnClickListener(new View.OnClickListener() {
                
				public void onClick(View v) {                                        
                	Intent intent = new Intent(AlarmClock.this, SetAlarm.class);        
                	final Bundle bunde = new Bundle();
                    bunde.putInt(Alarms.ALARM_ID, id);
                    bunde.putInt("alarm_widget_id", mAppWidgetId); 
                    
                    // Remove background rotating
        			if (mShowingHandler != null) {
        				mShowingHandler.removeCallbacks(runnable);
        				mShowingHandler = null;
        			}
                    
        			intent.putExtras(bunde);
                    startActivityForResult(intent, SET_ALARM);          
                }
            });
                        
            // Set the repeat text.
            digitalClock.updateTime(c);
            TextView daysOfWeekView = (TextView) digitalClock.findViewById(R.id.daysOfWeek);
            final String daysOfWeekStr = daysOfWeek.toString(AlarmClock.this, false);
            daysOfWeekView.setText(daysOfWeekStr);
            
        	digitalClock.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
                public void onCreateContextMenu(ContextMenu menu, View view,
                        ContextMenu.ContextMenuInfo menuInfo) {
                    // The delete item carries the alarm id as its item id, which
                    // onContextItemSelected passes to Alarms.deleteAlarm.
                    menu.setHeaderTitle(Alarms.formatTime(AlarmClock.this, c));
                    menu.add(0, id, 0, R.string.delete_alarm);
                }
            });    
		}
	}

	// Swings the photo back and forth between 270 and 90 degrees
	private Runnable runnable = new Runnable() {

		// Steps 30 degrees each run, starting from 0 to the right: 0, 30, 60, 90, then 60, 30, 0,
		// 330, 300, 270, then 300, 330, 360, which becomes 30, and the cycle repeats, so the photo
		// tips 90 degrees either side of upright.
		public void run() {
			if (rightRotating == true) {
				// 360 is turned into 30 rather than 0, so the angle stays within 0 to 360 while
				// going right.
				if (mRoatationDegree == 360) {
					mRoatationDegree = PHOTO_ROTATION_STEP;
				} else {
					if (mRoatationDegree == 90) {
						rightRotating = false;
						mRoatationDegree = mRoatationDegree - PHOTO_ROTATION_STEP;
					} else
						mRoatationDegree = mRoatationDegree + PHOTO_ROTATION_STEP;
				}
			} else {
				if (mRoatationDegree == 0) {
					// Going left past 0 wraps to 330 instead of going negative.
					mRoatationDegree = 360 - PHOTO_ROTATION_STEP;
				} else {
					if (mRoatationDegree == 270) {
						rightRotating = true;
						mRoatationDegree = mRoatationDegree + PHOTO_ROTATION_STEP;
					} else
						mRoatationDegree = mRoatationDegree - PHOTO_ROTATION_STEP;
				}
			}			
			gView.invalidate();
			// Reposts itself; the chain ends only when removeCallbacks is called and the handler
			// is cleared.
			mShowingHandler.postDelayed(this, PHOTO_ROTATION_PERIOD);
		}
	};

	// VIEW CLASS --- DRAW --------------------------------------------------------------------
	private static class GraphicsView extends View { 
		
		public GraphicsView(Context context) { 
			super(context); 
		}
		
		protected void onDraw(Canvas canvas) { 
			super.onDraw(canvas);
			
			AlarmClock context = (AlarmClock) getContext();
			
			Paint pixelspaint = new Paint();
			pixelspaint.setAntiAlias(true);
			
			// If the photo failed to load, the default drawable is used, and the user is told
			// once; if that also fails nothing is drawn.
			if (context.mClockBitmap == null)			
			{
				if (imageCrashInfoShowed == false) {
					imageCrashInfoShowed = true;
					
					Toast.makeText(context, "Sorry, the image is crashed.", Toast.LENGTH_SHORT).show();
				}
				
				context.mClockBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.default_image);
				if (context.mClockBitmap == null) {
					return;
				}
			}
			
			// A photo shorter than the frame is stretched to exactly the frame's width and height,
			// without keeping its proportions, so a 100x80 photo under a 200x200 frame is scaled
			// by 2.0 and 2.5. The stored bitmap is replaced, so this happens once.
			if (context.mClockBitmap.getHeight() < context.mFrameBmp.getHeight())
			{
				int oldBmpWidth = context.mClockBitmap.getWidth();
				int oldBmpHeight = context.mClockBitmap.getHeight();
                   
                // create a matrix for the manipulation
                Matrix matrix = new Matrix();
                
                // resize the bit map
                float scaleWidth = ((float) context.mFrameBmp.getWidth()) / oldBmpWidth;
                float scaleHeight = ((float) context.mFrameBmp.getHeight()) / oldBmpHeight;
                
                matrix.postScale(scaleWidth, scaleHeight);
                
                context.mClockBitmap = Bitmap.createBitmap(context.mClockBitmap, 0, 0,
                		oldBmpWidth, oldBmpHeight, matrix, false);                             
			}
			
			int clockBitmapOriWidth = context.mClockBitmap.getWidth();
			int clockBitmapOriHeight = context.mClockBitmap.getHeight();
			
			// Zoom is applied to a scaled copy on every draw, so the stored bitmap always keeps
			// its base size.
			float photoZoom = context.currPhotoZoom / 10f;
			
			// Zoom a copy so the stored bitmap is not scaled again on every redraw
			Bitmap zoomedBitmap = Bitmap.createScaledBitmap(context.mClockBitmap,
					(int) (clockBitmapOriWidth * photoZoom), 
					(int) (clockBitmapOriHeight * photoZoom), false);
			
			zoomedBitmap = Bitmap.createBitmap(zoomedBitmap, 0, 0,
					(int) (clockBitmapOriWidth * photoZoom), 
					(int) (clockBitmapOriHeight * photoZoom));
			 				
			// Centring uses the unzoomed size, then subtracts the saved offset: screen width 480,
			// photo width 300 and offset 20 give x = -20 + 90 = 70.
			int newX = -context.currPhotoX + ((context.screenWidth - clockBitmapOriWidth) / 2);
			int newY = -context.currPhotoY + ((context.screenHeight - clockBitmapOriHeight) / 2);						
			
			canvas.save();
			
			// Rotates around the centre of the zoomed photo as placed, so it turns in place rather
			// than around the screen centre.
			canvas.rotate(context.mRoatationDegree, 
					zoomedBitmap.getWidth()/2+newX, 
					zoomedBitmap.getHeight()/2+newY);				
			canvas.drawBitmap(zoomedBitmap, newX, newY,null);
			
			// Restoring before the frame is drawn keeps the frame from rotating with the photo.
			canvas.restore();
			
			// The frame is centred in the photo area and takes no notice of the photo offset or
			// zoom.
			newX = (context.screenWidth - context.mFrameBmp.getWidth()) / 2;
			newY = (context.screenHeight - context.mFrameBmp.getHeight()) / 2;
			
			canvas.drawBitmap(context.mFrameBmp, newX, newY,null);
			
			context.adView.draw(canvas);			
		}		
	}
	
	/**
	 * Looks for the photo under external storage first by the shared shape name, then by the name
	 * prefixed with the widget id, and falls back to the default drawable when neither file
	 * exists.
	 */
	private void reloadAllBitmaps() {
		String fileSrc = Environment.getExternalStorageDirectory().toString()
				+ File.separator + WidgetSetting.imageFolderName + File.separator + workingFilename + WidgetSetting.imageFileExt;		
		
		BitmapFactory.Options options = new BitmapFactory.Options();
		// Full decode, not a size-only probe, so decodeFile returns the bitmap itself.
		options.inJustDecodeBounds = false;
		
		File file = new File(fileSrc);
		
		if (file.exists() == false) {
			if (currShapeNum == WidgetSetting.ROUND_SHAPE) 
        		workingFilename = mAppWidgetId + WidgetSetting.roundFilenameExt;
    		else
    			workingFilename = mAppWidgetId + WidgetSetting.squareFilenameExt;
			
			fileSrc = Environment.getExternalStorageDirectory().toString()
    					+ File.separator + WidgetSetting.imageFolderName + File.separator + workingFilename + WidgetSetting.imageFileExt;
			
			file = new File(fileSrc);
			if (file.exists() == true) {
				mClockBitmap = BitmapFactory.decodeFile(fileSrc, options);
			}
			else {
				mClockBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.default_image);
			}
		} else {
			mClockBitmap = BitmapFactory.decodeFile(fileSrc, options);
		}
		
		// The frame number starts at 1, so frame 1 loads the first entry of clockFrames.
		mFrameBmp = BitmapFactory.decodeResource(this.getResources(), WidgetSetting.clockFrames[currFrameNum - 1]);
	}
}
