/**
 * Mutable position and size; collides builds its boxes from it.
 */
public final class Rect {
	
	int x;
	
	int y;
	
	int width;
	
	int height;
	
	public Rect() {
	}
	
	public Rect(int x, int y, int width, int height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}
}
