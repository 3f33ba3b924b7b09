/*
 * Loads config.properties from the assets into a shared static Properties before any screen
 * starts, then sets up the image loader with its default configuration.
 */
package hr.lanlelin.n206870726;

import android.app.Application;
import android.util.Log;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class ShoutemApp extends Application {
	// Read by the screens on every start, e.g. "loadLocalResources".
	public static final Properties config = new Properties();

	@Override
	public void onCreate() {
		super.onCreate();

		try (InputStream in = getAssets().open("config.properties")) {
			config.load(in);
		} catch (IOException e) {
			// A missing file only logs and leaves config empty, so a lookup then returns null or
			// its given default.
			Log.e(ShoutemApp.class.getName(), "Could not read config.properties", e);
		}

		// The loader must be initialised before any screen asks it for an image, which is why this
		// runs at application start.
		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
	}
}
