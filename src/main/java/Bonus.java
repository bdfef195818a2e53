/**
 * Drifts a bonus item around the 176×220 screen. update moves it by acceleration pixels per tick
 * in one of eight directions chosen by state. The state advances when the item meets an edge and
 * also every 15 ticks, wrapping from 8 to 1. The item is deactivated once y passes 220, and its
 * frame advances every 100 ticks. place activates it at a point with a random starting state and
 * frame.
 */
public final class Bonus extends MapObject {
    private int tick;
    private int state;

    private byte acceleration;

    private int frameCount;

    public Bonus(SpriteAtlas bonusAnim, int i) {
        super(bonusAnim, i);
        this.acceleration = (byte) 2;
        this.width = bonusAnim.getBounds(this.sequence, this.frame)[0];
        this.height = bonusAnim.getBounds(this.sequence, this.frame)[1];
        // frameCount is taken from sequence 0, and update wraps frame against it.
        this.frameCount = bonusAnim.sequences[0].length;
    }

    public final void update() {
        if (!this.active) {
            return;
        }
        this.tick++;
        switch (this.state) {
            // States 1 to 8 step left, up-left, up, up-right, right, down-right, down and
            // down-left. Down moves at acceleration + 2, which is 4 pixels per tick.
            case 1:
                this.x -= this.acceleration;
                // At the left edge the step is undone, so x is 0 or more again before the item
                // turns up-left.
                if (this.x < 0) {
                    this.x += this.acceleration;
                    this.state++;
                    break;
                }
                break;
            case 2:
                this.y -= this.acceleration;
                this.x -= this.acceleration;
                if (this.x >= 0 && this.y >= 0) {
                    break;
                }
                this.state++;
                break;
            case 3:
                this.y -= this.acceleration;
                if (this.y < 0) {
                    this.y += this.acceleration;
                    this.state++;
                    break;
                }
                break;
            case 4:
                this.x += this.acceleration;
                this.y -= this.acceleration;
                if (this.y < 0 || this.x > 176 - this.width) {
                    this.state++;
                    break;
                }
                break;
            case 5:
                this.x += this.acceleration;
                if (this.x > 176 - this.width) {
                    this.x -= this.acceleration;
                    this.state++;
                    break;
                }
                break;
            case 6:
                this.x += this.acceleration;
                this.y += this.acceleration;
                if (this.x > 176 - this.width) {
                    this.state++;
                    break;
                }
                break;
            case 7:
                this.y += this.acceleration + 2;
                break;
            case 8:
                this.x -= this.acceleration;
                this.y += this.acceleration;
                if (this.x < 0) {
                    this.state = 1;
                    break;
                }
                break;
        }
        if (this.y > 220) {
            this.active = false;
        }
        // The timed advance also runs on a tick that already advanced at an edge, so one tick can
        // move the state twice. For example, state 8 reset to 1 on tick 30 becomes 2.
        if (this.tick % 15 == 0) {
            this.state++;
            if (this.state > 8) {
                this.state = 1;
            }
        }
        if (this.tick % 100 == 0) {
            this.frame++;
            if (this.frame > this.frameCount - 1) {
                this.frame = 0;
            }
        }
    }

    public final void place(int x, int y) {
        this.active = true;
        this.state = GameUtil.nextRandom(8) + 1;
        this.frame = GameUtil.nextRandom(5);
        this.x = x;
        this.y = y;
    }
}
