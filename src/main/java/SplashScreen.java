/*
 * Singleton start screen that shows each logo listed in /tt.txt and then asks whether to turn on
 * music. reset must run before update or paint, since it loads the fonts, texts and logos. update
 * moves through the phases and copies nextPhase into phase, which paint reads, so nothing is drawn
 * before the first update. Phase 2 shows logos on white; phase 3 shows the prompt on black until
 * key 16 or 96 sets musicOn and sends the owner to scene 2.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashScreen implements GameObject {

    private GameScreen owner = null;
    private static SplashScreen instance = null;
    private int screenWidth;
    private int screenHeight;
    private String[] texts;
    private byte phase;
    private byte nextPhase;
    private int frameCounter;
    private Vector logos;
    private int logoIndex;
    private Font font;
    private int lineHeight;
    private int cjkCharWidth;

    public static SplashScreen getInstance(GameScreen owner) {
        if (instance == null) {
            instance = new SplashScreen(owner);
        }

        return instance;
    }

    private SplashScreen(GameScreen owner) {
        this.owner = owner;
    }

    public final void reset() {
    	
    	screenWidth = 176;
        screenHeight = 220;
        font = Font.getFont(0, 0, 8);
        lineHeight = font.getHeight();
        cjkCharWidth = font.charWidth('你');
        texts = new String[4];
        texts[0] = "是否开启音乐?";
        texts[1] = "是";
        texts[2] = "否";
        texts[3] = "默认否";
        String resource = GameUtil.readTextResource("/tt.txt");
        // Takes the text after "@logo=" up to the next "@@". Names sit back to back, so
        // "a.pngb.png" loads /a.png and then /b.png, each with its first byte skipped by
        // loadImageOnce.
        int beginIndex = resource.indexOf("=", resource.indexOf("@logo="));
        resource = resource.substring(beginIndex + 1, resource.indexOf("@@", beginIndex));
        logos = new Vector();

        // each logo name ends with a dot followed by a four-character extension
        beginIndex = 0;
        int dotIndex;
        while ((dotIndex = resource.indexOf('.', beginIndex)) != -1) {
            logos.addElement(GameUtil.loadImageOnce(null, "/" + resource.substring(beginIndex, dotIndex) + ".png"));
            beginIndex = dotIndex + 5;
        }
        
        frameCounter = 0;
        logoIndex = 0;
        nextPhase = 2;
    }

    public final void paint(Graphics g) {
        g.setFont(font);
        if (phase == 2) {
        	
            // Once every logo has been shown, a stale phase 2 draws nothing until update switches
            // to phase 3.
            if (logoIndex > logos.size() - 1) {
                return;
            }
            
            g.setColor(0xFFFFFF);
            g.fillRect(0, 0, screenWidth, screenHeight);
            Image logo = (Image) logos.elementAt(logoIndex);
            g.drawImage(logo, screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
            
        } else if (phase == 3) {
        	
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight);
            g.setColor(0xFFFFFF);
            // Centers the question as if it were seven CJK glyphs wide; "yes" sits bottom-left,
            // "no" bottom-right, and the default note in between.
            g.drawString(texts[0], (screenWidth - 7 * cjkCharWidth) / 2, screenHeight / 2, 0);
            g.drawString(texts[1], 0, screenHeight - lineHeight, 0);
            g.drawString(texts[2], screenWidth - cjkCharWidth, screenHeight - lineHeight, 0);
            g.drawString(texts[3], (screenWidth - 3 * cjkCharWidth) / 2, screenHeight - lineHeight, 0);
        }
    }

    public final void release() {
        logos = null;
        texts = null;
        font = null;
        System.gc();
    }

    public final void update() {
        if (nextPhase == 2) {
            if (logoIndex > logos.size() - 1) {
                nextPhase = 3;
                return;
            }

            phase = 2;
            // The counter is checked before it is incremented, so each logo stays for 22 updates:
            // 0 through 21, with 21 > 20 advancing.
            if (frameCounter++ > 20) {
                ++logoIndex;
                frameCounter = 0;
            }
            return;
        }

        if (nextPhase == 3) {
            phase = 3;
            // Both answers lead to scene 2 and differ only in the music flag.
            if (GameScreen.isPressed(16)) {
            	owner.midlet.musicOn = true;
                owner.pendingScene = 2;
                return;
            }
            
            if (GameScreen.isPressed(96)) {
            	owner.midlet.musicOn = false;
                owner.pendingScene = 2;
                return;
            }
        }
    }
}
