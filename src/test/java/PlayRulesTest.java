/*
 * Checks play rules by calling the player, enemies and shots straight through reflection, mostly
 * while the game is paused so the frame loop moves nothing between a call and its check. Bonuses
 * are given with pickUp, and enemies and shots come from the scene's factory and are placed by
 * hand. Results are read from the game screen's progress fields and the scene's Vectors. The bomb
 * tests run unpaused, since the wall moves only while frames run.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.After;
import org.junit.Test;

/** The rules under play: bonuses, hits on enemies, and the bomb. */
public class PlayRulesTest {
    private Phone phone;

    @After
    public void stopGame() throws Exception {
        if (phone != null) {
            phone.stop();
        }
    }

    private int context(String field) {
        return phone.intOf(phone.screen, field);
    }

    /**
     * Counts objects of one type in a scene Vector, going over the snapshot toArray returns.
     */
    private int count(String list, int type) {
        int n = 0;
        for (Object o : ((Vector) Phone.get(phone.scene(), list)).toArray()) {
            if (phone.intOf(o, "type") == type) {
                n++;
            }
        }
        return n;
    }

    /** A new game, paused, so that nothing moves while the test works on it. */
    private Object pausedPlayer() {
        phone = Phone.atMenu();
        phone.newGame();
        // State 8 is the pause menu; the player is handed back only once it is open.
        phone.press(Phone.LEFT_SOFT);
        assertEquals(8, phone.state());
        return Phone.get(phone.scene(), "player");
    }

    @Test
    public void bonusKindsUpgradeGunOptionsFireRateAndHealth() {
        Object player = pausedPlayer();
        // Bonus 0 sets gun type 1 and raises gun level from 3 to 4; bonus 1 sets type 2 and leaves
        // the level at 4.
        Phone.call(player, "pickUp", 0);
        assertEquals(1, context("gunType"));
        assertEquals(4, context("gunLevel"));
        Phone.call(player, "pickUp", 1);
        assertEquals(2, context("gunType"));
        assertEquals(4, context("gunLevel"));
        // Type 5 bullets in playerBullets count 12 after these two pick-ups, 24 after the next two
        // and 36 after the bonus 3 ones.
        assertEquals(12, count("playerBullets", 5));

        // Bonus 2 takes the option fire delay from 8 to 4, and a second one leaves it at 4.
        Phone.call(player, "pickUp", 2);
        assertEquals(4, context("optionInterval"));
        Phone.call(player, "pickUp", 2);
        assertEquals(4, context("optionInterval"));
        assertEquals(24, count("playerBullets", 5));

        // Bonus 3 first moves option mode from 1 to 2, then two more raise homing shots from 1 to
        // 3, and a fourth leaves it at 3.
        Phone.call(player, "pickUp", 3);
        assertEquals(2, context("optionMode"));
        Phone.call(player, "pickUp", 3);
        Phone.call(player, "pickUp", 3);
        assertEquals(3, context("homingShots"));
        Phone.call(player, "pickUp", 3);
        assertEquals(3, context("homingShots"));
        assertEquals(36, count("playerBullets", 5));
        // Bonus 2 in option mode 2 sets it back to 1.
        Phone.call(player, "pickUp", 2);
        assertEquals(1, context("optionMode"));

        // Bonus 4 refills health from 12 to the full 60.
        Phone.set(phone.screen, "health", 12);
        Phone.call(player, "pickUp", 4);
        assertEquals(60, context("health"));
    }

    @Test
    public void enemyHitLosesHealthThenDiesScoringAndDroppingBonusWhereRecordSays() {
        pausedPlayer();
        Object scene = phone.scene();
        Object factory = Phone.get(scene, "factory");
        int score = context("score");
        int items = ((Vector) Phone.get(scene, "items")).size();
        int effects = ((Vector) Phone.get(scene, "effects")).size();

        // A type 1 enemy with 1 health and a bonus to drop, placed by hand at (170, 200).
        Object dropper = Phone.call(factory, "createEnemy", scene, 1);
        Phone.call(dropper, "place", 170, 200);
        Phone.set(dropper, "health", 1);
        Phone.set(dropper, "dropsBonus", true);
        // A hit of 1 brings health to 0 and adds an effect but leaves the enemy alive; only the
        // next hit, below 0, kills it, scores 100 and drops one item.
        Phone.call(dropper, "hit", 1);
        assertTrue((Boolean) Phone.get(dropper, "active"));
        assertEquals(0, phone.intOf(dropper, "health"));
        assertEquals(effects + 1, ((Vector) Phone.get(scene, "effects")).size());
        Phone.call(dropper, "hit", 1);
        assertFalse((Boolean) Phone.get(dropper, "active"));
        assertEquals(score + 100, context("score"));
        assertEquals(items + 1, ((Vector) Phone.get(scene, "items")).size());

        // A type 2 enemy without a bonus dies from one hit of 4, scoring 100 more but dropping
        // nothing.
        Object plain = Phone.call(factory, "createEnemy", scene, 2);
        Phone.call(plain, "place", 170, 200);
        Phone.set(plain, "health", 1);
        Phone.call(plain, "hit", 4);
        assertFalse((Boolean) Phone.get(plain, "active"));
        assertEquals(score + 200, context("score"));
        assertEquals(items + 1, ((Vector) Phone.get(scene, "items")).size());
    }

    @Test
    public void homingShotOnItsTargetAndEnemyOnTheShipAimWithoutMoving() {
        Object player = pausedPlayer();
        Object scene = phone.scene();
        Object factory = Phone.get(scene, "factory");
        int x = phone.intOf(player, "x");
        int y = phone.intOf(player, "y");
        // The enemy with behavior 102 and the type 3 shot attached to it both sit on the ship's
        // point.
        Object enemy = Phone.call(factory, "createEnemy", scene, 1);
        Phone.set(enemy, "behavior", 102);
        Phone.call(enemy, "place", x, y);
        Object shot = Phone.call(factory, "createShot", scene, 3);
        Phone.call(shot, "place", x, y);
        Phone.call(shot, "attach", enemy);

        // With chaser and target at the same point, one update each leaves all four coordinates
        // where they were.
        Phone.call(shot, "update");
        Phone.call(enemy, "update");
        assertEquals(x, phone.intOf(shot, "x"));
        assertEquals(y, phone.intOf(shot, "y"));
        assertEquals(x, phone.intOf(enemy, "x"));
        assertEquals(y, phone.intOf(enemy, "y"));
    }

    @Test
    public void bombWaitsForCooldownAndNeedsBombsLeft() {
        phone = Phone.atMenu();
        // Two bombs saved, so the test can spend both and then try with none.
        phone.saveProgress(2, 0, 1, 3, 1, 60, 2, 1, 8, 1, 50);
        phone.continueGame();
        // A bomb puts 11 wall pieces, type 0, into playerBullets.
        phone.press(Phone.BOMB);
        assertEquals(1, context("bombs"));
        assertEquals(11, count("playerBullets", 0));
        // During the cooldown a second press spends nothing and adds no pieces.
        phone.press(Phone.BOMB);
        assertEquals(1, context("bombs"));
        assertTrue(count("playerBullets", 0) <= 11);

        phone.waitFor("cooldown to end", () -> !(Boolean) Phone.get(phone.scene(), "cooldownActive"));
        phone.press(Phone.BOMB);
        assertEquals(0, context("bombs"));
        phone.waitFor("cooldown to end", () -> !(Boolean) Phone.get(phone.scene(), "cooldownActive"));
        phone.waitFor("wall to leave", () -> count("playerBullets", 0) == 0);
        // With no bombs left and the wall gone, a press adds nothing.
        phone.press(Phone.BOMB);
        assertEquals(0, count("playerBullets", 0));
        assertEquals(0, context("bombs"));
    }

    @Test
    public void bombWallClearsEnemyBulletsAndHurtsEnemiesOnce() {
        phone = Phone.atMenu();
        phone.newGame();
        Object scene = phone.scene();
        Object factory = Phone.get(scene, "factory");
        // An enemy with 20 health at (128, 200) and an enemy shot at (48, 200) aimed with
        // direction 19, the index getDirectionIndex gives for straight +y.
        Object enemy = Phone.call(factory, "createEnemy", scene, 1);
        Phone.set(enemy, "health", 20);
        Phone.call(enemy, "place", 128, 200);
        Object bullet = Phone.call(factory, "createShot", scene, 6);
        Phone.call(bullet, "place", 48, 200);
        Phone.call(bullet, "aimDirection", 19, 1);

        // Once the wall has passed, the shot is gone and the enemy has lost 10 health only once,
        // 20 to 10, and still lives.
        phone.press(Phone.BOMB);
        phone.waitFor("wall to pass", () -> count("playerBullets", 0) == 0);
        assertFalse((Boolean) Phone.get(bullet, "active"));
        assertTrue((Boolean) Phone.get(enemy, "active"));
        assertEquals(10, phone.intOf(enemy, "health"));
    }
}
