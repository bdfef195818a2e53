/**
 * Drives one enemy per tick in three stages: update advances a straight-line segment, then the
 * behavior case steers it, then the fire pattern spawns bullets through the scene. Position is
 * never stepped directly. It is rebuilt from originX/originY plus travelled times a velocity held
 * in thousandths, and setDirection, aimAt and stepBack rebase or rewind that segment. Behaviors
 * set accel and flag, and fire patterns read flag. update does nothing until active is set, which
 * place does. hit applies damage and spawns explosions, an optional bonus and score through the
 * scene's factory.
 */
public final class Enemy extends MapObject
{
    private StageScene scene;
    /**
     * Counts update calls. place resets it to 0 and update increments it before use, so behaviors
     * first see 1.
     */
    private int tick = 0;
    /**
     * Number of frames in the atlas sequence chosen at construction. Frame-cycling behaviors wrap
     * frame back to 0 once it passes frameCount − 1.
     */
    private int frameCount;
    /**
     * Selects the movement case in update. Some cases rewrite it at a fixed tick: 106 becomes 107,
     * 108 and 109 become 105, and 112 becomes 111.
     */
    public int behavior;
    /**
     * Compass index 1–24 read by setDirection, in 15° steps: 1 points left, 7 up, 13 right and 19
     * down. A value outside 1–24 leaves the heading unchanged.
     */
    public int angleIndex;
    /**
     * Added to travelled each tick, after accel has been added to it. A negative value runs the
     * enemy backwards along its heading, as behavior 5 does.
     */
    public int speed;
    /**
     * Reduced by hit. The enemy survives at exactly 0 and dies only below it. Behaviors 116 and
     * 117 change their bullet patterns at health thresholds.
     */
    public int health;
    /**
     * Added to speed at the start of every tick. place clears it, and behaviors set it to 1 or −1
     * to pull speed toward a turning point.
     */
    private int accel = 0;
    /**
     * Signed turn step used only by behaviors 113 and 114. It flips sign at their turning index
     * and becomes 0 at index 19. place does not reset it.
     */
    private int step = 1;
    /**
     * Holds the tick's phase within a repeating cycle for behaviors 115–117.
     */
    private int fs;
    /**
     * Signal from behaviors to fire patterns 4–8, which shoot on ticks when it is set. Behaviors
     * 5, 103 and 104 clear it at the start of each tick, so it is true only on the tick of their
     * trigger.
     */
    private boolean flag;
    /**
     * Chooses the bullet pattern applied after movement. 0 and any value without a case fire
     * nothing.
     */
    public int firePattern;
    /**
     * First argument of scene.spawnBullet in every fire pattern except 3, which uses fixed values.
     */
    public int animIndex;
    /**
     * When set, a fatal hit also places a bonus at the enemy's position.
     */
    public boolean dropsBonus = false;
    /**
     * Start of the current straight segment. x and y are derived from it each tick, so raising
     * originY (as behavior 4 does) shifts the enemy without changing its heading.
     */
    private int originX;
    private int originY;
    /**
     * Distance covered along the current segment, in the units of speed. It is reset to 0 whenever
     * a new segment starts.
     */
    private int travelled;
    /**
     * Heading as a vector scaled by 1000, which keeps the maths in integers. For example, velX 707
     * with travelled 10 gives an x offset of 7070 / 1000 = 7.
     */
    private int velX;
    private int velY;
    /**
     * One-shot latch for behaviors that react once, such as a first aim or a first line crossing.
     * Only the constructor sets it true, and place does not, so each Enemy gets this latch once.
     */
    private boolean firstFrame;
    public boolean targeted = false;

    /**
     * Sizes the enemy from the atlas bounds of its current sequence and frame, and records that
     * sequence's frame count for later wrapping.
     */
    public Enemy(SpriteAtlas spriteAtlas, int type, StageScene scene)
    {
        super(spriteAtlas, type);
        this.scene = scene;
        this.firstFrame = true;
        this.width = spriteAtlas.getBounds(this.sequence, this.frame)[0];
        this.height = spriteAtlas.getBounds(this.sequence, this.frame)[1];
        this.frameCount = spriteAtlas.sequences[this.sequence].length;
    }

    /**
     * Runs one tick: motion along the segment, then the behavior case, then the fire pattern.
     * Several behavior cases return early, which also skips the fire pattern for that tick: 101
     * above y 55, 22, 23, 105 and 107 after tick 300, and 111 after tick 200.
     */
    public final void update()
    {
        if (!this.active)
        {
            return;
        }
        this.tick++;
        // Accel is applied before moving, so an accel set by a behavior takes effect on the next
        // tick. Position is rebuilt from the segment start rather than stepped, so rounding never
        // accumulates. For example, originX 50, velX −866 and travelled 7 give x = 50 + (−6062 /
        // 1000) = 50 − 6 = 44.
        this.speed += this.accel;
        this.travelled += this.speed;
        this.x = this.originX + ((this.travelled * this.velX) / 1000);
        this.y = this.originY + ((this.travelled * this.velY) / 1000);
        // Type 3 enemies animate every tick, whatever their behavior.
        switch (this.type)
        {
            case 3:
                this.frame++;
                if (this.frame > this.frameCount - 1)
                {
                    this.frame = 0;
                }
                break;
            default:
                break;
        }
        switch (this.behavior)
        {
            // Flies straight and is removed once it is fully below the 220-pixel bottom edge.
            case 0:
                if (this.y > 220 + this.height)
                {
                    this.active = false;
                }
                break;
            // Toggles between frames 0 and 1. Once y passes 55, it turns one index lower every 15
            // ticks, and the undo keeps the index from going under 15. For example: 19 → 18 → 17 →
            // 16 → 15, then it holds at 15.
            case 2:
                this.frame++;
                if (this.frame > 1)
                {
                    this.frame = 0;
                }
                if (this.y > 55) {
                    if (this.tick % 15 == 0) {
                        this.angleIndex = this.angleIndex - 1;
                        if (this.angleIndex < 15) {
                            this.angleIndex = this.angleIndex + 1;
                        }
                        setDirection();
                    }
                }
                
                if (this.y > 220 + this.height || this.x > 176 + this.width)
                {
                    this.active = false;
                }
                break;
            // The index rises every 15 ticks instead, for example 19 → 20 … 24. Beyond 24,
            // setDirection keeps the last velocity, so the enemy continues on that heading.
            case 3:
                this.frame++;
                if (this.frame > 1)
                {
                    this.frame = 0;
                }
                if (this.y > 55)
                {
                    if (this.tick % 15 == 0)
                    {
                        this.angleIndex = this.angleIndex + 1;
                        if (this.angleIndex < 1)
                        {
                            this.angleIndex = this.angleIndex + -1;
                        }
                        setDirection();
                    }
                }

                if (this.y > 220 + this.height || this.x < -this.width)
                {
                    this.active = false;
                }
                break;
            // Pulls speed toward the centre column (x 88 of 176) with accel ±1, so the enemy
            // swings along its heading. Raising originY by 2 each tick adds a steady downward
            // drift that does not depend on the heading.
            case 4:
                this.accel = 0;
                if (this.x < 88)
                {
                    this.accel = 1;
                }
                else
                {
                    this.accel = -1;
                }
                this.originY += 2;
                if (this.y > 220 + this.height)
                {
                    this.active = false;
                }
                break;
            // On every fourth tick accel becomes −1, and that takes effect on the following tick.
            // When speed reaches exactly 0 it jumps to −3 and flag is raised once; after that
            // speed keeps falling and never passes 0 again. For example, from speed 4 the jump
            // happens on tick 17.
            case 5:
                this.flag = false;
                this.accel = 0;
                if (this.tick % 4 == 0)
                {
                    this.accel = -1;
                }
                if (this.speed == 0)
                {
                    this.speed = -3;
                    this.flag = true;
                }
                if (this.y < -this.width)
                {
                    this.active = false;
                }
                break;
            // Cycles frames every tick and turns one index lower every 15 ticks with no lower
            // bound. Below 1, setDirection keeps the last heading.
            case 6:
                this.frame++;
                if (this.frame > this.frameCount - 1)
                {
                    this.frame = 0;
                }
                if (this.tick % 15 == 0)
                {
                    this.angleIndex = this.angleIndex + -1;
                    setDirection();
                }
                if (this.y < -this.height || this.x > 176 + this.width || this.x < -this.width)
                {
                    this.active = false;
                }
                break;
            // Turns one index higher every 15 ticks, wrapping 24 to 1. A full circle therefore
            // takes 24 × 15 = 360 ticks.
            case 7:
                this.frame++;
                if (this.frame > this.frameCount - 1)
                {
                    this.frame = 0;
                }
                if (this.tick % 15 == 0)
                {
                    this.angleIndex = this.angleIndex + 1;
                    if (this.angleIndex > 24)
                    {
                        this.angleIndex = 1;
                    }
                    setDirection();
                }
                if (this.y < -this.height || this.x < -this.width)
                {
                    this.active = false;
                }
                break;
            // On its first tick it aims once just beyond the bottom-left corner and then flies
            // straight there. Behavior 9 does the same toward the bottom-right corner.
            case 8:
                if (this.firstFrame)
                {
                     aimAt(-this.width, 220 + this.height);
                     this.firstFrame = false;
                }
                if (this.y > 220 + this.height)
                {
                     this.active = false;
                }
                break;
            case 9:
                if (this.firstFrame)
                {
                     aimAt(176 + this.width, 220 + this.height);
                     this.firstFrame = false;
                }
                if (this.y > 220 + this.height)
                {
                     this.active = false;
                }
                break;
            // At tick 40 it turns right. Later, every multiple of 88 turns it left and the other
            // multiples of 44 turn it right, so each leg lasts 44 ticks. The else-if order
            // matters, because every multiple of 88 is also a multiple of 44.
            case 10:
                if (this.firstFrame && this.tick == 40)
                {
                     this.firstFrame = false;
                     this.angleIndex = 13;
                     setDirection();
                }
                else if (this.tick % 88 == 0)
                {
                     this.angleIndex = 1;
                     setDirection();
                }
                else if (this.tick % 44 == 0)
                {
                     this.angleIndex = 13;
                     setDirection();
                }
                break;
            // Once y passes 73 it heads up-right (index 11), restarting the segment on each such
            // tick. It still moves, because travelled is advanced before x and y are rebuilt.
            // Behavior 12 is the up-left mirror (index 3).
            case 11:
                if (this.y > 73)
                {
                    this.angleIndex = 11;
                    setDirection();
                }
                if (this.x > 176 + this.width)
                {
                    this.active = false;
                }
                break;
            case 12:
                if (this.y > 73)
                {
                    this.angleIndex = 3;
                    setDirection();
                }
                if (this.x < -this.width)
                {
                    this.active = false;
                }
                break;
            // Every 5 ticks it advances the frame and turns one step clockwise. Past 19 (straight
            // down) it snaps back to 7 (straight up) and sets flag, so it sweeps the right
            // half-circle repeatedly. This case never clears flag.
            case 13:
                if (this.tick % 5 == 0)
                {
                    this.frame++;
                    if (this.frame > this.frameCount - 1)
                    {
                        this.frame = 0;
                    }
                    this.angleIndex = this.angleIndex + 1;
                    if (this.angleIndex > 19)
                    {
                        this.angleIndex = 7;
                        this.flag = true;
                    }
                    setDirection();
                }
                if (this.x > 176 + this.width)
                {
                    this.active = false;
                }
                break;
            // Counter-clockwise mirror of 13: the index falls every 5 ticks, wrapping 0 to 24. On
            // reaching 18 it snaps to 7 and sets flag. For example: 7 → 6 … 1 → 24 … 19 → 18,
            // which becomes 7.
            case 14:
                if (this.tick % 5 == 0)
                {
                    this.frame++;
                    if (this.frame > this.frameCount - 1)
                    {
                        this.frame = 0;
                    }
                    this.angleIndex = this.angleIndex + -1;
                    if (this.angleIndex == 18)
                    {
                        this.flag = true;
                        this.angleIndex = 7;
                    }
                    if (this.angleIndex == 0)
                    {
                        this.angleIndex = 24;
                    }
                    setDirection();
                }
                if (this.x < -this.width)
                {
                    this.active = false;
                }
                break;
            // After crossing the centre column moving right, it turns one step counter-clockwise
            // every 3 ticks, wrapping 0 to 24, until it faces 16 (down-right). Behavior 16 mirrors
            // this: after crossing leftward it turns up to 22, wrapping 25 to 1.
            case 15:
                if (this.firstFrame && this.x > 88)
                {
                     this.firstFrame = false;
                }
                if (!this.firstFrame && this.angleIndex != 16 && this.tick % 3 == 0)
                {
                     this.angleIndex = this.angleIndex + -1;
                     if (this.angleIndex == 0)
                     {
                          this.angleIndex = 24;
                     }
                     setDirection();
                }
                if (this.x > 176 + this.width)
                {
                     this.active = false;
                }
                break;
            case 16:
                if (this.firstFrame && this.x < 88)
                {
                     this.firstFrame = false;
                }
                if (!this.firstFrame && this.angleIndex != 22 && this.tick % 3 == 0)
                {
                     this.angleIndex = this.angleIndex + 1;
                     if (this.angleIndex == 25)
                     {
                          this.angleIndex = 1;
                     }
                     setDirection();
                }
                if (this.x < -this.width)
                {
                     this.active = false;
                }
                break;
            // Near the left wall (within half its width) it undoes this tick's move and heads 16,
            // down-right. Near the right wall it heads 22, down-left.
            case 17:
                if (this.x < this.width / 2)
                {
                    stepBack();
                    this.angleIndex = 16;
                    setDirection();
                }
                if (this.x > 176 - this.width / 2)
                {
                    this.angleIndex = 22;
                    setDirection();
                }
                if (this.y > 220 + this.height)
                {
                    this.active = false;
                }
                break;
            // Cycles frames and turns one index higher every 6 ticks, held at 24 by undoing any
            // step past it. Behavior 19 turns lower instead and is held at 14.
            case 18:
                this.frame++;
                if (this.frame > this.frameCount - 1)
                {
                    this.frame = 0;
                }
                if (this.tick % 6 == 0)
                {
                    this.angleIndex = this.angleIndex + 1;
                    if (this.angleIndex > 24)
                    {
                        this.angleIndex = this.angleIndex - 1;
                    }
                    setDirection();
                }
                if (this.x < -this.width)
                {
                    this.active = false;
                }
                break;
            case 19:
                this.frame++;
                if (this.frame > this.frameCount - 1)
                {
                    this.frame = 0;
                }
                if (this.tick % 6 == 0)
                {
                    this.angleIndex = this.angleIndex + -1;
                    if (this.angleIndex < 14)
                    {
                        this.angleIndex = this.angleIndex + 1;
                    }
                    setDirection();
                }
                if (this.x > 176 + this.width)
                {
                    this.active = false;
                }
                break;
            // accel pushes speed up while y is under 40 and down while it is over. Each tick that
            // speed is exactly 0, the heading becomes 18 or 20 and the frame advances. Heading 18
            // with positive speed and heading 20 with negative speed both increase x, so the enemy
            // bobs around y 40 while drifting right.
            case 20:
                if (this.y < 40)
                {
                    this.accel = 1;
                    if (this.speed == 0)
                    {
                        this.angleIndex = 18;
                        setDirection();
                        this.frame++;
                        if (this.frame > this.frameCount - 1)
                        {
                            this.frame = 0;
                        }
                    }
                }
                else
                {
                    this.accel = -1;
                    if (this.speed == 0)
                    {
                        this.angleIndex = 20;
                        setDirection();
                        this.frame++;
                        if (this.frame > this.frameCount - 1)
                        {
                            this.frame = 0;
                        }
                    }
                }
                if (this.x > 176 + this.width)
                {
                    this.active = false;
                }
                break;
            // While tick is under 200 and the enemy is near the left wall or lower than y 27, it
            // undoes this tick's move and heads right (13). Near the right wall it heads left (1)
            // at any tick.
            case 21:
                if (this.x < this.width / 2 || this.y > 27)
                {
                    if (this.tick < 200)
                    {
                        stepBack();
                        this.angleIndex = 13;
                        setDirection();
                    }
                }
                if (this.x > 176 - this.width / 2)
                {
                    this.angleIndex = 1;
                    setDirection();
                }
                if (this.x < -this.width)
                {
                    this.active = false;
                }
                break;
            // Once y exceeds its height, it stops and aims at (width, 110). accel then tugs speed
            // toward the line y = 55 + height / 2, so it oscillates along that aim line. The
            // removal check runs before the tick-300 cutoff; after the cutoff accel keeps its last
            // value. Behavior 23 mirrors this toward (176 − width, 110).
            case 22:
                if (this.y < -this.height || this.y > 220 + this.height)
                {
                    this.active = false;
                }
                if (this.tick > 300)
                {
                    return;
                }
                if (this.firstFrame)
                {
                    if (this.y > this.height)
                    {
                        this.firstFrame = false;
                        this.speed = 0;
                        aimAt(this.width, 110);
                    }
                }
                if (this.y < 55 + this.height / 2)
                {
                    this.accel = 1;
                }
                else
                {
                    this.accel = -1;
                }
                break;
            case 23:
                if (this.y < -this.height || this.y > 220 + this.height)
                {
                    this.active = false;
                }
                if (this.tick > 300)
                {
                    return;
                }
                if (this.firstFrame)
                {
                    if (this.y > this.height)
                    {
                        this.firstFrame = false;
                        this.speed = 0;
                        aimAt(176 - this.width, 110);
                    }
                }
                if (this.y < 55 + this.height / 2)
                {
                    this.accel = 1;
                }
                else
                {
                    this.accel = -1;
                }
                break;
            // Does nothing, not even fire, until y reaches 55. After that it bounces off the
            // walls, undoing the move and heading 22 at the right wall or 16 at the left.
            case 101:
                if (this.y < 55)
                {
                    return;
                }
                if (this.x > 176 - this.width / 2)
                {
                    stepBack();
                    this.angleIndex = 22;
                    setDirection();
                }
                else if (this.x < this.width / 2)
                {
                    stepBack();
                    this.angleIndex = 16;
                    setDirection();
                }
                if (this.y > 220 + this.height)
                {
                    this.active = false;
                }
                break;
            // When first past y 55 it aims at the player's position at that moment and starts
            // accelerating. The aim is not updated afterwards.
            case 102:
                if (this.firstFrame && this.y > 55)
                {
                     this.firstFrame = false;
                     this.accel = 1;
                     aimAt(this.scene.player.x, this.scene.player.y);
                }
                if (this.y > 220 + this.height)
                {
                     this.active = false;
                }
                break;
            // Flies with accel 1. On crossing the centre column moving right, it stops, turns
            // up-right (10) and raises flag for that one tick, then builds speed again from 0.
            // Behavior 104 mirrors this leftward, turning up-left (4).
            case 103:
                this.flag = false;
                this.accel = 1;
                if (this.firstFrame && this.x > 88)
                {
                     this.firstFrame = false;
                     this.speed = 0;
                     this.angleIndex = 10;
                     setDirection();
                     this.flag = true;
                }
                if (this.x > 176 + this.width)
                {
                    this.active = false;
                }
                break;
            case 104:
                this.flag = false;
                this.accel = 1;
                if (this.firstFrame && this.x < 88)
                {
                     this.firstFrame = false;
                     this.speed = 0;
                     this.angleIndex = 4;
                     setDirection();
                     this.flag = true;
                }
                if (this.x < -this.width)
                {
                    this.active = false;
                }
                break;
            // Bounces between the walls, undoing the move and heading 13 or 1. Because removal is
            // checked before the tick-300 cutoff, the enemy is still removed after that point but
            // fires no more.
            case 105:
                if (this.x < -this.width || this.x > 176 + this.width)
                {
                    this.active = false;
                }
                if (this.tick > 300)
                {
                    return;
                }
                if (this.x < this.width / 2)
                {
                    stepBack();
                    this.angleIndex = 13;
                    setDirection();
                }
                if (this.x > 176 - this.width / 2)
                {
                    stepBack();
                    this.angleIndex = 1;
                    setDirection();
                }
                break;
            // At tick 5 it switches to behavior 107 heading right. The new case takes over on the
            // next tick.
            case 106:
                if (this.tick == 5)
                {
                    this.behavior = 107;
                    this.angleIndex = 13;
                    setDirection();
                }
                break;
            // Turns one step every 3 ticks with wrap, so it circles once every 72 ticks until tick
            // 300. After that it flies straight and stops firing.
            case 107:
                if (this.x < -this.width || this.y < -this.height || this.x > 176 + this.width || this.y > 220 + this.height)
                {
                    this.active = false;
                }
                if (this.tick > 300)
                {
                    return;
                }
                if (this.tick % 3 == 0)
                {
                    this.angleIndex = this.angleIndex + 1;
                    if (this.angleIndex == 25)
                    {
                        this.angleIndex = 1;
                    }
                    setDirection();
                }
                break;
            // At tick 15 it hands over to the wall-bouncing behavior 105, heading left here and
            // right in 109.
            case 108:
                if (this.tick == 15)
                {
                    this.behavior = 105;
                    this.angleIndex = 1;
                    setDirection();
                }
                break;
            case 109:
                if (this.tick == 15)
                {
                    this.behavior = 105;
                    this.angleIndex = 13;
                    setDirection();
                }
                break;
            // Moves until tick 44, then halts and animates with flag set until tick 50 + (176 −
            // width) / 4. From then on speed is reset to 6 each tick, and with accel 1 added first
            // it covers 7 per tick. For example, width 32 gives (176 − 32) / 4 = 36, so it leaves
            // at tick 87.
            case 110:
                if (this.tick == 44)
                {
                    this.speed = 0;
                    this.flag = true;
                }
                if (this.tick > 50 + (176 - this.width) / 4)
                {
                    this.speed = 6;
                    this.accel = 1;
                    this.flag = false;
                }
                if (this.flag)
                {
                    this.frame++;
                    if (this.frame > this.frameCount - 1)
                    {
                        this.frame = 0;
                    }
                }
                else
                {
                    this.frame = 0;
                }
                if (this.x > 176 + this.width)
                {
                    this.active = false;
                }
                break;
            // Oscillates about the centre column. accel is zeroed each tick and set to ±1 only on
            // even ticks, so speed changes every other tick. After tick 200 it keeps its last
            // speed and stops firing.
            case 111:
                if (this.x < -this.width)
                {
                    this.active = false;
                }
                if (this.x > 176 + this.width)
                {
                    this.active = false;
                }
                this.accel = 0;
                if (this.tick > 200)
                {
                    return;
                }
                if (this.tick % 2 == 0)
                {
                    if (this.x < 88)
                    {
                         this.accel = 1;
                    }
                    else
                    {
                         this.accel = -1;
                    }
                }
                break;
            // At tick 15 it turns into behavior 111, facing right from rest, so the oscillation
            // starts at speed 0.
            case 112:
                if (this.tick == 15)
                {
                    this.behavior = 111;
                    this.angleIndex = 13;
                    this.speed = 0;
                    setDirection();
                }
                break;
            // After y passes 73, the index changes by step every second tick. It falls to 8, where
            // step flips, then rises to 19, where step becomes 0 and accel 1, so the enemy ends
            // diving straight down and speeding up. For example, from 16: 15 … 8, then 9 … 19.
            case 113:
                if (this.firstFrame && this.y > 73)
                {
                     this.firstFrame = false;
                }
                if (!this.firstFrame && this.tick % 2 == 0)
                {
                     this.angleIndex -= this.step;
                     if (this.angleIndex == 8)
                     {
                          this.step = -this.step;
                     }
                     if (this.angleIndex == 19)
                     {
                          this.step = 0;
                          this.accel = 1;
                     }
                     setDirection();
                }
                if (this.y > 220 + height)
                {
                     this.active = false;
                }
                break;
            // Counting-up mirror of 113, with wrap in both directions. For example, from 20 it
            // climbs through 24 and 1 to 6, flips, then falls through 1 and 24 to 19, where it
            // dives with accel 1.
            case 114:
                if (this.firstFrame && this.y > 73)
                {
                     this.firstFrame = false;
                }
                if (!this.firstFrame && this.tick % 2 == 0)
                {
                     this.angleIndex += this.step;
                     if (this.angleIndex == 25)
                     {
                          this.angleIndex = 1;
                     }
                     if (this.angleIndex == 0)
                     {
                          this.angleIndex = 24;
                     }
                     if (this.angleIndex == 6)
                     {
                          this.step = -this.step;
                     }
                     if (this.angleIndex == 19)
                     {
                          this.step = 0;
                          this.accel = 1;
                     }
                     setDirection();
                }
                if (this.y > 220 + height)
                {
                     this.active = false;
                }
                break;
            // From tick 60 it walks left, reversing at each wall. Its 30-tick cycle stops it while
            // it fires and lets it walk in between.
            case 115:
                if (this.firstFrame && this.tick == 60)
                {
                     this.firstFrame = false;
                     this.angleIndex = 1;
                     setDirection();
                }
                if (this.x < this.width / 2)
                {
                    stepBack();
                    this.angleIndex = 13;
                    setDirection();
                }
                else if (this.x > 176 - width / 2)
                {
                    stepBack();
                    this.angleIndex = 1;
                    setDirection();
                }
                // fs is the phase within the 30-tick cycle. Speed is 0 in phases 1–14 and 21–24
                // and 2 otherwise, and it takes effect next tick after accel is added.
                this.fs = this.tick % 30;
                if (this.fs > 0 && this.fs < 15 || this.fs > 20 && this.fs < 25)
                {
                     this.speed = 0;
                }
                else
                {
                     this.speed = 2;
                }
                switch (this.fs)
                {
                    case 2:
                         this.scene.spawnBullet(0, 0, 7, this.x, this.y);
                         break;
                    case 5:
                         this.scene.spawnBullet(1, 0, 7, this.x, this.y);
                         break;
                    case 8:
                         this.scene.spawnBullet(6, 0, 7, this.x, this.y);
                         break;
                    case 11:
                         this.scene.spawnBullet(7, 0, 7, this.x, this.y);
                         break;
                    case 14:
                         this.scene.spawnBullet(0, 0, 7, this.x, this.y);
                         break;
                    case 22:
                         // Odd second arguments 1, 3 … 23 fire here and even 2 … 24 three ticks
                         // later, together covering all 24 values in two volleys.
                         for (int i = 1; i < 24; i += 2)
                         {
                              this.scene.spawnBullet(6, i, 7, this.x, this.y);
                         }
                         break;
                    case 25:
                         for (int i = 2; i < 25; i += 2)
                         {
                              this.scene.spawnBullet(6, i, 7, this.x, this.y);
                         }
                         break;
                    default:
                        break;
                }
                break;
            case 116:
                if (this.firstFrame && this.tick == 60)
                {
                     this.firstFrame = false;
                     this.angleIndex = 1;
                     setDirection();
                }
                if (this.x < this.width / 2)
                {
                    stepBack();
                    this.angleIndex = 13;
                    setDirection();
                }
                else if (this.x > 176 - this.width / 2)
                {
                    stepBack();
                    this.angleIndex = 1;
                    setDirection();
                }
                // One shot each tick with second argument tick % 24 + 1, so the stream steps
                // through all 24 values every 24 ticks.
                this.fs = this.tick % 24 + 1;
                this.scene.spawnBullet(7, this.fs, 7, this.x, this.y);
                if (this.health < 60)
                {
                     // Below 60 health a second stream fires 12 values away. For example, fs 1
                     // gives (1 + 11) % 24 + 1 = 13. Phases 10, 12 and 14 of a 30-tick cycle add a
                     // pair of shots 10 pixels either side.
                     this.fs = (this.fs + 11) % 24 + 1;
                     this.scene.spawnBullet(7, this.fs, 7, this.x, this.y);
                     this.fs = this.tick % 30;
                     if (this.fs == 10 || this.fs == 12 || this.fs == 14)
                     {
                          this.scene.spawnBullet(0, 0, 7, this.x + 10, this.y);
                          this.scene.spawnBullet(0, 0, 7, this.x - 10, this.y);
                     }
                }
                break;
            case 117:
                if (this.firstFrame && this.tick == 30)
                {
                     this.firstFrame = false;
                     this.angleIndex = 1;
                     setDirection();
                }
                if (this.x < this.width / 2)
                {
                    stepBack();
                    this.angleIndex = 13;
                    setDirection();
                }
                else if (this.x > 176 - width / 2)
                {
                    stepBack();
                    this.angleIndex = 1;
                    setDirection();
                }
                // In each 50-tick cycle, phases 0, 8 … 48 fire one shot. Phases 0, 20 and 40 fire
                // a volley aimed at the player through GameUtil.getDirectionIndex, and the volley
                // grows as health falls.
                this.fs = this.tick % 50;
                if (this.fs % 8 == 0)
                {
                     this.scene.spawnBullet(7, 0, 7, this.x, this.y);
                }
                if (this.fs % 20 == 0)
                {
                     int idx = GameUtil.getDirectionIndex(this.x, this.y, this.scene.player.x, this.scene.player.y);
                     if (this.health > 160)
                     {
                          this.scene.spawnBullet(6, idx, 7, this.x - 32, this.y + 20);
                          this.scene.spawnBullet(6, idx, 7, this.x + 32, this.y + 20);
                     }
                     else if (this.health > 80)
                     {
                          for (int i = 0; i < 4; i++)
                          {
                               // Shots sit on a 17-pixel grid: i % 2 picks the column and i / 2
                               // the row. For example, i = 3 puts the left shot at (x − 23, y +
                               // 37).
                               this.scene.spawnBullet(6, idx, 7, this.x - 40 + 17 * (i % 2), this.y + 20 + 17 * (i / 2));
                               this.scene.spawnBullet(6, idx, 7, this.x + 24 + 17 * (i % 2), this.y + 20 + 17 * (i / 2));
                          }
                     }
                     else
                     {
                          for (int i = 0; i < 9; i++)
                          {
                               // The same grid with three columns: i = 5 is column 2, row 1, which
                               // puts the left shot at (x − 15, y + 37).
                               this.scene.spawnBullet(6, idx, 7, this.x - 49 + 17 * (i % 3), this.y + 20 + 17 * (i / 3));
                               this.scene.spawnBullet(6, idx, 7, this.x + 16 + 17 * (i % 3), this.y + 20 + 17 * (i / 3));
                          }
                     }
                }
                break;
            default:
                // Behaviors without a case, such as 1, are removed as soon as the position leaves
                // 0–176 by 0–220, with no size margin.
                if (this.x < 0 || this.y < 0 || this.x > 176 || this.y > 220)
                {
                    this.active = false;
                }
                break;
        }
        Enemy enemy = this;
        // Runs only when the behavior case did not return early. Patterns 2 and 11 break out to
        // the shared shot after the switch, and every other case returns.
        switch (this.firePattern)
        {
            case 1:
                // One shot with second argument 19 every 30 ticks.
                if (enemy.tick % 30 == 0)
                {
                    enemy.scene.spawnBullet(enemy.animIndex, 19, 7, enemy.x, enemy.y);
                    return;
                }
                return;
            case 2:
                if (enemy.tick % 30 == 0)
                {
                    break;
                }
                return;
            case 3:
                // Every 40 ticks it fires four shots with fixed first arguments 1–4 and second
                // arguments 19, 1, 7 and 13, each offset 5 pixels from the centre.
                if (enemy.tick % 40 == 0)
                {
                    enemy.scene.spawnBullet(1, 19, 7, enemy.x, enemy.y + 5);
                    enemy.scene.spawnBullet(2, 1, 7, enemy.x - 5, enemy.y);
                    enemy.scene.spawnBullet(3, 7, 7, enemy.x, enemy.y - 5);
                    enemy.scene.spawnBullet(4, 13, 7, enemy.x + 5, enemy.y);
                    return;
                }
                return;
            case 4:
                // A three-shot spread with second arguments 19, 20 and 18, fired on every flagged
                // tick and otherwise every 20 ticks.
                if (enemy.flag)
                {
                    enemy.scene.spawnBullet(enemy.animIndex, 19, 7, enemy.x, enemy.y);
                    enemy.scene.spawnBullet(enemy.animIndex, 20, 7, enemy.x - 5, enemy.y);
                    enemy.scene.spawnBullet(enemy.animIndex, 18, 7, enemy.x + 5, enemy.y);
                    return;
                }
                else if (enemy.tick % 20 == 0)
                {
                    enemy.scene.spawnBullet(enemy.animIndex, 19, 7, enemy.x, enemy.y);
                    enemy.scene.spawnBullet(enemy.animIndex, 20, 7, enemy.x - 5, enemy.y);
                    enemy.scene.spawnBullet(enemy.animIndex, 18, 7, enemy.x + 5, enemy.y);
                    return;
                }
                return;
            case 5:
                // Patterns 5 and 6 fire on flagged ticks or every 20 ticks: a pair 15 pixels
                // either side, plus a centre shot in 6.
                if (!enemy.flag && enemy.tick % 20 != 0)
                {
                    return;
                }
                enemy.scene.spawnBullet(enemy.animIndex, 0, 7, enemy.x - 15, enemy.y);
                enemy.scene.spawnBullet(enemy.animIndex, 0, 7, enemy.x + 15, enemy.y);
                return;
            case 6:
                if (!enemy.flag && enemy.tick % 20 != 0)
                {
                    return;
                }
                enemy.scene.spawnBullet(enemy.animIndex, 19, 7, enemy.x, enemy.y);
                enemy.scene.spawnBullet(enemy.animIndex, 19, 7, enemy.x - 15, enemy.y);
                enemy.scene.spawnBullet(enemy.animIndex, 19, 7, enemy.x + 15, enemy.y);
                return;
            case 7:
                // Patterns 7 and 8 fire only on flagged ticks that are also multiples of 10.
                if (enemy.flag && enemy.tick % 10 == 0)
                {
                    enemy.scene.spawnBullet(enemy.animIndex, 19, 7, enemy.x - 15, enemy.y);
                    enemy.scene.spawnBullet(enemy.animIndex, 19, 7, enemy.x + 15, enemy.y);
                    return;
                }
                return;
            case 8:
                if (enemy.flag && enemy.tick % 10 == 0)
                {
                    enemy.scene.spawnBullet(enemy.animIndex, 0, 7, enemy.x - 15, enemy.y);
                    enemy.scene.spawnBullet(enemy.animIndex, 0, 7, enemy.x + 15, enemy.y);
                    return;
                }
                return;
            case 9:
                // Alternates sides every 20 ticks: multiples of 40 fire the spread from 18 pixels
                // left, and the other multiples of 20 from 18 pixels right.
                if (enemy.tick % 40 == 0)
                {
                    enemy.scene.spawnBullet(enemy.animIndex, 20, 7, enemy.x - 18, enemy.y);
                    enemy.scene.spawnBullet(enemy.animIndex, 19, 7, enemy.x - 18, enemy.y);
                    enemy.scene.spawnBullet(enemy.animIndex, 18, 7, enemy.x - 18, enemy.y);
                    return;
                }
                else if (enemy.tick % 20 == 0)
                {
                    enemy.scene.spawnBullet(enemy.animIndex, 20, 7, enemy.x + 18, enemy.y);
                    enemy.scene.spawnBullet(enemy.animIndex, 19, 7, enemy.x + 18, enemy.y);
                    enemy.scene.spawnBullet(enemy.animIndex, 18, 7, enemy.x + 18, enemy.y);
                    return;
                }
                return;
            case 10:
                // Two rings of 12 shots, 10 ticks apart in each 40-tick cycle: odd second
                // arguments on multiples of 40 and even ones ten ticks later.
                if (enemy.tick % 40 == 0)
                {
                    for (int i = 1; i < 24; i += 2)
                    {
                        enemy.scene.spawnBullet(enemy.animIndex, i, 7, enemy.x, enemy.y);
                    }
                    return;
                }
                else if ((enemy.tick - 10) % 40 == 0)
                {
                    for (int i = 2; i < 25; i += 2)
                    {
                        enemy.scene.spawnBullet(enemy.animIndex, i, 7, enemy.x, enemy.y);
                    }
                    return;
                }
                return;
            case 11:
                // Three single shots 5 ticks apart, at phases 0, 5 and 10 of every 30-tick cycle.
                if (enemy.tick % 30 != 0 && (enemy.tick - 5) % 30 != 0 && (enemy.tick - 10) % 30 != 0)
                {
                    return;
                }
                break;
            default:
                return;
        }
        // Shared plain shot, reached only from patterns 2 and 11.
        enemy.scene.spawnBullet(enemy.animIndex, 0, 7, enemy.x, enemy.y);
    }

    /**
     * Undoes the last movement step along the current direction.
     */
    private void stepBack()
    {
        // Subtracts the current speed, so it exactly undoes this tick's advance when speed has not
        // changed since. The callers then call setDirection, which rebases the segment at this
        // pulled-back point.
        this.travelled -= this.speed;
        this.x = this.originX + ((this.travelled * this.velX) / 1000);
        this.y = this.originY + ((this.travelled * this.velY) / 1000);
    }

    /**
     * Places the enemy at (x, y) and activates it.
     */
    public final void place(int x, int y) {
        // Leaves speed, behavior, angleIndex, velX/velY, step and firstFrame untouched. On a new
        // Enemy, velX and velY are 0, so it stays put until setDirection or aimAt runs.
        this.travelled = 0;
        this.originX = x;
        this.originY = y;
        this.x = x;
        this.y = y;
        this.tick = 0;
        this.accel = 0;
        this.active = true;
    }

    /**
     * Applies damage; when health drops below zero the enemy explodes and is removed.
     */
    public final void hit(int damage) {
        // A fatal hit places explosion 0 and, if dropsBonus is set, a bonus; it then deactivates
        // the enemy and adds 100 to scene.context.score. A non-fatal hit places explosion 1.
        this.health -= damage;
        if (this.health < 0) {
             this.scene.factory.createExplosion(this.scene, 0).place(this.x, this.y);
             if (this.dropsBonus) {
                  this.scene.factory.createBonus(this.scene, 0).place(this.x, this.y);
             }
             this.active = false;
             this.scene.context.score += 100;
            return;
        }
         this.scene.factory.createExplosion(this.scene, 1).place(this.x, this.y);
    }

    /**
     * Restarts movement from the current position in the direction given by angleIndex (1..24, 15 degree steps).
     */
    public final void setDirection() {
        // Rebasing origin to the current position first means a heading change never makes the
        // enemy jump. Each entry is rounded (−1000·cos θ, −1000·sin θ) with θ = (index − 1) × 15°,
        // so index 2 gives (−966, −259).
        this.originX = this.x;
        this.originY = this.y;
        this.travelled = 0;
        switch (this.angleIndex) {
            case 1:
                this.velX = -1000;
                this.velY = 0;
                return;
            case 2:
                this.velX = -966;
                this.velY = -259;
                return;
            case 3:
                this.velX = -866;
                this.velY = -500;
                return;
            case 4:
                this.velX = -707;
                this.velY = -707;
                return;
            case 5:
                this.velX = -500;
                this.velY = -866;
                return;
            case 6:
                this.velX = -259;
                this.velY = -966;
                return;
            case 7:
                this.velX = 0;
                this.velY = -1000;
                return;
            case 8:
                this.velX = 259;
                this.velY = -966;
                return;
            case 9:
                this.velX = 500;
                this.velY = -866;
                return;
            case 10:
                this.velX = 707;
                this.velY = -707;
                return;
            case 11:
                this.velX = 866;
                this.velY = -500;
                return;
            case 12:
                this.velX = 966;
                this.velY = -259;
                return;
            case 13:
                this.velX = 1000;
                this.velY = 0;
                return;
            case 14:
                this.velX = 966;
                this.velY = 259;
                return;
            case 15:
                this.velX = 866;
                this.velY = 500;
                return;
            case 16:
                this.velX = 707;
                this.velY = 707;
                return;
            case 17:
                this.velX = 500;
                this.velY = 866;
                return;
            case 18:
                this.velX = 259;
                this.velY = 966;
                return;
            case 19:
                this.velX = 0;
                this.velY = 1000;
                return;
            case 20:
                this.velX = -259;
                this.velY = 966;
                return;
            case 21:
                this.velX = -500;
                this.velY = 866;
                return;
            case 22:
                this.velX = -707;
                this.velY = 707;
                return;
            case 23:
                this.velX = -866;
                this.velY = 500;
                return;
            case 24:
                this.velX = -966;
                this.velY = 259;
                return;
            // Out-of-range indices keep the previous velocity, though the segment was already
            // rebased above.
            default:
                return;
        }
    }

    /**
     * Points the heading at a fixed point as a vector scaled by 1000 and starts a new segment
     * here. The target is not tracked afterwards.
     */
    private void aimAt(int targetX, int targetY)
    {
        this.originX = this.x;
        this.originY = this.y;
        this.travelled = 0;
        // Math.max keeps the divisor at least 1 when the target is the current position. Squaring
        // originY − targetY gives the same value as squaring targetY − originY.
        int distance = Math.max(1, GameUtil.isqrt(((targetX - this.originX) * (targetX - this.originX)) + ((this.originY - targetY) * (this.originY - targetY))));
        // For example, from (10, 10) toward (40, 50) the offset is (30, 40). With a distance of 50
        // this gives velX 600 and velY 800, so 10 units of travel move 6 right and 8 down.
        this.velX = 1000 * (targetX - this.originX) / distance;
        this.velY = 1000 * (targetY - this.originY) / distance;
    }
}
