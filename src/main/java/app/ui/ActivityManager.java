package app.ui;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * The SDK's open screens, oldest first. BaseActivity adds each screen on create and removes it on
 * destroy; a screen started with "extra.ignore.finish.all" is not closed by finishAll.
 */
public class ActivityManager {
    private static final List<BaseActivity> activities = new ArrayList<>();

    static void add(BaseActivity activity) {
        activities.add(activity);
    }

    static void remove(BaseActivity activity) {
        activities.remove(activity);
    }

    public static void finishAll() {
        for (BaseActivity activity : new ArrayList<>(activities)) {
            if (!activity.ignoreFinishAll) {
                activity.finish();
            }
        }
    }

    /**
     * Returns the newest open screen, or null when none is open.
     */
    public static AppCompatActivity getTopActivity() {
        return activities.isEmpty() ? null : activities.get(activities.size() - 1);
    }
}
