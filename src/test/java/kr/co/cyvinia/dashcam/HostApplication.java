package kr.co.cyvinia.dashcam;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

/**
 * The host's part under Robolectric: a device's media store takes the folder entry that
 * MyApplication inserts (a legacy-storage app may set its _data), while Robolectric's own fake
 * refuses it. This media store records the entries and hands MyApplication to Robolectric as is.
 */
public class HostApplication extends MyApplication {
	@Override
	public void onCreate() {
		Robolectric.setupContentProvider(MediaStoreHost.class, MediaStore.AUTHORITY);
		super.onCreate();
	}

	public static class MediaStoreHost extends ContentProvider {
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
