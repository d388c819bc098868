// Stand-in for androidx.core.content.FileProvider: the manifest's provider, whose meta-data
// android.support.FILE_PROVIDER_PATHS names an xml of <cache-path>/<files-path> roots. It maps
// files under a root to content://AUTHORITY/NAME/relative and serves them.
package androidx.core.content;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Shares files of the configured roots through content URIs. */
public class FileProvider extends ContentProvider {
    private static final String META_DATA = "android.support.FILE_PROVIDER_PATHS";

    /** The content URI of file; IllegalArgumentException when no root holds it. */
    public static Uri getUriForFile(Context context, String authority, File file) {
        String path = canonical(file);
        // This stub returns the first root in HashMap order that holds the file, whereas the
        // library picks the root with the longest matching path, so nested roots may map
        // differently.
        for (Map.Entry<String, File> root : roots(context, authority).entrySet()) {
            String base = canonical(root.getValue());
            if (path.startsWith(base + "/")) {
                return new Uri.Builder().scheme("content").authority(authority)
                        .encodedPath(Uri.encode(root.getKey()) + "/"
                                + Uri.encode(path.substring(base.length() + 1), "/"))
                        .build();
            }
        }
        throw new IllegalArgumentException("Failed to find configured root that contains " + path);
    }

    /** The roots by name, read from the paths xml of the provider with this authority. */
    private static Map<String, File> roots(Context c, String authority) {
        PackageManager pm = c.getPackageManager();
        ProviderInfo info = pm.resolveContentProvider(authority, PackageManager.GET_META_DATA);
        XmlResourceParser xml = info == null ? null : info.loadXmlMetaData(pm, META_DATA);
        if (xml == null) throw new IllegalArgumentException("Missing " + META_DATA + " meta-data for " + authority);
        Map<String, File> roots = new HashMap<>();
        try {
            for (int e = xml.next(); e != XmlPullParser.END_DOCUMENT; e = xml.next()) {
                if (e != XmlPullParser.START_TAG) continue;
                // Only cache-path and files-path are read and any other tag is skipped, while the
                // library also maps root-path and the external path types.
                File dir = "cache-path".equals(xml.getName()) ? c.getCacheDir()
                        : "files-path".equals(xml.getName()) ? c.getFilesDir() : null;
                String path = xml.getAttributeValue(null, "path");
                if (dir != null) roots.put(xml.getAttributeValue(null, "name"), new File(dir, path == null ? "" : path));
            }
        } catch (XmlPullParserException | IOException e) {
            throw new IllegalArgumentException("Failed to parse " + META_DATA + " meta-data", e);
        } finally {
            xml.close();
        }
        return roots;
    }

    private static String canonical(File f) {
        try {
            return f.getCanonicalPath();
        } catch (IOException e) {
            throw new IllegalArgumentException("Failed to resolve canonical path for " + f, e);
        }
    }

    /** The file a content URI names: the rest of the path under the root its first segment names. */
    private File file(Uri uri) {
        List<String> segments = uri.getPathSegments();
        File root = segments.isEmpty() ? null : roots(getContext(), uri.getAuthority()).get(segments.get(0));
        if (root == null) throw new IllegalArgumentException("Unable to find configured root for " + uri);
        File f = new File(root, TextUtils.join("/", segments.subList(1, segments.size())));
        if (!canonical(f).startsWith(canonical(root) + "/")) {
            throw new SecurityException("Resolved path jumped beyond configured root");
        }
        return f;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
    }

    /** The MIME type of the file's extension, else application/octet-stream. */
    @Override
    public String getType(Uri uri) {
        String name = file(uri).getName();
        int dot = name.lastIndexOf('.');
        String type = dot < 0 ? null : MimeTypeMap.getSingleton()
                .getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase(Locale.ROOT));
        return type != null ? type : "application/octet-stream";
    }

    /** One row: the file's display name and size. */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        File f = file(uri);
        // The projection is ignored and both columns are always returned, unlike the library,
        // which returns only the requested columns.
        MatrixCursor cursor = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
        cursor.addRow(new Object[] {f.getName(), f.length()});
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("No external inserts");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("No external updates");
    }

    /** Deletes the file; 1 when it was deleted. */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return file(uri).delete() ? 1 : 0;
    }
}
