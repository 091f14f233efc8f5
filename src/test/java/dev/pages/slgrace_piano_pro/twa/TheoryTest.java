/*
 * Checks the music-theory helpers with known values: chord voicings and inversions, chord symbols,
 * chord identification from held notes, scale note lists, the chords and numerals of a key, and
 * interval names, including their out-of-range cases.
 */
package dev.pages.slgrace_piano_pro.twa;

import java.util.Arrays;

import org.junit.Test;

import static org.junit.Assert.*;

public class TheoryTest {

    @Test public void chordsAreVoicedInEveryInversion() {
        assertArrayEquals(new int[] {60, 64, 67}, Theory.chordNotes(60, 0, 0));
        // Each inversion lifts the lowest note an octave: 60 becomes 72.
        assertArrayEquals(new int[] {64, 67, 72}, Theory.chordNotes(60, 0, 1));
        assertArrayEquals(new int[] {67, 72, 76}, Theory.chordNotes(60, 0, 2));
        // Inversions wrap around the three notes, so −1 equals 2 and 4 equals 1.
        assertArrayEquals(Theory.chordNotes(60, 0, 2), Theory.chordNotes(60, 0, -1));
        assertArrayEquals(Theory.chordNotes(60, 0, 1), Theory.chordNotes(60, 0, 4));
        // Inversion 3 of the four-note chord puts its top note, 70, in the bass.
        assertArrayEquals(new int[] {70, 72, 76, 79}, Theory.chordNotes(60, 6, 3));
        assertEquals("C#m", Theory.chordSymbol(61, 1));
        // Root −1 is named B, so the root is taken modulo 12.
        assertEquals("B7", Theory.chordSymbol(-1, 6));
    }

    @Test public void chordsAreIdentifiedInTableOrder() {
        // C E G A is C6 before Am7: held roots are tried in the order they are held.
        assertEquals(13, Theory.identifyChord(new int[] {60, 64, 67, 69}));
        assertEquals(908, Theory.identifyChord(new int[] {69, 60, 64, 67}));
        // Octaves and doubled notes count once.
        assertEquals(0, Theory.identifyChord(new int[] {48, 64, 67, 72, 76, 60}));
        assertEquals(2 * 100 + 1, Theory.identifyChord(new int[] {62, 65, 69}));
        assertEquals(7 * 100 + 6, Theory.identifyChord(new int[] {7, 11, 14, 17}));
        assertEquals(-1, Theory.identifyChord(new int[] {60, 61, 62}));
        assertEquals(-1, Theory.identifyChord(new int[] {60, 64}));
        assertEquals(-1, Theory.identifyChord(new int[0]));
        assertEquals(-1, Theory.identifyChord(null));
    }

    @Test public void scalesKeysAndIntervals() {
        int[] twoOctaves = Theory.scaleNotes(60, 0, 2);
        // Seven notes per octave over two octaves gives 14, and the last one is B5 (83).
        assertEquals(14, twoOctaves.length);
        assertArrayEquals(new int[] {60, 62, 64, 65, 67, 69, 71}, Arrays.copyOf(twoOctaves, 7));
        assertEquals(83, twoOctaves[13]);
        // Scale type 6 from A gives six notes here, not seven.
        assertArrayEquals(new int[] {57, 60, 62, 63, 64, 67}, Theory.scaleNotes(57, 6, 1));
        // Zero or negative octave counts give an empty array.
        assertEquals(0, Theory.scaleNotes(60, 0, 0).length);
        assertEquals(0, Theory.scaleNotes(60, 0, -1).length);

        // G major's seven triads, with their numerals below; the seventh is diminished.
        String[][] g = Theory.keyChords(7, false);
        assertArrayEquals(new String[] {"G", "Am", "Bm", "C", "D", "Em", "F#dim"}, g[0]);
        assertArrayEquals(new String[] {"I", "ii", "iii", "IV", "V", "vi", "vii°"}, g[1]);
        String[][] am = Theory.keyChords(9, true);
        assertArrayEquals(new String[] {"Am", "Bdim", "C", "Dm", "Em", "F", "G"}, am[0]);
        assertArrayEquals(new String[] {"i", "ii°", "III", "iv", "v", "VI", "VII"}, am[1]);

        assertEquals("Perfect Unison", Theory.intervalName(0));
        assertEquals("Perfect 5th", Theory.intervalName(7));
        assertEquals("Double Octave", Theory.intervalName(24));
        // Intervals above a double octave, or negative ones, are named "Unknown".
        assertEquals("Unknown", Theory.intervalName(25));
        assertEquals("Unknown", Theory.intervalName(-1));
    }
}
