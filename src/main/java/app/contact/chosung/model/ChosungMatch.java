/*
 * Matches a contact's name against one search word shared by all instances. Each search character
 * may match either a whole name character or the initial consonant of a Hangul syllable. The
 * constructor links the instance to its contact item and precomputes the name's initials. The
 * search word must be set before matches() runs, and the result is kept as a digit mask plus start
 * and end indexes. compare and isMatch read that stored state for sorting and filtering.
 */
package app.contact.chosung.model;

import com.skt.prod.together.contact.provider.data.BaseContactItem;
import com.skt.trtc.TrtcLog;
import app.util.KoreanCollation;

/**
 * 초성 검색 데이터 모델
 *
 */
public class ChosungMatch {

    private static String searchWord;
    /**
     * True when the last pass matched fewer characters than the search word has; isMatch returns
     * its negation.
     */
    public boolean incomplete = false;
    private final Object item;
    private final String text;
    private String chosung;
    /**
     * For names, both ends are inclusive indexes into the name; locateMatch instead sets an
     * exclusive end in the phone number.
     */
    public int matchStart = -1;
    public int matchEnd = -1;
    /**
     * Null until matchFrom runs; compare orders entries without a mask before those with one.
     */
    private String matchMask;

    public ChosungMatch(BaseContactItem item) {
        this.item = item;
        item.setOwner(this);
        this.text = item.name();
        if(this.text != null)
            this.chosung = toChosung(this.text);
    }

    public static int compare(ChosungMatch lhs, ChosungMatch rhs) {
        if (lhs != null && lhs.matchMask != null) {
            if (rhs != null && rhs.matchMask != null) {
                // Masks compare as strings, and '1' < '6' < '9', so exact and earlier hits sort
                // first: "166" before "616" before "966".
                int diff = lhs.matchMask.compareTo(rhs.matchMask);
                if (diff == 0) {
                    diff = KoreanCollation.compareKorean(lhs.text, rhs.text);
                }

                // Normalises the collator result to -1, 0 or 1.
                return Integer.compare(diff, 0);
            } else {
                return 1;
            }
        } else {
            return rhs != null && rhs.matchMask != null ? -1 : 0;
        }
    }


    /**
     * 마스크 처리 (highlight 처리 위함)<br/>
     * 1 : 글자 일치하는 경우<br/>
     * 6 : 초성이 일치 하는 경우<br/>
     * 9 : 일치하지 않는 경우<br/>
     *
     * @param startPos - search word 처리 시작 위치
     * @return 검색어 일부가 매칭되지 않았으면 true
     */
    private boolean matchFrom(int startPos, String searchWord){
        matchMask = "";
        incomplete = false;

        if(searchWord != null && !searchWord.isEmpty()){
            StringBuilder patternStrBd = new StringBuilder();
            String tmpStr = text.substring(startPos).toLowerCase();
            String chosungStr = chosung.substring(startPos).toLowerCase();
            String searchTermStr = searchWord.toLowerCase();
            int matchCount = 0;
            int pos = 0;
            int i = 0;

            // Pads the skipped leading positions with '9' so mask indexes line up with the full
            // name.
            for(; i < startPos; ++i) {
                patternStrBd.append("9");
            }

            int textLen = tmpStr.length();
            int searchLen = searchTermStr.length();

            for(i = 0; i < textLen && pos < searchLen; ++i) {
                // Example: name "홍길동" has initials "ㅎㄱㄷ" and the word is "ㄱㄷ", starting at 0. '홍'
                // misses while pos stays 0, giving '9'. Then '길' and '동' match by initial, so the
                // mask is "966" and the pass is complete.
                if(tmpStr.charAt(i) == searchTermStr.charAt(pos)) {
                    patternStrBd.append('1');
                    ++pos;
                    ++matchCount;
                } else if(chosungStr.charAt(i) == searchTermStr.charAt(pos)) {
                    patternStrBd.append('6');
                    ++pos;
                    ++matchCount;
                } else {
                    // Before the first hit a miss only slides forward; after it, a miss drops a
                    // search character, so any gap leaves matchCount short and the pass
                    // incomplete.
                    if(pos > 0) {
                        ++pos;
                    }
                    patternStrBd.append('9');
                }
            }

            if(matchCount < searchLen) {
                incomplete = true;
            }

            matchMask = patternStrBd.toString();

            return incomplete;
        }
        else{
            // A null or empty word returns true but leaves incomplete false and the mask empty, so
            // the entry counts as a match with no highlight range.
            return true;
        }
    }

    // 검색어에 문자가 포함되어 있는지 검사 (결과는 사용되지 않음)
    private static void validateSearchWord() {
        if (searchWord != null && !searchWord.isEmpty() && searchWord.length() >= 4) {
            char[] arrayOfChar = searchWord.toCharArray();

            for (char ch : arrayOfChar) {
                if (Character.isLetter(ch)) {
                    return;
                }
            }
        }
    }


    /** one, six가 포함된 마스크에서, matchMask를 사용해서 match영역을 측정한다.<br/>
     * one/six에 상관없이 시작 점과 끝점을 검색한다.
     */
    private void updateMatchRange(){
        matchStart = -1;
        matchEnd = -1;

        // Start is the first '1' or '6' and end the last, so any '9' between them falls inside the
        // range.
        int startI = matchMask.indexOf('1');
        int startC = matchMask.indexOf('6');
        if(startI != -1){
            if(startC != -1)
                matchStart = Math.min(startI,startC);
            else
                matchStart = startI;
        }else{
            if(startC != -1){
                matchStart = startC;
            }
            // 이 경우는 mask에 '1', '6'이 하나도 안 나타난 경우임
        }

        int lastI = matchMask.lastIndexOf('1');
        int lastC = matchMask.lastIndexOf('6');
        if(lastI != -1){
            if(lastC != -1)
                matchEnd = Math.max(lastI,lastC);
            else{
                matchEnd = lastI;
            }
        }else{
            if(lastC != -1){
                matchEnd = lastC;
            }
        }
    }

    public static String getSearchWord() {
        return searchWord;
    }

    public static boolean isSearchWordEmpty() {
        return searchWord != null && searchWord.length() != 0 ? false : true;
    }

    public static String toChosung(String text) {
        if (text == null) {
            return null;
        } else {
            StringBuilder sb = new StringBuilder();
            int uniBase = '가';
            int uniLast = '힣';
            // Each initial consonant covers 21 vowels × 28 finals = 588 syllables; '나' is 1176
            // past '가', and 1176 / 588 = 2 gives 'ㄴ'.
            int chosungBase = 588;

            for(int i = 0; i < text.length(); ++i) {
                char ch = Character.toLowerCase(text.charAt(i));
                if (uniBase <= ch && ch <= uniLast) {
                    sb.append("ㄱㄲㄴㄷㄸㄹㅁㅂㅃㅅㅆㅇㅈㅉㅊㅋㅌㅍㅎ".charAt((ch - uniBase) / chosungBase));
                } else {
                    // Other characters pass through lowercased, keeping the output as long as the
                    // input so matchFrom can index both strings alike.
                    sb.append(ch);
                }
            }

            return sb.toString();
        }
    }

    public static void setSearchWord(String aSearchWord) {
        searchWord = aSearchWord;
        if (searchWord != null) {
            TrtcLog.debug("ChosungData", "searchWord is " + searchWord);
        } else {
            TrtcLog.debug("ChosungData", "searchWord is null");
        }
        validateSearchWord();
    }

    public boolean matches(){
        // An empty or null name skips matching and returns the flag as an earlier call left it.
        if(this.text == null || this.text.length() == 0){
            return this.incomplete;
        }

        // Stops at the first start position that gives a complete match; if none does, the state
        // from the last start remains.
        for(int i = 0; i < this.text.length(); ++i) {
            if (!this.matchFrom(i, searchWord)) {
                break;
            }
        }
        updateMatchRange();
        // Returns incomplete, so true means the word did not fully match.
        return this.incomplete;
    }

    /**
     * phone number view 에 search word 의 highlight 처리 위한 시작/끝 pos 설정
     * @param phoneNumber - search word 를 찾을 contact phone number
     */
    public void locateMatch(String phoneNumber){
        // Plain substring search in the formatted number; if the word is absent, the start is -1.
        matchStart = phoneNumber.indexOf(searchWord);
        matchEnd = matchStart + searchWord.length();
    }

    /**
     * @return 연결된 contact item
     */
    public Object getItem() {
        return this.item;
    }

    public boolean isMatch() {
        return !this.incomplete;
    }
}
