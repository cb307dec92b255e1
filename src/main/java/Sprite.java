// 精灵的运行时数据。
public class Sprite {
	public byte state;//状态
	public int frameTicks;
	public int frameIndex;// frame of the current animation
	public int animIndex;// current animation, a MOVE_NAMES index
	public int headNo;// animation slot
	public byte flagB;
	public byte flagH;
	public short type;
	public int targetX;
	public int y;
	public byte elseFlag;
	public byte forward;
	public int index;
	public int reach;
	public int recoilTicks;
	public String message;
	public int x;
	public int health;
	public int moveState;
	public int movePhase;
	public int attackType;
	public int homeX;
	public int moveDir;
	public int energy;
	public int distance;

	/**
	 * New sprites start with state 2 and all four byte flags cleared; only type comes from the
	 * caller.
	 */
	public Sprite(short type) {
		this.type = type;
		elseFlag = 0;
		forward = 0;
		flagH = 0;
		flagB = 0;
		state = 2;
	}
}
