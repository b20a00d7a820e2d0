import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The MIDlet: starts the game screen once and holds the text table, the resource readers, the
 * option flags, the saved records and the score tables of the three game modes.
 */
public class Settings extends MIDlet {
	public boolean soundEnabled, musicEnabled, vibrationEnabled, flashEnabled, blockingSound;
	/** 0 while the score tables are not ready, 1 once they are, 2 once shown. */
	public static int recordsState = 1;
	public int scoreCount;
	public String[] scoreNames = new String[0];
	public int[] scores = new int[0];
	/** Score table of each game mode, best first. */
	public static int[] entryCounts = new int[4];
	public static String[][] entryNames = new String[4][10];
	public static int[][] entryValues = new int[4][10];
	static Random random = new Random();
	GameScreen screen;
	String[] texts;
	RecordStore store;
	int limitA, limitB;

	protected void startApp() {
		// Only the first start loads the scores and builds the screen. A resume after pauseApp
		// just tells the existing screen it is shown again.
		if (screen == null) {
			loadScores();
			try {
				screen = new GameScreen(this);
			} catch (IOException e) {
				// If the screen cannot read its resources, the MIDlet ends itself.
				notifyDestroyed();
			}
		} else screen.showNotify();
	}

	protected void pauseApp() {
		if (screen != null) screen.hideNotify();
	}

	public void destroyApp(boolean unconditional) {
		if (store != null) {
			try { store.closeRecordStore(); } catch (Exception e) { }
			store = null;
		}
		notifyDestroyed();
	}

	/** Text by id from the table /text.txt, one "id text" line each; null when the id has none. */
	public String getString(int id) {
		if (texts == null) {
			// The table starts with 410 entries and grows to the highest id found, so ids above
			// 409 still load.
			texts = new String[410];
			byte[] b = readResource("/text.txt");
			String all = "";
			// A missing or unreadable resource leaves the text empty, and every id then gives
			// null.
			try { all = new String(b, "UTF-8"); } catch (Exception e) { }
			int i = 0;
			while (i < all.length()) {
				int e = all.indexOf('\n', i);
				if (e < 0) e = all.length();
				String line = all.substring(i, e);
				int sp = line.indexOf(' ');
				// A line with no space after its id is skipped, and so is a line that starts with
				// a space.
				if (sp > 0) {
					int n = Integer.parseInt(line.substring(0, sp));
					if (n >= texts.length) {
						String[] t = new String[n + 1];
						System.arraycopy(texts, 0, t, 0, texts.length);
						texts = t;
					}
					texts[n] = line.substring(sp + 1);
				}
				// This steps past the newline. A "\r" before it stays at the end of that line's
				// text.
				i = e + 1;
			}
		}
		return id >= 0 && id < texts.length ? texts[id] : null;
	}

	public static String resourceName(int id, String ext) {
		return "/" + id + "." + ext;
	}

	public static InputStream getResource(int id, String ext) {
		return Settings.class.getResourceAsStream(resourceName(id, ext));
	}

	/** The whole named resource, or null. */
	public static byte[] readResource(String name) {
		InputStream in = Settings.class.getResourceAsStream(name);
		if (in == null) return null;
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			int n;
			while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
			in.close();
			return out.toByteArray();
		} catch (IOException e) {
			return null;
		}
	}

	/** Raw bytes of resource id, stored without an extension; null when missing. */
	public static byte[] loadBytes(int id) {
		return readResource("/" + id);
	}

	/** Resource id read as big-endian 32-bit ints. */
	public static int[] loadInts(int id) {
		byte[] b = loadBytes(id);
		// Bytes past the last full group of four are ignored. For example, 10 bytes give 2 ints. A
		// missing resource gives an empty array.
		int[] v = new int[b == null ? 0 : b.length / 4];
		for (int i = 0; i < v.length; i++)
			v[i] = (b[i * 4] & 0xff) << 24 | (b[i * 4 + 1] & 0xff) << 16 | (b[i * 4 + 2] & 0xff) << 8 | b[i * 4 + 3] & 0xff;
		return v;
	}

	/** Format code of sounds kept without extension: 4 is wav. */
	public int getAudioFormat() {
		return 4;
	}

	public boolean isValid() {
		return true;
	}

	/** The state an exit request leads to: the main menu. */
	public int mapState(long keys) {
		return 1;
	}

	public void setLimits(int a, int b) {
		limitA = a;
		limitB = b;
	}

	public static int randomInt(int n) {
		// A bound of zero or less gives 0, where Random.nextInt would throw.
		return n <= 0 ? 0 : random.nextInt(n);
	}

	public static void seedRandom(long seed) {
		// Mixing in the current time means the same seed does not repeat its sequence from run to
		// run.
		random.setSeed(seed ^ System.currentTimeMillis());
	}

	RecordStore open() throws Exception {
		if (store == null) store = RecordStore.openRecordStore("game", true);
		return store;
	}

	/** Writes record slot (RMS id slot + 1), adding empty records before it as needed. */
	public void writeRecord(int slot, byte[] data, boolean flush) {
		try {
			RecordStore rs = open();
			while (rs.getNumRecords() < slot + 1) rs.addRecord(new byte[0], 0, 0);
			rs.setRecord(slot + 1, data, 0, data.length);
		} catch (Exception e) { }
	}

	public byte[] readRecord(int slot) {
		try {
			// Any failure, including a missing store or record, gives null.
			return open().getRecord(slot + 1);
		} catch (Exception e) {
			return null;
		}
	}

	/** Setting key is kept in record 2: "key=value" lines. */
	public String loadSetting(String key) {
		byte[] b = readRecord(1);
		if (b == null) return null;
		String all = new String(b);
		String p = key + "=";
		int i = all.indexOf(p);
		if (i < 0) return null;
		int e = all.indexOf('\n', i);
		// The value runs to the next newline, or to the end of the record.
		return all.substring(i + p.length(), e < 0 ? all.length() : e);
	}

	public void saveSetting(String key, String value, boolean flush) {
		byte[] b = readRecord(1);
		String all = b == null ? "" : new String(b);
		String p = key + "=";
		int i = all.indexOf(p);
		// The first line for the key is cut out and the new line is appended, so a rewritten key
		// moves to the end.
		if (i >= 0) {
			int e = all.indexOf('\n', i);
			all = all.substring(0, i) + (e < 0 ? "" : all.substring(e + 1));
		}
		all = all + p + value + "\n";
		writeRecord(1, all.getBytes(), flush);
	}

	/** Empties the score tables. */
	public void clearScores() {
		for (int m = 0; m < entryCounts.length; m++) entryCounts[m] = 0;
	}

	/** Stores the score tables in record 3. */
	public void saveScores() {
		try {
			ByteArrayOutputStream bo = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bo);
			for (int m = 0; m < entryCounts.length; m++) {
				// The count takes one byte. loadScores reads it back signed, and tables hold at
				// most 10 entries.
				out.writeByte(entryCounts[m]);
				for (int i = 0; i < entryCounts[m]; i++) {
					out.writeUTF(entryNames[m][i]);
					out.writeInt(entryValues[m][i]);
				}
			}
			writeRecord(2, bo.toByteArray(), true);
		} catch (Exception e) { }
	}

	void loadScores() {
		byte[] b = readRecord(2);
		// With no saved tables, the static tables keep what they already hold.
		if (b == null || b.length == 0) return;
		try {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(b));
			for (int m = 0; m < entryCounts.length; m++) {
				// A short or broken record stops reading at the exception, and the modes already
				// read are kept.
				entryCounts[m] = in.readByte();
				for (int i = 0; i < entryCounts[m]; i++) {
					entryNames[m][i] = in.readUTF();
					entryValues[m][i] = in.readInt();
				}
			}
		} catch (Exception e) { }
	}
}
