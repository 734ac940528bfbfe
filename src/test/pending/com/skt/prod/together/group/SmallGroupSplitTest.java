package com.skt.prod.together.group;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.skt.prod.together.group.smallgroup.SmallGroupDataManager;
import com.skt.trtc.session.GroupSession;
import com.skt.trtc.session.Participant;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Random small-group splitting: every unassigned member lands in exactly one group and group
 * sizes differ by at most one; no split without a session or with no groups. Pending until
 * SmallGroupDataManager is in the build.
 */
@RunWith(RobolectricTestRunner.class)
public class SmallGroupSplitTest {

    private static <T> T proxy(Class<T> type, String userId) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (p, m, a) -> {
            switch (m.getName()) {
                case "getUserId": return userId;
                case "getDisplayName": return "name " + userId;
                case "hashCode": return System.identityHashCode(p);
                case "equals": return p == a[0];
                default: return m.getReturnType() == boolean.class ? false : null;
            }
        }));
    }

    @Test
    public void membersAreSpreadEvenlyOverTheGroups() throws Exception {
        SmallGroupDataManager manager = new SmallGroupDataManager();
        assertFalse(manager.makeRandomSubGroups());

        Field session = SmallGroupDataManager.class.getDeclaredField("groupSession");
        session.setAccessible(true);
        session.set(manager, proxy(GroupSession.class, "host"));
        for (int i = 1; i <= 7; i++) {
            assertTrue(manager.addMember(proxy(Participant.class, "user" + i)));
        }
        assertFalse(manager.makeRandomSubGroups());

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
        assertTrue(java.util.Collections.max(sizes) - java.util.Collections.min(sizes) <= 1);
        assertTrue(manager.getUnassignedMembers().isEmpty());
    }
}
