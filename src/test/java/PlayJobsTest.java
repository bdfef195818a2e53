/*
 * Plays the game through Phone from a new game's info text to the last stage: the story, live
 * play, bombs, losing a ship, clearing stages, game over, the pause menu, saving and continuing.
 * Most tests seed record 2 with saveProgress and continue from it, so a stage, score, health or
 * spawn count is set up without playing to it. The scene's state shows where play is: 5 the stage
 * story, 6 play, 8 the pause menu, 10 the failure screen, 12 all stages cleared. Most checks poll
 * the running frame loop with waitFor instead of waiting a fixed time.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.After;
import org.junit.Test;

/** Jobs 3-9 and 14: a game from the info text to the last stage, the pause menu and the saved progress. */
public class PlayJobsTest {
    /**
     * Null until a test starts the game; stopGame skips it then.
     */
    private Phone phone;

    @After
    public void stopGame() throws Exception {
        if (phone != null) {
            phone.stop();
        }
    }

    private Object stage() {
        return phone.scene();
    }

    /**
     * The game screen holds the running game's stage, score, health and the other progress values
     * read here.
     */
    private int context(String field) {
        return phone.intOf(phone.screen, field);
    }

    private Vector list(String name) {
        return (Vector) Phone.get(stage(), name);
    }

    /**
     * Goes over the array toArray returns, a snapshot of the Vector while the frame loop keeps
     * running.
     */
    private boolean hasType(String name, int type) {
        boolean found = false;
        for (Object o : list(name).toArray()) {
            found |= phone.intOf(o, "type") == type;
        }
        return found;
    }

    /** Continues a saved game at stage 1's last record and waits until it has come. */
    private void continueToStageOnesLastRecord() {
        // Stage 1 at spawn count 710; waiting for allSpawned makes sure the stage's last record
        // has come before the test goes on.
        phone = Phone.atMenu();
        phone.saveProgress(2, 300, 1, 3, 1, 60, 3, 1, 8, 1, 710);
        phone.continueGame();
        phone.waitFor("last enemy", () -> (Boolean) Phone.get(stage(), "allSpawned"));
    }

    @Test
    public void newGameScrollsInfoLoadsStageAndShowsStory() {
        phone = Phone.atMenu();
        phone.pick(0);
        phone.waitFor("info text", () -> phone.is("state", 7));
        // textY falls as the info text scrolls; a drop of more than 5 shows it moves on its own
        // before any key.
        int top = phone.intOf(phone.scene(), "textY");
        phone.waitFor("info text to scroll up", () -> phone.intOf(phone.scene(), "textY") < top - 5);
        // The right soft key skips the rest of the info text.
        phone.press(Phone.RIGHT_SOFT);
        phone.waitFor("stage story", () -> phone.scene().getClass().getName().equals("StageScene") && phone.is("state", 5));
        // loadProgress has reached 144 by the time the story shows.
        assertEquals(144, phone.intOf(stage(), "loadProgress"));
        assertEquals(1, context("stage"));
        assertEquals(3, context("lives"));
        // Stage 1's story text, joined from its wrapped lines.
        assertEquals("敌军的先头部队已经逼近，立即起飞迎击！", String.join("", (String[]) Phone.get(stage(), "dialogLines")));
        phone.press(Phone.FIRE);
        assertEquals(6, phone.state());
    }

    @Test
    public void playMovesShipSpawnsEnemiesScoresKillsAndLosesHealth() {
        phone = Phone.atMenu();
        phone.newGame();
        phone.waitFor("first enemy", () -> list("enemies").size() > 0);
        Object enemy = list("enemies").elementAt(0);
        assertEquals(1, phone.intOf(enemy, "type"));
        // The first enemy is type 1 at x 120 * 176 / 240 = 88.
        assertEquals(120 * 176 / 240, phone.intOf(enemy, "x"));
        int y = phone.intOf(enemy, "y");
        phone.waitFor("enemy to fly down", () -> phone.intOf(enemy, "y") > y);
        // Its kill scores 100.
        phone.waitFor("first kill", () -> context("score") == 100);
        assertFalse((Boolean) Phone.get(enemy, "active"));

        Object player = Phone.get(stage(), "player");
        // The ship count now reads 2, down from the 3 shown during the story.
        assertEquals(2, context("lives"));
        int x = phone.intOf(player, "x");
        // Holding LEFT for 200 ms moves the ship left; RIGHT is then held as long.
        phone.hold(Phone.LEFT, 200);
        assertTrue(phone.intOf(player, "x") < x);
        phone.hold(Phone.RIGHT, 200);

        // One aimed shot takes health from 60 to 54.
        phone.waitFor("aimed shot of the second enemy to hit", () -> context("health") < 60);
        assertEquals(54, context("health"));
    }

    @Test
    public void shipAtZeroHealthExplodesDropsTwoBonusesAndNextShipComes() {
        phone = Phone.atMenu();
        // Health 6 is one aimed shot's worth (60 to 54 above), so the first hit brings it to 0.
        phone.saveProgress(2, 0, 1, 3, 1, 6, 3, 1, 8, 1, 110);
        phone.continueGame();
        phone.waitFor("the ship of the saved game", () -> context("lives") == 2);
        phone.waitFor("the ship to be shot down", () -> context("lives") == 1);
        // Losing the ship leaves two bonus items and an effect of type 2, refills health to 60 and
        // keeps 3 bombs.
        assertEquals(2, list("items").size());
        assertEquals(60, context("health"));
        assertEquals(3, context("bombs"));
        assertTrue(hasType("effects", 2));
    }

    @Test
    public void bombCostsOneAndSweepsWallOfShotsUp() {
        phone = Phone.atMenu();
        phone.newGame();
        // A bomb spends one of three and starts the cooldown.
        phone.press(Phone.BOMB);
        assertEquals(2, context("bombs"));
        assertTrue((Boolean) Phone.get(stage(), "cooldownActive"));
        Object shot = null;
        // The bomb adds type 0 shots to playerBullets; the last one found is followed.
        for (Object s : list("playerBullets").toArray()) {
            if (phone.intOf(s, "type") == 0) {
                shot = s;
            }
        }
        assertNotNull(shot);
        Object wall = shot;
        int y = phone.intOf(wall, "y");
        // The wall moves up the screen, so its y falls by more than 50.
        phone.waitFor("wall to rise", () -> phone.intOf(wall, "y") < y - 50);
    }

    @Test
    public void clearedStageLeadsToNextStage() {
        continueToStageOnesLastRecord();
        // The saved spawn count 710 reads 709 here, once the last record has come.
        assertEquals(709, context("spawnCount"));
        // After the last enemy, stage 2's story comes with the spawn count back at 50.
        phone.waitFor("next stage", () -> context("stage") == 2 && phone.state() == 5);
        assertEquals(50, context("spawnCount"));
        assertEquals("敌军改变了战术，小心来自两侧的攻击。", String.join("", (String[]) Phone.get(stage(), "dialogLines")));
    }

    @Test
    public void continueSavedAfterLastRecordCameSpawnsItAgain() {
        continueToStageOnesLastRecord();
        // Pause, FIRE to the leave prompt, FIRE again, then the left soft key, which saves before
        // the menu opens.
        phone.press(Phone.LEFT_SOFT);
        phone.press(Phone.FIRE);
        phone.press(Phone.FIRE);
        phone.press(Phone.LEFT_SOFT);
        phone.waitForMenu();
        // The save holds 709, and continuing from it brings the last record, a type 4 enemy,
        // again.
        assertEquals(709, phone.progress()[10]);
        phone.continueGame();
        phone.waitFor("last enemy again", () -> (Boolean) Phone.get(stage(), "allSpawned"));
        assertTrue(hasType("enemies", 4));
    }

    @Test
    public void afterStageNineAllClearedRecordsScoreAndReturnsToMenu() {
        phone = Phone.atMenu();
        // Stage 9 at spawn count 710 reaches state 12 once its last record has come and been
        // cleared.
        phone.saveProgress(2, 4321, 9, 3, 1, 60, 3, 1, 8, 1, 710);
        phone.continueGame();
        phone.waitFor("all stages cleared", () -> phone.state() == 12);
        // DOWN leaves the clear screen; 4321 is recorded in the top place, the others staying 0.
        phone.press(Phone.DOWN);
        phone.waitForMenu();
        assertArrayEquals(new int[] {4321, 0, 0, 0, 0}, phone.scores());
    }

    @Test
    public void gameOverRecordsScoreAndReturnsToMenu() {
        phone = Phone.atMenu();
        // No ships left and health 6, so the first hit ends the game.
        phone.saveProgress(0, 777, 1, 3, 1, 6, 3, 1, 8, 1, 110);
        phone.continueGame();
        phone.waitFor("failure screen", () -> phone.state() == 10);
        // FIRE does not leave the failure screen; the right soft key does, and 777 is recorded.
        phone.press(Phone.FIRE);
        assertEquals(10, phone.state());
        phone.press(Phone.RIGHT_SOFT);
        phone.waitForMenu();
        assertArrayEquals(new int[] {777, 0, 0, 0, 0}, phone.scores());
    }

    @Test
    public void pauseMenuTogglesMusicSavesAndContinues() {
        phone = Phone.atMenu();
        phone.newGame();
        // Spawn count 110 marks the first enemy's arrival, a known point to check the save
        // against.
        phone.waitFor("first enemy", () -> context("spawnCount") == 110);
        // The pause menu opens on cursor 2; two UP steps reach 0, whose FIRE turns music on.
        phone.press(Phone.LEFT_SOFT);
        assertEquals(8, phone.state());
        assertEquals(2, phone.intOf(stage(), "menuCursor"));
        phone.press(Phone.UP);
        phone.press(Phone.UP);
        phone.press(Phone.FIRE);
        assertEquals(true, Phone.get(phone.midlet, "musicOn"));
        // LEFT from 0 wraps to 3, and FIRE there opens the confirm box.
        phone.press(Phone.LEFT);
        assertEquals(3, phone.intOf(stage(), "menuCursor"));
        phone.press(Phone.FIRE);
        assertTrue((Boolean) Phone.get(stage(), "confirmOpen"));
        int frame = phone.intOf(stage(), "frameCounter");
        // The left soft key answers the box: it closes, progress is saved at stage 1 and spawn
        // count 110, and frameCounter stays still, so play stayed frozen.
        phone.press(Phone.LEFT_SOFT);
        assertFalse((Boolean) Phone.get(stage(), "confirmOpen"));
        assertEquals(frame, phone.intOf(stage(), "frameCounter"));
        int[] progress = phone.progress();
        assertEquals(1, progress[2]);
        assertEquals(110, progress[10]);
        // DOWN from 3 wraps to 0, then 1, the item whose FIRE resumes play in state 6.
        phone.press(Phone.DOWN);
        phone.press(Phone.DOWN);
        assertEquals(1, phone.intOf(stage(), "menuCursor"));
        phone.press(Phone.FIRE);
        assertEquals(6, phone.state());
    }

    @Test
    public void leavingFromPauseMenuSavesOnlyWhenAsked() {
        phone = Phone.atMenu();
        phone.newGame();
        phone.waitFor("first enemy", () -> context("spawnCount") == 110);
        // FIRE on cursor 2 opens state 9; the right soft key there goes back to the pause menu.
        phone.press(Phone.LEFT_SOFT);
        phone.press(Phone.FIRE);
        assertEquals(9, phone.state());
        phone.press(Phone.RIGHT_SOFT);
        assertEquals(8, phone.state());
        // FIRE, then FIRE again in state 9, reaches state 11, where the right soft key leaves
        // without saving: the record keeps 50, not 110.
        phone.press(Phone.FIRE);
        phone.press(Phone.FIRE);
        assertEquals(11, phone.state());
        phone.press(Phone.RIGHT_SOFT);
        phone.waitForMenu();
        assertEquals(50, phone.progress()[10]);

        phone.newGame();
        phone.waitFor("first enemy", () -> context("spawnCount") == 110);
        // The same way out, but the left soft key in state 11 saves, so the record now holds 110.
        phone.press(Phone.LEFT_SOFT);
        phone.press(Phone.FIRE);
        phone.press(Phone.FIRE);
        phone.press(Phone.LEFT_SOFT);
        phone.waitForMenu();
        assertEquals(110, phone.progress()[10]);
    }

    @Test
    public void continueResumesSavedStageScoreShipsAndSpawnPoint() {
        phone = Phone.atMenu();
        // Every field differs from the defaults, so each check below shows it was read into the
        // game screen.
        phone.saveProgress(1, 500, 3, 2, 2, 30, 1, 2, 8, 2, 230);
        phone.continueGame();
        assertEquals(3, context("stage"));
        assertEquals(500, context("score"));
        assertEquals(30, context("health"));
        assertEquals(1, context("bombs"));
        assertEquals(2, context("gunLevel"));
        assertEquals(2, context("gunType"));
        assertEquals(2, context("optionMode"));
        assertEquals(2, context("homingShots"));
        assertEquals(230, context("spawnCount"));
        // After spawn count 230 the next record brings a type 4 enemy with behavior 101, and the
        // count moves on to 290.
        phone.waitFor("the ship of the saved game", () -> context("lives") == 1);
        phone.waitFor("the enemy saved as next", () -> list("enemies").size() > 0);
        Object enemy = list("enemies").elementAt(0);
        assertEquals(4, phone.intOf(enemy, "type"));
        assertEquals(101, phone.intOf(enemy, "behavior"));
        assertEquals(290, context("spawnCount"));
    }

    @Test
    public void hiddenDuringPlayStopsMusicAndOpensPauseMenuWhenShown() {
        phone = Phone.atMenu();
        // Music on, so the stage holds a player for the hide to stop.
        Phone.set(phone.midlet, "musicOn", true);
        phone.newGame();
        Object sound = Phone.get(stage(), "sound");
        assertNotNull(Phone.get(sound, "player1"));
        Display display = Display.getDisplay(phone.midlet);
        Displayable game = display.getCurrent();
        // Showing another screen hides the game: the music player is released but play stays in
        // state 6; showing the game again opens the pause menu and brings the player back.
        display.setCurrent(new Form("call"));
        phone.waitFor("game to be hidden", () -> !(Boolean) Phone.get(phone.screen, "visible"));
        assertNull(Phone.get(sound, "player1"));
        assertEquals(6, phone.state());
        display.setCurrent(game);
        phone.waitFor("pause menu", () -> phone.state() == 8);
        assertNotNull(Phone.get(sound, "player1"));
    }
}
