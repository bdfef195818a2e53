/*
 * Drives the MIDlet from launch through the main menu and its pages to leaving, pressing keys
 * through Phone and reading the menu scene's fields. Most tests start at the main menu with the
 * music question answered no; the @After method stops whatever still runs. Picking menu items 2 to
 * 5 opens states 2 to 5, and the right soft key goes back to state 0. The two exit tests read
 * record 2 after the MIDlet has ended, since the record stores stay readable.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Vector;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.launcher.Launcher;

/** Jobs 1, 2 and 10-13: the start, the main menu and its pages, and leaving. */
public class MenuJobsTest {
    /**
     * Null until a test starts the game, which is why stopGame checks it.
     */
    private Phone phone;

    @After
    public void stopGame() throws Exception {
        if (phone != null) {
            phone.stop();
        }
    }

    @Test
    public void startCreatesRecordsShowsLogosAndMusicYesOpensMenu() throws Exception {
        phone = new Phone();
        // A first start creates both records: five zero scores and the default progress in
        // saveRecord's field order.
        assertArrayEquals(new int[5], phone.scores());
        assertArrayEquals(new int[] {2, 0, 1, 3, 1, 60, 3, 1, 8, 1, 50}, phone.progress());
        // The start scene holds two logo images before the music question comes in phase 3.
        Vector logos = (Vector) Phone.get(phone.scene(), "logos");
        assertEquals(2, logos.size());
        assertNotNull(logos.elementAt(0));
        assertNotNull(logos.elementAt(1));

        phone.waitFor("music prompt", () -> phone.is("phase", 3));
        // The left soft key answers yes, so music is on when the menu opens in state 0.
        phone.press(Phone.LEFT_SOFT);
        phone.waitForMenu();
        assertEquals(true, Phone.get(phone.midlet, "musicOn"));
        assertEquals(0, phone.state());
    }

    @Test
    public void menuCyclesSevenItemsBothWaysAndFirePicks() {
        phone = Phone.atMenu();
        Object menu = phone.scene();
        // Seven items wrap: six steps right reach 6, and the seventh wraps to 0.
        for (int i = 1; i <= 7; i++) {
            phone.press(Phone.RIGHT);
            assertEquals(i % 7, phone.intOf(menu, "menuIndex"));
        }
        // LEFT from 0 wraps back to 6; UP moves like LEFT and DOWN like RIGHT, so two DOWN steps
        // from 5 give 6, then 0.
        phone.press(Phone.LEFT);
        assertEquals(6, phone.intOf(menu, "menuIndex"));
        phone.press(Phone.UP);
        assertEquals(5, phone.intOf(menu, "menuIndex"));
        phone.press(Phone.DOWN);
        phone.press(Phone.DOWN);
        assertEquals(0, phone.intOf(menu, "menuIndex"));
        phone.press(Phone.LEFT);
        phone.press(Phone.LEFT);
        // Two steps left from 0 reach 5, and the left soft key picks it like FIRE, opening state
        // 5.
        phone.press(Phone.LEFT_SOFT);
        assertEquals(5, phone.state());
    }

    @Test
    public void highScoresShowScoresWithDatesAndGoBack() {
        phone = Phone.atMenu();
        long time = new GregorianCalendar(2026, Calendar.JANUARY, 5, 9, 7).getTime().getTime();
        // The two nonzero scores share one saved time; the other three are zero.
        phone.saveScores(new int[] {900, 500, 0, 0, 0}, time);
        phone.pick(2);
        assertEquals(2, phone.state());
        // Each score line is followed by an indented line with its saved date and time.
        String[] lines = ((String[][]) Phone.get(phone.scene(), "pageLines"))[0];
        assertEquals("1.       900", lines[0]);
        assertEquals("       --2026.1.5  09:07", lines[1]);
        assertEquals("2.       500", lines[2]);
        assertEquals(11, lines.length);
        // The list is short, so DOWN finds nothing to scroll and the offset stays 0.
        phone.press(Phone.DOWN);
        assertEquals(0, phone.intOf(phone.scene(), "scrollOffset"));
        phone.press(Phone.RIGHT_SOFT);
        assertEquals(0, phone.state());
    }

    @Test
    public void soundPageYesTurnsMusicOnAndBackTurnsItOff() {
        phone = Phone.atMenu();
        // atMenu answered the prompt no, so music starts off.
        assertEquals(false, Phone.get(phone.midlet, "musicOn"));
        phone.pick(3);
        assertEquals(3, phone.state());
        // FIRE on the sound page turns music on and goes straight back to the menu.
        phone.press(Phone.FIRE);
        assertEquals(0, phone.state());
        assertEquals(true, Phone.get(phone.midlet, "musicOn"));
        // FIRE reopens the sound page, since the menu index is still 3, and the right soft key
        // turns music off as it leaves.
        phone.press(Phone.FIRE);
        phone.press(Phone.RIGHT_SOFT);
        assertEquals(0, phone.state());
        assertEquals(false, Phone.get(phone.midlet, "musicOn"));
    }

    @Test
    public void helpScrollsAndAboutShowsItsText() {
        phone = Phone.atMenu();
        phone.pick(4);
        assertEquals(4, phone.state());
        // The same pages array serves the About check below: page 2 is help, page 3 about.
        String[][] pages = (String[][]) Phone.get(phone.scene(), "pageLines");
        assertEquals("操作说明", pages[2][0]);
        // Help is longer than one screen: UP at offset 0 stays 0, two DOWN steps give 2, UP gives
        // 1.
        assertTrue(pages[2].length > phone.intOf(phone.scene(), "linesPerPage"));
        phone.press(Phone.UP);
        assertEquals(0, phone.intOf(phone.scene(), "scrollOffset"));
        phone.press(Phone.DOWN);
        phone.press(Phone.DOWN);
        assertEquals(2, phone.intOf(phone.scene(), "scrollOffset"));
        phone.press(Phone.UP);
        assertEquals(1, phone.intOf(phone.scene(), "scrollOffset"));
        phone.press(Phone.RIGHT_SOFT);
        assertEquals(0, phone.state());

        phone.pick(5);
        assertEquals(5, phone.state());
        assertEquals("雷霆战机", pages[3][0]);
        assertEquals("       版本 1.0", pages[3][1]);
        phone.press(Phone.RIGHT_SOFT);
        assertEquals(0, phone.state());
    }

    @Test
    public void exitFromMenuEndsMidletAndKeepsSavedProgress() throws Exception {
        phone = Phone.atMenu();
        // Values unlike the defaults, so any rewrite on exit would show in the record.
        int[] saved = {1, 2500, 4, 2, 1, 42, 1, 0, 16, 1, 290};
        phone.saveProgress(saved);
        // LEFT from item 0 wraps to 6, the exit item.
        phone.press(Phone.LEFT);
        assertEquals(6, phone.intOf(phone.scene(), "menuIndex"));
        phone.press(Phone.FIRE);
        phone.waitFor("MIDlet to end and the phone's launcher to open",
            () -> MIDletBridge.getCurrentMIDlet() instanceof Launcher);
        assertEquals(true, Phone.get(phone.screen, "stopped"));
        assertArrayEquals(saved, phone.progress());
    }

    @Test
    public void phoneEndingMidletDuringPlaySavesProgress() throws Exception {
        phone = Phone.atMenu();
        phone.newGame();
        phone.waitFor("first enemy", () -> phone.intOf(phone.screen, "spawnCount") == 110);
        // Ending the MIDlet as the phone does, in the middle of play, still writes stage 1 and
        // spawn count 110 into record 2.
        MIDletBridge.getMIDletAccess(phone.midlet).destroyApp(true);
        int[] progress = phone.progress();
        assertEquals(1, progress[2]);
        assertEquals(110, progress[10]);
    }
}
