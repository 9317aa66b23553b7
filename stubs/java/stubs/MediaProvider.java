// Host stand-in for the phone's media provider, which the media scanner asks to index a file.
// Robolectric registers none, so MediaScannerConnection would find no provider; this one keeps
// the paths that it was asked to scan.
package stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.List;

public class MediaProvider extends ContentProvider
{
	public static final List<String> scanned = new CopyOnWriteArrayList<String>();

	@Override
	public Bundle call(String method, String arg, Bundle extras)
	{
		Bundle result = new Bundle();
		if ("scan_file".equals(method))
		{
			scanned.add(arg);
			// This URI only counts scans; nothing is indexed, unlike the platform media provider.
			result.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/file/" + scanned.size()));
		}
		return result;
	}

	@Override public boolean onCreate() { return true; }
	@Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return null; }
	@Override public String getType(Uri uri) { return null; }
	@Override public Uri insert(Uri uri, ContentValues values) { return null; }
	@Override public int delete(Uri uri, String selection, String[] args) { return 0; }
	@Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
}
