import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game's animated sprite: an image cut into frames and a list of animations, each a run of
 * frames with their times. A sheet made with the frame size alone has one animation per frame.
 */
public class Sprite {
	Image image;
	int frameWidth, frameHeight, columns, frameCount;
	/** Per animation: the frames, their times in ms, and whether it loops. */
	int[][] frames, times;
	boolean[] loops;
	int animation, step, clock, x, y;
	boolean finished, visible = true;

	public Sprite(Image img, int fw, int fh) {
		image = img;
		frameWidth = fw;
		frameHeight = fh;
		// The max with 1 keeps columns and frameCount at 1 or more when the image is smaller than
		// a frame, so paint never divides by zero.
		columns = Math.max(1, img.getWidth() / fw);
		frameCount = columns * Math.max(1, img.getHeight() / fh);
		frames = new int[frameCount][];
		times = new int[frameCount][];
		loops = new boolean[frameCount];
		for (int i = 0; i < frameCount; i++) {
			frames[i] = new int[] { i };
			times[i] = new int[] { 0 };
			loops[i] = true;
		}
	}

	public Sprite(Sprite src) {
		image = src.image;
		frameWidth = src.frameWidth;
		frameHeight = src.frameHeight;
		columns = src.columns;
		frameCount = src.frameCount;
		// The animation tables are shared with the source, not copied. Only the playing state is
		// new.
		frames = src.frames;
		times = src.times;
		loops = src.loops;
		setFrame(src.animation);
	}

	/**
	 * Reads definition id: u16 image id, u8 frame width, u8 frame height, u8 animation count, then
	 * per animation u8 loop, u8 frame count and per frame u8 frame, u16 ms.
	 */
	public static Sprite load(GameScreen s, int id) {
		byte[] d = Settings.loadBytes(id);
		// The header is 5 bytes. Each animation then takes 2 bytes, plus 3 bytes per frame.
		int fw = d[2] & 0xFF, fh = d[3] & 0xFF, n = d[4] & 0xFF, p = 5;
		Image img;
		try {
			img = s.loadImage((d[0] & 0xFF) << 8 | d[1] & 0xFF);
		} catch (Exception e) {
			// If the image fails to load, a blank image one frame in size stands in, so the sprite
			// can still be drawn.
			img = Image.createImage(fw, fh);
		}
		Sprite sp = new Sprite(img, fw, fh);
		// These replace the one-frame-per-animation tables that the constructor made.
		sp.frames = new int[n][];
		sp.times = new int[n][];
		sp.loops = new boolean[n];
		for (int a = 0; a < n; a++) {
			sp.loops[a] = d[p++] != 0;
			int c = d[p++] & 0xFF;
			sp.frames[a] = new int[c];
			sp.times[a] = new int[c];
			for (int i = 0; i < c; i++) {
				sp.frames[a][i] = d[p++] & 0xFF;
				sp.times[a][i] = (d[p++] & 0xFF) << 8 | d[p++] & 0xFF;
			}
		}
		sp.setFrame(0);
		return sp;
	}

	/** Starts animation n from its first frame; n is kept inside the animations there are. */
	public void setFrame(int n) {
		// An n out of range goes to the first or the last animation.
		animation = Math.max(0, Math.min(n, frames.length - 1));
		step = 0;
		clock = 0;
		finished = false;
	}

	public int getAnimation() {
		return animation;
	}

	public void update(long ms) {
		int[] t = times[animation];
		clock += ms;
		// A time of 0 holds its frame, so the constructor's one-frame animations never advance. A
		// long ms can pass several frames in one call.
		while (!finished && t[step] > 0 && clock >= t[step]) {
			clock -= t[step];
			if (step + 1 < t.length) step++;
			else if (loops[animation]) step = 0;
			else finished = true;
		}
	}

	public boolean isFinished() {
		return finished;
	}

	public void setVisible(boolean v) {
		visible = v;
	}

	public boolean isVisible() {
		return visible;
	}

	public void setPosition(int x, int y) {
		this.x = x;
		this.y = y;
	}

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}

	public int getWidth() {
		return frameWidth;
	}

	public int getHeight() {
		return frameHeight;
	}

	public void paint(Graphics g, int dx, int dy) {
		if (!visible || frames[animation].length == 0) return;
		// A frame number beyond the sheet is drawn as the last frame.
		int f = Math.min(frames[animation][step], frameCount - 1);
		// Frame f lies at column f % columns and row f / columns. With 4 columns, frame 6 is at
		// column 2, row 1.
		g.drawRegion(image, f % columns * frameWidth, f / columns * frameHeight, frameWidth, frameHeight,
				javax.microedition.lcdui.game.Sprite.TRANS_NONE, x + dx, y + dy, Graphics.TOP | Graphics.LEFT);
	}

	public void paint(Graphics g) {
		paint(g, 0, 0);
	}
}
