package app.contact.chosung.ui;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.skt.prod.together.R;
import com.skt.prod.together.activity.view.ContactThumbnailView;
import com.skt.prod.together.contact.provider.data.BaseContactItem;
import com.skt.prod.together.contact.provider.data.ContactEntry;
import com.skt.prod.together.utils.PhoneNumberHelper;
import com.skt.trtc.TrtcLog;
import app.contact.chosung.model.ChosungMatch;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * contact list 업데이트를 위한 UI 유틸 함수 클래스<br/>
 * 초성 등의 텍스트 하이라이트 처리<br/>
 * phone number highlight 처리 등
 *
 */
public class ContactListAdapterUtils {

    /**
     * 정렬된 contacts 를 리스트에 추가
     * @param newList - contacts
     * @param matches - ChosungMatch 리스트
     * @param showAll - 전체 contacts 여부
     * @return 추가된 contacts 수
     */
    public static int addSortedContacts(final List<BaseContactItem> newList, final List<ChosungMatch> matches, final boolean showAll){

        // Orders entries by match mask, then by Korean collation of the name, with entries that
        // have no mask first. The caller's list is reordered in place.
        Collections.sort(matches, new Comparator<ChosungMatch>() {
                    @Override
                    public int compare(ChosungMatch lhs, ChosungMatch rhs) {
                        return ChosungMatch.compare(lhs, rhs);
                    }
                });

        int counter = 0;

        for(final ChosungMatch cm : matches) {
            // Every item must be a ContactEntry, because any other BaseContactItem makes this cast
            // throw.
            final ContactEntry contact = (ContactEntry)cm.getItem();
            // The selected flag is reused as a display mode. False makes bindContactView highlight
            // the name, and true makes it show and highlight only the matched number.
            if (showAll || cm.isMatch()) {
                contact.setSelected(false);
                counter++;
                newList.add(contact);
            }
            else {
                contact.setSelected(true);
                // A name that did not match is still listed when its first number, without dashes,
                // contains the search word. Other numbers are not checked.
                if (!contact.numbers.isEmpty()) {
                    String tmpPhoneNumber = PhoneNumberHelper.getInstance().formatNumberNoDashes(contact.numbers.get(0));
                    if (tmpPhoneNumber != null && !tmpPhoneNumber.trim().isEmpty() && tmpPhoneNumber.contains(ChosungMatch.getSearchWord())) {
                        ++counter;
                        newList.add(contact);
                    }
                }
            }
        }
        // This counts only the entries added by this call, not the final size of newList.
        return counter;
    }


    /**
     * Contact info 의 바인드 처리<br/>
     * 리스트의 좌측 상단, 하단 부분
     * @param entry - contact data
     * @param tmpDisplayName - 좌측 상단 : contact display name
     * @param tmpDisplayPhoneNumber - 좌측 하단 : contact phone number
     */
    public static void bindContactView(final ContactEntry entry, TextView tmpDisplayName, TextView tmpDisplayPhoneNumber){
        // The ChosungMatch constructor sets the owner link, and the name branch still checks it
        // for null.
        final ChosungMatch match = entry.getOwner();
        if(!entry.isSelected()) { // contact all with all number
            // Bind the name column
            if (TextUtils.isEmpty(ChosungMatch.getSearchWord()==null?null:ChosungMatch.getSearchWord())) {
                tmpDisplayName.setText(entry.name());
            } else if (match != null && match.matchStart != -1 && match.matchEnd != -1) {
                // Highlight the matched part of the name
                SpannableStringBuilder s1 = new SpannableStringBuilder();
                s1.append(entry.name());
                if(match.matchEnd < s1.length()){
                    // matchEnd is the inclusive index of the last matched character, so the span
                    // end adds one. Example: mask "911" gives matchStart 1, matchEnd 2 and a span
                    // from 1 to 3.
                    s1.setSpan(new ForegroundColorSpan(tmpDisplayName.getContext().getResources().getColor(R.color.common_color_phone_number_highlight)), match.matchStart, match.matchEnd + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                } else{
                    TrtcLog.debug("ContactListAdaptorUtils", "bindContactView mDisplayName 초성의 하이라이트 처리 오류 mEndMatchPos : "+match.matchEnd +", length : "+s1.length());
                }

                tmpDisplayName.setText(s1);
            } else {
                // No match. Just set the contact name.
                tmpDisplayName.setText(entry.name());
            }
            bindNumber(tmpDisplayPhoneNumber, entry);
        } else { // contact only with matched number
            // Bind the name column
            tmpDisplayName.setText(entry.name());
            // Selected entries reached the list through their number, so the number is highlighted
            // instead of the name.
            bindMatchedNumber(tmpDisplayPhoneNumber, entry);
        }
    }


    /**
     * Contact과 매칭한 phone number 정보를 바인드한다.
     * @param tmpDisplayPhoneNumber - phone number view
     * @param entry - contact data
     */
    public static void bindMatchedNumber(TextView tmpDisplayPhoneNumber, ContactEntry entry){
        if(ContactEntry.hasNoNumber(entry)){
            tmpDisplayPhoneNumber.setVisibility(View.GONE);
            return;
        }

        // This is the no-dash form that addSortedContacts searched, so the positions that
        // locateMatch finds refer to this exact text.
        String tmpDisplayPhoneNumberStr = PhoneNumberHelper.getInstance().formatNumberNoDashes(entry.numbers.get(0));

        if (tmpDisplayPhoneNumberStr == null || tmpDisplayPhoneNumberStr.trim().isEmpty()) {
            tmpDisplayPhoneNumber.setVisibility(View.GONE);
            return;
        }

        final ChosungMatch match = entry.getOwner();
        // This overwrites the range that name matching left on the shared ChosungMatch, and the
        // end becomes exclusive. Example: "01012345678" with search "234" gives 4 and 7.
        match.locateMatch(tmpDisplayPhoneNumberStr);

        if (match.matchStart != -1 && !TextUtils.isEmpty(ChosungMatch.getSearchWord()) ) {
            // Find start and end pos of the query in the search result
            try{
                SpannableStringBuilder s1 = new SpannableStringBuilder();
                s1.append(tmpDisplayPhoneNumberStr);
                if(match.matchEnd <= s1.length()){
                    // The end is already exclusive here, so no one is added as in the name span.
                    s1.setSpan(new ForegroundColorSpan(tmpDisplayPhoneNumber.getContext().getResources().getColor(R.color.common_color_phone_number_highlight)), match.matchStart, match.matchEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                tmpDisplayPhoneNumber.setText(s1);
            } catch (Exception e){
                // Any failure while building the span falls back to the plain number.
                tmpDisplayPhoneNumber.setText(tmpDisplayPhoneNumberStr);
            }
        } else {
            tmpDisplayPhoneNumber.setText(tmpDisplayPhoneNumberStr);
        }
        // Every path that shows text sets this, so a view hidden by an earlier bind of the same
        // view is shown again.
        tmpDisplayPhoneNumber.setVisibility(View.VISIBLE);
    }


    /**
     * contact info phone number bind 처리 (highlight 없음)
     * @param tmpDisplayPhoneNumber - phone number view
     * @param entry - contact data
     */
    public static void bindNumber(TextView tmpDisplayPhoneNumber, ContactEntry entry) {
        // If the contact doesn't have a phone number at all, don't show that column.
        if(ContactEntry.hasNoNumber(entry)){
            tmpDisplayPhoneNumber.setVisibility(View.GONE);
            return;
        }

        // This uses formatNumber instead of the no-dash form, because no match positions are
        // mapped onto this text.
        tmpDisplayPhoneNumber.setText(PhoneNumberHelper.getInstance().formatNumber(entry.numbers.get(0)));
        tmpDisplayPhoneNumber.setVisibility(View.VISIBLE);
    }


    /**
     * contact item view 를 생성한다.
     * @param c - 안드로이드 애플리케이션 내의 글로벌 환경에 대한 인터페이스
     * @param contact - 단말기 전화번호 정보 : contact data
     * @return v - list contact view
     */
    public static View createContactView(Context c, BaseContactItem contact){
        LayoutInflater mmInflater = LayoutInflater.from(c);
        // With a null parent, the root's XML layout parameters are not applied until the caller
        // attaches the view.
        View v = mmInflater.inflate(R.layout.list_dialog_contact_info_item, null);

        ContactThumbnailView photoView = (ContactThumbnailView) v.findViewById(R.id.contact_view);
        photoView.setContactData(contact);

        TextView contactDisplayNameView = (TextView) v.findViewById(R.id.contact_display_name);
        contactDisplayNameView.setText(contact.displayName());

        //contact_display_phone_number
        TextView contactDisplayPhoneNumberView = (TextView) v.findViewById(R.id.contact_display_phone_number);
        // Types 7 and 1 take their number from contact.contacts, and type 4 is read as a
        // ContactEntry. For any other type the number view is left as inflated.
        if (contact.getType() != 7 && contact.getType() != 1) {
            if (contact.getType() == 4) {
                // The cast assumes a type 4 item is always a ContactEntry.
                ContactEntry noise = (ContactEntry) contact;
                if (noise.isActive()) {
                    bindAlternateNumber(contactDisplayPhoneNumberView, noise);
                } else {
                    // An inactive entry with no numbers leaves the view as inflated.
                    if (noise.numbers.isEmpty() == false) {
                        contactDisplayPhoneNumberView.setText(PhoneNumberHelper.getInstance().formatNumber(noise.numbers.get(0)));
                        contactDisplayPhoneNumberView.setVisibility(View.VISIBLE);
                    }
                }
            }
        } else {
            // With several linked contacts no single number is shown, but the view keeps its
            // visibility and shows empty text.
            if (contact.contacts.size() > 1) {
                contactDisplayPhoneNumberView.setText("");
            } else if (contact.contacts.isEmpty() == false && !contact.contacts.get(0).numbers.isEmpty()) {
                contactDisplayPhoneNumberView.setText(PhoneNumberHelper.getInstance().formatNumber(contact.contacts.get(0).numbers.get(0)));
                contactDisplayPhoneNumberView.setVisibility(View.VISIBLE);
            } else {
                contactDisplayPhoneNumberView.setVisibility(View.GONE);
            }
        }
        return v;
    }


    /**
     * Active Noise Contact의 (대표)phone number를 bind한다. <br/><br/>
     * Active Noise Contact  would be always displayed with the sole alternate phone number.
     * @param tmpDisplayPhoneNumber - (대표) phone number view
     * @param entry - contact data
     */
    public static void bindAlternateNumber(TextView tmpDisplayPhoneNumber, ContactEntry entry) {
        // A missing view is ignored, and a missing entry hides the view.
        if(tmpDisplayPhoneNumber == null){
            return;
        }

        if(entry == null){
            tmpDisplayPhoneNumber.setVisibility(View.GONE);
            return;
        }

        String contactNumber = entry.getNumber();
        if (contactNumber == null || contactNumber.isEmpty()) {
            // An empty number clears the text but leaves visibility unchanged.
            tmpDisplayPhoneNumber.setText("");
        }
        else { // not null
            String formatted = PhoneNumberHelper.getInstance().formatNumber(contactNumber);
            tmpDisplayPhoneNumber.setVisibility(View.VISIBLE);
            tmpDisplayPhoneNumber.setText(formatted);
        }

    }
}
