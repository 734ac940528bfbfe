/*
 * Drives the whiteboard under Robolectric. A SharingViewPager is measured and laid out at 720 by
 * 1280, WhiteBoardPresenter is started on it, and synthetic touch events go to the first
 * PaintView. Listeners record the type names that become ready and the history sizes. The tests
 * check undo and redo on the page and through PaintControlView's buttons, found by content
 * description. One test checks that a page chosen before any layout stays current.
 */
package com.skt.prod.together.screensharing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.skt.prod.together.screensharing.whiteboard.WhiteBoardPresenter;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * A plain Application, so the app's own application class is not started for these view tests.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class WhiteboardDrawingTest {

    @Test
    public void drawOnWhiteboardThenUndoAndRedo() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SharingViewPager pager = new SharingViewPager(activity, null);
        activity.setContentView(pager);
        // The pager gets its size before the presenter starts.
        pager.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        pager.layout(0, 0, 720, 1280);

        final List<String> ready = new ArrayList<>();
        final List<Integer> history = new ArrayList<>();
        pager.setOnReadyListener((paintView, typeName) -> ready.add(typeName));
        pager.setOnDataChangeListener((x, historySize) -> history.add(historySize));

        WhiteBoardPresenter whiteboard = new WhiteBoardPresenter(activity, pager);
        assertTrue(whiteboard.start());
        // A second pass lays out what the presenter added. The ready name and the first page are
        // read only after it.
        pager.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        pager.layout(0, 0, 720, 1280);

        assertEquals("WhiteBoard", ready.get(0));
        PaintView page = ((SharingAdapter) pager.getAdapter()).getPaintView(0);
        assertNotNull(page);
        page.setEnable(true);
        page.setCurrentPainterType(1);

        long t = SystemClock.uptimeMillis();
        // Down, move and up make one stroke from (100,100) to (220,260), leaving a history of one
        // entry.
        page.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        page.onTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 160, 180, 0));
        page.onTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 220, 260, 0));

        assertEquals(Integer.valueOf(1), history.get(history.size() - 1));
        assertTrue(page.canUndo());
        assertFalse(page.canRedo());
        // Undo moves the stroke to the redo side. Redo brings it back, and the last history size
        // reported is again 1.
        page.undo();
        assertFalse(page.canUndo());
        assertTrue(page.canRedo());
        page.redo();
        assertTrue(page.canUndo());
        assertEquals(Integer.valueOf(1), history.get(history.size() - 1));
    }

    @Test
    public void theToolWordedUndoTakesTheStrokeBack() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout screen = new FrameLayout(activity);
        SharingViewPager pager = new SharingViewPager(activity, null);
        PaintControlView tools = new PaintControlView(activity, null);
        screen.addView(pager);
        screen.addView(tools);
        activity.setContentView(screen);
        tools.setSharingViewPager(pager);
        // The same measure and layout pass for the frame holding pager and tools, run before and
        // after the presenter starts.
        Runnable layout = () -> {
            screen.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
            screen.layout(0, 0, 720, 1280);
        };
        layout.run();
        assertTrue(new WhiteBoardPresenter(activity, pager).start());
        layout.run();
        PaintView page = ((SharingAdapter) pager.getAdapter()).getPaintView(0);
        long t = SystemClock.uptimeMillis();
        page.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        // A stroke of only down and up still leaves one step to undo.
        page.onTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 220, 260, 0));
        View undo = worded(tools, "Undo");
        View redo = worded(tools, "Redo");
        // After one stroke, Undo is shown and enabled while Redo is not. Undo's click takes the
        // stroke back and enables Redo.
        assertTrue(undo.isShown() && undo.isEnabled());
        assertFalse(redo.isEnabled());

        undo.performClick();

        assertFalse(page.canUndo());
        assertTrue(redo.isEnabled());
    }

    @Test
    public void aPageChosenBeforeTheFirstReadStaysCurrent() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SharingViewPager pager = new SharingViewPager(activity, null);
        // An adapter of three pages on a pager that is never measured or laid out.
        pager.setAdapter(new SharingAdapter(activity, null, 3));

        pager.setCurrentItem(2);

        assertEquals(2, pager.getCurrentItem());
    }

    /**
     * Finds the tool by its content description and fails unless exactly one view matches.
     */
    private static View worded(View tools, String word) {
        ArrayList<View> found = new ArrayList<>();
        tools.findViewsWithText(found, word, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        assertEquals(1, found.size());
        return found.get(0);
    }
}
