/*
 * Loads contacts from the Android contacts provider into ContactEntry maps and reports them
 * through ContactListener, using one of four subclasses picked by createHelper from a LoadType.
 * load() hands getCursor, createContactList and loadContactList to a BackgroundRunTask as its
 * first runnable, and notifyListener followed by closeCursor as its second. The static
 * sharedContacts map is shared by every helper and holds the last known entry per contact id,
 * while each instance's contacts map collects what that run reports. The static
 * lastUpdatedTimestamp is persisted in encrypted preferences so that a diff load can ask only for
 * rows changed since then.
 */
package com.skt.prod.together.contact.provider.load;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;
import android.util.LongSparseArray;

import androidx.core.content.ContextCompat;

import com.skt.prod.together.activity.view.BackgroundRunTask;
import com.skt.prod.together.application.EncryptedPreferenceManager;
import com.skt.prod.together.application.TRTCGroupApplication;
import com.skt.prod.together.contact.provider.data.ContactEntry;
import com.skt.prod.together.utils.AndroidUtils;
import com.skt.prod.together.utils.PhoneNumberHelper;
import com.skt.trtc.TrtcLog;

import java.util.List;

/**
 * FullLoad : 연락처에서 ServiceContact Table 로의 모두 변환
 * DiffLoad : 연락처에서 ServiceContact Table 로의 변경 정보 변환
 * Delete : 연락처 데이터에는 없지만 공유 목록에 남아있는 연락처 삭제
 * Restart : SeoroContactDB 에 저장된 연락처로 공유 목록 복원
 */
public abstract class ContactHelper {

	private static final String TAG = "ContactHelper";
	/**
	 * Holds lastUpdatedTimestamp under the key "oldContactLastUpdatedTimestamp".
	 */
	protected static EncryptedPreferenceManager prefs = new EncryptedPreferenceManager(TAG);
	/**
	 * Zero means no timestamp has been stored yet, which is what hasSyncedBefore tests.
	 */
	protected static long lastUpdatedTimestamp = 0;

	protected ContentResolver resolver;
	protected Cursor cursor = null;
	protected ContactListener listener;

	/**
	 * Static, so it outlives each helper: full and diff loads write into it, the delete load
	 * removes from it, and the restart load refills it from the database.
	 */
	protected static LongSparseArray<ContactEntry> sharedContacts = new LongSparseArray<>();
	/**
	 * Per-instance result set, keyed by contact id, that notifyListener turns into the reported
	 * lists.
	 */
	protected LongSparseArray<ContactEntry> contacts = new LongSparseArray<>();

	protected ContactHelper(Context context, ContactListener listener) {
		resolver = context.getContentResolver();
		this.listener = listener;
	}

	/**
	 * Returns null when no branch matches; since all four enum values are handled, that happens
	 * only for a null type.
	 */
	public static ContactHelper createHelper(Context context, ContactListener listener, LoadType type) {

		if (type == LoadType.FULLLOAD) {
			return new FullLoadContactHelper(context, listener);
		} else if (type == LoadType.DIFFLOAD) {
			return new DiffLoadContactHelper(context, listener);
		} else if (type == LoadType.DELETELOAD) {
			return new FullDeleteLoadContactHelper(context, listener);
		} else if(type == LoadType.RESTARTDOAD){
			return new RestartLoadContactHelper(context, listener);
		} else {
			TrtcLog.debug(TAG, "not support type");
		}

		return null;
	}

	/**
	 * @return OEM 연락처에서 전화번호를 기준으로 contact 찾아서  mdn필드는 수정해서 데이터 추출
	 */
	public static ContactEntry findOemContact(Context context, String phoneNumber) {

		ContactEntry contact = null;

		// The number is normalized first so that both the four-digit suffix and the later contains
		// check work on the same form.
		phoneNumber = PhoneNumberHelper.getInstance().normalizeNumber(phoneNumber);

		// Inputs shorter than four characters after trimming return null without querying.
		if (phoneNumber.trim().length() < 4) return contact;

		// The LIKE pattern keeps only phone rows whose data1 ends in the last four digits, e.g.
		// "01012345678" gives "%5678"; the loop below then checks the full number.
		final String[] selectionArgs = {
				ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE,
				"%" + phoneNumber.substring(phoneNumber.length() - 4)
		};

		/**
		 * 연락처 상세내역
		 * contactId가 같으면 연락처는 동일인
		 *
		 ContactsContract.RawContacts  - 연락처 RAW 디테일
		 ContactsContract.Contacts - 연락처 기본 디테일
		 ContactsContract.Data - 각종정보들 table
		 ContactsContract.Phone - MDN
		 ContactsContract.Email - 가입자아이디
		 정렬과는 상관이 없고 그냥 한연락처에 속한 것들끼리 묶음
		 */
		final Cursor cursor = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI, FullLoadContactHelper.projection, "mimetype =?  AND data1 LIKE ? ", selectionArgs, "contact_id");

		// Without a cursor there is nothing to close, so the method returns null at once.
		if (cursor == null) {
			TrtcLog.debug(TAG, "getOemContact cursor is null!!");
			return null;
		}

		final int contactIdColumn = cursor.getColumnIndex(ContactsContract.Data.CONTACT_ID);
		final int nameColumn = cursor.getColumnIndex(ContactsContract.Data.DISPLAY_NAME);
		final int photoColumn = cursor.getColumnIndex(ContactsContract.Data.PHOTO_THUMBNAIL_URI);
		final int dataColumn = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);

		// On an empty cursor moveToFirst fails and isAfterLast is true, so the loop is skipped and
		// contact stays null.
		cursor.moveToFirst();

		while (!cursor.isAfterLast()) {
			String strTelNo = cursor.getString(dataColumn);

			if (strTelNo != null && !strTelNo.isEmpty()) {
				strTelNo = PhoneNumberHelper.getInstance().normalizeNumber(PhoneNumberUtils.extractNetworkPortion(strTelNo));
				TrtcLog.debug(TAG, "getOemContact Cursor Number " + strTelNo);
				TrtcLog.debug(TAG, "getOemContact Phone Number " + phoneNumber);

				// A row matches when its normalized number contains the normalized query, so a
				// stored number that has extra digits around the query still matches.
				if (strTelNo.contains(phoneNumber)) {
					long contactId = cursor.getLong(contactIdColumn);
					contact = new ContactEntry(contactId);
					// Breaking leaves the cursor on the matching row, so the reads below take that
					// row's name, thumbnail and number.
					break;
				}
			}
			cursor.moveToNext();
		}

		if (contact != null) {
			FullLoadContactHelper.readDisplayName(cursor, contact, nameColumn);
			FullLoadContactHelper.readPhoto(cursor, contact, photoColumn);
			cursor.getString(dataColumn);
			FullLoadContactHelper.readPhone(cursor, contact, dataColumn);

			contact.reset();
		}

		// The cursor is closed on both the match and no-match paths once it has been obtained.
		cursor.close();

		return contact;
	}

	public static boolean hasSyncedBefore() {
		// Reads the value from preferences again, so the result reflects what is persisted and not
		// just the value in memory.
		loadLastUpdated();
		return lastUpdatedTimestamp != 0;
	}

	protected static void loadLastUpdated() {
		lastUpdatedTimestamp = prefs.getLong("oldContactLastUpdatedTimestamp", 0);
	}

	protected static void saveLastUpdated() {
		prefs.putLong("oldContactLastUpdatedTimestamp", lastUpdatedTimestamp);
	}

	public void load() {

		// With no contact access, the subclass's notifyListener still runs through an empty
		// background step, so the listener is called with whatever the unfilled helper reports.
		if (AndroidUtils.isTablet() || !hasContactPermission()) {
			TrtcLog.debug(TAG, "테블릿은 OEM 연락처 " + getClass().getSimpleName() + " LoadContact 을 수행 하지 않습니다.");

			new BackgroundRunTask(new Runnable() {
				@Override
				public void run() {
				}
			}, new Runnable() {
				@Override
				public void run() {
					notifyListener();
				}
			}).execute();
			return;
		}

		new BackgroundRunTask(new Runnable() {
			@Override
			public void run() {
				getCursor();

				createContactList();
				loadContactList();
			}
		}, new Runnable() {
			@Override
			public void run() {
				notifyListener();
				// The cursor is closed only after notifyListener, because the subclasses' notify
				// steps run before it is released.
				closeCursor();
			}
		}).execute();
	}

	protected final boolean hasContactPermission() {
		// Checks against the application instance, not the Context given to the constructor.
		return ContextCompat.checkSelfPermission(TRTCGroupApplication.getInstance2(), Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED;
	}


	protected void closeCursor() {
		if (cursor != null) {
			// Nulling the field makes a second close call do nothing.
			cursor.close();
			cursor = null;
		}
	}

	/**
	 * Must set cursor or leave it null; the later steps check for null and skip their work.
	 */
	protected abstract void getCursor();

	protected abstract void createContactList();

	protected abstract void loadContactList();

	protected abstract void notifyListener();

	public enum LoadType {
		FULLLOAD, DIFFLOAD, DELETELOAD, RESTARTDOAD
	}

	/**
	 * Each subclass decides which list is null: full load passes only loads, delete load only
	 * deletes, restart load passes neither, and diff load passes both.
	 */
	public interface ContactListener {
		void onContactsLoaded(List<ContactEntry> load, List<ContactEntry> delete);
	}
}
