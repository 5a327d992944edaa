/*
 * Content provider that exposes one downloaded update package from the app's cache directory,
 * read-only, under a fixed authority, so it can be opened by a content URI. Only openFile and
 * getType do any work; the query and write methods return null or 0.
 */
package pt.ixravel.tugapro;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

public class UpdateFileProvider extends ContentProvider {

    public static final String AUTHORITY = "pt.ixravel.tugapro.updatefiles";

    public static final String FILE_NAME = "tugapro-update.apk";

    public static final String APK_MIME = "application/vnd.android.package-archive";

    public static File updateFile(Context ctx) {
        return new File(ctx.getCacheDir(), FILE_NAME);
    }

    public static Uri updateUri() {
        // Builds the content URI whose last path segment is FILE_NAME, which is the part openFile
        // checks.
        return Uri.parse("content://" + AUTHORITY + "/" + FILE_NAME);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        if (uri == null || !FILE_NAME.equals(uri.getLastPathSegment())) {
            throw new FileNotFoundException("ficheiro nao servido");
        }
        // A null mode is let through, and any mode containing r, such as rw, passes. The file is
        // always opened read-only.
        if (mode != null && !mode.contains("r")) {
            throw new FileNotFoundException("so leitura");
        }
        File f = updateFile(getContext());
        if (!f.exists() || !f.isFile()) throw new FileNotFoundException("sem atualizacao descarregada");
        return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        return APK_MIME;
    }

    @Override
    public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }

    @Override
    public Uri insert(Uri u, ContentValues v) { return null; }

    @Override
    public int delete(Uri u, String s, String[] a) { return 0; }

    @Override
    public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
}
