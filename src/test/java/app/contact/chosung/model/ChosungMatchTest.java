/*
 * Each case builds a contact with one name, sets the static search word, runs matches() and checks
 * isMatch, the inclusive matchStart and matchEnd indexes, or compare's ordering. The search word
 * is shared by every ChosungMatch, so it is cleared after each test.
 */
package app.contact.chosung.model;

import com.skt.prod.together.contact.provider.data.ContactEntry;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Friend-list search: a name matches when the search word's letters or initial sounds (chosung)
 * follow one another in the name, and the matched range is what the list highlights.
 */
@RunWith(RobolectricTestRunner.class)
public class ChosungMatchTest {

    /**
     * setSearchWord must come before matches(), since matches() reads the shared static word
     * rather than an argument.
     */
    private static ChosungMatch match(String name, String search) {
        ContactEntry entry = new ContactEntry();
        entry.preferredName = name;
        ChosungMatch m = new ChosungMatch(entry);
        ChosungMatch.setSearchWord(search);
        m.matches();
        return m;
    }

    @After
    public void clearSearch() {
        // Resets the shared word so one test's search cannot leak into the next.
        ChosungMatch.setSearchWord("");
    }

    @Test
    public void initialSoundsMatchAndMarkTheirRange() {
        // In ㄱㅁㅈ, ㅁㅈ starts at index 1 and ends at index 2, so matchEnd is inclusive.
        assertEquals("ㄱㅁㅈ", ChosungMatch.toChosung("김민지"));
        ChosungMatch m = match("김민지", "ㅁㅈ");
        assertTrue(m.isMatch());
        assertEquals(1, m.matchStart);
        assertEquals(2, m.matchEnd);
    }

    @Test
    public void wholeSyllablesAndLatinLettersMatchIgnoringCase() {
        // A one-syllable hit at index 1 gives start and end both 1, again inclusive.
        ChosungMatch m = match("이준호", "준");
        assertTrue(m.isMatch());
        assertEquals(1, m.matchStart);
        assertEquals(1, m.matchEnd);
        assertTrue(match("Kim Minji", "MIN").isMatch());
    }

    @Test
    public void initialsWithAGapBetweenThemDoNotMatch() {
        // ㄱ is at 0 and ㅈ at 2 in ㄱㅁㅈ, so they are not adjacent; 박소연 has no ㄱ initial at all.
        assertFalse(match("김민지", "ㄱㅈ").isMatch());
        assertFalse(match("박소연", "ㄱ").isMatch());
    }

    @Test
    public void anEmptySearchMatchesEveryNameWithoutARange() {
        ChosungMatch m = match("홍길동", "");
        assertTrue(m.isMatch());
        // -1 marks that no range is highlighted.
        assertEquals(-1, m.matchStart);
    }

    @Test
    public void exactLettersSortBeforeInitialSounds() {
        ChosungMatch exact = match("민수", "민");
        ChosungMatch initial = match("마루", "ㅁ");
        // A negative result puts the exact-letter match first.
        assertTrue(ChosungMatch.compare(exact, initial) < 0);
    }
}
