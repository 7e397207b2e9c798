package com.lorrazo.qrcode_scan;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * Resolves the file path of an image picked from the album.
 */
public class ImageUtil {
    /**
     * A file: uri gives its path; a content: uri gives its media DATA column, or null when the
     * provider has none.
     */
    public static String getImageAbsolutePath(Context context, Uri uri) {
        if (uri == null)
            return null;
        // The scheme is compared ignoring case; every other scheme goes to the content resolver.
        if ("file".equalsIgnoreCase(uri.getScheme()))
            return uri.getPath();
        String path = null;
        Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
        if (cursor != null) {
            // Only the first row is read; an empty cursor leaves the path null.
            if (cursor.moveToFirst())
                path = cursor.getString(0);
            cursor.close();
        }
        return path;
    }
}
