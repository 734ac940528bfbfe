/*
 * Maps phone numbers to user ids through the local service-contact table: each non-blank number is
 * normalized, looked up by that key, and kept only if the contact is active. makeUidList also
 * removes each resolved number from the list it is given, so the caller is left with the numbers
 * that still need a server lookup.
 */
package com.skt.prod.together.telecom;

import com.skt.prod.together.contact.provider.SeoroContactDB;
import com.skt.prod.together.contact.provider.dao.ServiceContactDao;
import com.skt.prod.together.contact.provider.data.ContactEntry;
import com.skt.prod.together.utils.AndroidUtils;
import com.skt.prod.together.utils.PhoneNumberHelper;
import com.skt.trtc.TrtcLog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

class ZalviTiaTelecomUtil {

    public static ArrayList<String> makeUidListFromNumber(String number) {
        ArrayList<String> list = new ArrayList<>();
        list.add(number);
        return makeUidList(list);
    }
    public static ArrayList<String> makeUidList(List<String> numbers) {
        // Iterating over a copy lets the loop remove resolved entries from numbers without a
        // ConcurrentModificationException, so numbers must be a modifiable list.
        List<String> serviceContactList = new ArrayList<>(numbers);

        if(serviceContactList.isEmpty()) {
            TrtcLog.debug("ZalviTiaTelecomUtil", "makeUidList serviceContactList is null or Empty");
            // Returns null only for an empty input; otherwise an empty list means nothing
            // resolved.
            return null;
        }

        ServiceContactDao serviceContactDao = SeoroContactDB.getInstance().getServiceContactDao();

        PhoneNumberHelper helper = PhoneNumberHelper.getInstance();

        String phoneNumber = null;
        ArrayList<String> uidList = new ArrayList<>();

        Iterator<String> iter = serviceContactList.iterator();

        String cleanedNumber = null;

        ContactEntry contact = null;

        while (iter.hasNext()) {
            phoneNumber = iter.next();
            TrtcLog.debug("ZalviTiaTelecomUtil", "makeUidList phoneNumber is " + phoneNumber);

            if (phoneNumber == null || phoneNumber.trim().isEmpty()) { // 전화번호 없음
                TrtcLog.debug("ZalviTiaTelecomUtil", "makeUidList pass adding, phoneNumber is null or Empty");
                continue;
            }

            cleanedNumber = helper.normalizeNumber(phoneNumber);
            if (AndroidUtils.isBlank(cleanedNumber)) {
                continue;
            }

            contact = serviceContactDao.findById(cleanedNumber);

            // 활성 상태인 연락처만 uid 목록에 추가
            if (contact == null || contact.isActive() == false)  {
                TrtcLog.debug("ZalviTiaTelecomUtil", "makeUidList pass adding, contact is null or Unknown");
                continue;
            }

            uidList.add(contact.uniqueKey);
            // remove drops the first equal entry, so a number listed twice is removed on each
            // match and yields two uids.
            numbers.remove(phoneNumber);
        }

        TrtcLog.debug("ZalviTiaTelecomUtil", "makeUidList uidList size is " + uidList.size());
        return uidList;
    }
}
