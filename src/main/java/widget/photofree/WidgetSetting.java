/*
 * Runs the configuration screen for one photo widget. It reads the widget id from the launching
 * intent and loads that widget's saved frame, shape, photo offset and zoom from shared
 * preferences. A menu then starts camera, gallery, crop, frame and alarm screens for results, and
 * onActivityResult folds their answers into working fields; a picked image is masked into a circle
 * and written as staging files in a folder on external storage. OK writes the settings under keys
 * carrying the widget id, renames the staging images to per-widget names and schedules an
 * immediate update broadcast, while Cancel and Back delete the staging files. The static pixel
 * size and circle tables are shared state filled in order: onCreate sets the size,
 * calculateCoordinateXY builds the tables, and saveRoundBitmap reads both.
 */
package widget.photofree;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class WidgetSetting extends Activity{
	
	/**
	 * Output image size in pixels, derived in onCreate from the dp size and the screen density;
	 * static because saveRoundBitmap, calculateCoordinateXY and getResizedBitmap read it without
	 * an instance.
	 */
	public static int destWidthPixel;
	public static int destHeightPixel;
	
	/**
	 * Divisor for the OK button's left margin: with a button a quarter of the screen wide, the
	 * margin is a tenth of that button width.
	 */
	public static int BUTTON_HEIGHT_FACTOR = 10;

	public static final String PREFS_NAME = "ImagesWidgetPrefs";
	/**
	 * Each pattern is formatted with the widget id, so widget 7 stores its frame under FrameNum-7
	 * and several widgets share one preferences file without clashing.
	 */
	public static final String PREFS_WIDGET_ID_FIELD_PATTERN = "WidgetID-%d";
	public static final String PREFS_FRAME_FIELD_PATTERN = "FrameNum-%d";
	public static final String PREFS_SHAPE_FIELD_PATTERN = "ShapeNum-%d";
	public static final String PREFS_PHOTO_X_FIELD_PATTERN = "PhotoX-%d";
	public static final String PREFS_PHOTO_Y_FIELD_PATTERN = "PhotoY-%d";
	public static final String PREFS_PHOTO_ZOOM_FIELD_PATTERN = "PhotoZoom-%d";
	
	public static String SELECTION_TYPE = "SelectionType";
	public static int ENUM_FRAME_SELECTION = 0;
	public static int defaultPhotoZoom = 10;

	/**
	 * Request codes passed to startActivityForResult; onActivityResult tells the returning screen
	 * apart by these values, so each must stay distinct.
	 */
	private int idGalleryIntentID = 101;
	private int idGalleryAdvancedIntentID = 1011;
	private int idCropIntentID = 102;
	private int idFrameSelectorID = 103;
	private int idCameraCaptureImageID = 104;
	private int idAlarmID = 105;
	
	/**
	 * Bundle keys shared with the frame, crop and alarm screens, used both to pass the current
	 * settings out and to read them back.
	 */
	public static String MAX_ITEM_NUM = "MaxItemNum";
	public static String CURR_FRAME_NUM = "CurrFrameNum";
	public static String CURR_SHAPE_NUM = "CurrShapeNum";
	public static String CURR_PHOTO_X = "CurrPhotoX";
	public static String CURR_PHOTO_Y = "CurrPhotoY";
	public static String CURR_PHOTO_ZOOM = "CurrPhotoZoom";
	
	// dial frames to choose from
	public static int [] clockFrames = { 
										R.drawable.clockframe_1, R.drawable.clockframe_2, R.drawable.clockframe_3, R.drawable.clockframe_4,
										R.drawable.clockframe_5, R.drawable.clockframe_6, R.drawable.clockframe_7, R.drawable.clockframe_8,
										R.drawable.clockframe_9, R.drawable.clockframe_10, R.drawable.clockframe_11, R.drawable.clockframe_12,
										R.drawable.clockframe_13, R.drawable.clockframe_14, R.drawable.clockframe_15, R.drawable.clockframe_16,
										R.drawable.clockframe_17, R.drawable.clockframe_18, R.drawable.clockframe_19, R.drawable.clockframe_20, 
										R.drawable.clockframe_21, R.drawable.clockframe_22, R.drawable.clockframe_23, R.drawable.clockframe_24,
										R.drawable.clockframe_25, R.drawable.clockframe_26, R.drawable.clockframe_27, R.drawable.clockframe_28,
										R.drawable.clockframe_29, R.drawable.clockframe_30, R.drawable.clockframe_31, R.drawable.clockframe_32,
										R.drawable.clockframe_33, R.drawable.clockframe_34, R.drawable.clockframe_35, R.drawable.clockframe_36,
										R.drawable.clockframe_37, R.drawable.clockframe_38, R.drawable.clockframe_39, R.drawable.clockframe_40,
										R.drawable.clockframe_41, R.drawable.clockframe_42,	R.drawable.clockframe_43, R.drawable.clockframe_44,
										R.drawable.clockframe_45, R.drawable.clockframe_46,	R.drawable.clockframe_47, R.drawable.clockframe_48,
										R.drawable.clockframe_49, R.drawable.clockframe_50, R.drawable.clockframe_51, R.drawable.clockframe_52,
										R.drawable.clockframe_53, R.drawable.widgetdial_empty 
										};
	// the last entry is an empty frame
	
	// these are for folder name for storing image file
	public static String imageFolderName = "PhotoWidgetFree"; 
	/**
	 * Staging names: roundFilename and squareFilename hold the newest masked and square images
	 * until OK renames them to <widgetId>_r.img and <widgetId>_s.img using the destination
	 * suffixes; croppedFilename is the gallery crop output.
	 */
	public static String imageFileExt = ".img"; 
	public static String roundFilename = "crop_result_r"; // source
	public static String squareFilename = "crop_result_s"; // source
	public static String croppedFilename = "crop";
	
	public static String roundFilenameExt = "_r"; // destination
	public static String squareFilenameExt = "_s"; // destination
	
	/**
	 * Scheme of the data URI set on the update broadcast; putting the widget id in that URI keeps
	 * each widget's pending intent separate.
	 */
	public static String URI_SCHEME = "images_widget_photofree";
	/**
	 * Counts every entry of clockFrames, the empty frame included, so it is 54.
	 */
	public static int maxFrameNum = clockFrames.length;
	
	public static String cameraImageFileName = "PhotoWidgetCamera";

	static public int ROUND_SHAPE = 1;
	static public int SQUARE_SHAPE = 2;
	private static int currShape = ROUND_SHAPE;
	
	/**
	 * Target image side in density-independent pixels; at 320 dpi it becomes 292*320/160 = 584
	 * pixels.
	 */
	public static int destWidthDPI = 292;
	public static int destHeightDPI = 292;
	
	/**
	 * Working copies of the settings: loaded from preferences in onCreate, changed by returning
	 * screens, and saved only when OK is pressed.
	 */
	private int currFrameNum = 1;
	private int currShapeNum = ROUND_SHAPE;
	private int currPhotoX=0;
	private int currPhotoY=0;
	private int currPhotoZoom = 0;
	/**
	 * Set when a new image has been staged; OK renames the staging files only when this is true,
	 * so settings-only changes keep the widget's existing images.
	 */
	private boolean isClockImageUpdate =false;
	
	/**
	 * Quarter-circle edge points, filled by calculateCoordinateXY and read by saveRoundBitmap.
	 */
	private static int [] X;
	private static int [] Y;

	SharedPreferences.Editor configEditor;
    private SharedPreferences config;

	/**
	 * The camera app is told to write to cameraFilename, a fixed path built in onCreate and
	 * checked when the capture returns.
	 */
	private Uri cameraImageUri;
    private String cameraFilename=null;
	
	/**
	 * Id of the widget being configured; stays 0 when the intent has no extras and becomes
	 * INVALID_APPWIDGET_ID when the extras lack the id.
	 */
	private int mAppWidgetId;
	ListView myListView;
	
	private int entryPhotoShape;
	private AdView adView;
	
	private InterstitialAd interstitial;  

	
	 // Invoke displayInterstitial() when you are ready to display an interstitial.  
	public void displayInterstitial() {
		  // Shows the interstitial only once it has finished loading; earlier calls do nothing.
		  if (interstitial.isLoaded()){
		    interstitial.show();
		  }
		}	 
	 	 
	@Override
	public void onCreate(Bundle savedInstanceState) {
		 
	    super.onCreate(savedInstanceState);
			
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// Reporting cancellation first means that leaving by Back, Cancel or any path other than
		// OK tells the widget host the setup was not completed.
		setResult(RESULT_CANCELED);

		setContentView(R.layout.widget_setting_list);

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
        
		DisplayMetrics mDm = getResources().getDisplayMetrics();
			
		int densityDpi = dm.densityDpi;
		
		// Converts the dp size to pixels as dp*dpi/160: the three named densities use their
		// constants (160 dpi gives 292, 120 dpi gives 219), and any other density uses the
		// resources' value, so 480 dpi gives 876.
		switch (densityDpi) {
		case DisplayMetrics.DENSITY_XHIGH:
			destWidthPixel = (destWidthDPI * DisplayMetrics.DENSITY_XHIGH) / 160;
			destHeightPixel = (destHeightDPI * DisplayMetrics.DENSITY_XHIGH) / 160;
			break;
		case DisplayMetrics.DENSITY_MEDIUM :
			destWidthPixel = (destWidthDPI * DisplayMetrics.DENSITY_MEDIUM) / 160;
			destHeightPixel = (destHeightDPI * DisplayMetrics.DENSITY_MEDIUM) / 160;
			break;
		case DisplayMetrics.DENSITY_LOW :
			destWidthPixel = (destWidthDPI * DisplayMetrics.DENSITY_LOW) / 160;
			destHeightPixel = (destHeightDPI * DisplayMetrics.DENSITY_LOW) / 160;
			break;
			
		default:
			destWidthPixel = (destWidthDPI * mDm.densityDpi) / 160;
			destHeightPixel = (destHeightDPI * mDm.densityDpi) / 160;
			break;
		}

		// When external storage is not writable an error dialog appears whose OK runs
		// onBackPressed; onCreate carries on underneath until then.
		File root = Environment.getExternalStorageDirectory();
		if (root.canWrite() != true) {
			this.displayNoSDCardErrorDialog();
		}
		
		// Makes sure the image folder exists before any staging file is written into it.
		String folderFilename = Environment.getExternalStorageDirectory().toString()+File.separator+imageFolderName;
		File pathFile = new File(folderFilename);
		if (!pathFile.exists()) {
			pathFile.mkdir();
		}
		
		cameraFilename = Environment.getExternalStorageDirectory().toString()+File.separator+imageFolderName+File.separator+cameraImageFileName+imageFileExt;
		
		isClockImageUpdate = false;
		
		Bundle extras = getIntent().getExtras();
		
        if (extras != null) {
        	mAppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
        			        					             AppWidgetManager.INVALID_APPWIDGET_ID);
        }
        
        config = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    	// Defaults apply to a widget with no saved settings: frame 1, round shape, offset 0,0 and
    	// zoom defaultPhotoZoom.
    	currFrameNum = config.getInt(String.format(PREFS_FRAME_FIELD_PATTERN, mAppWidgetId), 1);
    	currShapeNum = config.getInt(String.format(PREFS_SHAPE_FIELD_PATTERN, mAppWidgetId), ROUND_SHAPE);
    	entryPhotoShape = currShapeNum; 
    	currPhotoX = config.getInt(String.format(PREFS_PHOTO_X_FIELD_PATTERN, mAppWidgetId), 0);
    	currPhotoY = config.getInt(String.format(PREFS_PHOTO_Y_FIELD_PATTERN, mAppWidgetId), 0);
    	currPhotoZoom = config.getInt(String.format(PREFS_PHOTO_ZOOM_FIELD_PATTERN, mAppWidgetId), defaultPhotoZoom);
    	
		/* get widget setting list and control setting state */
		myListView = (ListView) findViewById(R.id.clock_setting_list);
		
		// Menu rows come from a string array; the click handler relies on their order, positions 0
		// to 4.
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(
				    this, android.R.layout.simple_list_item_1,
				    getResources().getStringArray((R.array.clock_setting_menu))); 
		myListView.setAdapter(adapter);
		
		myListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			  @Override
			  public void onItemClick(AdapterView<?> parent, View v, final int position, long id) {
				// Each chosen action is followed by an attempt to show the interstitial.
				switch (position) {
				case 0: // rating
					Intent goMarket = new Intent(Intent.ACTION_VIEW);
					goMarket.setData(Uri.parse("market://details?id=widget.photo"));
					startActivity(goMarket);
					displayInterstitial();
					break;
				case 1: // choose photo
					launchPopupMenu(R.array.clock_image_source);
					displayInterstitial();
					break;
				case 2: // choose frame
					launchFrameSelectorActivity(ENUM_FRAME_SELECTION, currFrameNum, currShapeNum, maxFrameNum);
					displayInterstitial();
					break;
				case 3: // alarm clock
					launchAlarmClockActivity(currFrameNum, currShapeNum, maxFrameNum);
					displayInterstitial();
					break;
				case 4: // buy 
					displayRestrictionDialog(false);
					displayInterstitial();
					break;
				default:
					break;
				}
				  
			  }
		});

		/* OK Button */
		int mTitleBarHeight = this.getWindowManager().getDefaultDisplay().getHeight() / 10;
		// Buttons are a quarter of the screen wide and a tenth high, placed two bar heights above
		// the bottom; on a 1080x1920 screen they are 270x192 with a top margin of 1536.
		int btnWidth = (this.getWindowManager().getDefaultDisplay().getWidth() / 4);
		RelativeLayout.LayoutParams lpOKBtn = new RelativeLayout.LayoutParams(
				/* width */btnWidth,
				/* height */mTitleBarHeight);
		lpOKBtn.topMargin = this.getWindowManager().getDefaultDisplay()
				.getHeight()
				- mTitleBarHeight * 2;
		// On that screen OK sits 270/10 = 27 px from the left edge.
		lpOKBtn.leftMargin = btnWidth / BUTTON_HEIGHT_FACTOR;

		Button btnOK = (Button) findViewById(R.id.widget_setting_ok_btn);
		btnOK.setLayoutParams(lpOKBtn);
		btnOK.setOnClickListener( new Button.OnClickListener(){        
            public void onClick(View v) {
        		// save the widget settings
				        		
            	config = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
            	// All six values are written under keys carrying the widget id and committed
            	// synchronously, so they are stored before the update broadcast is scheduled.
            	configEditor = config.edit();
		    	configEditor.putInt(String.format(PREFS_WIDGET_ID_FIELD_PATTERN, mAppWidgetId), mAppWidgetId);
		    	configEditor.putInt(String.format(PREFS_FRAME_FIELD_PATTERN, mAppWidgetId), currFrameNum);
		       	configEditor.putInt(String.format(PREFS_SHAPE_FIELD_PATTERN, mAppWidgetId), currShapeNum);
		       	configEditor.putInt(String.format(PREFS_PHOTO_X_FIELD_PATTERN, mAppWidgetId), currPhotoX);
		       	configEditor.putInt(String.format(PREFS_PHOTO_Y_FIELD_PATTERN, mAppWidgetId), currPhotoY);
		       	configEditor.putInt(String.format(PREFS_PHOTO_ZOOM_FIELD_PATTERN, mAppWidgetId), currPhotoZoom);
		       	configEditor.commit();
		    	
		    	// Only a newly staged image replaces the widget's files: the old per-widget file
		    	// is deleted, then the staging file is renamed into its place, so
		    	// crop_result_r.img becomes 7_r.img for widget 7.
		    	if(isClockImageUpdate) {
	            	String oriFileSrc = Environment.getExternalStorageDirectory().toString()+File.separator+imageFolderName+File.separator+roundFilename+imageFileExt;
	        		File oriFile = new File(oriFileSrc);
	        		
	            	String destFileSrc = Environment.getExternalStorageDirectory().toString()+File.separator+imageFolderName+File.separator+mAppWidgetId+roundFilenameExt+imageFileExt;
	        		File destFile = new File(destFileSrc);

	            	destFile.delete();
	        		oriFile.renameTo(destFile);

	            	oriFileSrc = Environment.getExternalStorageDirectory().toString()+File.separator+imageFolderName+File.separator+squareFilename+imageFileExt;
	        		oriFile = new File(oriFileSrc);
	        		
	            	destFileSrc = Environment.getExternalStorageDirectory().toString()+File.separator+imageFolderName+File.separator+mAppWidgetId+squareFilenameExt+imageFileExt;
	        		destFile = new File(destFileSrc);

	            	destFile.delete();
	        		oriFile.renameTo(destFile);
		        } 

            	// The camera capture is only an intermediate source, so its file is removed
            	// whatever was chosen.
            	String fileSrc = Environment.getExternalStorageDirectory().toString()+File.separator+imageFolderName+File.separator+cameraImageFileName+imageFileExt;
        		File file = new File(fileSrc);
        		
            	if(file.exists())
        			  file.delete();
            	
            	// Returns the widget id with RESULT_OK so the host keeps the widget.
            	Intent resultValue = new Intent();
	            resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,mAppWidgetId);
	            setResult(RESULT_OK, resultValue);
		
	        	// An update broadcast for this one id is scheduled through AlarmManager at the
	        	// current elapsed time, so it fires at once.
	        	Intent widgetUpdate = new Intent();
 	            widgetUpdate.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
 	            int[] appIds={mAppWidgetId};
 	            widgetUpdate.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS,appIds);
 	                       
 	            // The id in the data URI makes the intent distinct per widget, so
 	            // FLAG_UPDATE_CURRENT replaces only this widget's pending intent.
 	            widgetUpdate.setData(Uri.withAppendedPath(Uri.parse(URI_SCHEME + "://widget/id/"),String.valueOf(mAppWidgetId)));
 	            PendingIntent newPending=PendingIntent.getBroadcast(getApplicationContext(), 0, widgetUpdate,PendingIntent.FLAG_UPDATE_CURRENT);
 	            AlarmManager alarms = (AlarmManager)getApplicationContext().getSystemService(Context.ALARM_SERVICE);
 	            alarms.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime(), newPending);

			    finish();
            }
          });
		
		/* Cancel Button */
		RelativeLayout.LayoutParams lpCancelBtn = new RelativeLayout.LayoutParams(
				/* width */btnWidth,
				/* height */mTitleBarHeight);
		lpCancelBtn.topMargin = this.getWindowManager().getDefaultDisplay()
				.getHeight()
				- mTitleBarHeight * 2;
		// Cancel starts at 3*270-27 = 783 on a 1080-wide screen, leaving the same 27 px gap on the
		// right as OK has on the left.
		lpCancelBtn.leftMargin = btnWidth * 3 - btnWidth / 10;

		Button btnCancel = (Button) findViewById(R.id.widget_setting_cancel_btn);
		btnCancel.setLayoutParams(lpCancelBtn);
		btnCancel.setOnClickListener( new Button.OnClickListener(){        
            public void onClick(View v) {
            	// Cancel takes the same path as Back, so the staging files are deleted and
            	// RESULT_CANCELED is returned.
            	onBackPressed();
            }});
		
		/* display AdView */
	    
			// Look up the AdView as a resource and load a request.
			 adView = (AdView) this.findViewById(R.id.adView);
		     // The banner request treats the emulator and one listed device as test devices.
		     AdRequest adRequest = new AdRequest.Builder()
		    		 .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
		    		 .addTestDevice("TEST_DEVICE_ID")
		    		 .build();
		    adView.loadAd(adRequest);

		    // Create the interstitial.
		    interstitial = new InterstitialAd(this);
		    interstitial.setAdUnitId("YOUR_AD_UNIT_ID");
	    
		    // Create an ad request. Check logcat output for the hashed device ID to
		    // get test ads on a physical device.
		    adRequest = new AdRequest.Builder().build();

		    // Begin loading your interstitial.
		    interstitial.loadAd(adRequest);
		 
		    // Shows the interstitial as soon as it loads, in addition to the attempts after each
		    // menu choice.
		    interstitial.setAdListener(new AdListener() {
		    	@Override
		    	public void onAdLoaded() {
		    		displayInterstitial();
		    	}
		    });
	}
	
	/**
	 * Shown when external storage cannot be written; its only button closes the screen through
	 * onBackPressed, which also clears the staging files.
	 */
	public void displayNoSDCardErrorDialog()	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setPositiveButton(R.string.ok_str, 
                new DialogInterface.OnClickListener() {
           		public void onClick(DialogInterface d, int which)
           	    {
                	d.dismiss();
                	onBackPressed(); 
           		}
        		});
		
		builder.setMessage(getResources().getString(R.string.sdcard_error_str));
		builder.setTitle(getResources().getString(R.string.error_str));
		
		AlertDialog errorDialog = builder.create();
		errorDialog.show();
	} 

	/**
	 * Offers three actions, and each one dismisses the dialog; when finishSetting is true each
	 * also finishes the activity afterwards. The menu calls it with false, so the settings screen
	 * stays open.
	 */
	public void displayRestrictionDialog(final boolean finishSetting)	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setPositiveButton(R.string.buy_str, 
                new DialogInterface.OnClickListener() {
           		public void onClick(DialogInterface d, int which)
           	    {
                	d.dismiss(); 
                	Intent goMarket = new Intent(Intent.ACTION_VIEW);
    				goMarket.setData(Uri.parse("market://details?id=widget.photo"));
    				startActivity(goMarket);
                	if(finishSetting)
                		finish();
           		}
        		});
		builder.setNegativeButton(R.string.ok_str, 
                new DialogInterface.OnClickListener() {
           		public void onClick(DialogInterface d, int which)
           	    {
                	d.dismiss(); 
                	if(finishSetting)
                		finish();
           		}
        		});
		builder.setNeutralButton(R.string.mail_str, 
                new DialogInterface.OnClickListener() {
           		public void onClick(DialogInterface d, int which)
           	    {
                	d.dismiss(); 
           	        // Opens a mail composer through ACTION_SENDTO for a fixed mailto URI.
           	        Uri uri = Uri.parse("mailto:contact@example.com");
           	        Intent it = new Intent(Intent.ACTION_SENDTO, uri);
           	        startActivity(it);
                	if(finishSetting)
                		finish();
           		}
        		});       		 		
		
		builder.setMessage(getResources().getString(R.string.restriction_message_str));
		builder.setTitle(getResources().getString(R.string.restriction_str));
		
		AlertDialog restrictionDialog = builder.create();
		restrictionDialog.show();
	}

	/**
	 * Returns true only when the whole source was copied; any IOException, including a missing
	 * source, gives false. The input stream opened here is closed here, whatever copyToFile does.
	 */
	public static boolean copyFile(File srcFile, File destFile) 
	{
		boolean result = false;
		try {
			InputStream in = new FileInputStream(srcFile);
			try {
				result = copyToFile(in, destFile);
			} finally {
				in.close();
		    }
		} catch (IOException e) {
			result = false;
		}
		return result;
	}
	
	/**
	 * Replaces destFile with everything left in inputStream, read in 8192-byte chunks until read
	 * returns -1. The caller owns inputStream and must close it; only the output stream is closed
	 * here. Returns false on any IOException.
	 */
	public static boolean copyToFile(InputStream inputStream, File destFile) 
	{		
		boolean result = false;
		try {
			// An existing destination is deleted before the new file is opened.
			if (destFile.exists()) {
				destFile.delete();
			}
			OutputStream out = new FileOutputStream(destFile);
			try {
				byte[] buffer = new byte[4096*2];
				int bytesRead;
				while ((bytesRead = inputStream.read(buffer)) >= 0) {
					out.write(buffer, 0, bytesRead);
				}
			} finally {
				out.close();
			}
			result = true;
		} catch (IOException e) {
			result =false;
		}
		return result;
	}
	
	
	@Override
	public void onBackPressed() {   //On Back key pressed
	
		// Reports cancellation with the widget id and deletes all three staging files, so an image
		// picked in this session never reaches the widget; images already renamed to per-widget
		// names stay.
		Intent resultValue = new Intent();
	    resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,mAppWidgetId);
	    setResult(RESULT_CANCELED, resultValue);
	    
	    String fileSrc = Environment.getExternalStorageDirectory().toString()+File.separator+imageFolderName+File.separator+roundFilename+imageFileExt;
		File file = new File(fileSrc);
		if(file.exists())
			file.delete();

    	fileSrc = Environment.getExternalStorageDirectory().toString()+File.separator+imageFolderName+File.separator+squareFilename+imageFileExt;
		file = new File(fileSrc);
		if(file.exists())
			file.delete();
		
    	fileSrc = Environment.getExternalStorageDirectory().toString()+File.separator+imageFolderName+File.separator+cameraImageFileName+imageFileExt;
		file = new File(fileSrc);
		if(file.exists())
			file.delete();

	    super.onBackPressed();
	}

	/**
	 * Lists image sources from the given array: position 0 captures with the camera into
	 * cameraFilename, position 2 picks from the media store without crop extras, and every other
	 * position, 1 included, opens the gallery with crop extras.
	 */
	private void launchPopupMenu(int arrayStringID) {
		new AlertDialog.Builder(this)
        .setItems(arrayStringID, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface di, int position) {
            	di.dismiss();
                switch (position) {
                case 0: //camera
		            // The camera writes its full image to this file rather than returning it in
		            // the result.
		            File tmpFile = new File(cameraFilename);
		            cameraImageUri = Uri.fromFile(tmpFile);
 					Intent takeIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
 					takeIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraImageUri);
					startActivityForResult(takeIntent,  idCameraCaptureImageID); 
                	break;
                default: //gallery
                	Intent intent = new Intent(Intent.ACTION_GET_CONTENT, null);

                	// Extras ask the picking app for a square crop scaled to the destination pixel
                	// size, written as PNG to the temp crop file instead of being returned in the
                	// intent; the picking app decides whether to honour them.
                	intent.setType("image/*");
                	intent.putExtra("crop", "true");
                	intent.putExtra("aspectX", 1);
                	intent.putExtra("aspectY", 1);
                	intent.putExtra("scale", true);
                	intent.putExtra("outputX", destWidthPixel);
                	intent.putExtra("outputY", destHeightPixel);
                	intent.putExtra("noFaceDetection", true);
                	intent.putExtra("return-data", false);
                	intent.putExtra("circleCrop", false);
                	intent.putExtra(MediaStore.EXTRA_OUTPUT, getTempUri());
                	intent.putExtra("outputFormat", Bitmap.CompressFormat.PNG.toString());

                	// API 18 and below keep ACTION_GET_CONTENT; newer versions switch to
                	// ACTION_PICK on the external images collection, keeping the same crop extras.
                	if(Build.VERSION.SDK_INT <=  18 )
                		intent.setAction(Intent.ACTION_GET_CONTENT);
                	else {
                		intent.setAction(Intent.ACTION_PICK);
                		intent.setData(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
	                }
                	
                	startActivityForResult(intent, idGalleryIntentID);
	            	break;
                case 2: //advanced gallery
 	            	// Returns only a content URI; onActivityResult resolves it to a file path and
 	            	// hands that to the crop screen.
 	            	Intent photoPickerIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
 					photoPickerIntent.setType("image/*");
 					startActivityForResult(photoPickerIntent, idGalleryAdvancedIntentID);
				    break;
                }
         }})
        .setNegativeButton(getResources().getString(R.string.cancel_str), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface d, int which) {
                d.dismiss();
            }

        })
        .show();
	}
	    
	private Uri getTempUri() {
		 return Uri.fromFile(getTempFile());
	}
	 
	/**
	 * Returns the crop output file under the image folder, creating it empty if needed, or null
	 * when external storage is not mounted; a creation failure shows a toast but still returns the
	 * file object.
	 */
	private File getTempFile() {
		File file = null;
	    if (isSDCARDMounted()) {
		    String filename=new StringBuilder(imageFolderName).append(File.separator).append(croppedFilename).append(imageFileExt).toString();
		    file = new File(Environment.getExternalStorageDirectory(), filename);
		    try {
		        file.createNewFile();
		    } catch (IOException e) {
		            Toast.makeText(this, "getTempFile fail", Toast.LENGTH_LONG).show();
		    }
	     } 
	                
	    return file;
	}

	 /**
	  * True only for the fully mounted state; read-only or absent storage gives false.
	  */
	 private boolean isSDCARDMounted(){
		 String status = Environment.getExternalStorageState();         
		 if (status.equals(Environment.MEDIA_MOUNTED))
			 return true;
		 return false;
	}
	    
	/**
	 * Sets RESULT_OK with the given id without saving any settings or images.
	 */
	protected void updateClockWidget(int mAppWidgetId) {
					
		AppWidgetManager.getInstance(
				getBaseContext());
			    
		Intent resultValue = new Intent();
	    resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,mAppWidgetId);
	    setResult(RESULT_OK, resultValue);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultcode, Intent intent) {
		super.onActivityResult(requestCode, resultcode, intent);
   
	    // The gallery crop result is read back from the temp crop file, not from the intent.
	    if(requestCode==idGalleryIntentID) {

	    	if(resultcode==RESULT_OK) {
	    		if (intent != null) {

	    			Bitmap	bitmapImage = null;
	    			BitmapFactory.Options options = new BitmapFactory.Options();
	    			options.inJustDecodeBounds = false;
	    				
	    			String filename=new StringBuilder(Environment.getExternalStorageDirectory().toString()).append(File.separator).append(imageFolderName).append(File.separator).append(croppedFilename).append(imageFileExt).toString();
		
	    			bitmapImage = BitmapFactory.decodeFile(filename, options);	
		    	
	    			// A null bitmap means no crop image could be decoded, and then no setting
	    			// changes.
	    			if (bitmapImage != null) {		//finish cropping 
		    			
	    				// to enforce bitmap size with defined value
		    			if(bitmapImage.getWidth() != destWidthPixel)
		    				bitmapImage = Bitmap.createScaledBitmap(bitmapImage, destWidthPixel, destHeightPixel, false);
		    				
		    			// The point count is twice the height, so the tables get height/2
		    			// quarter-circle points, one per radius step in saveRoundBitmap; 584 px
		    			// gives 1168 points and 292 entries.
		    			calculateCoordinateXY(destHeightPixel*2);
		    			// The tables must be built before this call because saveRoundBitmap reads
		    			// them.
		    			saveRoundBitmap(bitmapImage);
			
	    				bitmapImage.recycle();
	
	    				// The unmasked crop file becomes the square staging image by being renamed
	    				// over any earlier one.
	    				String oriFileSrc = Environment.getExternalStorageDirectory().toString()+File.separator+imageFolderName+File.separator+croppedFilename+imageFileExt;
		    			File oriFile = new File(oriFileSrc);

		    			String destFileSrc = Environment.getExternalStorageDirectory().toString()+File.separator+imageFolderName+File.separator+squareFilename+imageFileExt;
		    			File destFile = new File(destFileSrc);

		    			destFile.delete();
		    			oriFile.renameTo(destFile);

		    			// set flag to urge updating widget  
		    			isClockImageUpdate = true;
		    			// A new photo starts at offset 0,0 with the default zoom.
		    			currPhotoX = 0;
		    			currPhotoY = 0;
		    			currPhotoZoom = defaultPhotoZoom;
	    		    }
	    	    
	    		}
	    	}
	    	else { //RESULT_CANCELED or RESULT_FIRST_USER
		    	// On any other result the temp crop file is removed.
		    	String fileSrc = Environment.getExternalStorageDirectory().toString()+File.separator+imageFolderName+File.separator+croppedFilename+imageFileExt;
	    		File file = new File(fileSrc);
		    	file.delete();
	    	}
	    }
		else if(requestCode==idGalleryAdvancedIntentID){
			if (intent != null) {
				String[] filePathColumn = {MediaStore.Images.Media.DATA};
				// Asks the media store for the file path column of the returned URI; a null cursor
				// shows the error dialog.
				Cursor cursor = getContentResolver().query(intent.getData(), filePathColumn, null, null, null);
			
				if(cursor==null) 
					displayErrorDialog();
				else {
					// Reads the first row's file path only. The crop screen then works from that
					// path; with no row or no path column the error dialog shows.
					int idx = cursor.getColumnIndex(filePathColumn[0]);
					if (cursor.moveToFirst() && idx >= 0) {
						String fileSrc = cursor.getString(idx);
						launchCropImageActivity(fileSrc, ENUM_FRAME_SELECTION, currFrameNum, currShapeNum, maxFrameNum);
					} else
						displayErrorDialog();
					
					cursor.close();
				}
			}
		}
	    else if (requestCode==idCropIntentID) {
	    	// RESULT_OK from the crop screen marks the image as updated and takes the frame and
	    	// shape it returns, defaulting to frame 1 and round; position and zoom are reset
	    	// either way.
	    	if (resultcode==RESULT_OK) {
	    		isClockImageUpdate = true;
				if (intent != null) {
					Bundle bunde = intent.getExtras();
					if (bunde != null) {
						currFrameNum = bunde.getInt(CURR_FRAME_NUM, 1);
						currShapeNum = bunde.getInt(CURR_SHAPE_NUM, ROUND_SHAPE);
					}
				}
					
				currPhotoX=0;
				currPhotoY=0;
				currPhotoZoom = defaultPhotoZoom;   								
	    	}
	    	else if(resultcode==CropWidgetPhoto.RESULT_CHANGE_IMAGE) {
	    		/* user selects change image */
	    		
		        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
		        // Change image restarts a plain picker under the advanced-gallery code, so its
		        // result flows back through the path lookup and into the crop screen again.
		        photoPickerIntent.setType("image/*");
		        startActivityForResult(photoPickerIntent, idGalleryAdvancedIntentID);		
	    	}
	    }
	    else if (requestCode==idFrameSelectorID) {
	    	// Frame selector OK replaces all five values; getInt without a default gives frame 0
	    	// when that key is absent.
	    	if(resultcode==RESULT_OK) {
	    		Bundle bunde = intent.getExtras();
	    		currFrameNum = bunde.getInt(CURR_FRAME_NUM);
	    		currShapeNum = bunde.getInt(CURR_SHAPE_NUM, ROUND_SHAPE);
	    		currPhotoX = bunde.getInt(CURR_PHOTO_X, 0);
	    		currPhotoY = bunde.getInt(CURR_PHOTO_Y, 0);
	    		currPhotoZoom = bunde.getInt(CURR_PHOTO_ZOOM, defaultPhotoZoom);   		   			
	    	}
	    }
	    else if(requestCode==idCameraCaptureImageID) {
	    	if (resultcode==RESULT_OK) {
	    		// The capture counts only when no data intent came back and the output file
	    		// exists; the crop screen then works from that file.
	    		if(intent==null && new File(cameraFilename).exists()) {
	    			launchCropImageActivity(cameraFilename, ENUM_FRAME_SELECTION, currFrameNum, currShapeNum, maxFrameNum);
	    		}
	    	}
	    }
	    else if (requestCode==idAlarmID) {
	    	
	    }
	}
	    
	/**
	 * Builds a circular copy of a square bitmap: pixels inside the circle traced by X and Y are
	 * copied into a new transparent ARGB bitmap, the corners stay transparent, and the result is
	 * scaled to the destination size and saved as the round staging PNG. calculateCoordinateXY
	 * must have run first with a point count that yields at least width/2 entries.
	 */
	static void saveRoundBitmap(Bitmap croppedBitmap) {
  		    			
	    int imageWidth  = croppedBitmap.getWidth();
		int imageHeight = croppedBitmap.getHeight();
		    			
	    Bitmap baseBitmap = Bitmap.createBitmap(imageWidth, imageHeight, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(baseBitmap);
			
	    Paint paintMy = new Paint(Paint.ANTI_ALIAS_FLAG);
		paintMy.setStrokeWidth(8F);
	    paintMy.setColor(Color.WHITE);
			
		// Each table entry is a point on the lower-right quarter arc; its row span from the arc to
		// the centre column is copied, then mirrored at 2*radius-x and 2*radius-y into the other
		// three quarters.
		int radius=imageWidth/2;
	    int x, y;
		for(int index = 0 ; index<radius; index++) {
			// copy pixels from the circle edge toward the centre
			for(x=X[index]; x<imageWidth && (x>=radius); x--) { 
				baseBitmap.setPixel(x, Y[index], croppedBitmap.getPixel(x, Y[index]));
				baseBitmap.setPixel(2*radius-x, Y[index], croppedBitmap.getPixel(2*radius-x, Y[index]));
				baseBitmap.setPixel(x, 2*radius-Y[index], croppedBitmap.getPixel(x, 2*radius-Y[index]));
				baseBitmap.setPixel(2*radius-x, 2*radius-Y[index], croppedBitmap.getPixel(2*radius-x, 2*radius-Y[index]));
			}
					
			// to check whether there is or not a gap between two neighboring circles
			if(index<radius-1) {
				// When the arc skips rows, the rows in between are filled with the current entry's
				// span, the wider one since X shrinks as the angle grows, so no empty lines
				// appear.
				if((Y[index+1]-Y[index])>1) { // yes
					for(y=Y[index]+1; y<Y[index+1]; y++) {
						for(x=X[index]; x<imageWidth && (x>=radius); x--) {
							baseBitmap.setPixel(x, y, croppedBitmap.getPixel(x, y));
							baseBitmap.setPixel(2*radius-x, y, croppedBitmap.getPixel(2*radius-x, y));
							baseBitmap.setPixel(x, 2*radius-y, croppedBitmap.getPixel(x, 2*radius-y));
							baseBitmap.setPixel(2*radius-x, 2*radius-y, croppedBitmap.getPixel(2*radius-x, 2*radius-y));
						}
					}
							
				}
				else if ((Y[index+1]-Y[index])==0) {//consecutive duplication of two neighboring same y-coordinate
					// Entries on the same row have narrowing spans, so only the first and widest
					// is drawn: index moves to the last duplicate and the loop's increment steps
					// past it. With Y values 300, 300, 301, index 0 is drawn and then index 2.
					while(index<radius-1&&((Y[index+1]-Y[index])==0)) {
						index++;
					}
				}
			}
		}
	    
		// The masked image is rescaled to the destination size before saving.
		Bitmap roundBmp = getResizedBitmap(baseBitmap, destWidthPixel, destHeightPixel);
		
		// save round bitmap to storage for future using
		try {
			File root = Environment.getExternalStorageDirectory();
		    // Nothing is written when storage is not writable, and write errors are only printed.
		    if (root.canWrite()){
		    	String filename=new StringBuilder(imageFolderName).append(File.separator).append(roundFilename).append(imageFileExt).toString();
		        File f = new File(root, filename);
		        FileOutputStream out = new FileOutputStream(f);

		        roundBmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		        out.close();

		        if(roundBmp!=null)
		        	roundBmp.recycle();
		   }
		} catch (IOException e) {
		  	e.printStackTrace();
	   } 
	}

	/**
	 * Scales bmp by a separate factor on each axis into a new bitmap; a 584-wide source with 584
	 * requested gives a factor of 1.0.
	 */
	protected static Bitmap getResizedBitmap(Bitmap bmp, int newHeight, int newWidth) {

		int width = bmp.getWidth();
		int height = bmp.getHeight();
		float scaleWidth = ((float) newWidth) / width;
		float scaleHeight = ((float) newHeight) / height;
		// CREATE A MATRIX FOR THE MANIPULATION
	
		Matrix matrix = new Matrix();    	 	
	    	
		// RESIZE THE BIT MAP
		matrix.postScale(scaleWidth, scaleHeight);

		// "RECREATE" THE NEW BITMAP
		Bitmap resizedBitmap = Bitmap.createBitmap( bmp, 0, 0, width, height, matrix, false);
    		
		return resizedBitmap;
	}
	
	/**
	 * Fills X and Y with numPoints/4 points on a circle of radius width/2 - 1 centred on the
	 * destination image, starting at angle 0 and stepping 2π/numPoints. They run from the
	 * right-hand point down to just short of the bottom point in screen coordinates, and each
	 * array keeps one spare slot. Both coordinates use the width-based radius; for a 584 px image
	 * and 1168 points, index 0 is (583, 292).
	 */
	static void calculateCoordinateXY(int numPoints) {
	    int index=0;
	    double angle = 0;
	    
	   	X = new int[numPoints/4+1];
	   	Y = new int[numPoints/4+1];
	   	int gwidth1_2 = destWidthPixel/2;
	   	int gheigh1_2 = destHeightPixel/2;
	   		   	
	   	while(index<numPoints/4 && angle<(2*Math.PI)) {
	   		// Multiplying and dividing by 10^0 leaves the value unchanged, so each coordinate is
	   		// the rounded offset plus the centre.
	   		X[index] = (int) (Math.round((gwidth1_2-1)*Math.cos(angle)*Math.pow(10,0))/Math.pow(10,0)+gwidth1_2);
	   		Y[index] = (int) (Math.round((gwidth1_2-1)*Math.sin(angle)*Math.pow(10,0))/Math.pow(10,0)+gheigh1_2);
	   		angle += (2*Math.PI)/numPoints;
	   	 	index++;
	   	}
	}

	/**
	 * Shown when the picked image's file path cannot be read; its button only dismisses it.
	 */
	public void displayErrorDialog()	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setPositiveButton(R.string.ok_str, 
                new DialogInterface.OnClickListener() {
           		public void onClick(DialogInterface d, int which)
           	    {
                	d.dismiss();
           		}
        		});
		
		builder.setMessage(getResources().getString(R.string.image_loading_error_str));
		builder.setTitle(getResources().getString(R.string.error_str));
		
		AlertDialog errorDialog = builder.create();
		errorDialog.show();
	} 
	 
	/**
	 * Starts the crop screen with the image path, widget id, current frame and shape; its result
	 * comes back under idCropIntentID.
	 */
	protected void launchCropImageActivity(String imageFilePath, int selectionType, int currFrame, int currShape, int maxItemNum) {
		Intent intent = new Intent();                        
	    intent.setClass(WidgetSetting.this, CropWidgetPhoto.class);
	    Bundle bundle = new Bundle(); 
	    bundle.putString("imageFilePath", imageFilePath);
	    bundle.putInt(AppWidgetManager.EXTRA_APPWIDGET_ID,mAppWidgetId);
	    bundle.putInt(SELECTION_TYPE, selectionType);
	    bundle.putInt(CURR_FRAME_NUM, currFrame);
	    bundle.putInt(CURR_SHAPE_NUM, currShape);
	    bundle.putInt(MAX_ITEM_NUM, maxItemNum);
	    intent.putExtras(bundle);
 	    startActivityForResult(intent, idCropIntentID); 
	}

	/**
	 * Passes the full current settings to the frame selector, whose OK result replaces all of
	 * them.
	 */
	protected void launchFrameSelectorActivity(int selectionType, int currFrame, int currShape, int maxItemNum) {
	    Intent intent = new Intent();                        
	    intent.setClass(WidgetSetting.this, FrameSelector.class);
	    Bundle bundle = new Bundle(); 
		bundle.putInt(AppWidgetManager.EXTRA_APPWIDGET_ID,mAppWidgetId);
	    bundle.putInt(SELECTION_TYPE, selectionType);
	    bundle.putInt(CURR_FRAME_NUM, currFrame);
	    bundle.putInt(CURR_SHAPE_NUM, currShape);
	    bundle.putInt(CURR_PHOTO_X, currPhotoX);
	   	bundle.putInt(CURR_PHOTO_Y, currPhotoY);
	   	bundle.putInt(CURR_PHOTO_ZOOM, currPhotoZoom);
	    bundle.putInt(MAX_ITEM_NUM, maxItemNum); 
  	    intent.putExtras(bundle);
			   	
	    startActivityForResult(intent, idFrameSelectorID);
	}

	/**
	 * Sends the same settings to the alarm screen; the idAlarmID result branch reads nothing back.
	 */
	protected void launchAlarmClockActivity(int currFrame, int currShape, int maxItemNum) {
	    Intent intent = new Intent();                        
	    intent.setClass(WidgetSetting.this, AlarmClock.class);
	    Bundle bundle = new Bundle(); 
		bundle.putInt(AppWidgetManager.EXTRA_APPWIDGET_ID,mAppWidgetId);
	    bundle.putInt(CURR_FRAME_NUM, currFrame);
	    bundle.putInt(CURR_SHAPE_NUM, currShape);
	    bundle.putInt(CURR_PHOTO_X, currPhotoX);
	   	bundle.putInt(CURR_PHOTO_Y, currPhotoY);
	   	bundle.putInt(CURR_PHOTO_ZOOM, currPhotoZoom);
	    bundle.putInt(MAX_ITEM_NUM, maxItemNum);	    
		intent.putExtras(bundle);
			   	
	    startActivityForResult(intent, idAlarmID);
	}
	
	@Override
	public void onPause() {
		// The ad view follows the activity lifecycle: it is paused before the activity pauses,
		// resumed after it resumes and destroyed before it is destroyed.
		adView.pause();
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		adView.resume();
	}

	@Override
	public void onDestroy() {
		// Destroy the AdView.
		adView.destroy();
		super.onDestroy();
	}
	
}
