/*
 * Reads the whole file as Latin-1 text and takes each endobj-delimited chunk with /Type /Page as
 * one page sized by its MediaBox; ShadowPdfPage reads pages and clears pageOpen.
 */
package stub.phone;

import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A plain stand-in for the platform's PDF renderer (native pdfium, which the phone lacks), share
 * part. It reads the document's page objects and their MediaBox sizes (points; inherited boxes
 * count as US Letter), refuses an encrypted document as the platform does (SecurityException) and
 * a file without pages (IOException), keeps one page open at a time, and renders a page as a white
 * sheet with a frame and its number (ShadowPdfPage).
 */
@Implements(PdfRenderer.class)
public class ShadowPdfRenderer {
    private static final Pattern PAGE = Pattern.compile("/Type\\s*/Page(?![A-Za-z])");
    private static final Pattern BOX = Pattern.compile("/MediaBox\\s*\\[\\s*([-\\d.]+)\\s+([-\\d.]+)\\s+([-\\d.]+)\\s+([-\\d.]+)\\s*\\]");

    @RealObject
    private PdfRenderer real;
    final List<int[]> pages = new ArrayList<>();
    boolean pageOpen;
    private boolean closed;

    @Implementation
    protected void __constructor__(ParcelFileDescriptor input) throws IOException {
        if (input == null) throw new NullPointerException("input cannot be null");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        InputStream in = new FileInputStream(input.getFileDescriptor());
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) bytes.write(buf, 0, n);
        String doc = bytes.toString(StandardCharsets.ISO_8859_1.name());
        if (!doc.startsWith("%PDF-")) throw new IOException("file not in PDF format or corrupted");
        if (doc.contains("/Encrypt")) throw new SecurityException("password required or incorrect password");
        for (String obj : doc.split("endobj")) {
            if (!PAGE.matcher(obj).find()) continue;
            Matcher box = BOX.matcher(obj);
            if (box.find()) {
                pages.add(new int[] {
                        (int) Math.abs(Double.parseDouble(box.group(3)) - Double.parseDouble(box.group(1))),
                        (int) Math.abs(Double.parseDouble(box.group(4)) - Double.parseDouble(box.group(2)))});
            } else {
                // Unlike pdfium, which uses the box inherited from the page tree, this stub sizes
                // a page without its own MediaBox as 612×792.
                pages.add(new int[] {612, 792});
            }
        }
        if (pages.isEmpty()) throw new IOException("file not in PDF format or corrupted");
    }

    @Implementation
    protected int getPageCount() {
        check();
        return pages.size();
    }

    @Implementation
    protected PdfRenderer.Page openPage(int index) {
        check();
        if (pageOpen) throw new IllegalStateException("Current page not closed");
        if (index < 0 || index >= pages.size()) throw new IllegalArgumentException("Invalid page index");
        pageOpen = true;
        return ReflectionHelpers.callConstructor(PdfRenderer.Page.class,
                ClassParameter.from(PdfRenderer.class, real), ClassParameter.from(int.class, index));
    }

    @Implementation
    protected void close() {
        check();
        if (pageOpen) throw new IllegalStateException("Current page not closed");
        closed = true;
    }

    @Implementation
    protected void finalize() {
    }

    private void check() {
        if (closed) throw new IllegalStateException("Already closed");
    }

    static ShadowPdfRenderer of(PdfRenderer renderer) {
        return Shadow.extract(renderer);
    }
}
