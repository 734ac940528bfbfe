/*
 * Installs AR model packages from raw resources and switches the AR engine between them.
 * copyRawResourceToFile writes a zip to the given path prefix and unpacks it with extractZip.
 * setArContents looks a model up under the private arcontents directory, configures the engine and
 * starts it through the shared ArController, while resetSelectedItem starts the controller with no
 * engine. The selected item position is kept in SharedPreferences under one key. It is written on
 * a successful selection or a reset and read back by getSelectedItemPost.
 */
package com.skt.prod.together.group;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;

import com.skt.trtc.EngineFactory;
import com.skt.trtc.ResultListener;
import com.skt.trtc.TrtcLog;
import com.skt.trtc.ar.ArController;
import com.skt.trtc.ar.ArEngine;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ArContentsHelper {

    private static final String TAG = "sample.ArContentsHelper";

    private static final String POST_KEY = "SELECTED_ITEM_POST";

    @NonNull
    private final ArController      arManager;
    @NonNull
    private final Context           context;
    @NonNull
    private final String            contentsDir;
    @NonNull
    private final SharedPreferences preferences;

    public ArContentsHelper(@NonNull Context context) {
        this.context = context;
        arManager = EngineFactory.getInstance().getArManager();
        // Ends with a separator so a model name can be appended directly, e.g. contentsDir + "cat"
        // is a path inside the arcontents directory.
        contentsDir = context.getDir("arcontents", Context.MODE_PRIVATE).getAbsolutePath() + File.separator;
        preferences = context.getSharedPreferences("sample.ArContentsHelper", Context.MODE_PRIVATE);
    }

    /**
     * Unpacks a .zip file into a sibling directory named after the file without its last four
     * characters, e.g. "/d/cat.zip" into "/d/cat/". Only a failure to create that top directory
     * reaches the caller. A failed per-entry directory or output file is caught by the outer
     * catch, logged, and ends extraction of the remaining entries. A read or write error inside
     * one entry is logged, and the loop moves on to the next entry.
     */
    private void extractZip(String zipFilePath) throws IOException {
        File     zipFile    = new File(zipFilePath);
        File     targetDirectory        = new File(zipFilePath.substring(0, zipFilePath.length() - 4));

        if (!targetDirectory.exists() && !targetDirectory.mkdirs()) {
            throw new FileNotFoundException("targetDirectory mkdir failed: " + targetDirectory.getAbsolutePath());
        }

        ZipInputStream zis = new ZipInputStream(new BufferedInputStream(new FileInputStream(zipFile)));
        try {
            int BUFFER_SIZE = 8192;
            byte[] buffer = new byte[BUFFER_SIZE];
            int count;
            ZipEntry ze;
            while ((ze = zis.getNextEntry()) != null) {
                File file = new File(targetDirectory, ze.getName());
                // Directory entries create themselves; file entries need their parent, which
                // covers archives that list files without separate directory entries.
                File dir = ze.isDirectory() ? file : file.getParentFile();

                if (!dir.isDirectory() && !dir.mkdirs())
                    throw new FileNotFoundException("Failed to ensure directory: " + dir.getAbsolutePath());
                if (ze.isDirectory())
                    continue;

                TrtcLog.debug(TAG, "file: " + file);
                FileOutputStream fout = new FileOutputStream(file);
                try {
                    while ((count = zis.read(buffer)) != -1)
                        fout.write(buffer, 0, count);
                } catch (IOException e) {
                    TrtcLog.error(TAG, "e: " + e);
                } finally {
                    // The entry's output is closed even after a logged copy error, before the next
                    // entry is read.
                    fout.close();
                }
            }
        } catch (IOException e) {
            TrtcLog.error(TAG, "e: " + e);
        } finally {
            zis.close();
        }
    }

    /**
     * Stores position 0, the same value getSelectedItemPost returns when nothing was saved, and
     * starts the AR manager with neither an engine nor a result listener.
     */
    public void resetSelectedItem() {
        preferences.edit().putInt(POST_KEY, 0).apply();
        EngineFactory.getInstance().getArManager().start(null, null);
    }

    /**
     * Copies a raw resource to identify + ".zip" and extracts it, e.g. identify "/d/cat" yields
     * "/d/cat.zip" and "/d/cat/". Copy and extraction are both skipped when that file already
     * exists with a length equal to inputStream.available(), so a file of matching length is
     * neither rewritten nor unpacked again. Any exception, including one from extractZip, is
     * logged here and not rethrown. Both streams are closed in finally.
     */
    public void copyRawResourceToFile(int rawId, String identify) {
        String path = identify + ".zip";
        TrtcLog.debug(TAG, "copyFileFromRawToOthers rawId: " + rawId + ", path: " + path);

        File newFile = new File(path);
        InputStream inputStream = context.getResources().openRawResource(rawId);
        FileOutputStream fileOutputStream = null;

        try {
            if (!newFile.exists() || newFile.length() != inputStream.available()) {
                fileOutputStream = new FileOutputStream(path);
                byte[] buffer = new byte[1024];
                int byteRead;
                while ((byteRead = inputStream.read(buffer)) > 0) {
                    fileOutputStream.write(buffer, 0, byteRead);
                }
                TrtcLog.info(TAG, "copyFileFromRawToOthers succeed path: " + path);
                extractZip(path);
            }
        } catch (Exception e) {
            e.printStackTrace();
            TrtcLog.error(TAG, "copyFileFromRawToOthers Exception " + e);
        } finally {
            try {
                inputStream.close();
                if (fileOutputStream != null) {
                    fileOutputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                TrtcLog.error(TAG, "copyFileFromRawToOthers Exception " + e);
            }
        }
    }

    public int getSelectedItemPost() {
        return preferences.getInt(POST_KEY, 0);
    }

    /**
     * A null name resets the selection. A name whose model path the engine does not report through
     * hasModel returns early, leaving the stored position and the engine settings unchanged. Only
     * after that check is the position saved. Then the face point display, contents id and a
     * logging-only listener are set before the manager is started with the engine.
     */
    public void setArContents(String selectedModelName, boolean showFaceDetectionPoint, int selectedItemPost) {
        if (selectedModelName == null) {
            resetSelectedItem();
            return;
        }

        String modelPath = contentsDir + selectedModelName;
        ArEngine arEngine = arManager.getEngine();
        if (!arEngine.hasModel(modelPath))
            return;

        preferences.edit().putInt(POST_KEY, selectedItemPost).apply();

        arEngine.setEnabled(showFaceDetectionPoint);
        arEngine.setContentsId(selectedModelName);
        arEngine.setListener(new ArEngine.ArEngineListener() {

            @Override
            public void onStateChanged(@NonNull ArEngine.FaceState state) {
                TrtcLog.info(TAG, "onFaceDetectionStateChanged - state= " + state);
            }

            @Override
            public void onStatusChanged(@NonNull ArEngine.TaskStatus status, int progress) {
                TrtcLog.info(TAG, "onLoadingStateChanged state " + status + " / " + progress);
            }

            @Override
            public void onMouthEvent(@NonNull  ArEngine.MouthEvent event) {
                TrtcLog.info(TAG, "onFaceEventStateChanged state " + event);
            }
        });

        arManager.start(arEngine, new ResultListener() {
            @Override
            public void onResult(@NonNull ResultListener.ResultCode resultCode) {
                TrtcLog.info(TAG, "setArContents onResult " + resultCode);
            }
        });
    }
}
