/*
 * Runs the title menu: reset loads text resources and images, then update is called each frame to
 * handle keys and change state, and paint draws whatever the current state selects. The state
 * value picks the screen: 0 is the menu, 2 to 5 are scrollable text pages, 3 also sets music on or
 * off, 6 is a scrolling exit screen with a link, and 7 is an info scroll before play starts.
 * update and paint share menuIndex, scrollOffset, textY and arrowOffset. release drops the loaded
 * resources, so reset must run again before the next paint.
 */
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Main menu with text pages, the sound prompt and the intro/exit screens.
 */
public final class MenuCanvas implements GameObject {
    /**
     * Single shared instance; it is created on the first getInstance call and kept after release.
     */
    private static MenuCanvas instance = null;
    private GameScreen host = null;
    public SoundManager sound;

    private Image backImage;
    private Image lrArrowImage;
    private Image udArrowImage;
    private Image buttonsImage;
    private Image menuImage;
    private Image frameImage;
    private Image bgImage;
    private Image num01Image;
    private Image num02Image;
    private Image titleImage;
    private Font font;
    private boolean showInfo = true;
    private String[] infoLines;
    private String aboutText;
    private String helpText;
    private String[][] pageLines;
    /**
     * How many wrapped lines fit in a text panel; set in reset from the font height.
     */
    private int linesPerPage;
    private int scrollOffset;
    private int menuIndex = 0;
    private int state = 0;
    /**
     * Nonzero adds an eighth menu entry, so the menu index wraps at 7 instead of 6.
     */
    private int needMore = 0;
    private Image exitImage;
    private String[] introLines;
    /**
     * Top y of the scrolling text in states 6 and 7; update moves it up one pixel per frame.
     */
    private int textY;
    private String url;
    /**
     * Alternates between 1 and -1 so the arrows shift back and forth by two pixels.
     */
    private int arrowOffset = 1;
    private int frameCount = 0;

    private MenuCanvas(GameScreen host) {
        this.host = host;
    }

    /**
     * The screen argument is used only on the first call; later calls return the existing instance
     * and ignore it.
     */
    public static MenuCanvas getInstance(GameScreen screen) {
        if (instance == null) {
            instance = new MenuCanvas(screen);
        }
        return instance;
    }

    public final void reset() {
        state = 0;
        String text;
        // Each value is found by locating the marker, then its '=' sign, and taking the text up to
        // the next "@@". If a marker is absent, indexOf gives -1, which the next indexOf treats as
        // 0, so the value would come from after the first '=' in the file. parseInt throws if the
        // value is not a number.
        int indexOf = (text = GameUtil.readTextResource("/tt.txt")).indexOf("@needmore=");
        int indexOf1 = text.indexOf("=", indexOf);
        needMore = Integer.parseInt(text.substring(indexOf1 + 1, text.indexOf("@@", indexOf1)));
        if (needMore != 0) {
            int indexOf2 = text.indexOf("=", text.indexOf("@url="));
            text.substring(indexOf2 + 1, text.indexOf("@@", indexOf2));
        }

        int indexOf2 = text.indexOf("=", text.indexOf("@help="));
        helpText = text.substring(indexOf2 + 1, text.indexOf("@@", indexOf2));
        int indexOf3 = text.indexOf("=", text.indexOf("@about="));
        aboutText = text.substring(indexOf3 + 1, text.indexOf("@@", indexOf3));

        backImage = GameUtil.loadImage("/back.png");
        buttonsImage = GameUtil.loadImage("/buttons.png");
        frameImage = GameUtil.loadImage("/frame.png");
        lrArrowImage = GameUtil.loadImage("/lrarrow.png");
        udArrowImage = GameUtil.loadImage("/udarrow.png");
        titleImage = GameUtil.loadImage("/title.png");
        menuImage = GameUtil.loadImage("/menu.png");
        bgImage = GameUtil.loadImage("/bg.png");
        num01Image = GameUtil.loadImageOnce(num01Image, "/num01.png");
        num02Image = GameUtil.loadImageOnce(num02Image, "/num02.png");

        // Default face, plain style, small size.
        font = Font.getFont(0, 0, 8);

        // A 178-pixel text area, so a 12-pixel font gives 14 lines per page.
        linesPerPage = 178 / font.getHeight();
        // Page slots follow the page states minus two: slot 0 is the record text, filled when that
        // page is opened; slot 1 is the fixed prompt for the sound page; slot 2 is help; slot 3 is
        // about.
        pageLines = new String[4][];
        pageLines[3] = GameUtil.wrapText(aboutText, font, 134);
        pageLines[2] = GameUtil.wrapText(helpText, font, 134);
        pageLines[1] = GameUtil.wrapText("\u662f\u5426\u5f00\u542f\u58f0\u97f3\uff1f&\u786e\u5b9a\u5f00\u542f\uff0c\u8fd4\u56de\u53d6\u6d88", font, 134);

        MenuCanvas menu = this;
        String exitText;
        int indexOf4 = (exitText = GameUtil.readTextResource("/exiturl.txt")).indexOf("@count=");
        int indexOf5 = exitText.indexOf("=", indexOf4);
        // The random result gets one added, so the loop below always steps past at least one @img
        // marker. A count of 3 lands on the third @img entry.
        int count = GameUtil.nextRandom(Integer.parseInt(exitText.substring(indexOf5 + 1, exitText.indexOf("@@", indexOf5)))) + 1;

        // Advance to a randomly chosen @img entry
        for (int index = 0; index < count; index++) {
            indexOf5 = exitText.indexOf("=", exitText.indexOf("@img=", indexOf5));
        }

        menu.exitImage = GameUtil.loadImage(exitText.substring(indexOf5 + 1, exitText.indexOf("@@", indexOf5)));
        // The @url, @intro and @info searches start at the chosen entry's position, so they read
        // the values that follow that @img entry.
        int indexOf6 = exitText.indexOf("=", exitText.indexOf("@url=", indexOf5));
        menu.url = exitText.substring(indexOf6 + 1, exitText.indexOf("@@", indexOf6));
        int indexOf7 = exitText.indexOf("=", exitText.indexOf("@intro=", indexOf6));
        menu.introLines = GameUtil.wrapText(exitText.substring(indexOf7 + 1, exitText.indexOf("@@", indexOf7)), menu.font, 156);
        if (menu.showInfo) {
            int indexOf8 = exitText.indexOf("=", exitText.indexOf("@info=", indexOf7));
            menu.infoLines = GameUtil.wrapText(exitText.substring(indexOf8 + 1, exitText.indexOf("@@", indexOf8)), menu.font, 156);
        }

        sound = SoundManager.getInstance();
        // Music starts at once only if the midlet setting has it enabled.
        if (host.midlet.musicOn) sound.playTrack(0);
    }

    public final void paint(Graphics graphics) {
        graphics.setFont(font);
        // Anchor 3 centres the backdrop on the point; anchor 17 places the title centred at the
        // top edge.
        graphics.drawImage(backImage, 88, 110, 3);
        graphics.drawImage(titleImage, 88, 0, 17);
        switch (state) {
            case 0x00:
                // The source offset 30 * menuIndex selects the label band for the current entry,
                // so index 2 reads from 60 pixels down.
                GameUtil.drawImageClipped(graphics, menuImage, 40, (208 - 16), 0, 0, 30 * menuIndex, 95, 30);
                // The left arrow moves left while the right arrow moves right, so the pair spreads
                // apart and then closes in as arrowOffset flips.
                GameUtil.drawImageClipped(graphics, lrArrowImage, 30 - arrowOffset, 200, 0, 0, 0, 8, 14);
                GameUtil.drawImageClipped(graphics, lrArrowImage, 136 + arrowOffset, 200, 0, 8, 0, 8, 14);
                break;
            case 0x01:
            default:
                break;
            case 0x02:
                drawPanel(graphics, 10, 10, 156, 200, pageLines[0], scrollOffset, linesPerPage);
                GameUtil.drawImageClipped(graphics, buttonsImage, 164, 208, 0, 0, 0, 12, 12);
                GameUtil.drawImageClipped(graphics, menuImage, 40, 0, 0, 0, 30 * menuIndex, 95, 30);
                break;
            case 0x03:
                drawPanel(graphics, 10, 10, 156, 200, pageLines[1], scrollOffset, linesPerPage);
                GameUtil.drawImageClipped(graphics, buttonsImage, 0, 208, 0, 12, 0, 12, 12);
                GameUtil.drawImageClipped(graphics, buttonsImage, 164, 208, 0, 0, 0, 12, 12);
                GameUtil.drawImageClipped(graphics, menuImage, 40, 0, 0, 0, 30 * menuIndex, 95, 30);
                break;
            case 0x04:
                drawPanel(graphics, 10, 10, 156, 200, pageLines[2], scrollOffset, linesPerPage);
                GameUtil.drawImageClipped(graphics, buttonsImage, 164, 208, 0, 0, 0, 12, 12);
                GameUtil.drawImageClipped(graphics, menuImage, 40, 0, 0, 0, 30 * menuIndex, 95, 30);
                break;
            case 0x05:
                drawPanel(graphics, 10, 10, 156, 200, pageLines[3], scrollOffset, linesPerPage);
                GameUtil.drawImageClipped(graphics, buttonsImage, 164, 208, 0, 0, 0, 12, 12);
                GameUtil.drawImageClipped(graphics, menuImage, 40, 0, 0, 0, 30 * menuIndex, 95, 30);
                break;
            case 0x06:
                // Text is drawn into the band from y 55 to 192. The top and bottom bands are
                // painted black afterwards, so lines that scroll outside the band are covered.
                graphics.setColor(0);
                graphics.fillRect(0, 55, 176, 137);
                graphics.setColor(255, 255, 255);
                for (int i = 0; i < introLines.length; i++)
                    graphics.drawString(introLines[i], 10, textY + font.getHeight() * i, 20);

                graphics.setColor(0);
                graphics.fillRect(0, 0, 176, 55);
                graphics.fillRect(0, 192, 176, 27);
                graphics.drawImage(exitImage, 88, 0, 17);
                graphics.setColor(255, 255, 255);
                graphics.drawString("\u53bb\u770b\u770b", 0, 220 - font.getHeight(), 0);
                // Right-aligns a two-character label using twice the width of one full-width
                // character.
                graphics.drawString("\u9000\u51fa", 176 - 2 * font.charWidth('\u4f60'), 220 - font.getHeight(), 0);
                break;
            // Same layout as state 6, but with the title image and one right-hand label.
            case 0x07:
                graphics.setColor(0);
                graphics.fillRect(0, 55, 176, 137);
                graphics.setColor(255, 255, 255);
                for (int i = 0; i < infoLines.length; i++)
                    graphics.drawString(infoLines[i], 10, textY + font.getHeight() * i, 20);
                graphics.setColor(0);
                graphics.fillRect(0, 0, 176, 55);
                graphics.fillRect(0, 192, 176, 27);
                graphics.drawImage(titleImage, 88, 0, 17);
                graphics.setColor(255, 255, 255);
                graphics.drawString("\u8df3\u8fc7", 176 - 2 * font.charWidth('\u4f60'), 220 - font.getHeight(), 0);
                break;
        }
    }

    private void drawPanel(Graphics graphics, int x, int y, int width, int height, String[] lines, int first, int visibleLines) {
        // The panel is always drawn at fixed coordinates. It has a tiled background, a white
        // border, and four corners drawn from the same 22x22 frame region, each with a different
        // transform.
        GameUtil.drawTiled(graphics, bgImage, 13, 13, 150, 194);
        graphics.setColor(255, 255, 255);
        graphics.drawRect(13, 13, 149, 193);
        GameUtil.drawRegion(graphics, frameImage, 0, 0, 22, 22, 0, 10, 10, 0);
        GameUtil.drawRegion(graphics, frameImage, 0, 0, 22, 22, 2, 166, 10, 24);
        GameUtil.drawRegion(graphics, frameImage, 0, 0, 22, 22, 1, 10, 188, 0);
        GameUtil.drawRegion(graphics, frameImage, 0, 0, 22, 22, 3, 144, 188, 0);
        graphics.setColor(255, 255, 255);

        if (lines.length - first > visibleLines) {
            for (int i = visibleLines - 1; i >= 0; i--)
                graphics.drawString(lines[first + i], 21, 10 + i * font.getHeight() + 21, 0);

            // Down arrow: right half of the arrow image
            GameUtil.drawRegion(graphics, udArrowImage, udArrowImage.getWidth() / 2, 0, udArrowImage.getWidth() / 2, udArrowImage.getHeight(), 0, 88, 205 + arrowOffset, 0);
        } else {
            // Draws only the remaining lines; update keeps first at or below length minus
            // visibleLines, so this count stays within the array.
            for (int i = lines.length - first - 1; i >= 0; i--)
                graphics.drawString(lines[first + i], 21, 10 + i * font.getHeight() + 21, 0);
        }

        // Up arrow: left half of the arrow image
        if (first > 0)
            GameUtil.drawRegion(graphics, udArrowImage, 0, 0, udArrowImage.getWidth() / 2, udArrowImage.getHeight(), 0, 88, 15 - arrowOffset, 0);
    }

    /**
     * Nulls the references so the garbage collector can reclaim images and text, and stops the
     * menu track before the explicit collection request.
     */
    public final void release() {
        lrArrowImage = null;
        udArrowImage = null;
        buttonsImage = null;
        frameImage = null;
        bgImage = null;
        num01Image = null;
        num02Image = null;
        exitImage = null;
        menuImage = null;
        backImage = null;
        titleImage = null;
        aboutText = null;
        helpText = null;
        pageLines = null;
        introLines = null;
        url = null;
        infoLines = null;
        font = null;
        if (sound != null) {
            sound.stopTrack(0);
            sound = null;
        }
        System.gc();
    }

    public final void update() {
        // Counts every frame; the arrow flip below fires on every multiple of 5.
        frameCount++;
        // Arrows bob back and forth every 5 frames
        if ((frameCount % 5) == 0) {
            arrowOffset = -arrowOffset;
        }
        switch (state) {
            case 0x00:
                if (GameScreen.isPressed(4) || GameScreen.isPressed(1)) {
                    menuIndex--;
                    if (menuIndex < 0) {
                        // Moving up from entry 0 wraps to the last entry, which is 6 or 7
                        // depending on needMore.
                        if (needMore == 0) menuIndex = 6;
                        else menuIndex = 7;
                    }
                } else if (GameScreen.isPressed(8) || GameScreen.isPressed(2)) {
                    if (needMore == 0) {
                        menuIndex++;
                        if (menuIndex > 6) menuIndex = 0x0;
                    } else {
                        menuIndex++;
                        if (menuIndex > 7) menuIndex = 0x0;
                    }
                } else if (GameScreen.isPressed(16) || GameScreen.isPressed(64)) {
                    MenuCanvas menu = this;
                    switch (menuIndex) {
                        case 0x0:
                            // Starting a game first shows the info scroll from the bottom of the
                            // text band; scene 1 is requested only when state 7 ends.
                            menu.state = 7;
                            menu.textY = 192;
                            menu.host.newGame = true;
                            return;
                        case 0x1:
                            menu.host.newGame = false;
                            // Continuing skips the info scroll and requests scene 1 with newGame
                            // cleared.
                            menu.host.pendingScene = 1;
                            return;
                        case 0x2:
                            // The record text is refreshed and re-wrapped each time, so the page
                            // shows current values.
                            host.midlet.refreshText();
                            menu.pageLines[0] = GameUtil.wrapText(menu.host.midlet.recordText, menu.font, 134);
                            break;
                        case 0x6:
                        case 0x7:
                            // Exit entries leave without the save-on-exit step.
                            menu.host.midlet.saveOnExit = false;
                            menu.host.exit();
                            return;
                    }
                    // Reached for entries 2 to 5, so the state equals the index and
                    // pageLines[menuIndex - 2] in the page states matches the page that paint
                    // draws.
                    menu.state = menu.menuIndex;
                    menu.scrollOffset = 0;
                }

                break;
            case 0x01:
            default:
                if (GameScreen.isPressed(1)) {
                    if (scrollOffset > 0) {
                        scrollOffset--;
                    }
                } else if (GameScreen.isPressed(2) && scrollOffset < pageLines[menuIndex - 2].length - linesPerPage) {
                    scrollOffset++;
                }
                break;
            case 0x02:
            case 0x04:
            case 0x05:
                if (GameScreen.isPressed(1)) {
                    if (scrollOffset > 0) {
                        scrollOffset--;
                    }
                } else if (GameScreen.isPressed(2)) {
                    if (scrollOffset < pageLines[menuIndex - 2].length - linesPerPage) {
                        scrollOffset++;
                    }
                } else if (GameScreen.isPressed(32)) {
                    state = 0x0;
                }
                break;
            case 0x03:
                // Confirm turns music on and starts track 0; the back code turns it off. Both
                // return to the menu.
                if (GameScreen.isPressed(16) || GameScreen.isPressed(64)) {
                    host.midlet.musicOn = true;
                    sound.playTrack(0);
                    state = 0;
                } else if (GameScreen.isPressed(32)) {
                    host.midlet.musicOn = false;
                    sound.stopTrack(0);
                    state = 0;
                }
                break;
            case 0x06:
                textY--;
                // Once the last line has moved above y 55, the text restarts at the bottom. With 5
                // lines of 12 pixels, that happens when textY drops below -5.
                if (textY < 55 - introLines.length * font.getHeight())
                    textY = 192;

                if (GameScreen.isPressed(32)) {
                    host.exit();
                    return;
                }

                if (GameScreen.isPressed(16) || GameScreen.isPressed(64)) {
                    // If the platform cannot open the link, the exception is ignored and the
                    // screen stays open, because exit is skipped.
                    try {
                        host.midlet.platformRequest(url);
                        host.exit();
                    } catch (ConnectionNotFoundException ex) {
                    }
                }
                break;
            case 0x07:
                textY--;
                // Skip pressed or the info text has scrolled out
                if (GameScreen.isPressed(32) || textY < 55 - infoLines.length * font.getHeight())
                    host.pendingScene = 1;
                break;
        }
    }
}
