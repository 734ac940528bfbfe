/*
 * Builds single call-screen views outside any call under Robolectric and checks what each one
 * shows. The share menu dialog's title is checked, and so is a BaseFragment whose right header
 * image is set in initViews. The chat layout's input and voice buttons and a participant count
 * view made before a call are checked too. Every layout in R.layout that can be inflated is walked
 * to make sure that no TextView's text equals its own id written out as words.
 */
package com.skt.prod.together.group;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.skt.prod.together.R;
import com.skt.prod.together.activity.view.BaseFragment;
import com.skt.prod.together.activity.view.ListDialog;
import com.skt.prod.together.group.view.LayoutParticipantCount;

import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Views of the call screen as the code sets them: the share menu's title, the chat, where the
 * code turns voice input off, and no layout's view showing its own id as its text.
 */
@RunWith(RobolectricTestRunner.class)
public class CallScreenViewsTest {
    static {
        // Set in a static block before any test runs.
        System.setProperty("together.local", "127.0.0.1");
    }

    @Test
    public void shareMenuShowsTheTitleItIsGiven() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ListDialog menu = new ListDialog(activity);
        // The title is set before show, so the check covers a title given ahead of display.
        menu.setTitle(R.string.group_call_share_menu_title);
        menu.show();

        TextView title = menu.findViewById(R.id.title_text);
        assertTrue(title.isShown());
        // The shown title must equal the string resource's text.
        assertEquals(activity.getString(R.string.group_call_share_menu_title), title.getText().toString());
    }

    /** A screen that sets its right image while its header is set up, as the small group screens' header does later. */
    public static class ImageHeaderScreen extends BaseFragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            super.onCreateView(inflater, container, savedInstanceState);
            setContentViewView(null);
            // Returns the rootView that the base class set up, so the header built there is what
            // the activity shows.
            return rootView;
        }

        @Override
        public void initViews() {
            setRightImage(R.drawable.btn_titlebar_right_more_selector);
        }
    }

    @Test
    public void rightImageSetInInitViewsIsShown() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        ImageHeaderScreen screen = new ImageHeaderScreen();
        // commitNow builds the fragment's view right away, so the assertion can find the button.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, screen).commitNow();

        assertTrue(screen.findViewById(R.id.btn_image_right).isShown());
    }

    @Test
    public void chatShowsNoVoiceButtonWhereVoiceIsOff() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The layout is set directly on a plain activity, so no chat fragment code changes what
        // the layout itself shows.
        activity.setContentView(R.layout.group_call_chat_fragment);

        assertTrue(activity.findViewById(R.id.chat_msg_input_textfield).isShown());
        assertFalse(activity.findViewById(R.id.imageViewBtnToggleKeyboard).isShown());
        View voiceButton = activity.findViewById(R.id.imageViewBtnStartVoiceRecognition);
        // The voice button must not be shown here.
        assertFalse(voiceButton.isShown());
    }

    @Test
    public void memberCountMadeBeforeACallShowsItsCount() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LayoutParticipantCount count = (LayoutParticipantCount) LayoutInflater.from(activity)
                .inflate(R.layout.group_stub_viewstubparticipantcount, new FrameLayout(activity), false);

        count.setParticipantCountText("3");

        // The count text must read back exactly as it was set.
        assertEquals("3", ((TextView) count.findViewById(R.id.textViewParticipantCount)).getText().toString());
    }

    @Test
    public void noViewShowsItsIdAsText() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        int checked = 0;
        // Each public static int in R.layout is a layout id, read with getInt(null).
        for (java.lang.reflect.Field f : R.layout.class.getFields()) {
            View root;
            try {
                root = LayoutInflater.from(activity).inflate(f.getInt(null), new FrameLayout(activity), false);
            } catch (RuntimeException e) {
                continue; // a view that needs its screen's code to be made
            }
            // Only layouts that inflated are counted.
            checked++;
            assertIdNotShown(f.getName(), root);
        }
        // More than 100 layouts must have inflated, so that skipped layouts cannot leave the check
        // nearly empty.
        assertTrue(checked > 100);
    }

    private static void assertIdNotShown(String layout, View v) {
        // Only TextViews that carry an id are compared.
        if (v instanceof TextView && v.getId() != View.NO_ID) {
            // the id in words, e.g. "btn right setting", "text View Time"
            String id = v.getResources().getResourceEntryName(v.getId()).replace('_', ' ').replaceAll("(?<=[a-z])(?=[A-Z])", " ");
            // A failure message names the layout and the id that was shown.
            assertFalse(layout + ": " + id, ((TextView) v).getText().toString().equals(id));
        }
        if (v instanceof ViewGroup) {
            // Walks each child, so nested TextViews are checked too.
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) assertIdNotShown(layout, ((ViewGroup) v).getChildAt(i));
        }
    }
}
