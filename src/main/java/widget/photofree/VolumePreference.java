/*
 * A list preference whose dialog offers volume levels as single-choice items, plays a preview of
 * each level as it is picked, and hands the confirmed level to an observer. The observer supplies
 * the starting level and alarm id in onPrepareDialogBuilder, and in onDialogClosed it receives the
 * choice or resupplies the old level, so setOnVolumeChangedObserver must be called before the
 * dialog is shown. Every close of the dialog stops the preview first.
 */
package widget.photofree;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.ListPreference;
import android.util.AttributeSet;

public class VolumePreference extends ListPreference {

	private OnVolumeChangedObserver mOnVolumeChangedObserver;
	private int mVolume;
	/**
	 * Preview player obtained from AlarmKlaxon.getInstance; each use checks it for null.
	 */
	private AlarmKlaxon klaxon = null;
	
    public VolumePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        klaxon = AlarmKlaxon.getInstance(context);

    }

    void setOnVolumeChangedObserver(OnVolumeChangedObserver observer) {
       mOnVolumeChangedObserver = observer;
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
    	
    	if(klaxon != null){
    		klaxon.stopVolume();
    	}
    	
        // The chosen level goes only to the observer; the preference's own stored value is not
        // changed here.
        if (positiveResult) {
        	mOnVolumeChangedObserver.onVolumeChanged(mVolume);
        } else {
            // Dialog was cancelled; reload the old volume setting.
            mVolume = mOnVolumeChangedObserver.getVolume();
        }
    }
	public void stopVolumePlayer() {
		if(klaxon != null){
			klaxon.stopVolume();
    	}
	}
    

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        CharSequence[] entries = getEntries();
        CharSequence[] entryValues = getEntryValues();

        if (entries == null || entryValues == null) {
            throw new IllegalStateException(
                    "VolumePreference requires an entries array and an entryValues "
                    + "array.");
        }
        
        // The level is used as the checked item, so levels are indexes into the entries array.
        mVolume = mOnVolumeChangedObserver.getVolume();
        builder.setSingleChoiceItems(
        	entries, 
        	mVolume,
        	new DialogInterface.OnClickListener(){
        		@Override
        		public void onClick(DialogInterface dialog, int radioitem){
        			mVolume=radioitem;
                    // SILENT stops the preview instead of playing it; every other index plays at
                    // that level for the observer's alarm.
                    if(mVolume != AlarmKlaxon.SILENT){
                		// play a preview at the chosen volume
                		if(klaxon != null){
                			klaxon.playVolume(getContext(),mOnVolumeChangedObserver.getAlarmId() ,mVolume);
	                    }
                	}else{
                		//stop
                		if(klaxon != null){
                			klaxon.stopVolume();
            	    	}
                	}
        		}
        	}
        );
        
    }

    public interface OnVolumeChangedObserver {
        int getVolume();
        int getAlarmId();
        void onVolumeChanged(int volume);
    }
}
