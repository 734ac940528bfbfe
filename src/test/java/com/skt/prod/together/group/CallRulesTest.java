/*
 * Checks three rules under Robolectric. PresentCallTask counts a push only when it is addressed to
 * the signed-in user and its ticket, or its non-empty alternate key, has not been seen before.
 * GroupSessionPresenter's chat list keeps only the newest 100 messages, and each message stays
 * linked to the one before it. startCall refuses to start a call when there is no active network.
 * The tests share the process-wide GroupSessionHandler and AuthManager singletons.
 */
package com.skt.prod.together.group;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.skt.prod.together.chat.ChatMessage;
import com.skt.prod.together.service.AuthManager;

import java.util.ArrayList;
import java.util.List;

import android.app.Activity;
import android.net.ConnectivityManager;

import com.skt.prod.together.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.RuntimeEnvironment;

import stub.server.ApiServer;

/**
 * Rules beneath the call jobs: which incoming-call pushes PresentCallTask lets through, and the
 * 100-message chat history.
 */
@RunWith(RobolectricTestRunner.class)
public class CallRulesTest {
    static {
        // Set in a static block, so the property is in place before the runner builds the test
        // instance or runs any test method.
        System.setProperty("together.local", "127.0.0.1");
    }

    /**
     * Every push goes to the singleton handler and differs only in callee, ticket and alternate
     * key. All other arguments are fixed, so two pushes with the same ticket or key look like the
     * same push to the task.
     */
    private static PresentCallTask push(String callee, String ticket, String key) {
        return new PresentCallTask(GroupSessionHandler.getInstance(), callee, ticket, key, "room-1", true,
                "caller-1", "Caller", "", new ArrayList<String>(), false, 2, "", "", "01000000000");
    }

    @Test
    public void pushesForOthersAndSeenTicketsAreDropped() {
        ApiServer.start();
        List<String> busy = new ArrayList<>();
        // The listener records one user id per counted push, so the list's size is the count the
        // assertions check.
        GroupSessionHandler.getInstance().setBusyCallListener((name, userId) -> busy.add(userId));
        // Pushes addressed to this id pass the callee check. Any other id is dropped before
        // anything is recorded.
        String me = AuthManager.getInstance().getUserId();

        push("someone-else", "T1", null).run();
        assertTrue(busy.isEmpty());

        // A reserved outgoing call turns the push into a missed call, reported to the busy
        // listener; the ticket is remembered.
        push(me, "T1", null).run();
        // The first T1 push for this user is counted, so the list goes from 0 to 1.
        assertEquals(1, busy.size());
        push(me, "T1", null).run();
        // The same ticket again is treated as already seen, and the count stays at 1.
        assertEquals(1, busy.size());

        // A non-empty alternate key is what is remembered, whatever the ticket.
        push(me, "T2", "K").run();
        // T3 is a new ticket, but it shares key K with T2, so it is a repeat: T2 raises the count
        // to 2 and T3 leaves it there.
        push(me, "T3", "K").run();
        assertEquals(2, busy.size());
    }

    @Test
    public void chatHistoryKeepsTheLastHundredMessagesLinked() {
        // Built on the application context with no activity, so only the list logic runs.
        GroupSessionPresenter presenter = new GroupSessionPresenter(RuntimeEnvironment.getApplication());
        // Ids and texts run from 1 to 101, one message more than the cap.
        for (int i = 1; i <= 101; i++) {
            presenter.addChatMessageToList(new ChatMessage(i, 0, "m" + i));
        }
        List<ChatMessage> history = presenter.getChatMessages();
        // Trace: after 101 additions the oldest message, m1, is dropped. Index 0 holds m2 and
        // index 99 holds m101.
        assertEquals(100, history.size());
        assertEquals("m2", history.get(0).getText());
        assertEquals("m101", history.get(99).getText());
        // Each kept message's previous link points to the same object as the entry before it in
        // the list; this checks the last pair.
        assertSame(history.get(98), history.get(99).getPrevious());
    }

    @Test
    public void aCallStartedWithoutNetworkIsRefusedWithTheAppsMessage() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A null active network info is how Robolectric's connectivity shadow reports no network
        // to startCall.
        shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);

        // An empty member list, 0 and null are enough here, because the network check decides the
        // result.
        assertEquals(GroupSessionActivity.StartResult.NETWORK_FAILED,
                GroupSessionActivity.startCall(activity, new ArrayList<String>(), 0, null));
        assertEquals(activity.getString(R.string.group_call_network_error), ShadowToast.getTextOfLatestToast());
        // A refused start must launch no screen at all.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
