/*
 * Wraps the game MIDlet so that the advSlip screen from AdvertTorpedoLi can come up before the
 * game. The game's own first screen is remembered in originCanvas. startApp shows advSlip when
 * advSlip.isStartScreen() is true and otherwise starts the game directly. startOriginApp later
 * switches back to originCanvas.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

public class ExtendTorpedoMidlet extends MainMIDlet
{
    AdvertTorpedoLi  advSlip;
    Displayable originCanvas;


    public ExtendTorpedoMidlet()
    {
        advSlip=AdvertTorpedoLi.Instance(this);
        // The superclass constructor has already set the GameScreen as current, so this captures
        // it. startApp fills it in later if it is still null here.
        originCanvas=Display.getDisplay(this).getCurrent();
    }


    public void destroyApp(boolean unconditional)
    {
      super.destroyApp(unconditional);
    }

    public void pauseApp()
    {
      super.pauseApp();
    }

    public void startApp()
    {
        Displayable per = Display.getDisplay(this).getCurrent();
        // When the stored return target is advSlip itself, there is nothing to return to, so the
        // game is started directly.
        if (originCanvas == advSlip)
        {
             super.startApp();
             return;
        }
        if(per!=null)
        if(originCanvas==null)
                  originCanvas = per;
        if(advSlip.isStartScreen())
            Display.getDisplay(this).setCurrent(advSlip);
        else
            super.startApp();
    }


    public void startOriginApp()
    {
        if(originCanvas==null)
        {
          super.startApp();
          originCanvas=Display.getDisplay(this).getCurrent();
          // Polls getCurrent until a displayable other than advSlip is current, and keeps that one
          // as the return target.
          while(originCanvas==advSlip)
          {
             originCanvas=Display.getDisplay(this).getCurrent();
          }
        }
        Display.getDisplay(this).setCurrent(originCanvas);
        // If switching back did not make the screen visible, the game start path is run as a
        // fallback.
        if(!originCanvas.isShown())
            super.startApp();
    }



    public void destroyOriginApp()
    {
    	destroyApp(true);
    }
}
