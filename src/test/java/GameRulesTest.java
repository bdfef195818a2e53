/*
 * Checks the game's lower-level rules: text wrapping, the 24-step direction index, attack-box
 * against body-box collision, sprite file loading, and the score and progress records. One Phone
 * is started before all tests and stopped after them, so every test shares one running MIDlet and
 * its record store. Each record test first writes its own values into the record it checks, so it
 * does not depend on what another test left there. Particle, SpriteAtlas and the MIDlet's own
 * methods are reached through Phone's reflection helpers.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Font;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The rules under the jobs: GameUtil's text, direction and collision rules, sprite files, the records. */
public class GameRulesTest {
    /**
     * Shared by every test in the class: built once in startGame and stopped once in stopGame.
     */
    private static Phone phone;

    @BeforeClass
    public static void startGame() {
        phone = new Phone();
    }

    @AfterClass
    public static void stopGame() throws Exception {
        phone.stop();
    }

    @Test
    public void wrapTextBreaksAtAmpersandIndentsTabsAndWrapsAtWidth() {
        // Widths below are in this font's pixels; w is one wide character, so 3 * w + 1 fits three
        // of them but not four.
        Font font = Font.getFont(0, 0, 8);
        int w = font.charWidth('你');
        // Each & ends a line, so two in a row leave an empty line between "ab" and "cd".
        assertArrayEquals(new String[] {"ab", "", "cd"}, GameUtil.wrapText("ab&&cd", font, 134));
        // A tab becomes seven spaces.
        assertArrayEquals(new String[] {"       x"}, GameUtil.wrapText("\tx", font, 134));
        // Seven wide characters at three per line wrap into lines of 3, 3 and 1.
        assertArrayEquals(new String[] {"你你你", "你你你", "你"}, GameUtil.wrapText("你你你你你你你", font, 3 * w + 1));
        // A width narrower than one character still puts one character on each line instead of
        // none.
        assertArrayEquals(new String[] {"你", "你"}, GameUtil.wrapText("你你", font, 1));
        assertNull(GameUtil.wrapText(null, font, 134));
    }

    @Test
    public void directionIndexFollowsTheFifteenDegreeSteps() {
        // With 15-degree steps there are 24 indices, and the four axis directions land 6 apart: +x
        // is 13, +y 19, -x 1, -y 7.
        assertEquals(13, GameUtil.getDirectionIndex(0, 0, 10, 0));
        assertEquals(19, GameUtil.getDirectionIndex(0, 0, 0, 10));
        assertEquals(1, GameUtil.getDirectionIndex(0, 0, -10, 0));
        assertEquals(7, GameUtil.getDirectionIndex(0, 0, 0, -10));
        // Diagonals sit 3 steps (45 degrees) past an axis, such as 13 + 3 = 16 between +x and +y.
        assertEquals(16, GameUtil.getDirectionIndex(0, 0, 10, 10));
        assertEquals(10, GameUtil.getDirectionIndex(0, 0, 10, -10));
        assertEquals(4, GameUtil.getDirectionIndex(0, 0, -10, -10));
        assertEquals(22, GameUtil.getDirectionIndex(0, 0, -10, 10));
        // The shallow slope (100, 10), about 5.7 degrees off +x, is pinned to 14, one step past
        // 13; its mirror (10, 100) is pinned to 18, one step before 19.
        assertEquals(14, GameUtil.getDirectionIndex(0, 0, 100, 10));
        assertEquals(18, GameUtil.getDirectionIndex(0, 0, 10, 100));
    }

    /**
     * Places the Particle at (x, y) and marks it active, since the collision test also checks that
     * flag.
     */
    private Object sprite(String ani, int x, int y) {
        Object sprite = phone.make("Particle", phone.make("SpriteAtlas", ani), 0);
        Phone.set(sprite, "x", x);
        Phone.set(sprite, "y", y);
        Phone.set(sprite, "active", true);
        return sprite;
    }

    @Test
    public void collidesTestsAttackBoxAgainstBodyBoxOfActiveObjects() {
        Class<?> util = phone.gameClass("GameUtil");
        Object ship = sprite("/player.ani", 10, 0);
        Object shot = sprite("/shot6.ani", 0, 0);
        // Argument order matters: with the ship at x 10 and the shot at x 0, testing the ship
        // against the shot hits, the reverse does not.
        assertEquals(true, Phone.call(util, "collides", ship, shot));
        assertEquals(false, Phone.call(util, "collides", shot, ship));
        // At x 8 the shot is close enough for its own test to hit.
        Phone.set(shot, "x", 8);
        assertEquals(true, Phone.call(util, "collides", shot, ship));
        // An inactive ship is not hit even where the boxes overlap.
        Phone.set(ship, "active", false);
        assertEquals(false, Phone.call(util, "collides", shot, ship));
    }

    @Test
    public void spriteFileWithWrongSignatureIsRefused() {
        // A resource without the sprite file signature leaves sequences null, while a real sprite
        // file fills it.
        assertNull(Phone.get(phone.make("SpriteAtlas", "/tt.txt"), "sequences"));
        assertNotNull(Phone.get(phone.make("SpriteAtlas", "/player.ani"), "sequences"));
    }

    @Test
    public void insertScoreMovesLowerScoresDownAndIgnoresLowScore() throws Exception {
        // Scores saved with time 0 and read into the MIDlet by loadRecord(1) before insertScore
        // works on them.
        phone.saveScores(new int[] {900, 500, 300, 0, 0}, 0L);
        Phone.call(phone.midlet, "loadRecord", 1);
        Phone.set(phone.screen, "score", 600);
        // 600 falls between 900 and 500, so it takes place 2, pushes 500 and 300 down and drops
        // the last 0.
        Phone.call(phone.midlet, "insertScore");
        assertArrayEquals(new int[] {900, 600, 500, 300, 0}, phone.scores());
        Phone.set(phone.screen, "score", 200);
        // 200 beats only the last 0 and replaces it; 100 is below all five and changes nothing.
        Phone.call(phone.midlet, "insertScore");
        Phone.set(phone.screen, "score", 100);
        Phone.call(phone.midlet, "insertScore");
        assertArrayEquals(new int[] {900, 600, 500, 300, 200}, phone.scores());
        // The inserted entry gets a current time, while the top entry keeps the 0 it was saved
        // with.
        assertTrue(((long[]) Phone.get(phone.midlet, "times"))[1] > 0);
        assertEquals(0L, ((long[]) Phone.get(phone.midlet, "times"))[0]);
    }

    @Test
    public void loadRecordReadsBackWhatSaveRecordWrote() {
        // The eleven progress fields in saveRecord's write order, set to the distinct values 10 to
        // 20 so a swapped pair would show.
        String[] fields = {"lives", "score", "stage", "gunLevel", "gunType", "health",
            "bombs", "optionMode", "optionInterval", "homingShots", "spawnCount"};
        for (int i = 0; i < fields.length; i++) {
            Phone.set(phone.screen, fields[i], 10 + i);
        }
        Phone.call(phone.midlet, "saveRecord", 2);
        assertArrayEquals(new int[] {10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20}, phone.progress());
        for (String field : fields) {
            // Zeroing them proves the values checked below come back from the record.
            Phone.set(phone.screen, field, 0);
        }
        Phone.call(phone.midlet, "loadRecord", 2);
        for (int i = 0; i < fields.length; i++) {
            assertEquals(fields[i], 10 + i, phone.intOf(phone.screen, fields[i]));
        }
    }
}
