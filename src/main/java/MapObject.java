/*
 * Base for positioned sprites: subclasses supply update, and paint draws the current sequence and
 * frame from the atlas at x, y only while active; objects start inactive.
 */
import javax.microedition.lcdui.Graphics;

public abstract class MapObject {

    public int x, y, sequence, frame, width, height;
    public int type;
    public boolean active = false;
    public SpriteAtlas atlas = null;

    public MapObject(SpriteAtlas atlas, int type) {
        this.type = type;
        this.atlas = atlas;
    }

    public void deactivate(boolean flag) {
        active = false;
    }

    public void paint(Graphics graphics) {
        if (active) {
            atlas.draw(graphics, x, y, sequence, frame);
        }
    }

    public abstract void update();
}
