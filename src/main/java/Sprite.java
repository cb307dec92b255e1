// 精灵的运行时数据。
public class Sprite {
	public byte state;//状态
	public int newCount;
	public int frameIndex;// frame of the current animation
	public int animIndex;// current animation, a MOVE_NAMES index
	public int headNo;// animation slot
	public byte flagB;
	public byte flagH;
	public short speed;
	public int count;
	public int byteCount;
	public byte elseFlag;
	public byte forward;
	public int index;
	public int gauge;
	public int doCount;
	public String message;
	public int charCount;
	public int voidCount;
	public int intCount;
	public int longCount;
	public int caseCount;
	public int nullCount;
	public int ifCount;
	public int energy;
	public int distance;

	/**
	 * New sprites start with state 2 and all four byte flags cleared; only speed comes from the
	 * caller.
	 */
	public Sprite(short a) {
		speed = a;
		elseFlag = 0;
		forward = 0;
		flagH = 0;
		flagB = 0;
		state = 2;
	}
}
