/*
 * Runs a manual example, not an assertion test. It builds WebActivity under Robolectric with the
 * intent extras taken from system properties, and waits for the header and back button images if
 * they were asked for. It then prints what the screen shows and saves a picture of the window to
 * target/web_activity.png. Native graphics mode makes drawing the decor view produce real pixels.
 */
package hr.lanlelin.n206870726.web;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import hr.lanlelin.n206870726.R;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts WebActivity as the app would, with the extras given as -D properties (see README.md).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WebActivityExample {
	@Test
	public void start() throws Exception {
		// Each is null when its property is not given, and then the wait below does not wait for
		// that image.
		String background = System.getProperty("navigationBarBackground");
		String backButton = System.getProperty("backButton");
		// Boolean.getBoolean is true only when the property equals "true", ignoring case.
		Intent intent = new Intent()
				.putExtra("url", System.getProperty("url"))
				.putExtra("showNavigation", Boolean.getBoolean("showNavigation"))
				.putExtra("navigationBarBackground", background)
				.putExtra("backButton", backButton);
		// Only create() runs at first, so a screen that finishes can be caught before start and
		// resume.
		ActivityController<WebActivity> controller = Robolectric.buildActivity(WebActivity.class, intent).create();
		WebActivity activity = controller.get();
		// On an invalid url the screen finishes in onCreate, and a device would not resume it.
		if (activity.isFinishing()) {
			System.out.println("The screen finished.");
			return;
		}
		controller.start().resume().visible();

		View header = activity.findViewById(R.id.header);
		ImageView backBtn = activity.findViewById(R.id.back_btn);
		// Idles the main looper up to 50 times, 100 ms apart (about five seconds), until every
		// image that was asked for is set. If one never arrives, the run goes on and prints none
		// for it.
		for (int i = 0; i < 50 && (background != null && header.getBackground() == null
				|| backButton != null && backBtn.getDrawable() == null); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(100);
		}
		System.out.println("Loaded url: " + shadowOf((WebView) activity.findViewById(R.id.web_view)).getLastLoadedUrl());
		System.out.println("nav_bar visible: " + (activity.findViewById(R.id.nav_bar).getVisibility() == View.VISIBLE));
		System.out.println("Header background: " + size(header.getBackground()));
		System.out.println("Back button image: " + size(backBtn.getDrawable()));

		View window = activity.getWindow().getDecorView();
		// Draws the decor view into an ARGB bitmap of its laid-out size and writes it as PNG. The
		// quality argument is ignored for PNG, and the target folder must already exist.
		Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(picture));
		try (FileOutputStream out = new FileOutputStream("target/web_activity.png")) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	/**
	 * Reports the intrinsic size as width x height, e.g. "16x8" for back.png, or "none" when no
	 * drawable is set.
	 */
	private static String size(Drawable drawable) {
		return drawable == null ? "none" : drawable.getIntrinsicWidth() + "x" + drawable.getIntrinsicHeight();
	}
}
