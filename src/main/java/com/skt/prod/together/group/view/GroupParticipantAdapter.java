/*
 * Feeds a ListView with the rows of the active group session's participant list: title rows,
 * pending join requests, participants not yet connected, and connected participants. The presenter
 * pushes a new list of ListItem through a listener; the adapter swaps it in and redraws. getView
 * picks a holder class from each item's viewType and reuses a recycled view only when its tag
 * already holds that class. Each holder binds its row and wires click handlers that act on the
 * session returned by the GroupSessionHandler singleton. For connected rows, a host-only menu is
 * built on each click from the session and the flags captured at bind time.
 */
package com.skt.prod.together.group.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.skt.prod.together.R;
import com.skt.prod.together.activity.view.AlertDialogHelper;
import com.skt.prod.together.activity.view.ContactThumbnailView;
import com.skt.prod.together.activity.view.ListDialog;
import com.skt.prod.together.contact.provider.data.ContactEntry;
import com.skt.prod.together.group.FullScreenUtil;
import com.skt.prod.together.group.GroupSessionActivity;
import com.skt.prod.together.group.GroupSessionHandler;
import com.skt.prod.together.service.AuthManager;
import com.skt.prod.together.utils.AndroidUtils;
import com.skt.prod.together.utils.OnClickNoDuplicateListener;
import com.skt.prod.together.utils.SubHostHelper;
import com.skt.trtc.session.GroupSession;
import com.skt.trtc.session.Participant;
import com.skt.trtc.session.SubHostManager;

import app.contact.chosung.ui.ContactListAdapterUtils;
import app.contact.list.ListItem;

import java.util.ArrayList;
import java.util.List;

public class GroupParticipantAdapter extends BaseAdapter {

	/**
	 * Taken once from the owner fragment's activity at construction. The holders use it for
	 * dialogs, toasts, drawables and animations.
	 */
	final Context context;

	final GroupSessionParticipantListFragment owner;
	/**
	 * Starts empty, so getCount is 0 until the presenter's first callback. After that it is the
	 * list object handed to the listener, stored as is.
	 */
	private List<ListItem> contacts = new ArrayList<>();

	/**
	 * One implementation per row layout. The instance is stored as the row view's tag, and bind is
	 * called on every getView, so bind must reset any state a recycled row may carry.
	 */
	interface ViewHolder {
		void bind(ListItem item);
	}

	GroupParticipantAdapter(GroupSessionParticipantListFragment owner, GroupSessionParticipantListPresenter presenter) {
		context = owner.getActivity();
		this.owner = owner;
		// Each update replaces the whole list and redraws every visible row. There is no diffing
		// of old against new items.
		presenter.addListener(items -> {
			contacts = items;
			notifyDataSetChanged();
		});
	}

	/**
	 * Checks whether a recycled view holds the holder type for the given view type:
	 * 0 and 1 are title rows, 2 not connected, 4 pending accept, anything else connected.
	 */
	private boolean matchesViewType(View view, int viewType) {
		// A null view means the ListView has no recycled row to offer, so getView must inflate
		// one.
		if (view == null) {
			return false;
		}
		switch (viewType) {
			case 0:
			case 1:
				return view.getTag() instanceof TitleHolder;
			case 2:
				return view.getTag() instanceof NotConnectedHolder;
			case 4:
				return view.getTag() instanceof PendingAcceptHolder;
		}
		// Types 3 and any other unlisted value fall through to the connected layout, the same as
		// the default branch in getView. For example, viewType 3 expects a ConnectedHolder tag.
		return view.getTag() instanceof ConnectedHolder;
	}

	@Override
	public ListItem getItem(int position) {
		return contacts.get(position);
	}

	@Override
	public int getCount() {
		return contacts.size();
	}

	@Override
	public long getItemId(int position) {
		// The id is just the position, so ids do not follow a participant when the list is
		// reordered.
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		ListItem item = getItem(position);

		ViewHolder viewHolder;

		// getViewTypeCount is not overridden, so BaseAdapter reports a single type and the
		// ListView may offer any recycled row. For example, a row tagged with a TitleHolder
		// offered for viewType 2 fails this check, and a not-connected layout is inflated instead.
		if (matchesViewType(view, item.viewType)) {
			viewHolder = (ViewHolder) view.getTag();
		} else {
			switch (item.viewType) {
				// title, and title with the accept-all button
				case 0:
				case 1: {
					// Inflating with the parent but without attaching gives the row the parent's
					// layout params; the ListView adds the row itself.
					view = LayoutInflater.from(owner.getActivity()).inflate(
							R.layout.friend_fragment_list_title_item, parent, false);
					viewHolder = new TitleHolder(view);
					break;
				}
				case 2: {
					view = LayoutInflater.from(owner.getActivity()).inflate(
							R.layout.group_session_participant_list_not_connected_contact_item, parent, false);
					viewHolder = new NotConnectedHolder(view);
					break;
				}
				case 4: {
					view = LayoutInflater.from(owner.getActivity()).inflate(
							R.layout.group_session_participant_list_pending_accept_item, parent, false);
					viewHolder = new PendingAcceptHolder(view);
					break;
				}
				default: {
					view = LayoutInflater.from(owner.getActivity()).inflate(
							R.layout.group_session_participant_list_connected_contact_item, parent, false);
					viewHolder = new ConnectedHolder(view);
				}
			}
			// Tagging the new row lets matchesViewType recognise and reuse it when it is recycled
			// later.
			view.setTag(viewHolder);
		}

		viewHolder.bind(item);

		return view;
	}

	/**
	 * Static because it uses no adapter state; the accept-all click finds the session through the
	 * handler singleton.
	 */
	static class TitleHolder implements ViewHolder {
		TextView titleText;
		TextView acceptAllButton;

		TitleHolder(View view) {
			titleText = view.findViewById(R.id.textViewTitle);
			acceptAllButton = view.findViewById(R.id.textViewAcceptAll);
		}

		public void bind(ListItem item) {
			titleText.setText(item.title);
			// view type 1 is the title that carries the accept-all button
			acceptAllButton.setVisibility(item.viewType == 1 ? View.VISIBLE : View.GONE);
			if (item.viewType == 1) {
				// Only type 1 rows get a listener. On a recycled type 0 row an older listener may
				// remain, but the button is GONE there.
				acceptAllButton.setOnClickListener(new OnClickNoDuplicateListener() {
					@Override
					public void onSingleClick(View v) {
						// The session is looked up at click time. With no active session, the
						// click shows no toast and sends nothing.
						final GroupSession session = GroupSessionHandler.getInstance().getActiveSession();
						if (session != null) {
							AndroidUtils.showShortToastRes(v.getContext(), R.string.accepted_join);
							session.getRequestCallManager().acceptAllRequests();
						}
					}
				});
			}
		}
	}

	private class PendingAcceptHolder implements ViewHolder {

		View root;
		TextView displayName;
		TextView phoneNumber;
		TextView rejectButton;
		TextView acceptButton;

		PendingAcceptHolder(View view) {
			root = view.findViewById(R.id.layoutRoot);
			displayName = view.findViewById(R.id.contact_display_name);
			phoneNumber = view.findViewById(R.id.contact_display_phone_number);
			rejectButton = view.findViewById(R.id.textViewReject);
			acceptButton = view.findViewById(R.id.textViewAccept);
		}

		public void bind(ListItem item) {
			// Unlike the title row, the session is fetched at bind time, and the listeners below
			// capture it. With no session, nothing in the row is rebound.
			final GroupSession session = GroupSessionHandler.getInstance().getActiveSession();
			if (session == null) {
				return;
			}
			ListItem.applyBackground(context, root, null, item);
			ContactListAdapterUtils.bindContactView((ContactEntry)item.contact, displayName, phoneNumber);
			// Rejecting asks for confirmation first; accepting below acts at once and shows a
			// toast.
			rejectButton.setOnClickListener(new OnClickNoDuplicateListener() {
				@Override
				public void onSingleClick(View v) {
					final AlertDialogHelper dialog = new AlertDialogHelper(context);
					dialog.setMessageRes(R.string.reject_entry_popup_msg);
					dialog.addButtonByResId(R.string.common_dialog_cancel, null);
					dialog.addButtonByResId(R.string.reject_entry, new OnClickNoDuplicateListener() {
						@Override
						public void onSingleClick(View v) {
							session.getRequestCallManager().rejectRequest(item.callStatus);
						}
					});
					dialog.show();
				}
			});
			acceptButton.setOnClickListener(new OnClickNoDuplicateListener() {
				@Override
				public void onSingleClick(View v) {
					AndroidUtils.showShortToastRes(v.getContext(), R.string.accepted_join);
					session.getRequestCallManager().acceptRequest(item.callStatus);
				}
			});
		}
	}

	class NotConnectedHolder implements ViewHolder {

		View root;
		TextView displayName;
		TextView phoneNumber;
		TextView stateText;
		TextView redialButton;
		ImageView progressImage;

		NotConnectedHolder(View view) {
			root = view.findViewById(R.id.layoutRoot);
			displayName = view.findViewById(R.id.contact_display_name);
			phoneNumber = view.findViewById(R.id.contact_display_phone_number);
			stateText = view.findViewById(R.id.textViewState);
			redialButton = view.findViewById(R.id.textViewRedial);
			progressImage = view.findViewById(R.id.imageViewProgress);
		}

		/**
		 * DISCONNECTED shows the retry icon with no animation, and shows the redial button only to
		 * a logged-in user. Every other state is shown as dialing, with a rotating icon and no
		 * redial button.
		 */
		private void updateState(Participant.ParticipantState state) {
			switch (state) {
				case DISCONNECTED:
					stateText.setText(R.string.disconnected);
					redialButton.setVisibility(AuthManager.getInstance().isLoggedIn() ? View.VISIBLE : View.GONE);
					progressImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.img_groupcall_try_again_loading_gr_icon));
					// A recycled row may still carry the rotation started in the dialing branch,
					// so it is cancelled here.
					Animation animation = progressImage.getAnimation();
					if (animation != null) {
						animation.cancel();
					}
					break;
				default:
					stateText.setText(R.string.dialing_state_short);
					redialButton.setVisibility(View.GONE);
					progressImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.img_groupcall_invite_loading_gr_icon));
					// A new rotation is loaded on each bind, replacing whatever animation the
					// image had.
					Animation anim = AnimationUtils.loadAnimation(context, R.anim.simple_rotate);
					progressImage.setAnimation(anim);
			}
		}

		@Override
		public void bind(ListItem item) {
			ListItem.applyBackground(context, root, null, item);
			ContactListAdapterUtils.bindContactView((ContactEntry)item.contact, displayName, phoneNumber);
			// Rows of this type must carry a non-null callInfo; its state decides the text, icon
			// and redial visibility.
			updateState(item.callInfo.getState());
			redialButton.setOnClickListener(new OnClickNoDuplicateListener() {
				@Override
				public void onSingleClick(View v) {
					// Redial re-invites the same participant. It is reachable only while the row
					// shows DISCONNECTED to a logged-in user.
					GroupSessionHandler.getInstance().inviteParticipant(item.callInfo);
				}
			});
		}
	}

	class ConnectedHolder implements ViewHolder {

		View root;
		TextView displayName;
		TextView phoneNumber;
		ContactThumbnailView thumbnail;
		ImageViewMicOnOff micButton;
		ImageView moreButton;

		ConnectedHolder(View view) {
			root = view.findViewById(R.id.layoutRoot);
			displayName = view.findViewById(R.id.contact_display_name);
			phoneNumber = view.findViewById(R.id.contact_display_phone_number);
			thumbnail = view.findViewById(R.id.contactThumbnailView);
			micButton = view.findViewById(R.id.imageViewMicOnOff);
			// The icon style is fixed once per inflated row; only the icon itself changes per bind
			// through setIcon.
			micButton.setIconType(ImageViewMicOnOff.IconType.PARTICIPANT_LIST);
			moreButton = view.findViewById(R.id.imageViewBtnMore);
		}

		@Override
		public void bind(ListItem item) {
			ListItem.applyBackground(context, root, null, item);

			ContactListAdapterUtils.bindContactView((ContactEntry)item.contact, displayName, phoneNumber);

			micButton.setIcon(item.callInfo);

			thumbnail.setContactData(item.contact);
			// The more button is shown only while isSharing is true. The flags are read now and
			// frozen into the listener, so the menu reflects the state at the row's last bind, not
			// at click time.
			final GroupSession session = GroupSessionHandler.getInstance().getActiveSession();
			if (session != null) {
				final boolean isSharingHost = GroupSessionHandler.getInstance().isSharing();
				final boolean isGroupCall = GroupSessionHandler.getInstance().isGroupCall();
				final boolean hasSubHost = GroupSessionHandler.getInstance().hasSubHost();
				moreButton.setVisibility(isSharingHost ? View.VISIBLE : View.GONE);
				if (isSharingHost) {
					moreButton.setOnClickListener(new ConnectedMenuListener(item, session, isGroupCall, hasSubHost));
				}
			}
		}

		/**
		 * A new listener is set on every bind. Each click rebuilds the menu from the captured
		 * item, session and flags.
		 */
		private class ConnectedMenuListener extends OnClickNoDuplicateListener {
			final ListItem item;
			final GroupSession session;
			final boolean isGroupCall;
			final boolean hasSubHost;

			ConnectedMenuListener(ListItem item, GroupSession session, boolean isGroupCall, boolean hasSubHost) {
				this.item = item;
				this.session = session;
				this.isGroupCall = isGroupCall;
				this.hasSubHost = hasSubHost;
			}

			private void addPinOption(ListDialog dialog, boolean disablePin) {
				// If the participant's user id equals the captured session's pinned user id, the option unpins.
				// Otherwise it pins. disablePin only disables the item; it is still added.
				if (item.callInfo.getUserId().equals(session.getPinnedUserId())) {
					dialog.addOptionalItem(R.string.pin_off, !disablePin, new OnClickNoDuplicateListener() {
						@Override
						public void onSingleClick(View v) {
							session.sendPinState(item.callInfo.getUserId(), false);
						}
					});
				} else {
					dialog.addOptionalItem(R.string.pin_on, !disablePin, new OnClickNoDuplicateListener() {
						@Override
						public void onSingleClick(View v) {
							session.sendPinState(item.callInfo.getUserId(), true);
						}
					});
				}
			}

			private void addSubHostOption(ListDialog dialog) {
				// No sub host item is offered for a user id that isActiveSessionId reports true.
				// Otherwise exactly one of three items is added: revoke if this user is the sub
				// host, delegate if someone else is, appoint if no one is.
				if (!GroupSessionHandler.getInstance().isActiveSessionId(item.callInfo.getUserId())) {
					final SubHostManager subHostManager = session.getSubHostManager();
					// sub host 해임
					if (subHostManager.isUserSubHost(item.callInfo.getUserId())) {
						dialog.addTextItem(R.string.release_sub_host, new OnClickNoDuplicateListener() {
							@Override
							public void onSingleClick(View v) {
								SubHostHelper.showRevokeSubHostDialog(context, (ContactEntry) item.contact);
							}
						});
					} else if (hasSubHost) { // 누군가 sub host니까 변경 가능
						dialog.addTextItem(R.string.delegate_sub_host, new OnClickNoDuplicateListener() {
							@Override
							public void onSingleClick(View v) {
								showDelegateDialog(subHostManager);
							}
						});
					} else { // 아무도 sub host 아니니까 지명 가능
						dialog.addTextItem(R.string.set_sub_host, new OnClickNoDuplicateListener() {
							@Override
							public void onSingleClick(View v) {
								showSetSubHostDialog();
							}
						});
					}
				}
			}

			private void showDelegateDialog(final SubHostManager subHostManager) {
				final AlertDialogHelper dialog = new AlertDialogHelper(context);
				dialog.setMessageRes(R.string.ask_delegate_sub_host);
				dialog.addButtonByResId(R.string.common_dialog_cancel, null);
				dialog.addButtonByResId(R.string.delegate_permission, new OnClickNoDuplicateListener() {
					@Override
					public void onSingleClick(View v) {
						subHostManager.delegateSubHost(item.callInfo.getUserId(), new SubHostManager.SubHostCallback() {
							@Override
							public void onResult(int result) {
								// Any nonzero result is treated as failure and shows an error
								// toast. A zero result shows nothing.
								if (result != 0) {
									AndroidUtils.showLongToastRes(context, R.string.set_sub_host_error);
								}
							}
						});
					}
				});
				dialog.show();
			}

			private void showKickOutDialog() {
				final AlertDialogHelper dialog = new AlertDialogHelper(context);

				dialog.setMessageRes(R.string.kick_out_warning_msg);
				dialog.addButtonByResId(R.string.common_dialog_cancel, null);
				dialog.addButtonByResId(R.string.kick_out, new OnClickNoDuplicateListener() {
					@Override
					public void onSingleClick(View v) {
						// The session is fetched again at confirmation time instead of using the
						// captured one. If the session has ended by then, no request is sent.
						GroupSession session = GroupSessionHandler.getInstance().getActiveSession();
						if (session != null) {
							session.getRequestCallManager().kickOutRequest(item.callInfo.getUserId());
						}
					}
				});
				dialog.show();
			}

			private void showMuteDialog() {
				final AlertDialogHelper dialog = new AlertDialogHelper(context);
				dialog.setMessageRes(R.string.ask_mute_participant);

				dialog.addButtonByResId(R.string.common_dialog_cancel, null);
				dialog.addButtonByResId(R.string.group_call_share_dlg_mute_confirm, new OnClickNoDuplicateListener() {
					@Override
					public void onSingleClick(View v) {
						// The toast is shown right after the option is sent, without waiting for
						// any result.
						GroupSessionHandler.getInstance().setParticipantOption(item.callInfo, GroupSession.ParticipantOption.MUTE);
						AndroidUtils.showShortToastRes(context, R.string.mute_participant_toast);
					}
				});
				dialog.show();
			}

			private void showUnmuteDialog() {
				final AlertDialogHelper dialog = new AlertDialogHelper(context);
				dialog.setMessageRes(R.string.ask_unmute_participant);

				dialog.addButtonByResId(R.string.common_dialog_cancel, null);
				dialog.addButtonByResId(R.string.group_call_share_dlg_unmute_all_confirm, new OnClickNoDuplicateListener() {
					@Override
					public void onSingleClick(View v) {
						// Sent through the same handler call as mute, only with the UNMUTE option.
						GroupSessionHandler.getInstance().setParticipantOption(item.callInfo, GroupSession.ParticipantOption.UNMUTE);
						AndroidUtils.showShortToastRes(context, R.string.unmute_requested_toast);
					}
				});
				dialog.show();
			}

			private void showSetSubHostDialog() {
				final AlertDialogHelper dialog = new AlertDialogHelper(context);
				dialog.setMessageRes(R.string.ask_set_sub_host);

				dialog.addButtonByResId(R.string.common_dialog_cancel, null);
				dialog.addButtonByResId(R.string.to_appoint, new OnClickNoDuplicateListener() {
					@Override
					public void onSingleClick(View v) {
						// Appointing passes both the participant's user id and the contact name to
						// the helper.
						SubHostHelper.appointSubHost(context, item.callInfo.getUserId(), item.contact.name());
					}
				});
				dialog.show();
			}

			/**
			 * The menu order is: contact header, zoom toggle, role-specific items, then a cancel
			 * action.
			 */
			private void showMenu() {
				View titleView = ContactListAdapterUtils.createContactView(context, item.contact);
				ListDialog dialog = new ListDialog(context);
				// This is a reference comparison with the session's full-screen participant. When
				// it matches, the item reads zoom_out in red, and choosing it leaves full screen.
				final boolean zoomIn = item.callInfo == session.getFullScreenParticipant();
				// When the session cannot control presentation, the pin item is still added, only
				// disabled.
				final boolean isPinDisabled = !session.canControlPresentation();

				dialog.addViewItem(titleView, false, null);
				dialog.addConfiguredItem(zoomIn ? R.string.zoom_out : R.string.zoom_in, zoomIn ? R.color.common_listdlg_text_red_color : R.color.list_item_normal, true, new OnClickNoDuplicateListener() {
					@Override
					public void onSingleClick(View v) {
						toggleZoom(zoomIn);
					}
				});
				// Participants that are publishing get sub host control, mute, unmute request, pin
				// in group calls, and possibly kick out. Subscribers get only the sub host and pin
				// items.
				if (item.callInfo.isPublishing()) {
					addSubHostOption(dialog);
					dialog.addTextItem(R.string.mute, new OnClickNoDuplicateListener() {
						@Override
						public void onSingleClick(View v) {
							showMuteDialog();
						}
					});
					dialog.addTextItem(R.string.request_to_unmute, new OnClickNoDuplicateListener() {
						@Override
						public void onSingleClick(View v) {
							showUnmuteDialog();
						}
					});
					// pin은 그룹콜에서만 사용
					if (isGroupCall) {
						addPinOption(dialog, isPinDisabled);
					}
					// Kick out is always offered in group calls. Outside them, it is offered only
					// for users that isInvolved reports false.
					if (isGroupCall || !GroupSessionHandler.getInstance().isInvolved(item.callInfo.getUserId())) {
						dialog.addItem(R.string.kick_out, R.color.common_listdlg_text_red_color, new OnClickNoDuplicateListener() {
							@Override
							public void onSingleClick(View v) {
								showKickOutDialog();
							}
						});
					}
				} else { // For subscriber
					// For a subscriber, sub host items appear only when someone already holds the
					// role. In that case addSubHostOption can offer revoke or delegate, but never
					// appoint, since hasSubHost is true.
					if (hasSubHost) {
						addSubHostOption(dialog);
					}
					if (isGroupCall) {
						addPinOption(dialog, isPinDisabled);
					}
				}
				dialog.setMessageAction(R.string.contact_type_cancel, null);
				dialog.show();
			}

			/**
			 * It passes !zoomIn, so a participant already in full screen is taken out of it, and
			 * any other participant is put in. The owner's activity must be a GroupSessionActivity
			 * for the cast to hold. Once the change finishes, the owner is notified.
			 */
			private void toggleZoom(boolean zoomIn) {
				FullScreenUtil.setFullScreen((GroupSessionActivity)owner.getActivity(), !zoomIn,
					item.callInfo.getUserId(), item.contact.name(), new FullScreenUtil.FullScreenListener() {
						@Override
						public void onFinished() {
							owner.notifyActivity();
						}
					});
			}
			@Override
			public void onSingleClick(View v) {
				showMenu();
			}
		}
	}
}
