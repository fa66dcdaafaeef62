package widget.photofree;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Calendar;

/**
 * The time of an alarm row, formatted by Alarms.formatTime, above the row's daysOfWeek text.
 * While live it shows the current time when attached; setLive(false) keeps the time it is given.
 */
public class DigitalClock extends LinearLayout {

	private boolean mLive = true;

	public DigitalClock(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (mLive) {
			updateTime(Calendar.getInstance());
		}
	}

	void updateTime(Calendar c) {
		((TextView) findViewById(R.id.timeDisplay)).setText(Alarms.formatTime(getContext(), c));
	}

	void setLive(boolean live) {
		mLive = live;
	}
}
