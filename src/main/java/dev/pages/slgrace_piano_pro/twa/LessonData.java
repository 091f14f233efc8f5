/*
 * Holds the app's fixed teaching content as static tables of MIDI note numbers, built once when
 * the class loads. LESSONS holds 28 lessons: 10 each for levels 0 and 1, and 8 for level 2. SONGS
 * holds 12 single-line tunes and drills. Each Lesson pairs its text with a sequence of steps,
 * where every step is a set of notes sounded together and a parallel entry says which hand plays
 * it. Each Song pairs a melody with a same-length list of durations. lessonsOfLevel is the only
 * query and filters LESSONS by level in listed order; everything else is read straight from the
 * public arrays.
 */
package dev.pages.slgrace_piano_pro.twa;

import java.util.ArrayList;
import java.util.List;

/**
 * Lesson and song content as MIDI note numbers.
 * Levels: 0 Beginner, 1 Intermediate, 2 Advanced.
 */
public final class LessonData {

    /**
     * Codes stored in Lesson.stepHand: RH marks a right-hand step, LH a left-hand step and BOTH a
     * step spread across both hands. In the data, lessons b5 and i8 use LH for every step, b10 and
     * a2 use BOTH throughout, and all other lessons use RH only.
     */
    public static final int RH = 0, LH = 1, BOTH = 2;

    /**
     * One practice exercise: display text plus a step sequence and a tempo. Instances are created
     * only in LESSONS and have no behaviour of their own; every field is final and set once by the
     * constructor.
     */
    public static final class Lesson {
        /**
         * Short key, unique within LESSONS, made of a level letter b, i or a and a running number,
         * for example "i7".
         */
        public final String id;
        /**
         * Level 0, 1 or 2. lessonsOfLevel matches on this value exactly, so a lesson given any
         * other number would never be returned by it.
         */
        public final int level;
        /**
         * True only for the four advanced lessons a5 to a8, whose tips also begin with "Premium
         * lesson."; lessonsOfLevel ignores this flag and returns premium lessons alongside the
         * rest.
         */
        public final boolean premium;
        public final String title;
        /**
         * Long explanatory paragraph for the lesson; tips below holds a shorter practice hint, and
         * some hints name other app sections such as the Progressions tab or the Transpose
         * control.
         */
        public final String body;
        public final String tips;
        /**
         * Inner arrays hold MIDI numbers, where 60 is middle C and a difference of 1 is one
         * semitone. A one-element array is a single note and a longer one is a chord; for example,
         * {60,64,67} is C, E and G, the C chord from lesson b9. Steps may repeat, as in b7, where
         * all eight steps are {60}.
         */
        public final int[][] steps;   // each step = notes to play at once
        /**
         * Read by index alongside steps, so stepHand[i] describes steps[i]. In every lesson in
         * LESSONS the two arrays have the same length, which keeps any index taken from steps in
         * range here.
         */
        public final int[] stepHand;  // hand for each step (RH/LH/BOTH)
        /**
         * Tempo in beats per minute, from 68 (b10) to 96 (i10) in this data. At 80 bpm one beat
         * lasts 60000 / 80 = 750 ms.
         */
        public final int bpm;

        /**
         * Stores each argument as given, with no checks. The arrays are kept by reference rather
         * than copied, and nothing here ties the length of steps to that of stepHand; the LESSONS
         * data keeps them equal.
         */
        public Lesson(String id, int level, boolean premium, String title, String body,
               String tips, int[][] steps, int[] stepHand, int bpm) {
            this.id = id; this.level = level; this.premium = premium;
            this.title = title; this.body = body; this.tips = tips;
            this.steps = steps; this.stepHand = stepHand; this.bpm = bpm;
        }
    }

    /**
     * A tune or drill stored as one melodic line of single notes, each with a duration. Unlike
     * Lesson, it has no chords, hand codes, tempo or premium flag.
     */
    public static final class Song {
        /**
         * Display name; the four drills carry a "Drill:" prefix in the title itself.
         */
        public final String title;
        /**
         * Free-text category such as "Beginner" or "Chord Practice", separate from the numeric
         * levels that Lesson uses; several songs share one grade.
         */
        public final String grade;
        /**
         * MIDI numbers, one per note in playing order. Chords appear spelled out as successive
         * entries; for example, the chord-change drill gives the F chord as 65, 69, 72 in three
         * consecutive positions.
         */
        public final int[] notes;
        /**
         * Duration values paired with notes by index; every song in SONGS gives the two arrays
         * equal length. Values run from 2 to 16 in this data, and how they map to time is decided
         * wherever the song is played.
         */
        public final int[] beats;

        /**
         * Like the Lesson constructor, keeps the passed arrays themselves and checks nothing, so
         * the matching lengths of notes and beats depend on the entries in SONGS.
         */
        public Song(String title, String grade, int[] notes, int[] beats) {
            this.title = title; this.grade = grade; this.notes = notes; this.beats = beats;
        }
    }

    /**
     * Listed by level, beginner first, then intermediate, then advanced. Within a level, this
     * order is exactly the order lessonsOfLevel returns. The array has 28 entries, each built once
     * during class initialisation.
     */
    public static final Lesson[] LESSONS = {
        // ---- Beginner ----
        new Lesson("b1", 0, false, "Meet the Piano",
            "The piano is laid out in a pattern that repeats. Look at the black keys: they come in groups of two and three, two and three, all the way up. The white key just before a group of two black keys is always C. Once you can find C anywhere, you can find every other key by walking the alphabet A, B, C, D, E, F, G along the white keys. Low notes live on the left, high notes on the right, and the middle of the piano is where most playing begins.",
            "Find every C on the keyboard before you practise. The exercise walks up from middle C.",
            new int[][]{{60},{62},{64},{65},{67}}, new int[]{0,0,0,0,0}, 72),
        new Lesson("b2", 0, false, "Names of the White Keys",
            "White keys take the letters A to G, then start again. From middle C the white keys read C, D, E, F, G, A, B, and then C again, one octave higher. An octave is the distance from one letter to the same letter next door, and notes an octave apart sound like the same note at a different height. This exercise starts on A below middle C and climbs through one full set of letters.",
            "Say each letter out loud as you play it. Naming while playing fixes the map in your memory.",
            new int[][]{{57},{59},{60},{62},{64},{65},{67},{69}}, new int[]{0,0,0,0,0,0,0,0}, 72),
        new Lesson("b3", 0, false, "Black Keys, Sharps and Flats",
            "The black keys sit between white keys and take their names from them. The black key just above C is C sharp, written C#. The same key is also D flat, because it sits just below D. Sharps raise a note a small step, flats lower it. Black keys come in a group of two (C#, D#) and a group of three (F#, G#, A#), and that pattern is your map of the whole piano.",
            "Play the group of two first, then the group of three, and feel how your fingers learn the pattern.",
            new int[][]{{61},{63},{66},{68},{70}}, new int[]{0,0,0,0,0}, 72),
        new Lesson("b4", 0, false, "Middle C and Your Right Hand",
            "Middle C is the C nearest the centre of the piano, and it is home base. Put your right thumb (finger 1) on middle C, then let fingers 2, 3, 4 and 5 rest on D, E, F and G. Keep your hand relaxed, fingers curved as if holding a small ball, and press with the finger, not the whole arm. Most simple melodies live inside these five notes.",
            "Keep your wrist level and loose. If your hand feels stiff, shake it out and begin again.",
            new int[][]{{60},{62},{64},{62},{60},{64},{65},{67}}, new int[]{0,0,0,0,0,0,0,0}, 76),
        new Lesson("b5", 0, false, "Finger Numbers and Your Left Hand",
            "Both hands number their fingers the same way: thumb is 1, then 2, 3, 4, and the little finger is 5. Your left hand mirrors the right. Place your left little finger (5) on the C below middle C and let the hand rest up to G. The left hand usually plays the lower notes: roots, bass lines and accompaniment, while the right hand carries the melody.",
            "Left-hand fingers feel weaker at first. That is normal; steady slow practice strengthens them.",
            new int[][]{{48},{50},{52},{53},{55},{53},{52},{50}}, new int[]{1,1,1,1,1,1,1,1}, 72),
        new Lesson("b6", 0, false, "Your First Melody",
            "You already know five right-hand notes, and that is enough for a real song. Mary Had a Little Lamb uses only E, D, C and G. Play slowly and evenly, one note per beat, and listen to the tune appear under your fingers. This is the moment the piano stops being a diagram and starts being music.",
            "If a note sounds wrong, stop, find your place, and carry on from there. Never restart in a temper.",
            new int[][]{{64},{62},{60},{62},{64},{64},{64}}, new int[]{0,0,0,0,0,0,0}, 80),
        new Lesson("b7", 0, false, "Rhythm and Counting",
            "Music is notes in time. A beat is the steady pulse, like a clock ticking, and most simple songs count four beats in a bar: 1, 2, 3, 4. A quarter note lasts one beat. In this exercise you play middle C once per beat while the app keeps the pulse. Playing in time matters more than playing fast; a slow note in time sounds musical, a fast note out of time does not.",
            "Count out loud, 1 2 3 4, as you play. Your mouth teaches your hands.",
            new int[][]{{60},{60},{60},{60},{60},{60},{60},{60}}, new int[]{0,0,0,0,0,0,0,0}, 84),
        new Lesson("b8", 0, false, "The C Major Scale",
            "A scale is the alphabet of a key: the set of notes a song in that key is built from. C major is the friendliest scale, all white keys from C to C: C, D, E, F, G, A, B, C. Play up with fingers 1, 2, 3, then tuck the thumb under to continue 1, 2, 3, 4, 5. Coming down, cross finger 3 over the thumb at the same place. Smooth and even beats fast and lumpy.",
            "Aim for every note the same loudness. Scales are the gym work of piano playing.",
            new int[][]{{60},{62},{64},{65},{67},{69},{71},{72},{71},{69},{67},{65},{64},{62},{60}}, new int[]{0,0,0,0,0,0,0,0,0,0,0,0,0,0,0}, 76),
        new Lesson("b9", 0, false, "Your First Chords: C, F and G",
            "A chord is three or more notes played together. The C chord is C, E and G. The F chord is F, A and C. The G chord is G, B and D. These three chords carry thousands of songs: play C, then F, then G, then back to C, and you are already accompanying music. Press the notes together as one block, with a relaxed hand.",
            "In the Chords and Scales section you can see every chord lit on the keyboard and hear it played.",
            new int[][]{{60,64,67},{65,69,72},{67,71,74},{60,64,67}}, new int[]{0,0,0,0}, 72),
        new Lesson("b10", 0, false, "Two Hands Together",
            "Now both hands play at once. The left hand plays a low C, the home root, while the right hand plays a small melody above it. This is the basic shape of piano playing: harmony below, melody above. Start very slowly. If it falls apart, practise each hand alone once, then combine again. Every pianist alive learned this way.",
            "Look at the key you are about to play, not the one you just played.",
            new int[][]{{48,64},{48,62},{48,60},{48,62},{48,64}}, new int[]{2,2,2,2,2}, 68),

        // ---- Intermediate ----
        new Lesson("i1", 1, false, "The A Minor Scale",
            "Minor keys sound darker and suit reflective songs. A natural minor is C major's twin: all white keys, but starting on A. A, B, C, D, E, F, G, A. Same notes, different home, completely different mood. Gospel and worship music moves between major and minor constantly, so both must live in your fingers.",
            "Play A minor, then C major, and listen to how the same white keys change character.",
            new int[][]{{57},{59},{60},{62},{64},{65},{67},{69},{67},{65},{64},{62},{60},{59},{57}}, new int[]{0,0,0,0,0,0,0,0,0,0,0,0,0,0,0}, 80),
        new Lesson("i2", 1, false, "Chord Inversions",
            "A chord keeps its name whichever of its notes sits at the bottom. C, E, G is root position. E, G, C is first inversion. G, C, E is second inversion. Inversions let your hand move smoothly between chords instead of jumping: from C in second inversion, F is only a small step away. Smooth chord movement is the sound of a professional keyboardist.",
            "Keep your hand low and close to the keys; inversions are about small movements.",
            new int[][]{{60,64,67},{64,67,72},{67,72,76},{64,67,72},{60,64,67}}, new int[]{0,0,0,0,0}, 76),
        new Lesson("i3", 1, false, "Triads Around the Keys",
            "A triad is a three-note chord, and every key has its own family. In this exercise you play root-position triads in C, F, G and D, the keys worship bands live in. Notice D major needs F sharp: two white keys and one black. Your hand shape stays the same; only the key changes.",
            "Name each chord before you play it. The goal is chords on demand, in any key.",
            new int[][]{{60,64,67},{65,69,72},{67,71,74},{62,66,69}}, new int[]{0,0,0,0}, 80),
        new Lesson("i4", 1, false, "Seventh Chords",
            "Add one more note to a triad and the chord gains colour. C major 7 adds B and sounds smooth and settled. G7 adds F and sounds restless, pulling back home to C. D minor 7 adds C and sounds warm and soft. Seventh chords are the bread and butter of gospel, jazz and worship playing; plain triads will start to sound bare once your ear knows them.",
            "Play G7, then resolve to C. Hear the pull. That pull drives most of harmony.",
            new int[][]{{60,64,67,71},{67,71,74,77},{62,65,69,72},{60,64,67,71}}, new int[]{0,0,0,0}, 80),
        new Lesson("i5", 1, false, "Sus and Passing Chords",
            "A suspended chord swaps the third for the second or fourth note, creating a hanging sound that wants to resolve. Csus4 is C, F, G; let it fall to C major and feel the release. Passing chords are small bridges between main chords: a quick D7 between C and G connects them like a stepping stone. Worship music breathes through sus chords and passing chords.",
            "Hold the sus a moment before resolving. The wait is where the feeling lives.",
            new int[][]{{60,65,67},{60,64,67},{62,66,69,72},{67,71,74}}, new int[]{0,0,0,0}, 76),
        new Lesson("i6", 1, false, "Arpeggios: Chords One Note at a Time",
            "An arpeggio plays a chord's notes in sequence instead of together: C, E, G, C, and back down. Arpeggios fill space beautifully behind a singer and are the right hand's favourite accompaniment pattern. Keep the hand relaxed and let the fingers flow; the thumb tucks under on the way up just like the scale.",
            "Practise arpeggios in every key you know chords in. They turn harmony into movement.",
            new int[][]{{60},{64},{67},{72},{67},{64},{60},{64},{67},{72},{67},{64}}, new int[]{0,0,0,0,0,0,0,0,0,0,0,0}, 88),
        new Lesson("i7", 1, false, "The 1-5-6-4 Progression",
            "Number the chords of a key and patterns appear. In C: 1 is C, 5 is G, 6 is A minor, 4 is F. The 1-5-6-4 loop carries countless pop and worship songs, and because it is numbered, you can move it to any key: in G it is G, D, E minor, C. Learn progressions by number and every key opens up.",
            "The Progressions tab plays this loop in any key. Practise along with it.",
            new int[][]{{60,64,67},{67,71,74},{69,72,76},{65,69,72}}, new int[]{0,0,0,0}, 84),
        new Lesson("i8", 1, false, "Left-Hand Accompaniment Patterns",
            "A steady left hand is what makes a keyboardist useful in a band. The simplest strong pattern alternates the root and the fifth of the chord: for C, low C then G. Play it evenly, like a heartbeat, while the right hand plays chords or melody. Root, fifth, root, fifth, through C, F and G: that is a working accompaniment already.",
            "Keep the left hand quieter than the right. Accompaniment supports; it does not shout.",
            new int[][]{{48},{55},{48},{55},{53},{60},{53},{60},{55},{62},{55},{62}}, new int[]{1,1,1,1,1,1,1,1,1,1,1,1}, 84),
        new Lesson("i9", 1, false, "Playing in G and D Major",
            "G major has one sharp, F sharp. D major has two, F sharp and C sharp. Keyboardists who only play in C get stranded the moment a singer asks for another key, and singers always ask. This exercise plays the G scale, then the D major chord with both its sharps. Transposing songs between keys is a learnable skill, and it starts here.",
            "Use the Transpose control on the Play screen to hear any song you know in G and D.",
            new int[][]{{67},{69},{71},{72},{74},{76},{78},{79},{78},{76},{74},{72},{71},{69},{67},{62,66,69}}, new int[]{0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0}, 80),
        new Lesson("i10", 1, false, "Timing and Groove",
            "Groove is timing with feeling. This exercise repeats the C chord on the beat at a steady tempo, the foundation of rhythm playing. In Afrobeat and gospel, the keyboard locks with the drums and bass; if your chords wander off the beat, the whole band feels it. Steady is a skill, and it is trained exactly like this, one honest repetition at a time.",
            "Practise with the metronome in the Play tools. Record yourself and listen back hard.",
            new int[][]{{60,64,67},{60,64,67},{60,64,67},{60,64,67},{60,64,67},{60,64,67},{60,64,67},{60,64,67}}, new int[]{0,0,0,0,0,0,0,0}, 96),

        // ---- Advanced ----
        new Lesson("a1", 2, false, "The Gospel 2-5-1",
            "The 2-5-1 is the engine of gospel harmony. In C: D minor 9 walks to G7, which resolves home to C major 9. Voiced well, with the 9ths and colour notes inside, it sounds rich and churchy in a way plain triads never will. This exercise plays one strong voicing of each chord. From here, gospel playing is variations on this movement.",
            "Listen for the inner notes moving by small steps. That voice leading is the gospel sound.",
            new int[][]{{62,65,69,72},{59,65,67,71},{60,64,67,74}}, new int[]{0,0,0}, 84),
        new Lesson("a2", 2, false, "Worship Progressions and Passing Chords",
            "Modern worship lives on open progressions with movement in the bass. C, then G over B (the 5 chord with its third in the bass), then A minor 7, then F: the bass walks C, B, A, F and the harmony feels like it is travelling. Passing chords like that G/B are simply chords whose bass note is a step on the way somewhere. Walk the bass and the progression sings.",
            "Play the bass notes alone first and hum them. Then add the chords on top.",
            new int[][]{{60,64,67},{59,62,67},{57,60,64},{53,57,60}}, new int[]{2,2,2,2}, 80),
        new Lesson("a3", 2, false, "Jazz ii-V-I Voicings",
            "Jazz voices 2-5-1 leaner and hipper: rootless voicings where the left hand or the chord's colour notes do the work. D minor 7 as F, A, C, E. G7 as F, A, B, E. C major 7 as E, G, B, D. The root is left to the bass player, and the harmony floats. This exercise plays those voicings in the right hand.",
            "Rootless voicings feel strange first and elegant soon after. Give them a week.",
            new int[][]{{65,69,72,76},{65,69,71,76},{64,67,71,74}}, new int[]{0,0,0}, 84),
        new Lesson("a4", 2, false, "The Blues Scale and Improvisation",
            "Improvisation starts with one scale over one progression. The C blues scale is C, Eb, F, F#, G, Bb, C: six notes full of character. Over a blues in C, almost any order of these notes sounds right, which makes it the perfect first improvising tool. This exercise climbs the scale; afterwards, record a blues backing in the app and wander over it freely.",
            "Improvising rule one: rhythm first. A simple note played in time beats a clever note played late.",
            new int[][]{{60},{63},{65},{66},{67},{70},{72},{70},{67},{66},{65},{63},{60}}, new int[]{0,0,0,0,0,0,0,0,0,0,0,0,0}, 92),
        new Lesson("a5", 2, true, "Tritone Substitution",
            "Any dominant 7 chord can be replaced by the dominant 7 a tritone away: Db7 stands in for G7, and the bass slides down a half step into C instead of jumping. G7 to C becomes Db7 to C, smooth as oil. Jazz and gospel arrangers use this constantly to make bass lines walk and harmony surprise. This exercise plays Db7 resolving to C major 9.",
            "Premium lesson. Compare Db7-to-C with G7-to-C and hear how much smoother the slide feels.",
            new int[][]{{61,65,68,71},{60,64,67,74}}, new int[]{0,0}, 80),
        new Lesson("a6", 2, true, "Modulation: Changing Key Mid-Song",
            "Songs lift. A modulation moves the whole song to a new key, most often up a step for the final chorus. The clean road from C to D runs through A7, the 5 chord of the new key: C, a breath, A7, and you are home in D. This exercise plays C major, then A7, then D major. Choir directors call for this every Sunday; now you can answer.",
            "Premium lesson. The trick is confidence: land in the new key like you meant it, because you did.",
            new int[][]{{60,64,67},{57,61,64,67},{62,66,69}}, new int[]{0,0,0}, 84),
        new Lesson("a7", 2, true, "Modes in Practice: D Dorian",
            "Modes are scales with different homes. D Dorian is the white keys from D to D: like D minor but with a raised sixth, which gives it a soulful, lifted darkness that gospel and funk players love. Over a D minor groove, Dorian is the improvising scale of choice. This exercise climbs it slowly so your ear can learn its flavour.",
            "Premium lesson. Play D natural minor, then D Dorian, and listen for the one note that changed everything.",
            new int[][]{{62},{64},{65},{67},{69},{71},{72},{74},{72},{71},{69},{67},{65},{64},{62}}, new int[]{0,0,0,0,0,0,0,0,0,0,0,0,0,0,0}, 88),
        new Lesson("a8", 2, true, "Expression and Touch",
            "The last skill is not notes but touch. The same phrase played softly, then firmly, then swelling, tells three different stories. This exercise repeats a C major phrase three times: play the first gently, the second with confidence, the third as a swell from soft to strong. Dynamics are how technique becomes music, and they are entirely in your fingers.",
            "Premium lesson. Record all three passes and listen: if they sound the same, slow down and exaggerate more.",
            new int[][]{{60,64,67},{64},{65},{67},{60,64,67},{64},{65},{67},{60,64,67},{64},{65},{67}}, new int[]{0,0,0,0,0,0,0,0,0,0,0,0}, 76),
    };

    /**
     * Twelve songs: eight tunes graded as beginner pieces, hymns or celebration, followed by four
     * "Drill:" exercises. The two-hand drill alternates bass notes 48 to 53 with melody notes 64
     * to 69 in one line, so the hands take turns rather than sounding together. n and b only wrap
     * the literals, so each song's note and duration lists read side by side.
     */
    public static final Song[] SONGS = {
        new Song("Mary Had a Little Lamb", "Beginner",
            n(64,62,60,62,64,64,64,62,62,62,64,67,67,64,62,60,62,64,64,64,64,62,62,64,62,60),
            b(4,4,4,4,4,4,8,4,4,8,4,4,8,4,4,4,4,4,4,4,4,4,4,4,4,8)),
        new Song("Hot Cross Buns", "Beginner",
            n(64,62,60,64,62,60,60,60,60,60,62,62,62,62,64,62,60),
            b(4,4,8,4,4,8,2,2,2,2,2,2,2,2,4,4,8)),
        new Song("Lightly Row", "Beginner",
            n(60,64,67,67,69,67,64,62,60,62,64,62,60),
            b(4,4,4,4,4,4,4,4,4,4,4,4,8)),
        new Song("Twinkle Twinkle Little Star", "Beginner",
            n(60,60,67,67,69,69,67,65,65,64,64,62,62,60),
            b(4,4,4,4,4,4,8,4,4,4,4,4,4,8)),
        new Song("Ode to Joy (Beethoven)", "Beginner",
            n(64,64,65,67,67,65,64,62,60,60,62,64,64,62,62),
            b(4,4,4,4,4,4,4,4,4,4,4,4,6,2,8)),
        new Song("Amazing Grace", "Hymns and Gospel",
            n(60,64,67,64,67,69,67,64,62,60,62,64),
            b(4,6,2,4,6,2,4,4,4,4,4,8)),
        new Song("When the Saints Go Marching In", "Hymns and Gospel",
            n(60,64,65,67,60,64,65,67,60,64,65,67,64,60,64,62),
            b(4,4,4,8,4,4,4,8,4,4,4,6,2,4,4,8)),
        new Song("Jingle Bells (Chorus)", "Celebration",
            n(64,64,64,64,64,64,64,67,60,62,64),
            b(4,4,8,4,4,8,4,4,4,4,16)),

        new Song("Drill: C Major Scale Run", "Scale Practice",
            n(60,62,64,65,67,69,71,72,71,69,67,65,64,62,60),
            b(2,2,2,2,2,2,2,4,2,2,2,2,2,2,4)),
        new Song("Drill: Chord Changes C - F - G", "Chord Practice",
            n(60,65,67,60,64,67,65,69,72,65,69,72,67,71,74,67,71,74),
            b(2,2,4,4,2,2,4,4,2,2,4,4,2,2,4,4,4,4)),
        new Song("Drill: Gospel Turnaround", "Gospel Practice",
            n(60,62,65,67,69,67,65,62,60,64,67,72),
            b(2,2,2,2,2,2,2,2,4,4,4,8)),
        new Song("Drill: Two-Hand Roots and Melody", "Two-Hand Practice",
            n(48,64,50,65,52,67,53,69,52,67,50,65,48,64),
            b(4,4,4,4,4,4,4,4,4,4,4,4,4,8)),
    };

    /**
     * Varargs helper: Java packs the arguments into a new int array and this returns it unchanged,
     * so n(64,62) gives the same contents as new int[]{64,62}. It is callable from the SONGS
     * initialiser because static methods need no prior initialisation.
     */
    private static int[] n(int... notes) { return notes; }
    /**
     * Works exactly like n; the separate name only marks duration lists as b(...) in SONGS, so
     * notes and beats cannot be confused when reading an entry.
     */
    private static int[] b(int... beats) { return beats; }

    /**
     * Returns the lessons whose level equals the argument, in LESSONS order, as a newly built
     * array. Level 0 gives b1 to b10 and level 2 gives a1 to a8. A level with no matches, such as
     * 3 or -1, gives an empty array rather than null.
     */
    public static Lesson[] lessonsOfLevel(int level) {
        // Matches are collected in a list first because their count is unknown until the scan
        // ends.
        List<Lesson> list = new ArrayList<>();
        // A full linear pass over all 28 lessons on every call, with no result cached, so repeated
        // calls rebuild the same list.
        for (Lesson lesson : LESSONS) if (lesson.level == level) list.add(lesson);
        // Passing a zero-length array lets toArray allocate a Lesson array of exactly the list's
        // size. Replacing elements of the returned array leaves LESSONS unchanged, but the Lesson
        // objects inside it are the same shared instances.
        return list.toArray(new Lesson[0]);
    }
}
