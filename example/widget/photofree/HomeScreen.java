/*
 * The start, not a test: it plays a home screen's part under Robolectric and no more. With
 * external storage mounted it adds one widget of each size, opens WidgetSetting for each as a
 * host opens a configure activity, and writes what each widget shows as a PNG under target/home/.
 * Run: mvn -q test -Dtest=HomeScreen -Dsurefire.failIfNoSpecifiedTests=false
 */
package widget.photofree;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HomeScreen {

	@Test
	public void addWidgets() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		AppWidgetManager manager = AppWidgetManager.getInstance(app);
		File home = new File("target/home");
		home.mkdirs();

		Class<?>[] providers = { PhotoWidget2x2.class, PhotoWidget3x3.class, PhotoWidget4x4.class };
		for (Class<?> provider : providers) {
			ComponentName component = new ComponentName(app, provider);
			app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED)
					.setComponent(component));
			shadowOf(Looper.getMainLooper()).idle();
			@SuppressWarnings("unchecked")
			int id = shadowOf(manager).createWidget(
					(Class<? extends AppWidgetProvider>) provider, R.layout.main);

			Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
					.setComponent(new ComponentName(app, WidgetSetting.class))
					.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
			Robolectric.buildActivity(WidgetSetting.class, configure).setup();

			View view = shadowOf(manager).getViewFor(id);
			int size = View.MeasureSpec.makeMeasureSpec(292, View.MeasureSpec.EXACTLY);
			view.measure(size, size);
			view.layout(0, 0, 292, 292);
			Bitmap shown = Bitmap.createBitmap(292, 292, Bitmap.Config.ARGB_8888);
			view.draw(new Canvas(shown));
			File file = new File(home, "widget-" + id + ".png");
			FileOutputStream out = new FileOutputStream(file);
			shown.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
			System.out.println("widget " + id + " " + provider.getSimpleName() + " " + file);
		}
	}
}
