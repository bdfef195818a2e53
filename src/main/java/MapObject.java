import javax.microedition.lcdui.Graphics;

public abstract class MapObject {

    public int x, y, tileW, tileH, extraD, extraE;
    public int type;
    public boolean active = false;
    public SpriteAtlas map = null;

    public MapObject(SpriteAtlas map, int type) {
        this.type = type;
        this.map = map;
    }

    public void deactivate(boolean flag) {
        active = false;
    }

    public void paint(Graphics graphics) {
        if (active) {
            map.draw(graphics, x, y, tileW, tileH);
        }
    }

    public abstract void update();
}
