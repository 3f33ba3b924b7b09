/*
 * Exposes packaged assets through a content provider, so code that takes only a uri, such as the
 * image loader, can read them. Only openAssetFile does any work, and the other operations return
 * null or 0.
 */
package hr.lanlelin.n206870726;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Serves content://hr.lanlelin.n206870726.provider/assets/<path> from the app's assets at <path>.
 */
public class AssetProvider extends ContentProvider {
	@Override
	public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {
		try {
			// Drops the first eight characters, the length of "/assets/", so
			// "/assets/www/back.png" opens the asset "www/back.png". The mode is not checked, and
			// openFd can open only assets stored uncompressed in the package.
			return getContext().getAssets().openFd(uri.getPath().substring("/assets/".length()));
		} catch (IOException e) {
			// Any read failure becomes the exception the ContentProvider contract declares, naming
			// the uri.
			throw new FileNotFoundException("No asset for " + uri);
		}
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return null;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
