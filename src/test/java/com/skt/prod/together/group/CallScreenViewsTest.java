package com.skt.prod.together.group;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.skt.prod.together.R;
import com.skt.prod.together.activity.view.ListDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Views of the call screen as the code sets them: the share menu's title, and the chat, where the
 * code turns voice input off.
 */
@RunWith(RobolectricTestRunner.class)
public class CallScreenViewsTest {
    static {
        System.setProperty("together.local", "127.0.0.1");
    }

    @Test
    public void shareMenuShowsTheTitleItIsGiven() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ListDialog menu = new ListDialog(activity);
        menu.setTitle(R.string.group_call_share_menu_title);
        menu.show();

        TextView title = menu.findViewById(R.id.title_text);
        assertTrue(title.isShown());
        assertEquals(activity.getString(R.string.group_call_share_menu_title), title.getText().toString());
    }

    @Test
    public void chatShowsNoVoiceButtonWhereVoiceIsOff() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.setContentView(R.layout.group_call_chat_fragment);

        assertTrue(activity.findViewById(R.id.chat_msg_input_textfield).isShown());
        assertFalse(activity.findViewById(R.id.imageViewBtnToggleKeyboard).isShown());
        View voiceButton = activity.findViewById(R.id.imageViewBtnStartVoiceRecognition);
        assertFalse(voiceButton.isShown());
    }
}
