/*
 * Stand-in for the support library's android.support.v4.content.FileProvider, which only
 * Google's own repository serves. getUriForFile maps a file under one of the roots that the
 * provider's android.support.FILE_PROVIDER_PATHS xml names (files-path, cache-path) to
 * content://authority/name/path.
 */
package android.support.v4.content;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.net.Uri;

import java.io.File;
import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class FileProvider extends ContentProvider {
    private static final String META_DATA_FILE_PROVIDER_PATHS = "android.support.FILE_PROVIDER_PATHS";

    public static Uri getUriForFile(Context context, String authority, File file) {
        PackageManager manager = context.getPackageManager();
        ProviderInfo info = manager.resolveContentProvider(authority, PackageManager.GET_META_DATA);
        String bestName = null;
        String bestRoot = null;
        try {
            String path = file.getCanonicalPath();
            XmlResourceParser in = info.loadXmlMetaData(manager, META_DATA_FILE_PROVIDER_PATHS);
            while (in != null && in.next() != XmlPullParser.END_DOCUMENT) {
                if (in.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }
                File base = rootOf(context, in.getName());
                if (base == null) {
                    continue;
                }
                String pathAttribute = in.getAttributeValue(null, "path");
                String root = new File(base, pathAttribute == null ? "" : pathAttribute).getCanonicalPath();
                boolean inside = path.equals(root) || path.startsWith(root + File.separator);
                if (inside && (bestRoot == null || root.length() > bestRoot.length())) {
                    bestName = in.getAttributeValue(null, "name");
                    bestRoot = root;
                }
            }
            if (bestRoot == null) {
                throw new IllegalArgumentException("Failed to find configured root that contains " + path);
            }
            String relative = path.substring(bestRoot.length()).replaceFirst("^/", "");
            return new Uri.Builder().scheme("content").authority(authority)
                    .encodedPath(Uri.encode(bestName) + "/" + Uri.encode(relative, "/")).build();
        } catch (IOException | XmlPullParserException e) {
            throw new IllegalArgumentException("Failed to read " + META_DATA_FILE_PROVIDER_PATHS, e);
        }
    }

    /**
     * This stub maps only files-path and cache-path; the library also maps external-path,
     * external-files-path and external-cache-path, which are skipped here.
     */
    private static File rootOf(Context context, String tag) {
        switch (tag) {
            case "files-path":
                return context.getFilesDir();
            case "cache-path":
                return context.getCacheDir();
            default:
                return null;
        }
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    /**
     * The library answers with the file's display name and size; this stub throws.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        throw new UnsupportedOperationException("No query in this stand-in");
    }

    /**
     * The library gives the MIME type from the file extension; this stub throws.
     */
    @Override
    public String getType(Uri uri) {
        throw new UnsupportedOperationException("No type in this stand-in");
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("No insert in this stand-in");
    }

    /**
     * The library deletes the file; this stub throws.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("No delete in this stand-in");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("No update in this stand-in");
    }
}
