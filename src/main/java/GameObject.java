/**
 * Base class for game objects.
 */
public abstract class GameObject {
	/**
	 * Holds one of the TYPE_ values below, which skip numbers, so they cannot serve as a dense
	 * array index.
	 */
	public byte kind;
	public static final byte TYPE_0=0;
	public static final byte TYPE_1=1;
	public static final byte TYPE_2=2;
	public static final byte TYPE_3=3;
	public static final byte TYPE_4=4;
	public static final byte TYPE_5=5;
	public static final byte TYPE_6=6;
	public static final byte TYPE_7=7;
	public static final byte TYPE_8=8;
	public static final byte TYPE_9=9;
	public static final byte TYPE_10=10;
	public static final byte TYPE_11=11;
	public static final byte TYPE_12=12;
	public static final byte TYPE_13=13;
	public static final byte TYPE_14=14;
	public static final byte TYPE_17=17;
	public static final byte TYPE_19=19;
	public static final byte TYPE_21=21;
	public static final byte TYPE_87=87;
	public static final byte TYPE_24=24;
	public static final byte TYPE_25=25;
	public static final byte TYPE_26=26;
	public static final byte TYPE_37=37;
	public static final byte TYPE_38=38;
	public static final byte TYPE_36=36;
	public static final byte TYPE_39=39;
	public static final byte TYPE_40=40;
	public static final byte TYPE_41=41;
	public static final byte TYPE_42=42;
	public static final byte TYPE_43=43;
	public static final byte TYPE_44=44;
	public static final byte TYPE_45=45;
	public static final byte TYPE_46=46;
	public static final byte TYPE_47=47;
	
	/**
	 * MODE_ values run from -1 to 4 and overlap the TYPE_ values, so a byte alone does not tell
	 * which set it came from.
	 */
	public static final byte MODE_MINUS_1=-1;
	public static final byte MODE_0=0;
	public static final byte MODE_1=1;
	public static final byte MODE_2=2;
	public static final byte MODE_3=3;
	public static final byte MODE_4=4;
/**
 * Position and size are ints, but the fields after them are bytes and shorts, so arithmetic stored
 * back into them wraps, e.g. a short past 32767 turns negative.
 */
public int x, y;
public int width, height;
byte dirX, dirY;
byte state;
public short speed;
public short frame, timer, damage, ammo;
public boolean facingLeft, alive, hidden;
public byte walkSpeed;
boolean dirty;
public int step;
public byte[] data;
public byte[][] table;
public short duration;
public byte frameCount;
	/**
	 * Neither method has a default body, so each concrete subclass must supply both update and
	 * render.
	 */
	public abstract void update();
	public abstract void render();
}
