/*
 * Static helpers for a fixed 176 by 220 MIDP screen: random numbers, integer square root,
 * direction codes, tiled, clipped and digit drawing, text wrapping, jar resource loading and
 * sprite collision. drawTiled cuts pieces through drawRegion, and drawNumber through
 * drawImageClipped. The resource loaders catch every exception and return an empty string or null
 * instead. collides reads the current frame of two MapObjects from their SpriteAtlas tables and
 * tests the boxes for overlap.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameUtil {
	private static final Random random = new Random();

	/**
	 * Shifting out the sign bit makes the value non-negative, so the result lies in 0 to maxVal-1
	 * for positive maxVal; zero throws ArithmeticException.
	 */
	public static final int nextRandom(int maxVal) {
		return (random.nextInt() >>> 1) % maxVal;
	}

	/**
	 * Floor square root by binary search between 1 and min((i>>5)+8, 65535). Example i=10: the
	 * bound is 8, the midpoints are 4 (too big), 2 and 3, i1 ends at 4, and the result is 3; i=0
	 * returns 0.
	 */
	public static final int isqrt(int i) {
		int i1 = 1;
		int i2;
		if ((i2 = (i >> 5) + 8) > '\uffff')
			i2 = '\uffff';

		int i4;
		do
			if ((i4 = (i1 + i2) >> 1) * i4 > i)
				i2 = i4 - 1;
			else
				i1 = i4 + 1;
		while (i2 >= i1);

		return i1 - 1;
	}

	/**
	 * Fills the region with whole copies of img, then covers the leftover right strip, bottom
	 * strip and corner with pieces cut from the image's top-left. Example: 50 pixels wide with a
	 * 16-pixel tile gives 3 columns and a 2-pixel strip.
	 */
	public static final void drawTiled(Graphics g, Image img, int x, int y,
			int regionWidth, int regionHeight) {
		int tileCols = regionWidth / img.getWidth();
		int remainderWidth = regionWidth % img.getWidth();
		int tileRows = regionHeight / img.getHeight();
		int remainderHeight = regionHeight % img.getHeight();
		for (int c = 0; c < tileCols; c++) {
			for (int r = 0; r < tileRows; r++) {
				g.drawImage(img, x + c * img.getWidth(), y + r
						* img.getHeight(), 0);
			}
		}

		if (remainderWidth > 0) {
			for (int r = 0; r < tileRows; r++) {
				drawRegion(g, img, 0, 0, remainderWidth, img.getHeight(), 0, x
						+ tileCols * img.getWidth(), y + r * img.getHeight(), 0);
			}
		}

		if (remainderHeight > 0) {
			for (int c = 0; c < tileCols; c++) {
				drawRegion(g, img, 0, 0, img.getWidth(), remainderHeight, 0, x
						+ c * img.getWidth(), y + tileRows * img.getHeight(), 0);
			}
		}

		if ((remainderWidth > 0) && (remainderHeight > 0)) {
			drawRegion(g, img, 0, 0, remainderWidth, remainderHeight, 0, x
					+ tileCols * img.getWidth(), y + tileRows * img.getHeight(),
					0);
		}
	}

	/**
	 * Maps the vector from (x1,y1) to (x2,y2) to a code 1 to 24 running around the circle: 0x0d
	 * along +x, 0x13 along +y, 0x01 along -x and 0x07 along -y, with four codes between neighbours
	 * picked by slope. Example dx=10, dy=5: la15=1750 is not negative but la30=-2270 is, giving
	 * 0x0f. Equal points give 0x06.
	 */
	public static int getDirectionIndex(int x1, int y1, int x2, int y2) {
		int dir = 0;
		int dy = y2 - y1;
		int dx = x2 - x1;

		// slope thresholds scaled by 1000
		int la15 = (1000 * dy) - (325 * dx);

		int la30 = (1000 * dy) - (727 * dx);

		int la60 = (1000 * dy) - (1376 * dx);

		int la75 = (1000 * dy) - (3078 * dx);

		int ra15 = (1000 * dy) + (325 * dx);

		int ra30 = (1000 * dy) + (727 * dx);

		int ra60 = (1000 * dy) + (1376 * dx);

		int ra75 = (1000 * dy) + (3078 * dx);

		if ((y1 == y2) && (x1 < x2))
			dir = 0x0d;
		else if ((x1 == x2) && (y1 < y2))
			dir = 0x13;
		else if ((y1 == y2) && (x1 > x2))
			dir = 0x01;
		else if ((x1 == x2) && (y1 > y2))
			dir = 0x07;
		else if (x2 > x1) {
			if (y2 > y1) {
				if (la15 < 0)
					dir = 0x0e;
				else if (la30 < 0)
					dir = 0x0f;
				else if (la60 < 0)
					dir = 0x10;
				else if (la75 < 0)
					dir = 0x11;
				else
					dir = 0x12;
			} else {
				if (ra75 < 0)
					dir = 0x08;
				else if (ra60 < 0)
					dir = 0x09;
				else if (ra30 < 0)
					dir = 0x0a;
				else if (ra15 < 0)
					dir = 0x0b;
				else
					dir = 0x0c;
			}
		}
		else {
			if (y2 > y1) {
				if (ra15 < 0)
					dir = 0x18;
				else if (ra30 < 0)
					dir = 0x17;
				else if (ra60 < 0)
					dir = 0x16;
				else if (ra75 < 0)
					dir = 0x15;
				else
					dir = 0x14;
			} else {
				if (la15 > 0)
					dir = 0x02;
				else if (la30 > 0)
					dir = 0x03;
				else if (la60 > 0)
					dir = 0x04;
				else if (la75 > 0)
					dir = 0x05;
				else
					dir = 0x06;
			}
		}

		return dir;
	}

	// digits are drawn at a fixed position; startX, startY and addPlus are not used
	public static final void drawNumber(Graphics g, int num, int startX,
			int startY, Image numPic, boolean addPlus) {
		// Counts the digits into tn, then draws from the last digit leftward, each glyph at d*w in
		// a ten-glyph strip: 305 puts 5 at 114+3*xoff, 0 at 114+2*xoff and 3 at 114+xoff.
		int tn = 0;
		int tp = num;
		while (tp >= 1) {
			tp /= 10;
			tn++;
		}
		tp = num;
		int w = numPic.getWidth() / 10;
		int h = numPic.getHeight();
		int xoff = w + 2;
		// Zero has no digits for the loop, so one glyph is drawn alone; negative numbers draw
		// nothing.
		if (num == 0)
			drawImageClipped(g, numPic, w + 114, 12, 0, 0, 0, w, h);
		while (tp >= 1) {
			drawImageClipped(g, numPic, 114 + ((tn--) * xoff), 12, 0, 0
					+ (tp % 10) * w, 0, w, h);
			tp /= 10;
		}
	}

	/**
	 * Reads in 1 KB chunks and decodes UTF-8; a missing resource or any exception yields the empty
	 * string.
	 */
	public static String readTextResource(String resname) {
		String ret = "";
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		DataOutputStream outputDataStream = new DataOutputStream(outputStream);
		byte[] tmpbytes = new byte[1024];
		try {
			InputStream isStream = "xie".getClass()
					.getResourceAsStream(resname);
			if (isStream != null) {
				for (int i = -1; (i = isStream.read(tmpbytes)) > 0;) {
					outputDataStream.write(tmpbytes, 0, i);
				}
				byte[] content = outputStream.toByteArray();
				ret = new String(content, "UTF-8");
				isStream.close();
			}
			outputDataStream.close();
			outputStream.close();
		} catch (Exception ioe) {
		}

		return ret;
	}

	/**
	 * Returns null when the resource is missing or fails to decode.
	 */
	public static Image loadImageOnce(Image img, String fname) {
		if (img != null)
			return img;

		Image designImg = null;
		try {

			InputStream in = "".getClass().getResourceAsStream(fname);

			// the first byte of the resource is skipped before decoding
			in.read();
			designImg = Image.createImage(in);

			in.close();
		} catch (Exception ex) {
		}
		return designImg;
	}

	public static Image loadImage(String fname) {
		Image designImg = null;
		try {
			InputStream in = "".getClass().getResourceAsStream(fname);
			in.read();
			designImg = Image.createImage(in);
			in.close();
		} catch (Exception ex) {
		}
		return designImg;
	}

	/**
	 * Scans back to the last slash and returns what precedes it: "/a/b.png" gives "/a", and
	 * "/a/b/" gives "/a/b". A slash only at index 0, or none, gives ""; an empty path throws.
	 */
	public static String getParentPath(String path) {
		String retpath = "";
		int plen = path.length();
		int slashi = plen - 1;
		String pathelem = path.substring(slashi, plen);
		String ctnpath = "";
		while ((!pathelem.equals("/")) && ((--slashi) >= 0)) {
			plen--;
			pathelem = path.substring(slashi, plen);
		}
		if (slashi > 0) {
			ctnpath = path.substring(0, slashi);
			return ctnpath;
		}
		return retpath;
	}

	/**
	 * Inactive objects never collide. prev's box comes from columns 4 to 7 of its frame entry and
	 * next's from columns 0 to 3, as left, top, right and bottom offsets from x, y, so swapping
	 * the arguments can change the result; touching edges do not count.
	 */
	public static boolean collides(MapObject prev, MapObject next) {
		if ((prev.active == false) || (next.active == false))
			return false;

		SpriteAtlas pm = prev.atlas;
		int prevSEQ = prev.sequence;
		int prevFRAME = prev.frame;
		int prevseq = prevSEQ;
		int prevfrm = prevFRAME;
		// An out-of-range sequence or frame falls back to 0.
		if (prevseq >= pm.sequences.length)
			prevseq = 0;
		if (prevfrm >= pm.sequences[prevseq].length)
			prevfrm = 0;
		int ptid = pm.sequences[prevseq][prevfrm][0];
		int prectx = pm.frameTable[ptid][4];
		int precty = pm.frameTable[ptid][5];
		int prectw = pm.frameTable[ptid][6] - prectx;
		int precth = pm.frameTable[ptid][7] - precty;

		Rect pend = new Rect(prectx, precty, prectw, precth);
		pend.x = prectx;
		pend.y = precty;
		pend.width = prectw;
		pend.height = precth;

		SpriteAtlas nm = next.atlas;
		int nextSEQ = next.sequence;
		int nextFRAME = next.frame;
		int nextseq = nextSEQ;
		int nextfrm = nextFRAME;
		if (nextseq >= nm.sequences.length)
			nextseq = 0;
		if (nextfrm >= nm.sequences[nextseq].length)
			nextfrm = 0;
		int ntid = nm.sequences[nextseq][nextfrm][0];
		int nectx = nm.frameTable[ntid][0];
		int necty = nm.frameTable[ntid][1];
		int nectw = nm.frameTable[ntid][2] - nectx;
		int necth = nm.frameTable[ntid][3] - necty;

		Rect nent = new Rect(nectx, necty, nectw, necth);
		nent.x = nectx;
		nent.y = necty;
		nent.width = nectw;
		nent.height = necth;

		if (((prev.x + pend.x + pend.width > next.x + nent.x) && (next.x
				+ nent.x + nent.width > prev.x + pend.x))
				&& ((prev.y + pend.y + pend.height > next.y + nent.y) && (next.y
						+ nent.y + nent.height > prev.y + pend.y)))
			return true;
		return false;
	}

	/**
	 * Clips to the destination and shifts the whole image so the source piece shows there, then
	 * resets the clip to the full screen, discarding the caller's clip.
	 */
	public static void drawImageClipped(Graphics g, Image img, int x_dest,
			int y_dest, int anchor, int x_src, int y_src, int w_src, int h_src) {
		g.setClip(x_dest, y_dest, w_src, h_src);
		g.drawImage(img, x_dest - x_src, y_dest - y_src, 0);
		g.setClip(0, 0, 176, 220);
	}

	/**
	 * A '&' forces a break and is dropped, a tab becomes seven spaces, and a line ends before the
	 * character that would overflow. The width is raised to at least one CJK glyph. The remainder,
	 * possibly empty, is always the last line; null returns null.
	 */
	public static final String[] wrapText(String str, Font font, int textwidth) {
		if (str == null)
			return null;

		if (textwidth < font.charWidth('你'))
			textwidth = font.charWidth('你');

		final char NEWLINE = '&';

		int posX = 0;
		int charWidth;
		int pos = 0;
		Vector chunks = new Vector();
		while (true) {
			if (str.length() <= pos)
				break;
			switch (str.charAt(pos)) {
			case NEWLINE:
				chunks.addElement(str.substring(0, pos));
				str = str.substring(pos + 1);
				posX = 0;
				pos = 0;
				continue;
			case '\t':
				StringBuffer tampungan = new StringBuffer(str);
				tampungan.deleteCharAt(pos);
				tampungan.insert(pos, "       ");
				str = tampungan.toString();

				// Falls through to measure the first inserted space.
				break;
			}
			charWidth = font.charWidth(str.charAt(pos));
			if ((posX + charWidth) > textwidth) {
				chunks.addElement(str.substring(0, pos));
				str = str.substring(pos);
				posX = 0;
				pos = 0;
				continue;
			} else
				posX += charWidth;
			pos++;
		}

		chunks.addElement(str);
		String[] lines = new String[chunks.size()];
		chunks.copyInto(lines);
		return lines;
	}

	public static void drawRegion(Graphics g, Image img, int x_src, int y_src,
			int width, int height, int transform, int x_dest, int y_dest,
			int anchor) {
		g.drawRegion(img, x_src, y_src, width, height, transform, x_dest,
				y_dest, anchor);
	}

}
