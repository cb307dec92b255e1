// 全局常量 & 配置。纯数据类，不要加任何行为代码。
public final class Constants {
	public static final int WAIT_TICKS = 0xB0;   // 176
	public static final int HOLD_TICKS = 0xD1;    // 209

	/**
	 * The mode values are all distinct but not consecutive: RUN (3) and JUMP (5) sit between WALK,
	 * STAND and ATTACK, and none uses 0, 1, 7 or 9, so code must compare against these names
	 * rather than loop over a range.
	 */
	public static final int MODE_WALK = 0x2;  //2
	public static final int MODE_STAND = 0x4;  //4
	public static final int MODE_ATTACK = 0x6;  //6
	public static final int MODE_HURT = 0x8;  //8
	public static final int MODE_DEATH = 0xa; //10
	public static final int MODE_RUN = 0x3; //3
	public static final int MODE_JUMP = 0x5; //5
	public static final int MODE_SKILL = 0xb; //11
	public static final int MODE_CAST = 0xc; //12
	public static final int MODE_BLOCK = 0xd; //13
	public static final int MODE_GUARD = 0xe; //14



	/**
	 * Holds 20 entries, the same count as SPRITE_NAMES; the ids skip 9 and jump from 15 to 51.
	 */
	public static final short[] FRAME_IDS = new short[]{ 0, 1, 2, 3, 4, 5, 6, 7, 8, 10, 11, 12, 13, 14, 15, 51, 52, 53, 54, 60};
	/**
	 * Names repeat: magic1 and magic3 each appear twice, at indices 15/17 and 16/18, so looking up
	 * a name finds only its first index.
	 */
	public static final String[] SPRITE_NAMES =
		{"hero1","hero2","NPC1","NPC2","NPC3","NPC4","NPC5","NPC6","NPC7",  	//0,1,2,3,4,5,6,7,8
			"bf", "mb", "sb", "cl","bxc","BOSS","magic1","magic3","magic1","magic3",				//9-18
			"daz"
		};
	/**
	 * Seven entries, so valid indices run from 0 to 6.
	 */
	public static final String[] CLIP_NAMES =
		{
			"C1", "C2", "C3", "C4", "C5", "C6", "C7"
		};
	public static final short NONE_ID = 0;
	/**
	 * 33 entries, indices 0 to 32; from index 9 on, each odd index ends in _z and the next even
	 * one in _y, so inserting or removing a name shifts every STATE_ value after it.
	 */
	public static final String[] MOVE_NAMES =
		{
			"none","xzhan", 	   	  
			"szhan","zzhan","yzhan",
			"xzou", "szou", "zzou",
			"yzou",//1-8
			"zhan_z","zhan_y",
			"xzou_z","xzou_y",
			"paok_z","paok_y",
			"paoc_z","paoc_y",
			"kan_z","kan_y",
			"ci_z","ci_y",
			"tiaop_z","tiaop_y",
			"jue_z","jue_y",
			"daz_z","daz_y",
			"siw_z","siw_y",
			"mofa_z","mofa_y",
			"dong1","dong2"
		}
		;
	// —— 动作状态 ——（数值即 MOVE_NAMES 中的下标）
	public static final byte STATE_NONE = 0;
	public static final byte STATE_XZHAN = 1;
	public static final byte STATE_SZHAN = 2;
	public static final byte STATE_ZZHAN = 3;
	public static final byte STATE_YZHAN = 4;
	public static final byte STATE_XZOU = 5;
	public static final byte STATE_SZOU = 6;
	public static final byte STATE_ZZOU = 7;
	public static final byte STATE_YZOU = 8;
	public static final byte STATE_ZHAN_Z = 9;
	public static final byte STATE_ZHAN_Y = 10;
	public static final byte STATE_XZOU_Z = 11;
	public static final byte STATE_XZOU_Y = 12;
	public static final byte STATE_PAOK_Z = 13;
	public static final byte STATE_PAOK_Y = 14;
	public static final byte STATE_PAOC_Z = 15;
	public static final byte STATE_PAOC_Y = 16;
	public static final byte STATE_KAN_Z = 17;
	public static final byte STATE_KAN_Y = 18;
	public static final byte STATE_CI_Z = 19;
	public static final byte STATE_CI_Y = 20;
	public static final byte STATE_TIAOP_Z = 21;
	public static final byte STATE_TIAOP_Y = 22;
	public static final byte STATE_JUE_Z = 23;
	public static final byte STATE_JUE_Y = 24;
	public static final byte STATE_DAZ_Z = 25;
	public static final byte STATE_DAZ_Y = 26;
	public static final byte STATE_SIW_Z = 27;
	public static final byte STATE_SIW_Y = 28;
	public static final byte STATE_MOFA_Z = 29;
	public static final byte STATE_MOFA_Y = 30;
	public static final byte STATE_DONG1 = 31;
	public static final byte STATE_DONG2 = 32;
	/**
	 * Three groups of 4, 2 and 5 ids that together cover 0 to 10, each exactly once.
	 */
	public static final byte[][] GROUP_IDS = new byte[][] {{0,1,2,3},{4,5},{6,7,8,9,10}};

	/**
	 * FRAME_LIMIT, CHARGE_LIMIT and DEF_LIMIT all equal 30 but are independent constants; changing
	 * one leaves the others as they are.
	 */
	public static final int FRAME_LIMIT = 30;
	public static final int LEVEL_COUNT = 6;

	public static final int CHARGE_LIMIT = 30;
	public static final int SLOT_COUNT = 4;
	public static final int SLOT_SIZE = 4;

	/**
	 * Rows shown by the list painted last. The only non-final field, so it is shared state any
	 * class can change at run time.
	 */
	public static int visibleRows = 3;
	public static final int HIT_RANGE = 50;
	/**
	 * FULL_GAUGE and MAX_GAUGE are separate constants that both hold 100; editing one does not
	 * update the other.
	 */
	public static final int FULL_GAUGE = 100;
	public static final int DEF_LIMIT = 30;
	public static final int MAX_GAUGE = 100;
}
