/*
 * Chooses the PageSource used to show shared content: a null URI gets a whiteboard, and a URI
 * whose name ends in .pdf gets a PdfPageSource bound to the ViewPager. The extension comes from
 * the content resolver's display name, or from the last path segment of the URI string when that
 * name has no dot. isSupported runs the same extension test and accepts a null URI, which matches
 * the whiteboard case in create.
 */
package com.skt.prod.together.screensharing;

import androidx.viewpager.widget.ViewPager;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.skt.prod.together.screensharing.pdf.PdfPageSource;
import com.skt.prod.together.screensharing.whiteboard.WhiteBoardPresenter;
import com.skt.trtc.TrtcLog;

public class SharingPresenterFactory {
    public static PageSource create(Context context, Uri uri, ViewPager viewPager) {
        PageSource presenter = null;

        if (uri == null) {
            presenter = new WhiteBoardPresenter(context, viewPager);
        } else {
            String fileExt = getFileExtension(context, uri);

            // The comparison ignores case, so .PDF also matches. Only the null-URI and .pdf
            // branches assign presenter, so every other extension, .pptx and .ppt included,
            // returns null.
            if (fileExt.compareToIgnoreCase(".pdf") == 0) {
                PdfPageSource.Builder pdfPageSourceBuilder = new PdfPageSource.Builder();
                pdfPageSourceBuilder.setContext(context);
                pdfPageSourceBuilder.setUri(uri);
                pdfPageSourceBuilder.setView(viewPager);

                presenter = pdfPageSourceBuilder.build();
            } else if (fileExt.compareToIgnoreCase(".pptx") == 0) {

            } else if (fileExt.compareToIgnoreCase(".ppt") == 0) {

            }
        }

        if (presenter != null) {
            TrtcLog.debug("SharingPresenterFactory", "SharingPresenter is Created : "+presenter.toString());
        } else {
            TrtcLog.debug("SharingPresenterFactory", "SharingPresenter isnt Created : "+presenter);
        }

        return presenter;
    }

    /**
     * Takes the text from the last dot, so report.final.PDF gives .PDF. If the display name has no
     * dot, for example when it is empty, it falls back to the last URI segment, so a URI ending in
     * /docs/a.pdf gives .pdf. If neither has a dot, it returns an empty string, which matches no
     * type.
     */
    public static String getFileExtension(Context context, Uri uri) {
        String fileExt = "";
        String displayName = getFileNameFromContentUri(context, uri);
        int extPos = displayName.lastIndexOf('.');
        TrtcLog.debug("SharingPresenterFactory", "getFileNameFromContentUri extPos : " + extPos);
        if (extPos >= 0) {
            fileExt = displayName.substring(displayName.lastIndexOf('.'));
        } else {
            fileExt = getFileNameFromUri(context, uri);
            extPos = fileExt.lastIndexOf('.');
            TrtcLog.debug("SharingPresenterFactory", "getFileNameFromContentUri2 extPos : " + extPos);
            if (extPos == -1) return ""; // fail

            fileExt = fileExt.substring(extPos);
        }
        TrtcLog.debug("SharingPresenterFactory", "fileExt : " + fileExt);

        return fileExt;
    }

    /**
     * Reads the provider's _display_name column from the first row. A null or empty cursor, or an
     * IllegalArgumentException from the query, leaves an empty string, and the cursor is closed
     * either way.
     */
    public static String getFileNameFromContentUri(Context context, Uri uri) {
        if(uri == null) return null;

        String result = "";
        String[] projection = { "_display_name" };
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, projection, null, null, null, null);
            if (cursor != null) {
                TrtcLog.info("SharingPresenterFactory","cursor count : "+cursor.getCount());
                cursor.moveToFirst();
                if (!cursor.isAfterLast()) {
                    result = cursor.getString(cursor.getColumnIndex(projection[0])); // A file name is returned.
                }
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        TrtcLog.info("SharingPresenterFactory","getFileNameFromContentUri Display Name : "+result);
        return result;
    }

    /**
     * Returns everything after the last '/' of the whole URI string. It returns null when there is
     * no '/', and an empty string when the string ends in '/'.
     */
    public static String getFileNameFromUri(Context context, Uri uri) {
        if(uri == null) return null;

        String uriString = uri.toString();
        int filePos = uriString.lastIndexOf('/');
        TrtcLog.debug("SharingPresenterFactory", "uriString filePos : " + filePos);
        if (filePos == -1) return null; // fail
        String lastSegString = uriString.substring(filePos);
        TrtcLog.debug("SharingPresenterFactory", "lastSegString : " + lastSegString);

        String displayName = "";
        // lastSegString begins with the '/' itself, so a length of 1 means nothing follows it.
        if( lastSegString.length() > 1)
            displayName = lastSegString.substring(1);
        TrtcLog.debug("SharingPresenterFactory", "getFileNameFromContentUri2 displayName : " + displayName);

        return displayName;
    }

    public static boolean isSupported(Context context, Uri uri) {
        if(uri == null) return true;

        String fileExt = getFileExtension(context, uri);

        return (fileExt.compareToIgnoreCase(".pdf") == 0 ||
                fileExt.compareToIgnoreCase(".pptx") == 0 ||
                fileExt.compareToIgnoreCase(".ppt") == 0);
    }
}
