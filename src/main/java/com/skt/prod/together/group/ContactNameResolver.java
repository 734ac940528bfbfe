/*
 * Resolves a display name for a user id or Participant, returning the best name known now and,
 * through an optional listener, delivering the final name later. The local contact database is
 * consulted first, and its stored name is kept in step with any nickname offered. Only when the
 * result is still the unknown-name string, the contact is active and the user is logged in does it
 * ask ProfileManager for the name from the server. Concurrent server lookups for one user id share
 * a single request, with pendingRequests collecting every waiting listener until the callback
 * answers them all.
 */
package com.skt.prod.together.group;

import android.content.Context;
import android.text.TextUtils;

import com.skt.prod.together.R;
import com.skt.prod.together.application.TRTCGroupApplication;
import com.skt.prod.together.contact.provider.ContactDbManager;
import com.skt.prod.together.contact.provider.SeoroContactDB;
import com.skt.prod.together.contact.provider.data.ContactEntry;
import com.skt.prod.together.service.AuthManager;
import com.skt.prod.together.service.ProfileManager;
import com.skt.trtc.TrtcLog;
import com.skt.trtc.session.Participant;
import com.skt.trtc.utils.CommonUtils;
import com.skt.trtc.utils.ThreadUtils2;

import java.util.ArrayList;
import java.util.HashMap;

public class ContactNameResolver {

  /**
   * Maps a user id to the listeners waiting on its server lookup; the entry is put when a request
   * starts and removed when its callback runs. It is touched only inside runnables given to
   * ThreadUtils2.runOnMainThread and in that callback, which calls checkMainThread first.
   */
  private final HashMap<String, ArrayList<NameResultListener>> pendingRequests = new HashMap<>();

  public interface NameResultListener {
    void onResult(String displayName);
  }

  private Context getContext() {
    return TRTCGroupApplication.getInstance2();
  }

  private static class InstanceHolder {
    private static final ContactNameResolver INSTANCE = new ContactNameResolver();
  }

  public static ContactNameResolver getInstance() {
    return InstanceHolder.INSTANCE;
  }

  /**
   * Even answers that are known at once go through ThreadUtils2.runOnMainThread. A null listener
   * is skipped, so callers that only want the return value can pass null.
   */
  private void dispatchResult(final NameResultListener resultListener,
                              final String displayName) {
    if (resultListener == null) {
      return;
    }

    ThreadUtils2.runOnMainThread(new Runnable() {
      @Override
      public void run() {
        resultListener.onResult(displayName);
      }
    });
  }

  public String getDisplayName(Participant participant) {
    return resolveDisplayName(participant, null);
  }

  /**
   * A non-empty name already on the participant wins without any lookup. Otherwise that empty name
   * is passed as the nickname, so fetchName falls back to the unknown-name string. The result is
   * cached on the participant unless it is the unknown-name string, so an unresolved participant
   * is looked up again next time.
   */
  public String resolveDisplayName(Participant participant, NameResultListener resultListener) {
    final String unknownName = getContext().getString(R.string.unknown_name);

    if (participant == null) {
      dispatchResult(resultListener, unknownName);
      return unknownName;
    }

    if (!TextUtils.isEmpty(participant.getDisplayName())) {
      dispatchResult(resultListener, participant.getDisplayName());
      return participant.getDisplayName();
    }

    String displayName = fetchName(participant.getUserId(), participant.getDisplayName(), resultListener);
    if (!TextUtils.equals(displayName, unknownName)) {
      participant.setDisplayName(displayName);
    }
    return displayName;
  }

  public String getNameByUserId(String userId, final String nickname) {
    return fetchName(userId, nickname, null);
  }

  /**
   * Requires a non-empty userId, and the current user is answered with the profile's own cid. When
   * a server lookup starts, the return value is the unknown-name string and the listener later
   * gets the server result instead, so the two can differ.
   */
  public String fetchName(final String userId, final String nickName, final NameResultListener resultListener) {
    CommonUtils.assertCondition(!TextUtils.isEmpty(userId));

    if (AuthManager.isCurrentUser(userId)) {
      dispatchResult(resultListener, ProfileManager.getInstance().getCid());
      return ProfileManager.getInstance().getCid();
    }

    final String unknownName = getContext().getString(R.string.unknown_name);
    String nonNullNickname = TextUtils.isEmpty(nickName) ? unknownName : nickName;

    // Get contact
    final ContactEntry contact = ContactDbManager.getInstance().getContact(userId);
    ContactEntry serviceContact = contact;

    String displayName;

    //// Fill displayName for reply
    if (serviceContact == null) {
      // Create temporary service contact
      serviceContact = SeoroContactDB.getInstance().createUnknownServiceContact(userId, nonNullNickname, -1);

      displayName = nonNullNickname;

    } else {
      // Fill cached name
      displayName = serviceContact.getPreferredName();

      // A stored contact with no name adopts the nickname, which is also written back to the
      // database.
      if (TextUtils.isEmpty(displayName)) {
        SeoroContactDB.getInstance().changeContactCid(serviceContact, nonNullNickname);

        displayName = nonNullNickname;
      } else if (serviceContact.hasUnknownJoinStatus() || serviceContact.isBlankId()) {
        if (!TextUtils.equals(nonNullNickname, unknownName) && !TextUtils.equals(displayName, nonNullNickname)) {
          TrtcLog.info("ContactNameResolver", "Update Contact Name. userId: " + userId
              + ", from: " + displayName + ", to: " + nonNullNickname);

          SeoroContactDB.getInstance().changeContactCid(serviceContact, nonNullNickname);

          displayName = nonNullNickname;
        }
      }
    }

    if (serviceContact == null) {
      TrtcLog.error("ContactNameResolver", "serviceContact is null. userId: " + userId + ", remoteName: " + nonNullNickname);
      CommonUtils.assertCondition(false);
    }

    //// Request to server
    if (TextUtils.equals(displayName, unknownName)
        && (serviceContact != null && serviceContact.isActive())
        && AuthManager.getInstance().isLoggedIn()) {
      final ContactEntry finalServiceContact = serviceContact;

      ThreadUtils2.runOnMainThread(new Runnable() {
        @Override
        public void run() {
          // A second request for the same userId while one is in flight only joins the waiting
          // list. The server is asked once and all listeners, null ones included, are answered
          // together.
          if (pendingRequests.containsKey(userId)) {
            TrtcLog.debug("ContactNameResolver",
                "getName() already requested. userId: " + userId + ", resultListener: " + resultListener);

            pendingRequests.get(userId).add(resultListener);

          } else {
            TrtcLog.debug("ContactNameResolver",
                "getName() new request. userId: " + userId + ", resultListener: " + resultListener);

            ArrayList<NameResultListener> resultListeners = new ArrayList<>();
            resultListeners.add(resultListener);
            pendingRequests.put(userId, resultListeners);

            // Request to Server
            ProfileManager.getInstance().requestCidForUid(userId, new ProfileManager.CidInfoCallback() {
              @Override
              public void onResult(boolean succeed, String cId, String mdn, int retCode) {
                TrtcLog.debug("ContactNameResolver",
                    "getName() GetProfileForUId result. succeed: " + succeed
                        + ", cId: " + cId + ", mdn: " + mdn + ", retCode: " + retCode);

                ThreadUtils2.checkMainThread();

                // Parse result
                ArrayList<NameResultListener> resultListeners = pendingRequests.remove(userId);

                // Set CId
                String remoteName =  succeed ? cId : unknownName;

                // Mark the contact as broken for this return code
                if (retCode == 30016) {
                  finalServiceContact.joinStatus = "BROKEN";
                }

                // Update serviceContact
                SeoroContactDB.getInstance().changeContactCid(finalServiceContact, remoteName);

                // Send
                if (resultListeners != null) {
                  for (NameResultListener listener : resultListeners) {
                    dispatchResult(listener, remoteName);
                  }
                }
              }
            });
          }
        }
      });

    } else {
      // Send
      dispatchResult(resultListener, displayName);
    }

    return displayName;
  }
}
