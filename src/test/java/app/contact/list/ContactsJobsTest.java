package app.contact.list;

import android.Manifest;
import android.app.Application;
import android.os.Looper;
import android.provider.CallLog;
import android.widget.EditText;

import com.skt.prod.together.R;
import com.skt.prod.together.contact.provider.ContactDbManager;
import com.skt.prod.together.contact.provider.SeoroContactDB;
import com.skt.prod.together.contact.provider.data.ContactEntry;
import com.skt.prod.together.contact.provider.data.FavoriteData;
import com.skt.prod.together.contact.provider.data.HistoryData;
import com.skt.prod.together.service.AccessTokenManager;
import com.skt.prod.together.service.ApiManager;
import com.skt.prod.together.service.AuthManager;
import com.skt.prod.together.service.ContactManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import app.addfriend.AddFriendFragment;
import app.calllog.CallLogUtil;
import app.calllog.OpenCommunicationPlatformUtil;
import app.contact.chosung.model.ChosungMatch;
import app.favorite.FavoriteContactPresenter;
import app.contact.sync.FavoriteGroupEditor;
import app.contactselect.ContactSelectPresenterImpl;
import app.meldanix.LinkJoinTest;
import stub.phone.ContactsCommands;
import stub.server.ApiServer;

import static org.junit.Assert.assertEquals;
import static com.skt.prod.together.service.ServiceJobsTest.await;
import static com.skt.prod.together.service.ServiceJobsTest.signIn;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The contacts jobs after sign-in: the phone book is read and its members become friends (a
 * corporate member goes to the corporate section), a favourite group is saved (and an empty or
 * repeated name refused), and a finished call lands in the history and the system call log.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactsJobsTest {
    static {
        System.setProperty("together.local", "127.0.0.1");
    }

    private final Map<String, Consumer<String[]>> phone = new HashMap<>();

    @Before
    public void phoneAndServer() {
        ApiServer.start();
        ApiServer.reset();
        // The app built its API proxy at start-up, before this class set together.local.
        ReflectionHelpers.setField(ApiManager.getInstance(), "apiService", null);
        ContactsCommands.register(phone);
        // The app asked the dialer at start-up, before the phone's providers were in place.
        ReflectionHelpers.setStaticField(OpenCommunicationPlatformUtil.class, "supported", null);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CALL_LOG);
    }


    static void signInAndSync(String mdn) {
        long settle = System.currentTimeMillis() + 1000;
        await(() -> System.currentTimeMillis() > settle); // the app's own start-up requests
        ContactDbManager.getInstance().reset(); // an earlier test's call screen may have synced this process's contacts
        signIn(mdn);
        ContactDbManager.getInstance().startSync();
        await(() -> SeoroContactDB.getInstance().getSyncState() == SeoroContactDB.SyncState.ALL_DONE
                && ContactDbManager.getInstance().isInitialized());
    }

    private static List<String> userIds(List<ChosungMatch> matches) {
        List<String> ids = new ArrayList<>();
        for (ChosungMatch m : matches) ids.add(((ContactEntry) m.getItem()).uniqueKey);
        return ids;
    }

    /**
     * One flow, since the contacts database and its caches live for the whole process: the
     * friends tab, then a favourite group, then the history of a finished call.
     */
    @Test
    public void contactsJobsAfterSignIn() {
        phone.get("contact").accept(new String[] {"contact", "윤우진", "010-3000-0011"}); // a corporate member
        signInAndSync("01020000004");
        friendsTabListsThePhoneBookMembersAsFriends();
        favouriteGroupIsSavedAndBadNamesAreRefused();
        finishedCallIsKeptInHistoryAndTheCallLog();
        contactPickerChecksAndUnchecksFriends();
    }

    /** A friend removed from the invite strip unchecks a checked favourite group that holds it, with its other members. */
    @Test
    public void removingAGroupMemberFromTheStripUnchecksTheWholeGroup() {
        signInAndSync("01020000004");
        FavoriteData group = FavoriteData.create();
        group.contacts.add((ContactEntry) ContactDbManager.getInstance().getContacts().get(0).getItem());
        group.contacts.add((ContactEntry) ContactDbManager.getInstance().getContacts().get(1).getItem());
        FriendFragmentPresenter presenter = new FriendFragmentPresenter(FriendFragmentPresenter.Mode.INVITE);
        presenter.setChecked(group, true);
        assertEquals(2, presenter.getSelectedFriends().size());

        presenter.onFriendRemoved(group.contacts.get(0));
        assertTrue(presenter.getSelectedContacts().isEmpty());
        assertTrue(presenter.getSelectedFriends().isEmpty());
        presenter.unregisterListeners();
    }

    /** A friend lookup that fails after the Add friend screen was left is dropped without a crash. */
    @Test
    public void failedLookupAfterLeavingAddFriendIsDropped() {
        long started = System.currentTimeMillis() + 1000;
        await(() -> System.currentTimeMillis() > started); // the app's own start-up requests
        signIn("01020000004");
        LinkJoinTest.Host activity = Robolectric.buildActivity(LinkJoinTest.Host.class).setup().get();
        AddFriendFragment screen = new AddFriendFragment();
        activity.add(screen);
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) screen.getView().findViewById(R.id.edittext_input_number)).setText("01020000005");
        ApiServer.reset(); // the server forgets the session, so the lookup fails
        screen.onRightClick(null);
        screen.notifyActivity(); // Back while the lookup is pending
        long settle = System.currentTimeMillis() + 2000;
        await(() -> System.currentTimeMillis() > settle);
        assertTrue(activity.getSupportFragmentManager().getFragments().stream().noneMatch(f -> f == screen));
    }

    /** The picker of the favourite and invite screens: a tap on a row checks it, a removal from the strip unchecks it. */
    private void contactPickerChecksAndUnchecksFriends() {
        ContactSelectPresenterImpl picker = new ContactSelectPresenterImpl();
        AtomicReference<Integer> count = new AtomicReference<>();
        picker.setCountListener((size, list) -> count.set(size));
        picker.setSelectedNumbers(new ArrayList<>());
        picker.attachAndLoad(list -> { });
        assertEquals(0, (int) count.get());
        ContactEntry friend = (ContactEntry) ContactDbManager.getInstance().getContacts().get(0).getItem();
        ContactEntry row = SeoroContactDB.getInstance().getServiceContacts().stream()
                .filter(c -> c.uniqueKey.equals(friend.uniqueKey)).findFirst().get();
        picker.select(row);
        assertEquals(1, (int) count.get());
        assertTrue(picker.isSelectable(row));
        picker.deselect(row);
        assertEquals(0, (int) count.get());
    }

    private void friendsTabListsThePhoneBookMembersAsFriends() {
        List<String> friends = userIds(ContactDbManager.getInstance().getContacts());
        assertEquals(3, friends.size());
        assertTrue(friends.toString(), friends.containsAll(Arrays.asList("100000001", "100000002", "100000003")));
        await(() -> !ContactDbManager.getInstance().getSpecialContacts().isEmpty());
        assertEquals(Arrays.asList("100000011"), userIds(ContactDbManager.getInstance().getSpecialContacts()));

        AtomicReference<List<?>> onServer = new AtomicReference<>();
        ContactManager.getInstance().getFavoriteFriends((ok, list) -> onServer.set(list));
        await(() -> onServer.get() != null);
        assertEquals(4, onServer.get().size()); // the corporate member too
    }

    private void favouriteGroupIsSavedAndBadNamesAreRefused() {
        ContactEntry member = (ContactEntry) ContactDbManager.getInstance().getContacts().get(0).getItem();

        AtomicReference<Integer> result = new AtomicReference<>();
        FavoriteGroupEditor.SaveListener listener = new FavoriteGroupEditor.SaveListener() {
            @Override
            public void onSuccess(com.skt.prod.together.contact.provider.data.FavoriteData data) {
                result.set(0);
            }

            @Override
            public void onFailure(int error, String message) {
                result.set(error);
            }
        };
        FavoriteContactPresenter create = new FavoriteContactPresenter();
        create.loadContacts(-2, d -> { });
        create.onResult(new ArrayList<>(Arrays.asList(member)));
        create.setGroupName(" ");
        create.saveGroup(listener);
        await(() -> result.get() != null);
        assertEquals(1001, (int) result.get());

        result.set(null);
        create.setGroupName("가족");
        create.saveGroup(listener);
        await(() -> result.get() != null);
        assertEquals(0, (int) result.get());
        AtomicReference<List<String>> groups = new AtomicReference<>();
        ContactManager.getInstance().getFavoriteGroupNames((ok, list) -> groups.set(list));
        await(() -> groups.get() != null);
        assertEquals(Arrays.asList("가족"), groups.get());

        // The saved groups reach the list through an observer that runs while the app is in the
        // foreground.
        ((androidx.lifecycle.LifecycleRegistry) androidx.lifecycle.ProcessLifecycleOwner.get().getLifecycle())
                .setCurrentState(androidx.lifecycle.Lifecycle.State.RESUMED);
        await(() -> ContactDbManager.getInstance().getFavoriteContacts().size() == 1);
        FavoriteContactPresenter again = new FavoriteContactPresenter();
        again.loadContacts(-2, d -> { });
        again.onResult(new ArrayList<>(Arrays.asList(member)));
        again.setGroupName("가족");
        result.set(null);
        again.saveGroup(listener);
        await(() -> result.get() != null);
        assertEquals(1000, (int) result.get());
    }

    private void finishedCallIsKeptInHistoryAndTheCallLog() {
        ArrayList<String> participants = new ArrayList<>(Arrays.asList("100000001", "100000002"));
        long start = System.currentTimeMillis() - 60_000;
        HistoryData record = ContactDbManager.getInstance().makeHistoryData("room-1", 1, participants, start,
                start + 60_000, 0, -1, "ticket-1", null);
        HistoryData stored = SeoroContactDB.getInstance().getHistoryData(record.recordId);
        assertEquals("room-1", stored.direction);
        assertEquals(participants, stored.numbers);

        ContactDbManager.getInstance().deleteHistories(new ArrayList<>(Arrays.asList(stored)));
        await(() -> SeoroContactDB.getInstance().getHistoryData(record.recordId) == null);

        CallLogUtil.addCallLog(RuntimeEnvironment.getApplication(), "call-1", participants, 60_000, 1, start);
        assertTrue(shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).getInsertStatements().stream()
                .anyMatch(s -> s.getUri().toString().startsWith(CallLog.Calls.CONTENT_URI.toString())
                        && s.getContentValues().getAsLong(CallLog.Calls.DURATION) == 60));
    }
}
