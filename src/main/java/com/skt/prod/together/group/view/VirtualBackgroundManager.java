/*
 * Maps a virtual background index to its raw zip resource and display name, and applies it through
 * ArContentsHelper, which reports the stored index back through getSelectedItemPost. Index 0 means
 * off. Indices 1 to 10 line up with both backgroundResIds and the name switch. Applying a
 * background copies its raw resource into the private arcontents directory before the resource's
 * entry name is passed to the helper.
 */
package com.skt.prod.together.group.view;

import android.content.Context;

import com.skt.prod.together.R;
import com.skt.prod.together.application.TRTCGroupApplication;
import com.skt.prod.together.group.ArContentsHelper;

import java.io.File;

public class VirtualBackgroundManager {
    private final ArContentsHelper arContentsHelper = new ArContentsHelper(TRTCGroupApplication.getInstance());
    /**
     * Slot 0 is a placeholder for off and is never read, because selectBackground returns early
     * for index 0.
     */
    private final int[] backgroundResIds = {0, R.raw.mobile_virtual_background_01, R.raw.mobile_virtual_background_02, R.raw.mobile_virtual_background_03, R.raw.mobile_virtual_background_04, R.raw.mobile_virtual_background_05, R.raw.mobile_virtual_background_06, R.raw.mobile_virtual_background_07, R.raw.mobile_virtual_background_08, R.raw.mobile_virtual_background_09, R.raw.mobile_virtual_background_10};

    public int getSelectedIndex() {
        return arContentsHelper.getSelectedItemPost();
    }

    /**
     * Any index outside 1 to 10, including 0, yields the none string.
     */
    public int getNameResId() {
        int idx = getSelectedIndex();
        int nameResId;
        switch (idx) {
            case 1:
                nameResId = R.string.yellow_sofa;
                break;
            case 2:
                nameResId = R.string.tropical_sea;
                break;
            case 3:
                nameResId = R.string.cloudy_day_cafe;
                break;
            case 4:
                nameResId = R.string.milky_way;
                break;
            case 5:
                nameResId = R.string.quiet_morning;
                break;
            case 6:
                nameResId = R.string.city_landscape;
                break;
            case 7:
                nameResId = R.string.lazy_afternoon;
                break;
            case 8:
                nameResId = R.string.dreaming_room;
                break;
            case 9:
                nameResId = R.string.lounge;
                break;
            case 10:
                nameResId = R.string.evening_terrace;
                break;
            default:
                nameResId = R.string.none;
                break;
        }
        return nameResId;
    }

    /**
     * Re-applies a stored non-zero choice, which copies its file again. An index of 0 is left as
     * it is.
     */
    public void restoreSelection() {
        int prevItemIndex = arContentsHelper.getSelectedItemPost();
        if (prevItemIndex > 0) {  // 0 is Off
            selectBackground(prevItemIndex);
        }
    }

    /**
     * Indices below 0 or above 10 throw from the array lookup.
     */
    public void selectBackground(int index) {
        if (index == 0) {
            arContentsHelper.setArContents(null, false, index);
            return;
        }
        Context context = TRTCGroupApplication.getInstance();
        final int resId = backgroundResIds[index];
        // The resource entry name serves as both the file name inside the directory and the name
        // passed to setArContents.
        final String arContentsZipName = context.getResources().getResourceEntryName(resId);
        String contentsBasePath = context.getDir("arcontents", Context.MODE_PRIVATE).getAbsolutePath();
        String zipPath = contentsBasePath + File.separator + arContentsZipName;
        arContentsHelper.copyRawResourceToFile(resId, zipPath);
        arContentsHelper.setArContents(arContentsZipName, false, index);
    }
}
