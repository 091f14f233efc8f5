package dev.pages.slgrace_piano_pro.twa;

import android.content.Context;

import java.io.File;

/** Where the recorded takes are kept. */
public final class PerformRecorder {
    private PerformRecorder() {}

    /** The app's folder for recorded takes under its files directory, made when missing. */
    public static File dir(Context c) {
        File d = new File(c.getFilesDir(), "takes");
        if (!d.isDirectory()) d.mkdirs();
        return d;
    }
}
