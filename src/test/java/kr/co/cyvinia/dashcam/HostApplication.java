package kr.co.cyvinia.dashcam;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;

import org.robolectric.Robolectric;

/**
 * The host's part under Robolectric: a device's media store takes the folder entry that
 * MyApplication inserts (a legacy-storage app may set its _data), while Robolectric's own fake
 * refuses it. This media store takes the entries; MyApplication itself runs as it is.
 */
public class HostApplication extends MyApplication {
	@Override
	public void onCreate() {
		// The provider is registered before super.onCreate, so any insert made there reaches this
		// provider instead of Robolectric's.
		Robolectric.setupContentProvider(MediaStoreHost.class, MediaStore.AUTHORITY);
		// Each test starts on a phone whose storage holds nothing of the app's yet.
		delete(new File(MyApplication.FIRMWARE_PATH).getParentFile());
		super.onCreate();
	}

	/**
	 * Children are deleted first, because File.delete removes only empty directories. Failed
	 * deletes are ignored.
	 */
	private static void delete(File file) {
		File[] children = file.listFiles();
		if (children != null) for (File child : children) delete(child);
		file.delete();
	}

	public static class MediaStoreHost extends ContentProvider {
		/**
		 * Ids start at 1 and only grow. Nothing is stored, so queries return null and updates and
		 * deletes touch no rows.
		 */
		private long mNextId = 1;

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return ContentUris.withAppendedId(uri, mNextId++);
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			return null;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}
}
