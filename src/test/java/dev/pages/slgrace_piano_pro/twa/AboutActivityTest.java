package dev.pages.slgrace_piano_pro.twa;

import android.app.Activity;
import android.app.Application;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static dev.pages.slgrace_piano_pro.twa.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The About screen's jobs, opened as the start screen opens it, and the provider behind the guide. */
@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {

    private static final Uri GUIDE =
            Uri.parse("content://dev.pages.slgrace_piano_pro.twa.share/cache/Slgrace-Piano-Pro-User-Guide.pdf");

    private Activity about;

    private View openFromStart() {
        Activity main = MainActivityTest.launch();
        withText(main.getWindow().getDecorView(), "About").performClick();
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(AboutActivity.class.getName(), opened.getComponent().getClassName());
        about = Robolectric.buildActivity(AboutActivity.class, opened).setup().get();
        return about.getWindow().getDecorView();
    }

    @Test public void everyCardShowsAndBackReturns() {
        View root = openFromStart();
        for (String card : new String[] {"About this app", "User guide (PDF)", "Stated plainly",
                "Support Slgrace Piano Pro", "Bright Path Academy"}) assertNotNull(card, withText(root, card));
        withText(root, "Back").performClick();
        assertTrue(about.isFinishing());
    }

    @Test public void theGuideIsHandedOutToReadAndToShare() throws Exception {
        View root = openFromStart();
        withText(root, "Read the guide").performClick();
        Intent view = chosen("Read the user guide");
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(GUIDE, view.getData());
        assertEquals("application/pdf", view.getType());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        withText(root, "Share the guide").performClick();
        Intent send = chosen("Share the user guide");
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(GUIDE, send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        ContentResolver cr = about.getContentResolver();
        assertEquals("application/pdf", cr.getType(GUIDE));
        byte[] served = read(cr.openInputStream(GUIDE));
        assertArrayEquals(read(about.getAssets().open("user-guide.pdf")), served);
        assertTrue(new String(served, "ISO-8859-1").startsWith("%PDF-"));
    }

    private Intent chosen(String title) {
        Intent chooser = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(title, chooser.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test public void supportWithoutAnAdvertThanksOnce() {
        View root = openFromStart();
        ShadowToast.reset();
        withText(root, "Support with an advert").performClick();
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals("Thank you for supporting Slgrace Piano Pro.", ShadowToast.getTextOfLatestToast());
    }

    @Test public void theSchoolLinkOpensTheSiteOrSaysWhereToGo() {
        View root = openFromStart();
        withText(root, "Visit our school").performClick();
        Intent site = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, site.getAction());
        assertEquals(Uri.parse("https://brightpath.example"), site.getData());

        // A phone with no app for web links.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        withText(root, "Visit our school").performClick();
        assertEquals("Visit brightpath.example in your browser.", ShadowToast.getTextOfLatestToast());
    }

    @Test public void theProviderServesOnlyPlainFilesUnderItsRoots() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ContentResolver cr = app.getContentResolver();
        write(new File(PerformRecorder.dir(app), "take1.wav"), "RIFF take");
        write(new File(app.getFilesDir(), "secret.json"), "{}");
        new File(app.getCacheDir(), "folder").mkdirs();

        Uri take = ShareProvider.uriFor(app, "takes", "take1.wav");
        assertEquals("content://dev.pages.slgrace_piano_pro.twa.share/takes/take1.wav", take.toString());
        assertEquals("RIFF take", new String(read(cr.openInputStream(take)), "UTF-8"));
        assertEquals("audio/x-wav", cr.getType(take));

        for (Uri bad : new Uri[] {
                ShareProvider.uriFor(app, "files", "secret.json"),      // unknown root
                ShareProvider.uriFor(app, "takes", "missing.wav"),      // no such file
                ShareProvider.uriFor(app, "cache", "folder"),           // a directory
                ShareProvider.uriFor(app, "cache", "../files/secret.json")}) {  // leaves its root
            try { cr.openInputStream(bad).close(); fail(bad.toString()); }
            catch (FileNotFoundException expected) { }
        }

        assertEquals("audio/midi", cr.getType(ShareProvider.uriFor(app, "takes", "a.mid")));
        assertEquals("audio/midi", cr.getType(ShareProvider.uriFor(app, "takes", "a.midi")));
        assertEquals("application/json", cr.getType(ShareProvider.uriFor(app, "cache", "a.json")));
        assertEquals("application/octet-stream", cr.getType(ShareProvider.uriFor(app, "takes", "TAKE.WAV")));
    }

    private static void write(File f, String s) throws Exception {
        try (FileOutputStream o = new FileOutputStream(f)) { o.write(s.getBytes("UTF-8")); }
    }

    private static byte[] read(InputStream in) throws Exception {
        try (InputStream i = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] b = new byte[4096];
            for (int n; (n = i.read(b)) > 0; ) out.write(b, 0, n);
            return out.toByteArray();
        }
    }
}
