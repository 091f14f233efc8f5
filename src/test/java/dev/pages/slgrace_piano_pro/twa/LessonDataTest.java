/*
 * Checks the static lesson and song tables. Each level 0 to 2 has lessons, listed in table order,
 * and no lesson has any other level. Every lesson id is unique, starts with the letter for its
 * level, and has one hand marker per step. Every song has one beat value per note.
 */
package dev.pages.slgrace_piano_pro.twa;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;

import static org.junit.Assert.*;

public class LessonDataTest {

    @Test public void eachLevelListsItsLessonsInTableOrder() {
        int total = 0;
        for (int level = 0; level <= 2; level++) {
            List<LessonData.Lesson> expected = new ArrayList<>();
            // Filtering LESSONS keeps table order, and List.equals compares element by element, so
            // any reordering fails.
            for (LessonData.Lesson l : LessonData.LESSONS) if (l.level == level) expected.add(l);
            LessonData.Lesson[] got = LessonData.lessonsOfLevel(level);
            assertFalse(got.length == 0);
            assertEquals(expected, List.of(got));
            total += got.length;
        }
        // If the three level counts add up to the table's length, no lesson sits outside levels 0
        // to 2.
        assertEquals("every lesson is at level 0, 1 or 2", LessonData.LESSONS.length, total);
        assertEquals(0, LessonData.lessonsOfLevel(3).length);
        assertEquals(0, LessonData.lessonsOfLevel(-1).length);
    }

    @Test public void lessonsAndSongsArePlayableAsWritten() {
        Set<String> ids = new HashSet<>();
        for (LessonData.Lesson l : LessonData.LESSONS) {
            // Set.add returns false for a repeated id, which fails with that id as the message.
            assertTrue(l.id, ids.add(l.id));
            // The level picks the expected first letter: 0 gives 'b', 1 'i', 2 'a'.
            assertEquals(l.id, "bia".charAt(l.level), l.id.charAt(0));
            assertEquals(l.id, l.steps.length, l.stepHand.length);
            for (int h : l.stepHand) assertTrue(l.id, h == LessonData.RH || h == LessonData.LH || h == LessonData.BOTH);
        }
        for (LessonData.Song s : LessonData.SONGS) assertEquals(s.title, s.notes.length, s.beats.length);
    }
}
