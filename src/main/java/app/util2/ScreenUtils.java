package app.util2;

import android.content.Context;

public class ScreenUtils {
    /**
     * A layout counts as a tablet one from a smallest width of 600 dp.
     */
    public static boolean isTabletLayout(Context context) {
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }
}
