/**
 * Loads each animation atlas once and builds game objects from them. Each create method registers
 * the new object in the matching StageScene list before returning it. Enemy types count from 1,
 * and shot types below 6 join the player bullet list while the rest join the enemy list.
 */
public final class SpriteFactory {
    private SpriteAtlas bonusAnim;
    private SpriteAtlas[] enemyAnims;
    private SpriteAtlas[] explosionAnims;
    private SpriteAtlas[] shotAnims;

    public SpriteFactory() {
        this.explosionAnims = new SpriteAtlas[3];
        this.explosionAnims[0] = new SpriteAtlas("/explosion1.ani");
        this.explosionAnims[1] = new SpriteAtlas("/explosion2.ani");
        // Slot 2 reuses the first explosion file.
        this.explosionAnims[2] = new SpriteAtlas("/explosion1.ani");
        this.bonusAnim = new SpriteAtlas("/bonus.ani");
        this.enemyAnims = new SpriteAtlas[11];
        for (int i = 0; i < this.enemyAnims.length; i++) {
            this.enemyAnims[i] = new SpriteAtlas("/enemy" + (i + 1) + ".ani");
        }
        this.shotAnims = new SpriteAtlas[7];
        for (int i = 0; i < this.shotAnims.length; i++) {
            this.shotAnims[i] = new SpriteAtlas("/shot" + i + ".ani");
        }
    }

    public final Enemy createEnemy(StageScene scene, int i) {
        // Type i uses atlas i − 1, so type 1 loads /enemy1.ani and valid types are 1–11.
        Enemy enemy = new Enemy(this.enemyAnims[i - 1], i, scene);
        scene.enemies.addElement(enemy);
        return enemy;
    }

    public final Shell createShot(StageScene scene, int type) {
        Shell shell = new Shell(this.shotAnims[type], type);
        if (type < 6) {
            scene.playerBullets.addElement(shell);
        } else {
            scene.enemyBullets.addElement(shell);
        }
        return shell;
    }

    public final Particle createExplosion(StageScene scene, int index) {
        Particle explosion = new Particle(this.explosionAnims[index], index);
        scene.effects.addElement(explosion);
        return explosion;
    }

    public final Bonus createBonus(StageScene scene, int i) {
        // The argument is ignored, and every bonus is built as type 0.
        Bonus bonus = new Bonus(this.bonusAnim, 0);
        scene.items.addElement(bonus);
        return bonus;
    }
}
