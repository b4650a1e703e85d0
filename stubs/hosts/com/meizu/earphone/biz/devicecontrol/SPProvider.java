/* Stand-in for the earphone app's settings provider: query answers key/value rows from its store. */
package com.meizu.earphone.biz.devicecontrol;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import io.github.libxposed.standin.Framework;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SPProvider extends ContentProvider {
    private final Map<String, String> values = new ConcurrentHashMap<>();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return (Cursor) Framework.invoke(SPProvider.class, this, "query", () -> {
            MatrixCursor cursor = new MatrixCursor(new String[]{"key", "value"});
            String key = uri.getLastPathSegment();
            if (values.containsKey(key)) cursor.addRow(new Object[]{key, values.get(key)});
            return cursor;
        }, uri, projection, selection, selectionArgs, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues row) {
        values.put(uri.getLastPathSegment(), row.getAsString("value"));
        return uri;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return values.remove(uri.getLastPathSegment()) == null ? 0 : 1;
    }

    @Override
    public int update(Uri uri, ContentValues row, String selection, String[] selectionArgs) {
        insert(uri, row);
        return 1;
    }
}
