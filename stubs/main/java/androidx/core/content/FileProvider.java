/*
 * Stand-in for androidx.core.content.FileProvider (not served here): a small content provider that
 * shares app files through content:// URIs. The roots come from the provider's
 * android.support.FILE_PROVIDER_PATHS meta-data (cache-path, files-path, external-files-path,
 * external-cache-path, each with a name and an optional path). A URI reads
 * content://<authority>/<name>/<path relative to that root>; nothing outside a root is served.
 */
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
import android.webkit.MimeTypeMap;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.xmlpull.v1.XmlPullParser;

public class FileProvider extends ContentProvider {
    private static final Map<String, Map<String, File>> ROOTS = new HashMap<>();

    @Override
    public boolean onCreate() { return true; }

    @Override
    public void attachInfo(Context context, ProviderInfo info) {
        super.attachInfo(context, info);
        // Access is given per URI by the sender, so the provider itself stays private.
        if (info.exported) throw new SecurityException("The file provider must not be exported.");
        if (!info.grantUriPermissions) throw new SecurityException("The file provider must grant URI permissions.");
        for (String authority : info.authority.split(";")) roots(context, authority, info);
    }

    /** content://authority/<name>/<relative path> for a file under one of the configured roots. */
    public static Uri getUriForFile(Context context, String authority, File file) {
        String path;
        try { path = file.getCanonicalPath(); } catch (IOException error) { throw new IllegalArgumentException("Cannot resolve " + file, error); }
        String name = null, relative = null;
        for (Map.Entry<String, File> root : roots(context, authority, null).entrySet()) {
            String base = root.getValue().getPath();
            String rest = path.equals(base) ? "" : path.startsWith(base + "/") ? path.substring(base.length() + 1) : null;
            // The deepest matching root wins.
            if (rest != null && (relative == null || rest.length() < relative.length())) { name = root.getKey(); relative = rest; }
        }
        if (name == null) throw new IllegalArgumentException("No configured root contains " + path);
        return new Uri.Builder().scheme("content").authority(authority).encodedPath("/" + Uri.encode(name) + "/" + Uri.encode(relative, "/")).build();
    }

    private static Map<String, File> roots(Context context, String authority, ProviderInfo info) {
        synchronized (ROOTS) {
            Map<String, File> roots = ROOTS.get(authority);
            if (roots != null) return roots;
            if (info == null) info = context.getPackageManager().resolveContentProvider(authority, PackageManager.GET_META_DATA);
            if (info == null) throw new IllegalArgumentException("No provider is registered for " + authority);
            roots = new HashMap<>();
            try (XmlResourceParser xml = info.loadXmlMetaData(context.getPackageManager(), "android.support.FILE_PROVIDER_PATHS")) {
                if (xml == null) throw new IllegalArgumentException("Missing android.support.FILE_PROVIDER_PATHS meta-data");
                for (int event = xml.next(); event != XmlPullParser.END_DOCUMENT; event = xml.next()) {
                    if (event != XmlPullParser.START_TAG) continue;
                    File base;
                    switch (xml.getName()) {
                        case "cache-path": base = context.getCacheDir(); break;
                        case "files-path": base = context.getFilesDir(); break;
                        case "external-files-path": base = context.getExternalFilesDir(null); break;
                        case "external-cache-path": base = context.getExternalCacheDir(); break;
                        // Tags other than these four, including root-path, external-path and
                        // external-media-path that androidx FileProvider also maps, are skipped in
                        // this stub.
                        default: continue;
                    }
                    String name = xml.getAttributeValue(null, "name");
                    String path = xml.getAttributeValue(null, "path");
                    // A missing or empty name is skipped here, where androidx FileProvider throws
                    // IllegalArgumentException.
                    if (base == null || name == null || name.isEmpty()) continue;
                    roots.put(name, new File(base, path == null ? "" : path).getCanonicalFile());
                }
            } catch (IOException | org.xmlpull.v1.XmlPullParserException error) {
                throw new IllegalArgumentException("Cannot read the file provider paths", error);
            }
            ROOTS.put(authority, roots);
            return roots;
        }
    }

    /** The file a URI names, refused when it is outside its root. */
    private File file(Uri uri) throws FileNotFoundException {
        // An unknown root or a path outside its root gives FileNotFoundException in this stub,
        // where androidx FileProvider throws IllegalArgumentException or SecurityException
        // instead.
        List<String> segments = uri.getPathSegments();
        File root = segments.isEmpty() ? null : roots(getContext(), uri.getAuthority(), null).get(segments.get(0));
        if (root == null) throw new FileNotFoundException("Unknown root in " + uri);
        try {
            File file = new File(root, String.join("/", segments.subList(1, segments.size()))).getCanonicalFile();
            if (!file.getPath().equals(root.getPath()) && !file.getPath().startsWith(root.getPath() + "/")) throw new FileNotFoundException("Outside its root: " + uri);
            return file;
        } catch (IOException error) {
            throw new FileNotFoundException("Cannot resolve " + uri);
        }
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        File file;
        // This stub returns null for a URI it cannot resolve, where androidx FileProvider throws.
        try { file = file(uri); } catch (FileNotFoundException error) { return null; }
        String[] columns = projection == null ? new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE} : projection;
        MatrixCursor cursor = new MatrixCursor(columns, 1);
        // Requested columns other than the two openable ones stay in this cursor with null values,
        // where androidx FileProvider leaves them out.
        Object[] row = new Object[columns.length];
        for (int i = 0; i < columns.length; i++) {
            if (OpenableColumns.DISPLAY_NAME.equals(columns[i])) row[i] = file.getName();
            else if (OpenableColumns.SIZE.equals(columns[i])) row[i] = file.length();
        }
        cursor.addRow(row);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        String name = uri.getLastPathSegment();
        int dot = name == null ? -1 : name.lastIndexOf('.');
        String type = dot < 0 ? null : MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase(java.util.Locale.ROOT));
        return type == null ? "application/octet-stream" : type;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException("Files cannot be added through this provider."); }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { throw new UnsupportedOperationException("Files cannot be changed through this provider."); }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // A URI that cannot be resolved deletes nothing and gives 0 here, where androidx
        // FileProvider throws.
        try { return file(uri).delete() ? 1 : 0; } catch (FileNotFoundException error) { return 0; }
    }
}
