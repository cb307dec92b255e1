/**
 * A map event, as runEvent and findHitSprite read it. type: 1 talk, 2 shop, 3 warp, 4 scripted
 * battle, 5 scripted dialog, 6 ending, 7 inn. trigger: 0 at once, 1 inside the box, 2 inside the
 * box on fire.
 */
public class GameEvent {
    public int type;
    public int trigger;
    public int centerX;
    public int centerY;
    public int width;
    public int height;
    public int spriteIndex;
    public int face;
    public byte entryIndex;
    public int targetStage;
    public int[] params;
    public int[] shopItems;
    public int[] enableFlags;
    public int[] disableFlags;
}
