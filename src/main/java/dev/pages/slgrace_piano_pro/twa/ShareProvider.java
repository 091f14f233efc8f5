package dev.pages.slgrace_piano_pro.twa;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;

/**
 * Streams one of the app's own files to other apps through a content:// URI.
 *
 * <p>The URI carries a fixed root tag and a bare FILE NAME — never a path from the caller.
 * {@link #resolve} rebuilds the path under a known directory and rejects anything that is not an
 * existing plain file there, so a crafted name can neither escape the directory
 * (directory parts are stripped by {@link File#getName}) nor pick an arbitrary file. This provider
 * can only ever read the app's own takes and cache.
 */
public final class ShareProvider extends ContentProvider {

    @Override
    public boolean onCreate() {
        return true;
    }

    /** The URI to share for the file {@code fileName} under {@code root}. */
    public static Uri uriFor(Context c, String root, String fileName) {
        // appendPath encodes the name as one segment, so a slash inside fileName stays part of
        // that segment instead of adding path levels.
        return new Uri.Builder().scheme("content")
                .authority(c.getPackageName() + ".share")
                .appendPath(root).appendPath(fileName).build();
    }

    /**
     * The one place a URI becomes a File. Returns null — never a guess — for an unknown root, a
     * missing file, or a name trying to name a directory.
     */
    private File resolve(Uri uri) {
        List<String> seg = uri.getPathSegments();
        // Segments after the second are ignored. getContext() can be null before the provider is
        // attached, and that also yields null.
        if (seg.size() < 2 || getContext() == null) return null;
        String root = seg.get(0);
        // Example: a segment decoded to "x/../takes.wav" becomes "takes.wav", which is then looked
        // up only under the chosen base.
        String name = new File(seg.get(1)).getName(); // strips any directory part
        File base;
        switch (root) {
            case "takes": base = PerformRecorder.dir(getContext()); break;
            case "cache": base = getContext().getCacheDir(); break;
            default: return null;
        }
        File f = new File(base, name);
        // isFile() also rejects a name that resolves to a directory under base.
        return f.exists() && f.isFile() ? f : null;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File f = resolve(uri);
        if (f == null) throw new FileNotFoundException(uri.toString());
        // The requested mode is ignored, so even a caller asking for write access gets a read-only
        // descriptor.
        return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        // The type comes from the name suffix alone and is case-sensitive, so "TAKE.WAV" is served
        // as octet-stream.
        String last = uri.getLastPathSegment();
        if (last == null) return "application/octet-stream";
        if (last.endsWith(".wav")) return "audio/x-wav";
        if (last.endsWith(".mid") || last.endsWith(".midi")) return "audio/midi";
        if (last.endsWith(".pdf")) return "application/pdf";
        if (last.endsWith(".json")) return "application/json";
        return "application/octet-stream";
    }

    // Read-only: querying and modifying are not supported.
    @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
    @Override public Uri insert(Uri u, ContentValues v) { return null; }
    @Override public int delete(Uri u, String w, String[] a) { return 0; }
    @Override public int update(Uri u, ContentValues v, String w, String[] a) { return 0; }
}
