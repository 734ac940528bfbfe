/*
 * Tests how SmallGroupDataManager splits members into small groups, using interface proxies in
 * place of the session and the participants, then a real session from the engine's factory against
 * the signal-server stub. The first two tests put a host session into the manager's private field
 * by reflection, add members, raise the group count and check the groups that makeRandomSubGroups
 * builds. The third wraps the active session in a recording proxy so the order of the start
 * presenter's session calls can be checked, then merges the groups and waits until the main room
 * is back. The last test drives the rename dialog's text field and save button.
 */
package com.skt.prod.together.group;

import static com.skt.prod.together.service.ServiceJobsTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;
import android.widget.TextView;

import com.skt.prod.together.R;
import com.skt.prod.together.group.smallgroup.ChangeGroupNameDialog;
import com.skt.prod.together.group.smallgroup.SmallGroupDataManager;
import com.skt.prod.together.group.smallgroup.SmallGroupStartPresenter;
import com.skt.trtc.EngineFactory;
import com.skt.trtc.session.GroupSession;
import com.skt.trtc.session.Participant;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stub.phone.SignalServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Random small-group splitting: every unassigned member lands in exactly one group and group
 * sizes differ by at most one; no split without a session or with no groups. Starting the split
 * from the start screen's presenter leaves the main room first; everyone comes back to one room.
 * A group's rename dialog opens and takes the new name.
 */
@RunWith(RobolectricTestRunner.class)
public class SmallGroupSplitTest {

    private static <T> T proxy(Class<T> type, String userId) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (p, m, a) -> {
            switch (m.getName()) {
                case "getUserId": return userId;
                case "getDisplayName": return "name " + userId;
                // Identity hashing, and equality by reference on the next line, let the proxies
                // sit in sets and maps. Calling p.hashCode() here instead would re-enter this
                // handler without end.
                case "hashCode": return System.identityHashCode(p);
                case "equals": return p == a[0];
                default: return m.getReturnType() == boolean.class ? false : null;
            }
        }));
    }

    @Test
    public void membersAreSpreadEvenlyOverTheGroups() throws Exception {
        SmallGroupDataManager manager = new SmallGroupDataManager();
        // A fresh manager has no session, so the split is refused.
        assertFalse(manager.makeRandomSubGroups());

        Field session = SmallGroupDataManager.class.getDeclaredField("groupSession");
        session.setAccessible(true);
        // groupSession is private and nothing here sets it, so reflection puts the host proxy in
        // before members can be added.
        session.set(manager, proxy(GroupSession.class, "host"));
        for (int i = 1; i <= 7; i++) {
            assertTrue(manager.addMember(proxy(Participant.class, "user" + i)));
        }
        // Members but no groups yet: the split still fails.
        assertFalse(manager.makeRandomSubGroups());

        // Each call adds one group, so three calls give the three groups asserted below.
        manager.increaseGroupSize();
        manager.increaseGroupSize();
        manager.increaseGroupSize();
        assertTrue(manager.makeRandomSubGroups());

        List<Integer> sizes = new ArrayList<>();
        int total = 0;
        for (SmallGroupDataManager.SubGroup group : manager.getSubGroups()) {
            sizes.add(group.members.size());
            total += group.members.size();
        }
        assertEquals(3, sizes.size());
        assertEquals(7, total);
        // Seven members over three groups can only be 3, 2 and 2 in some order, so the largest and
        // smallest groups differ by exactly one.
        assertTrue(java.util.Collections.max(sizes) - java.util.Collections.min(sizes) <= 1);
        assertTrue(manager.getUnassignedMembers().isEmpty());
    }

    @Test
    public void shufflingAgainKeepsEveryMember() throws Exception {
        SmallGroupDataManager manager = new SmallGroupDataManager();
        Field session = SmallGroupDataManager.class.getDeclaredField("groupSession");
        session.setAccessible(true);
        session.set(manager, proxy(GroupSession.class, "host"));
        for (int i = 1; i <= 5; i++) {
            manager.addMember(proxy(Participant.class, "user" + i));
        }
        manager.increaseGroupSize();
        manager.increaseGroupSize();
        assertTrue(manager.makeRandomSubGroups());

        // A second split reshuffles the same five members over the two groups. The total must
        // still be 5, so a member is neither lost nor counted twice.
        assertTrue(manager.makeRandomSubGroups());

        int total = 0;
        for (SmallGroupDataManager.SubGroup group : manager.getSubGroups()) {
            total += group.members.size();
        }
        assertEquals(5, total);
    }

    @Test
    public void startingSmallGroupsLeavesTheMainRoomFirstAndEveryoneComesBack() {
        // A call from "me" to two others, so the await waits for three group members. The room id
        // then comes from the signal-server stub and must match the session's main room.
        GroupSession session = EngineFactory.getInstance().getGroupSessionFactory().setupCall("split-1", "me",
                Arrays.asList("bob", "carol"), "cid-me", "call-1", "Family", "group", "key", true, false, true, "pcid", 0);
        await(() -> session.getSmallGroupManagerInterface().getGroupMembers().size() == 3);
        String mainRoom = SignalServer.room("split-1").roomId;
        assertEquals(mainRoom, session.getMainRoomId());
        List<String> calls = new ArrayList<>();
        // Every call the presenter makes on the active session is recorded by name, then forwarded
        // to the real session.
        GroupSessionHandler.getInstance().activeSession = (GroupSession) Proxy.newProxyInstance(GroupSession.class.getClassLoader(),
                new Class<?>[] {GroupSession.class}, (p, m, a) -> {
                    calls.add(m.getName());
                    return m.invoke(session, a);
                });
        SmallGroupDataManager groups = SmallGroupDataManager.getInstance();
        // init on the shared manager, then two calls to increaseGroupSize, giving the two
        // subgroups awaited later.
        groups.init();
        groups.increaseGroupSize();
        groups.increaseGroupSize();
        assertTrue(groups.makeRandomSubGroups());
        // Cleared so that only the presenter's calls are compared below.
        calls.clear();
        List<Integer> results = new ArrayList<>();

        new SmallGroupStartPresenter().createSmallGroups(results::add);

        // The main room is read and left before its id is changed, and only then is the
        // small-group interface asked for.
        assertEquals(Arrays.asList("getMainRoomId", "leaveRoom", "setMainRoomId", "getSmallGroupManagerInterface"), calls);
        assertEquals("", session.getMainRoomId());
        await(() -> !results.isEmpty() && session.isSmallGroupActive() && session.getSmallGroupManagerInterface().getSubGroups().size() == 2);
        // The presenter reports 0 through its callback once the groups are active.
        assertEquals(Integer.valueOf(0), results.get(0));
        // The stub records a subgroup id for each invited member while the split lasts.
        assertNotNull(SignalServer.room("split-1").member("bob").subGroupId);
        assertNotNull(SignalServer.room("split-1").member("carol").subGroupId);

        // Merging with an empty id ends the split. The await then waits until no subgroup is
        // active and the main room id is the one read before.
        session.getSmallGroupManagerInterface().mergeSubGroups("");

        await(() -> !session.isSmallGroupActive() && mainRoom.equals(session.getMainRoomId()));
        assertNull(SignalServer.room("split-1").member("bob").subGroupId);
        assertNull(SignalServer.room("split-1").member("carol").subGroupId);
        // Clears the shared manager, the handler's active session and the call, then waits for the
        // release, so no state reaches other tests.
        groups.release();
        GroupSessionHandler.getInstance().activeSession = null;
        session.release(GroupSession.CallEndReason.NORMAL_CALL_CLEARING, false);
        await(session::isReleased);
    }

    /** A group's menu, Rename group: the dialog opens with its title and buttons, Save takes a new name. */
    @Test
    public void aGroupIsRenamed() {
        // A bare SubGroup with a name is enough for the dialog. The dialog is shown on a plain
        // activity that Robolectric creates.
        SmallGroupDataManager.SubGroup group = new SmallGroupDataManager.SubGroup();
        group.name = "Group1";
        ChangeGroupNameDialog dialog = new ChangeGroupNameDialog(Robolectric.buildActivity(Activity.class).setup().get());
        dialog.setTitleRes(R.string.grouping_rename_groupname_text);
        dialog.appendSubGroupName(group);
        dialog.addButtonByResId(R.string.cancel, null);
        TextView save = dialog.addButtonByResId(R.string.common_dialog_save, null);
        dialog.show();
        EditText name = ShadowDialog.getLatestDialog().findViewById(R.id.et_group_name);
        // A one-letter name leaves Save disabled. A longer name enables it, and getGroupName
        // returns the field's text.
        name.setText("R");
        assertFalse(save.isEnabled());
        name.setText("Readers");
        assertTrue(save.isEnabled());
        assertEquals("Readers", dialog.getGroupName());
    }
}
