/*
 * Orders strings for display. Nulls sort last, then blank strings, then strings are ordered by the
 * group CharClassifier.classifyChar gives their first character; within one group a Korean-locale
 * Collator decides. The hangul range checks here feed that classifier. The Collator is held in a
 * nested holder class, so it is created on the first comparison that reaches it rather than when
 * this class loads.
 */
package app.util;

import com.skt.prod.together.utils.AndroidUtils;

import java.text.Collator;
import java.text.Normalizer;
import java.util.HashMap;
import java.util.Locale;

public final class KoreanCollation {
    public final static char jamoChars[] = new char[]{
            // 자음
            (char) 0x3131, (char) 0x3132, (char) 0x3134, (char) 0x3137, (char) 0x3138, (char) 0x3139,
            (char) 0x3141, (char) 0x3142, (char) 0x3143, (char) 0x3145, (char) 0x3146, (char) 0x3147,
            (char) 0x3148, (char) 0x3149, (char) 0x314A, (char) 0x314B, (char) 0x314C, (char) 0x314D,
            (char) 0x314E
    };

    static {
        buildJamoIndex();
        buildDecomposedJamoIndex();
    }

    private static char[] getDoubleConsonants() {
        return new char[] { (char) 0x3132, (char) 0x3138, (char) 0x3143, (char) 0x3146, (char) 0x3149};
    }

    private static HashMap<Character, Integer> buildJamoIndex() {
        HashMap<Character, Integer> map = new HashMap<>();
        for (int i = 0; i < jamoChars.length; i++) {
            map.put(jamoChars[i], i);
        }
        return map;
    }

    private static HashMap<Character, Integer> buildDecomposedJamoIndex() {
        HashMap<Character, Integer> map = new HashMap<>();
        for (int i = 0; i < jamoChars.length; i++) {
            char ch = jamoChars[i];
            String input = String.valueOf(ch);
            // NFKD decomposition may yield a different character or several; only the first char
            // of the result is used as the key, with the same index i as in jamoChars.
            String l = Normalizer.normalize(input, Normalizer.Form.NFKD);
            map.put(l.charAt(0), i);
        }
        return map;
    }

    public static int compareKorean(String str1, String str2) {
        // Two nulls compare equal.
        if (str1 == null && str2 == null) return 0;

        // null strings sort last
        if (str1 == null) {
            return +1;
        } else if (str2 == null) {
            return -1;
        }
        // Trimming comes before the blank check, so "  " counts as blank and leading spaces affect
        // neither the group nor the collation.
        str1 = str1.trim();
        str2 = str2.trim();

        if (AndroidUtils.isBlank(str1) && AndroidUtils.isBlank(str2)) return 0;

        // blank strings sort last
        if (AndroidUtils.isBlank(str1)) {
            return +1;
        } else if (AndroidUtils.isBlank(str2)) {
            return -1;
        }
        // Comparing consonant, alphabet, number
        final int char1Type = CharClassifier.classifyChar(str1);
        final int char2Type = CharClassifier.classifyChar(str2);
        if (char1Type != char2Type) {
            // A lower group number sorts first: "apple" (group 1) against "9lives" (group 2)
            // returns -1, and "#tag" (group 3) sorts after both, whatever the Collator would say.
            return char1Type > char2Type ? +1 : -1;
        }
        // Reached only for strings in the same group, e.g. "apple" and "Banana", both group 1,
        // where the locale rules decide.
        return KoreanCollation.CollatorHolder.collator.compare(str1, str2);
    }

    private static class CollatorHolder {
        public static final Collator collator;

        static {
            getDoubleConsonants();
            collator = Collator.getInstance(Locale.KOREAN);
        }
    }

    /**
     * The checks run in this order and stop at the first range that contains c.
     */
    static boolean isHangul(char c) {
        return isSyllable(c) || isJamo(c) || isJamoExtended(c);
    }

    static boolean isJamoExtended(char c){
    return c >= 0xA960 && c <= 0xA97C || c >= 0xD7B0 && c <= 0xD7FB;
    }

    static boolean isJamo(char c){
    return c >= 0x1100 && c <= 0x11FF || c >= 0x3130 && c <= 0x318F;
    }

    static boolean isSyllable(char c){
    return 0xAC00 <= c && c <= 0xD7A3;
    }

}
