/*
 * Serves read-only file descriptors for content URIs that contain the DELIM marker followed by
 * another URI. getRealUriPath splits off the part after the marker for both getType and openFile.
 * openFile parses that part and opens its path as a local file, and getType derives a MIME type
 * from its extension. Insert, update and delete throw RuntimeException, query returns null, and
 * onCreate does no setup.
 */
package com.brinetec.key6b8903fa;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.brinetec.key6b8903fa.model.Utils;

import java.io.File;
import java.io.FileNotFoundException;

public class OpenFileProvider extends ContentProvider{

	public static final String DELIMITER = "DELIM";
	public static final String CONTENT_URI = "content://com.brinetec.key6b8903fa/";

	//DB select queries not implemented 

	// The real path is the part of the uri that follows the delimiter.
	protected String getRealUriPath(final Uri uri){
		if(!uri.toString().contains(DELIMITER))
			return null;
		else
			return uri.toString().substring(uri.toString().indexOf(DELIMITER)+DELIMITER.length());
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new RuntimeException("Operation not supported");
	}

	@Override
	public String getType(final Uri uri) {
		final String realUriPath = getRealUriPath(uri);

		String type = "";

		final MimeTypeMap myMime = MimeTypeMap.getSingleton();
		final String fileExt = Utils.fileExtension(realUriPath);

		// substring(1) drops the first character of the extension, which the code treats as the
		// dot, so ".PNG" is looked up as "png". No extension leaves the empty type, and an unknown
		// extension returns whatever MimeTypeMap gives.
		if (!fileExt.equals("")) {
			type = myMime.getMimeTypeFromExtension(fileExt.toLowerCase().substring(1));
		}

		return type;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		throw new RuntimeException("Operation not supported");
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		String realUriPath = getRealUriPath(uri);
		if(realUriPath==null)
			throw new FileNotFoundException();

		Uri realUri = Uri.parse(realUriPath);
		File f = new File(realUri.getPath());

		// A missing file returns null rather than throwing, whereas a URI without the marker
		// throws FileNotFoundException.
		if(!f.exists()){
			Log.e("BrineTec", "OpenFileProvider: file does not exist... "+f.getPath());
			return null;
		}else{
			// The mode argument is never read, so every file opens read-only.
			return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY);
		}
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return null;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		throw new RuntimeException("Operation not supported");
	}

}
