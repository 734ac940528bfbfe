/*
 * Assigns a string a sort group from its first character. KoreanCollation.compareKorean orders
 * strings by this group first, and collates only within one group.
 */
package app.util;

import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;

public final class CharClassifier {
    static {
        new ForegroundColorSpan(0xff008d2e);
    }

    static int classifyChar(String str) {
        // Null or empty input falls into the last group, 3.
        if (str == null || TextUtils.isEmpty(str)) {
            return 3;
        } else {
            return classifyChar(str.charAt(0));
        }
    }

    // 2 = digit, 1 = latin letter, 0 = hangul, 3 = anything else
    static int classifyChar(char ch) {
        if (ch >= '0' && ch <= '9') {
            return 2;
        }
        // Only ASCII letters count here; other letters fall through to the hangul check and then
        // to group 3.
        if (ch >= 'a' && ch <= 'z' || ch >= 'A' && ch <= 'Z') {
            return 1;
        }
        if (KoreanCollation.isHangul(ch)) {
            return 0;
        }
        return 3;
    }
}
