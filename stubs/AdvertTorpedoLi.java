import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Stand-in for the advertising SDK that ExtendTorpedoMidlet wraps the game in.
 * It shows no advert: isStartScreen() answers false, so the game starts at once.
 */
public class AdvertTorpedoLi extends Canvas
{
    public static AdvertTorpedoLi Instance(ExtendTorpedoMidlet midlet)
    {
        return new AdvertTorpedoLi();
    }

    public boolean isStartScreen()
    {
        return false;
    }

    protected void paint(Graphics g)
    {
    }
}
