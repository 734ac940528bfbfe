package com.skt.prod.together.screensharing.pdf;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.net.Uri;

import com.skt.prod.together.screensharing.SharingViewPager;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stub.phone.ShareCommands;

/** A shared PDF: its pages are drawn, and closing it releases the renderer and the file quietly. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PdfPageSourceTest {

    @Test
    public void sharedPdfIsDrawnAndClosed() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        File file = new File(activity.getCacheDir(), "doc.pdf");
        Map<String, Consumer<String[]>> phone = new HashMap<>();
        ShareCommands.register(phone);
        phone.get("pdf").accept(new String[] {"pdf", file.getPath(), "2"});

        PdfPageSource pdf = new PdfPageSource.Builder().setContext(activity).setUri(Uri.fromFile(file))
                .setView(new SharingViewPager(activity, null)).build();
        assertTrue(pdf.start());
        assertNotNull(pdf.renderPage(1));
        pdf.stop();
        pdf.stop(); // a second stop closes nothing again
        assertTrue(pdf.start()); // and the document can be shown again
        assertNotNull(pdf.renderPage(0));
        pdf.stop();
    }
}
