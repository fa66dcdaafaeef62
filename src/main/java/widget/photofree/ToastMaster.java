package widget.photofree;

import android.widget.Toast;

/** Keeps the last toast shown, so that a screen can cancel it when it goes away. */
public class ToastMaster {

	private static Toast sToast;

	public static void setToast(Toast toast) {
		cancelToast();
		sToast = toast;
	}

	public static void cancelToast() {
		if (sToast != null) {
			sToast.cancel();
		}
		sToast = null;
	}
}
