/*
 * Serves four fixed PNG images from the module's raw resources to other apps through content URIs.
 * uri builds the address that callers hand out; openFile maps that address's last path segment to
 * a resource, copies the resource into the cache directory and opens the copy read-only. query,
 * insert, delete and update do nothing, so only file reads are served.
 */
package io.github.zenrovel.flymeears.popup;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import io.github.zenrovel.flymeears.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * Serves the popup artwork. The requested PNG is copied from the module's raw
 * resources into the cache directory and returned as a read-only descriptor.
 */
public final class ArtProvider extends ContentProvider {
    public static final String AUTHORITY = "io.github.zenrovel.flymeears.art";
    public static final String PAIR = "enco_art.png";
    public static final String BUD_LEFT = "enco_bud_left.png";
    public static final String BUD_RIGHT = "enco_bud_right.png";
    public static final String CASE = "enco_case.png";
    private static final int ART_VERSION = 2;

    public static Uri uri(String fileName) {
        // The ?v= query is not part of the path, so openFile ignores it; it only makes URIs built
        // with a different ART_VERSION distinct strings.
        return Uri.parse("content://" + AUTHORITY + "/" + fileName + "?v=" + ART_VERSION);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        String fileName = uri.getLastPathSegment();
        if (fileName == null || fileName.isEmpty()) {
            fileName = PAIR;
        }
        int resId;
        switch (fileName) {
            case BUD_LEFT: resId = R.raw.enco_bud_left; break;
            case BUD_RIGHT: resId = R.raw.enco_bud_right; break;
            case CASE: resId = R.raw.enco_case; break;
            // Any unknown name falls back to the pair image and its file name, so the cache file
            // is always one of the four constants and never the raw segment.
            default: resId = R.raw.enco_art; fileName = PAIR; break;
        }
        try {
            File out = new File(appContext().getCacheDir(), fileName);
            try (InputStream in = appContext().getResources().openRawResource(resId);
                    FileOutputStream output = new FileOutputStream(out, false)) {
                byte[] buffer = new byte[16 * 1024];
                int read;
                while ((read = in.read(buffer)) > 0) {
                    output.write(buffer, 0, read);
                }
            }
            // The mode argument is ignored; the returned descriptor is always read-only.
            return ParcelFileDescriptor.open(out, ParcelFileDescriptor.MODE_READ_ONLY);
        } catch (Exception e) {
            // Every failure, including the missing-context error from appContext, becomes the
            // FileNotFoundException that openFile declares.
            throw new FileNotFoundException("art " + fileName + ": " + e);
        }
    }

    private Context appContext() {
        Context context = getContext();
        if (context == null) {
            throw new IllegalStateException("no context");
        }
        return context;
    }

    @Override
    public String getType(Uri uri) {
        return "image/png";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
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
