/*
 * Contract for scene objects: per-tick update, LCDUI painting, reset and release.
 */
import javax.microedition.lcdui.Graphics;

public interface GameObject
{
	/**更新对象的状态。*/
	abstract void update();

	/**绘制对象*/
	abstract void paint(Graphics g);

    /**重置对象的状态*/
	abstract void reset();

    /**释放对象占用的资源*/
	abstract void release();
}
