/**
 * One shape of resource 131: a mask of rows (bit 7 is column 0) that matched cells can form, the
 * colour it asks for (-1 any) and the card action it gives.
 */
public class Shape {
	public int textId;
	public String label;
	public int rows;
	public short[] rowMasks;
	public int columns;
	public int colorRow;
	public int action;

	public Shape(GameScreen s, int id, int columns, int colorRow, int action, int len, byte[] data) {
		textId = id;
		label = s.loadText(id);
		rows = len;
		rowMasks = new short[len];
		// Masking with 0xFF gives each row a value from 0 to 255 rather than a negative one for
		// bytes above 127.
		for (int i = 0; i < len; i++) rowMasks[i] = (short) (data[i] & 0xFF);
		this.columns = columns;
		this.colorRow = colorRow;
		this.action = action;
	}
}
