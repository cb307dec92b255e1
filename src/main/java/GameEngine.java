import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The engine under GameScreen: data loading, animation, collision, drawing, keys, music and the
 * blocking message boxes. Data files are UTF-8 text. In .sce and .anj files each non-empty line
 * not starting with # is one record of integers, followed where it carries words by those words.
 * Boxes are int[] {x, y, w, h} in the sprites' own coordinates.
 */
public class GameEngine {
    private GameScreen screen;
    private static int width = 176;
    private static int height = 209;
    private Random random = new Random();
    private MidiPlayer music;
    private int track;
    private byte[][] map;
    private Image tiles;
    private String[] records;
    private int next;
    private String words;
    private String[] box;
    private int boxFace;
    private int boxRows;
    private int[] tipBox;

    public int stage;
    public int action;
    public int camX;
    public int camY;
    public int[] mapW;
    public int[] mapH;
    public int shiftX;
    public int shiftY;
    public int activeSprites;
    public int[] activeEvents;
    public int activeEventCount;
    public int[][] entryPoints;
    public byte[] eventFlags;
    public GameEvent[] events;
    public Item[] items;
    public Actor[] actors;
    public RecordData[] skills;
    public int skillIndex;
    public int skillCount;
    public int typeCount;
    public Sprite[] sprites;
    public Image[] sprImages;
    public String[] imageNames;
    public int imageCount;
    // animSlots[slot][anim id] = {ticks per frame, then sx sy w h ox oy ax ay aw ah per frame}
    public int[][][] animSlots;
    public Assets assets;
    public String[] texts;
    public String[] rawTexts;
    public String[] dialogs;
    public String tip;
    public String toast;
    public Font font;
    // 1 while a message or dialog box is open
    public volatile int pauseFlag;

    public GameEngine(GameScreen screen) {
        this.screen = screen;
        width = screen.getWidth();
        height = screen.getHeight();
        assets = new Assets();
        font = Font.getFont(0, 0, Font.SIZE_SMALL);
    }

    public static void delay(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }

    public static void clearScreen(Graphics g, int rgb) {
        g.setClip(0, 0, width, height);
        g.setFont(Font.getFont(0, 0, Font.SIZE_SMALL));
        g.setColor(rgb);
        g.fillRect(0, 0, width, height);
    }

    public static void drawRegion(Graphics g, int x, int y, Image img, int srcX, int srcY, int w, int h) {
        g.drawRegion(img, srcX, srcY, w, h, 0, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public static void fillBox(Graphics g, int rgb, int x, int y, int w, int h) {
        g.setColor(rgb);
        g.fillRect(x, y, w, h);
    }

    /**
     * Up/2 is action 2, left/4 4, right/6 6, down/8 8, fire/5 5, the left soft key 10, the right
     * soft key 3, 1 casts (13) and 3 is the charged attack (14). While a box is open, 5, 10 or 3
     * closes it and sets no action.
     */
    public void handleKey(int keyCode) {
        int gameAction = screen.getGameAction(keyCode);
        int pressed = 0;
        if (keyCode == -6) {
            pressed = 10;
        } else if (keyCode == -7) {
            pressed = 3;
        } else if (keyCode == Canvas.KEY_NUM1) {
            pressed = 13;
        } else if (keyCode == Canvas.KEY_NUM3) {
            pressed = 14;
        } else if (keyCode == Canvas.KEY_NUM2 || gameAction == Canvas.UP) {
            pressed = 2;
        } else if (keyCode == Canvas.KEY_NUM4 || gameAction == Canvas.LEFT) {
            pressed = 4;
        } else if (keyCode == Canvas.KEY_NUM6 || gameAction == Canvas.RIGHT) {
            pressed = 6;
        } else if (keyCode == Canvas.KEY_NUM8 || gameAction == Canvas.DOWN) {
            pressed = 8;
        } else if (keyCode == Canvas.KEY_NUM5 || gameAction == Canvas.FIRE) {
            pressed = 5;
        }
        if (pauseFlag != 0) {
            if (pressed == 5 || pressed == 10 || pressed == 3) {
                action = 0;
                pauseFlag = 0;
            }
            return;
        }
        action = pressed;
    }

    /**
     * nextInt() % n, so from -(n - 1) to n - 1; 0 when n is 0.
     */
    public int random(int n) {
        return n == 0 ? 0 : random.nextInt() % n;
    }

    public boolean isDropItem(int chance) {
        return Math.abs(random(100)) < chance;
    }

    // ---- data ----

    private String[] readLines(InputStream in, int size) {
        Vector lines = new Vector();
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            for (int n = in.read(buf); n > 0; n = in.read(buf)) {
                out.write(buf, 0, n);
            }
            in.close();
            byte[] data = out.toByteArray();
            String text = new String(data, 0, Math.min(size, data.length), "UTF-8");
            for (int start = 0; start < text.length();) {
                int end = text.indexOf('\n', start);
                if (end < 0) {
                    end = text.length();
                }
                String line = text.substring(start, end);
                lines.addElement(line.endsWith("\r") ? line.substring(0, line.length() - 1) : line);
                start = end + 1;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /**
     * The records of a data file: its lines but blank ones and # comments, trimmed.
     */
    private String[] readRecords(InputStream in) {
        String[] lines = readLines(in, Integer.MAX_VALUE);
        Vector kept = new Vector();
        for (int idx = 0; idx < lines.length; idx++) {
            if (lines[idx].trim().length() > 0 && !lines[idx].startsWith("#")) {
                kept.addElement(lines[idx].trim());
            }
        }
        String[] result = new String[kept.size()];
        kept.copyInto(result);
        return result;
    }

    private void open(InputStream in) {
        records = readRecords(in);
        next = 0;
    }

    private String line() {
        return next < records.length ? records[next++] : "";
    }

    /**
     * The leading integers of a record; the rest of the line is left in words.
     */
    private int[] ints(String record) {
        Vector values = new Vector();
        int start = 0;
        words = "";
        while (start < record.length()) {
            int end = record.indexOf(' ', start);
            if (end < 0) {
                end = record.length();
            }
            try {
                values.addElement(new Integer(Integer.parseInt(record.substring(start, end))));
            } catch (NumberFormatException e) {
                words = record.substring(start);
                break;
            }
            start = end + 1;
            while (start < record.length() && record.charAt(start) == ' ') {
                start++;
            }
        }
        int[] result = new int[values.size()];
        for (int idx = 0; idx < result.length; idx++) {
            result[idx] = ((Integer) values.elementAt(idx)).intValue();
        }
        return result;
    }

    private int[] list(int[] record, int at) {
        int[] result = new int[record[at]];
        System.arraycopy(record, at + 1, result, 0, result.length);
        return result;
    }

    /**
     * Greedy word wrap in font to width px; every text line gives at least one line.
     */
    private void wrap(String text, int width, Vector out) {
        String line = "";
        for (int start = 0;;) {
            int end = text.indexOf(' ', start);
            String word = end < 0 ? text.substring(start) : text.substring(start, end);
            String joined = line.length() == 0 ? word : line + " " + word;
            if (line.length() > 0 && font.stringWidth(joined) > width) {
                out.addElement(line);
                line = word;
            } else {
                line = joined;
            }
            if (end < 0) {
                break;
            }
            start = end + 1;
        }
        out.addElement(line);
    }

    /**
     * /txt/name.txt, at most size bytes, one entry a line, into rawTexts of n entries.
     */
    public void loadText(String name, int size, int n) {
        String[] lines = readLines(getClass().getResourceAsStream("/txt/" + name + ".txt"), size);
        rawTexts = new String[n];
        System.arraycopy(lines, 0, rawTexts, 0, Math.min(n, lines.length));
    }

    /**
     * As loadText, with each line wrapped to wrapWidth px; returns the number of lines.
     */
    public int countLines(String name, int size, int n, int wrapWidth) {
        String[] lines = readLines(getClass().getResourceAsStream("/txt/" + name + ".txt"), size);
        Vector wrapped = new Vector();
        for (int idx = 0; idx < lines.length; idx++) {
            wrap(lines[idx], wrapWidth, wrapped);
        }
        rawTexts = new String[n];
        int count = Math.min(n, wrapped.size());
        for (int idx = 0; idx < count; idx++) {
            rawTexts[idx] = (String) wrapped.elementAt(idx);
        }
        return count;
    }

    /**
     * config.sce: the hero's start (x y level baseMaxHp baseMaxMp baseAttack baseDefense
     * baseAgility baseMagic money), the skills (nameLine descLine amount mpCost level shape) and
     * the items (kind price hpGain mpGain hpBonus mpBonus defenseBonus attackBonus agilityBonus
     * nameLine descLine), each list after its count. Names are lines of rawTexts (the config
     * text). Sprite 0 becomes the field hero and sprite 1 the battle hero.
     */
    public void loadItems(InputStream in) {
        open(in);
        int[] start = ints(line());
        Player2 hero = new Player2((short) 0);
        hero.x = start[0];
        hero.y = start[1];
        hero.level = start[2];
        hero.baseMaxHp = hero.hp = start[3];
        hero.baseMaxMp = hero.mp = start[4];
        hero.baseAttack = start[5];
        hero.baseDefense = start[6];
        hero.baseAgility = start[7];
        hero.baseMagic = start[8];
        hero.money = start[9];
        sprites = new Sprite[16];
        sprites[0] = hero;
        sprites[1] = new Sprite((short) 1);
        sprites[1].headNo = 1;
        skillCount = ints(line())[0];
        for (int idx = 0; idx < skillCount; idx++) {
            int[] record = ints(line());
            RecordData skill = new RecordData();
            skill.name = rawTexts[record[0]];
            skill.desc = rawTexts[record[1]];
            skill.amount = record[2];
            skill.mpCost = record[3];
            skill.level = record[4];
            skill.shape = (byte) record[5];
            skills[idx] = skill;
        }
        int count = ints(line())[0];
        for (int idx = 0; idx < count; idx++) {
            int[] record = ints(line());
            Item item = new Item();
            item.id = (byte) idx;
            item.kind = (byte) record[0];
            item.price = record[1];
            item.hpGain = record[2];
            item.mpGain = record[3];
            item.hpBonus = record[4];
            item.mpBonus = record[5];
            item.defenseBonus = record[6];
            item.attackBonus = record[7];
            item.agilityBonus = record[8];
            item.name = rawTexts[record[9]];
            item.desc = rawTexts[record[10]];
            items[idx] = item;
        }
    }

    /**
     * /sce/n.sce: the tileset's name; shiftX shiftY width height; the map rows as tile digits
     * (5 to 9 block); the area's name; NPCs (type x y anim message); entry points (x y); actors
     * (typeId maxHp damage evasion moneyGain expGain, then chance itemId pairs); events (id flag
     * type trigger centerX centerY width height spriteIndex face entryIndex targetStage p0 p1 p2,
     * then the shop items, enable flags and disable flags, each a count and its values); dialog
     * lines. Each list follows its count. Sprites 0 and 1 are kept; an event flag still at -1
     * takes the start flag given here.
     */
    public void loadStage(int n) {
        open(getClass().getResourceAsStream("/sce/" + n + ".sce"));
        Image tileImage = assets.loadImage(line());
        int[] size = ints(line());
        byte[][] cells = new byte[size[3]][size[2]];
        for (int row = 0; row < size[3]; row++) {
            String digits = line();
            for (int col = 0; col < size[2] && col < digits.length(); col++) {
                cells[row][col] = (byte) (digits.charAt(col) - '0');
            }
        }
        String name = line();
        sprImages = null;
        initSlots(8);
        loadAnim(getClass().getResourceAsStream("/anj/hero1.anj"), 0);
        loadAnim(getClass().getResourceAsStream("/anj/hero2.anj"), 1);
        Sprite[] all = new Sprite[16];
        all[0] = sprites[0];
        all[1] = sprites[1];
        int count = ints(line())[0];
        for (int idx = 2; idx < count + 2; idx++) {
            int[] record = ints(line());
            Sprite npc = new Sprite((short) record[0]);
            npc.x = record[1];
            npc.y = record[2];
            npc.message = words;
            npc.headNo = imageCount;
            for (int prev = 2; prev < idx; prev++) {
                if (all[prev].type == npc.type) {
                    npc.headNo = all[prev].headNo;
                }
            }
            if (npc.headNo == imageCount) {
                for (int type = 0; type < Constants.FRAME_IDS.length; type++) {
                    if (Constants.FRAME_IDS[type] == npc.type) {
                        loadAnim(getClass().getResourceAsStream("/anj/" + Constants.SPRITE_NAMES[type] + ".anj"), imageCount);
                        break;
                    }
                }
            }
            start(npc, record[3]);
            all[idx] = npc;
        }
        int[][] entries = new int[ints(line())[0]][];
        for (int row = 0; row < entries.length; row++) {
            int[] record = ints(line());
            entries[row] = new int[] {row, record[0], record[1]};
        }
        int types = ints(line())[0];
        for (int idx = 0; idx < types; idx++) {
            int[] record = ints(line());
            Actor actor = new Actor();
            actor.typeId = (short) record[0];
            actor.maxHp = record[1];
            actor.damage = record[2];
            actor.evasion = record[3];
            actor.moneyGain = record[4];
            actor.expGain = record[5];
            actor.dropItems = new int[(record.length - 6) / 2];
            actor.dropIds = new int[actor.dropItems.length];
            for (int d = 0; d < actor.dropItems.length; d++) {
                actor.dropItems[d] = record[6 + 2 * d];
                actor.dropIds[d] = record[7 + 2 * d];
            }
            actors[idx] = actor;
        }
        int[] ids = new int[ints(line())[0]];
        for (int idx = 0; idx < ids.length; idx++) {
            int[] record = ints(line());
            GameEvent event = new GameEvent();
            event.type = record[2];
            event.trigger = record[3];
            event.centerX = record[4];
            event.centerY = record[5];
            event.width = record[6];
            event.height = record[7];
            event.spriteIndex = record[8];
            event.face = record[9];
            event.entryIndex = (byte) record[10];
            event.targetStage = record[11];
            event.params = new int[] {record[12], record[13], record[14]};
            event.shopItems = list(record, 15);
            event.enableFlags = list(record, 16 + record[15]);
            event.disableFlags = list(record, 17 + record[15] + event.enableFlags.length);
            ids[idx] = record[0];
            events[record[0]] = event;
            if (eventFlags[record[0]] == -1) {
                eventFlags[record[0]] = (byte) record[1];
            }
        }
        String[] lines = new String[ints(line())[0]];
        for (int idx = 0; idx < lines.length; idx++) {
            lines[idx] = line();
        }
        Image[] images = new Image[8];
        for (int idx = 0; idx < imageCount; idx++) {
            images[idx] = assets.loadImage(imageNames[idx]);
        }
        stage = n;
        tiles = tileImage;
        map = cells;
        shiftX = size[0];
        shiftY = size[1];
        mapW = new int[] {size[2]};
        mapH = new int[] {size[3]};
        toast = name;
        entryPoints = entries;
        typeCount = types;
        activeEvents = ids;
        activeEventCount = ids.length;
        dialogs = lines;
        // fewer sprites first, so that a paint in between never reads past the new NPCs
        activeSprites = 2;
        sprites = all;
        activeSprites = count + 2;
        sprImages = images;
    }

    // ---- animation ----

    /**
     * Makes slots empty animation slots, and no images to load yet.
     */
    public void initSlots(int slots) {
        animSlots = new int[slots][][];
        imageNames = new String[slots];
        imageCount = 0;
    }

    /**
     * An .anj set: the image's name, then one line an animation: its MOVE_NAMES name, the ticks
     * a frame lasts, and frames of sx sy w h ox oy ax ay aw ah. The frame is the image's region
     * (sx, sy, w, h) with its point (ox, oy) on the sprite's position; (ax, ay, aw, ah) is the
     * attack box from that position, aw 0 for none.
     */
    public void loadAnim(InputStream in, int slot) {
        String[] lines = readRecords(in);
        imageNames[slot] = lines.length > 0 ? lines[0] : "";
        int[][] anims = new int[Constants.MOVE_NAMES.length][];
        for (int idx = 1; idx < lines.length; idx++) {
            String record = lines[idx];
            int space = record.indexOf(' ');
            for (int id = 0; id < anims.length && space > 0; id++) {
                if (Constants.MOVE_NAMES[id].equals(record.substring(0, space))) {
                    anims[id] = ints(record.substring(space + 1));
                }
            }
        }
        animSlots[slot] = anims;
        imageCount = slot + 1;
    }

    private int[] anim(int slot, int id) {
        int[][][] slots = animSlots;
        if (slots == null || slots[slot] == null) {
            return null;
        }
        return slots[slot][id];
    }

    private void start(Sprite sprite, int animId) {
        sprite.forward = (byte) animId;
        sprite.animIndex = animId;
        sprite.frameIndex = 0;
        sprite.frameTicks = 0;
    }

    public void playAnim(int sp, int animId) {
        start(sprites[sp], animId);
    }

    /**
     * As playAnim, but an animation already playing goes on.
     */
    public void setSpriteAnim(int sp, int animId) {
        if (sprites[sp].forward != animId) {
            start(sprites[sp], animId);
        }
    }

    /**
     * One tick of sprite sp's animation; true when its last frame has just ended (it then starts
     * again). An animation its set lacks never ends.
     */
    public boolean updateSprite(int sp) {
        Sprite sprite = sprites[sp];
        int[] a = anim(sprite.headNo, sprite.animIndex);
        if (a == null) {
            return false;
        }
        if (++sprite.frameTicks < a[0]) {
            return false;
        }
        sprite.frameTicks = 0;
        if (++sprite.frameIndex < (a.length - 1) / 10) {
            return false;
        }
        sprite.frameIndex = 0;
        return true;
    }

    public void drawSprite(Graphics g, int x, int y, int slot, int animIndex, int frameIndex) {
        int[] a = anim(slot, animIndex);
        Image[] images = sprImages;
        int f = 1 + frameIndex * 10;
        if (a == null || images == null) {
            return;
        }
        g.drawRegion(images[slot], a[f], a[f + 1], a[f + 2], a[f + 3], 0, x - a[f + 4], y - a[f + 5],
                Graphics.TOP | Graphics.LEFT);
    }

    private int[] frameBox(int sp, int at) {
        Sprite sprite = sprites[sp];
        int[] a = anim(sprite.headNo, sprite.animIndex);
        int f = 1 + sprite.frameIndex * 10;
        if (a == null) {
            return new int[] {sprite.x, sprite.y, 0, 0};
        }
        if (at == 0) {
            return new int[] {sprite.x - a[f + 4], sprite.y - a[f + 5], a[f + 2], a[f + 3]};
        }
        return new int[] {sprite.x + a[f + 6], sprite.y + a[f + 7], a[f + 8], a[f + 9]};
    }

    public int[] hitRangeOf(int sp) {
        return frameBox(sp, 0);
    }

    public int[] attackRangeOf(int sp) {
        return frameBox(sp, 1);
    }

    /**
     * The area the two boxes share, 0 when they are apart.
     */
    public int intersects(int[] a, int[] b) {
        int w = Math.min(a[0] + a[2], b[0] + b[2]) - Math.max(a[0], b[0]);
        int h = Math.min(a[1] + a[3], b[1] + b[3]) - Math.max(a[1], b[1]);
        return w > 0 && h > 0 ? w * h : 0;
    }

    /**
     * The centre {x, y} of where the attack box meets the body.
     */
    public int[] chaseTarget(int[] targetBody, int[] attackBox) {
        return new int[] {
            (Math.max(targetBody[0], attackBox[0]) + Math.min(targetBody[0] + targetBody[2], attackBox[0] + attackBox[2])) / 2,
            (Math.max(targetBody[1], attackBox[1]) + Math.min(targetBody[1] + targetBody[3], attackBox[1] + attackBox[3])) / 2};
    }

    /**
     * How far, up to maxStep, the box can move in dir (0 up, 1 toward higher x, 2 down, 3 toward
     * lower x) without entering a blocking tile or leaving the map.
     */
    public int moveBy(int[] box, int dir, int maxStep) {
        int dx = dir == 1 ? 1 : dir == 3 ? -1 : 0;
        int dy = dir == 2 ? 1 : dir == 0 ? -1 : 0;
        for (int step = 1; step <= maxStep; step++) {
            if (blocked(box[0] + dx * step, box[1] + dy * step, box[2], box[3])) {
                return step - 1;
            }
        }
        return maxStep;
    }

    private boolean blocked(int x, int y, int w, int h) {
        if (x < 0 || y < 0 || x + w > mapW[0] << shiftX || y + h > mapH[0] << shiftY) {
            return true;
        }
        for (int row = y >> shiftY; row <= y + h - 1 >> shiftY; row++) {
            for (int col = x >> shiftX; col <= x + w - 1 >> shiftX; col++) {
                if (map[row][col] >= 5) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Tile t of the map is cell t of the tileset strip, drawn from the camera at (camX, camY).
     */
    public void drawMap(Graphics g, int layer) {
        byte[][] cells = map;
        Image tileImage = tiles;
        int tw = 1 << shiftX;
        int th = 1 << shiftY;
        for (int row = Math.max(0, camY >> shiftY); row < cells.length && row * th - camY < height; row++) {
            for (int col = Math.max(0, camX >> shiftX); col < cells[row].length && col * tw - camX < width; col++) {
                g.drawRegion(tileImage, cells[row][col] * tw, 0, tw, th, 0, col * tw - camX, row * th - camY,
                        Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    // ---- boxes ----

    /**
     * Shows text in a box of at least rows lines and waits for fire, select or back.
     */
    public void showMessage(String text, int rows, int p2, int p3) {
        openBox(text, -1, rows);
    }

    /**
     * Shows text beside portrait face of the head strip and waits for fire, select or back. Mode 3,
     * the shop, then opens the shop's top menu.
     */
    public void showDialog(String text, int face, int p2, int p3, int mode) {
        openBox(text, face, 1);
        if (mode == 3) {
            GameScreen.state = GameScreen.state & 0xf000 | 0x60;
            screen.optionCount = 3;
            screen.optionIndex = 0;
            screen.savedOption = 0;
        }
    }

    private void openBox(String text, int face, int rows) {
        Vector lines = new Vector();
        wrap(text, face < 0 ? 156 : 116, lines);
        String[] wrapped = new String[lines.size()];
        lines.copyInto(wrapped);
        boxFace = face;
        boxRows = rows;
        box = wrapped;
        pauseFlag = 1;
        while (pauseFlag != 0) {
            screen.repaint();
            screen.serviceRepaints();
            delay(50);
        }
        box = null;
        screen.repaint();
    }

    /**
     * Drawn last on every screen: the open message or dialog box, if any.
     */
    public void drawHud(Graphics g) {
        String[] lines = box;
        if (lines == null) {
            return;
        }
        int lineH = font.getHeight() + 2;
        int h = Math.max(lines.length, boxRows) * lineH + 10;
        int x = 10;
        Image head = screen.headImage;
        if (boxFace >= 0) {
            h = Math.max(h, head.getHeight() + 10);
        }
        int y = 188 - h;
        drawPanel(g, screen.uiBg, 4, y, 168, h);
        if (boxFace >= 0) {
            g.drawRegion(head, boxFace * head.getHeight(), 0, head.getHeight(), head.getHeight(), 0, 9, y + 5,
                    Graphics.TOP | Graphics.LEFT);
            x += head.getHeight() + 5;
        }
        g.setColor(0xFFFFFF);
        for (int idx = 0; idx < lines.length; idx++) {
            g.drawString(lines[idx], x, y + 5 + idx * lineH, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Keeps a tip for drawOverlay: the text wraps within (x, y, w, h).
     */
    public void showTip(String text, int x, int y, int w, int h, boolean flag) {
        tipBox = new int[] {x, y, w, h};
        tip = text;
    }

    public void drawOverlay(Graphics g) {
        String text = tip;
        int[] b = tipBox;
        if (text == null) {
            return;
        }
        Vector lines = new Vector();
        wrap(text, b[2] - 30, lines);
        int lineH = font.getHeight() + 4;
        g.setFont(font);
        g.setColor(0xFFFFFF);
        for (int idx = 0; idx < lines.size() && (idx + 1) * lineH <= b[3]; idx++) {
            g.drawString((String) lines.elementAt(idx), b[0] + 5, b[1] + 5 + idx * lineH, Graphics.TOP | Graphics.LEFT);
        }
    }

    // ---- drawing ----

    /**
     * s in rgb over a 1 px shadow in shadowRgb.
     */
    public void drawText(Graphics g, String s, int x, int y, int rgb, int shadowRgb, int anchor) {
        g.setFont(font);
        g.setColor(shadowRgb);
        g.drawString(s, x + 1, y + 1, anchor);
        g.setColor(rgb);
        g.drawString(s, x, y, anchor);
    }

    /**
     * s centred in the text area (x, y, w, h), on a panel 5 px larger on every side.
     */
    public void drawBoxText(Graphics g, String s, int x, int y, int w, int h, int rgb) {
        drawPanel(g, screen.uiBg, x - 5, y - 5, w + 10, h + 10);
        g.setColor(rgb);
        g.drawString(s, x + w / 2, y + (h - font.getHeight()) / 2, Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * The skin tiled over the box, with a light edge.
     */
    public void drawPanel(Graphics g, Image skin, int x, int y, int w, int h) {
        g.setFont(font);
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        g.clipRect(x, y, w, h);
        for (int ty = y; ty < y + h; ty += skin.getHeight()) {
            for (int tx = x; tx < x + w; tx += skin.getWidth()) {
                g.drawImage(skin, tx, ty, Graphics.TOP | Graphics.LEFT);
            }
        }
        g.setClip(clipX, clipY, clipW, clipH);
        g.setColor(0xC0C0C0);
        g.drawRect(x, y, w - 1, h - 1);
    }

    /**
     * texts[ids[i]] one under another on a box of rgb2, in rgb1, the selected one in rgb3.
     */
    public void drawMenuBox(Graphics g, byte[] ids, byte selected, int x, int y, int rgb1, int rgb2, int rgb3) {
        int rowH = font.getHeight() + 6;
        int w = 0;
        for (int idx = 0; idx < ids.length; idx++) {
            w = Math.max(w, font.stringWidth(texts[ids[idx]]));
        }
        g.setFont(font);
        fillBox(g, rgb2, x, y, w + 20, ids.length * rowH + 6);
        for (int idx = 0; idx < ids.length; idx++) {
            g.setColor(idx == selected ? rgb3 : rgb1);
            g.drawString(texts[ids[idx]], x + 10, y + 6 + idx * rowH, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Row N of the image strip, for s = "N:": the region (srcX, srcY + N * h, w, h) at (x, y).
     */
    public void drawLabel(Graphics g, Image img, String s, int x, int y, int w, int h, int srcX, int srcY) {
        int row = Integer.parseInt(s.substring(0, s.indexOf(':')));
        drawRegion(g, x, y, img, srcX, srcY + row * h, w, h);
    }

    /**
     * A left (0) or right (1) arrow, 8 by 10 px.
     */
    public void drawOption(Graphics g, int x, int y, int dir, int rgb) {
        g.setColor(rgb);
        if (dir == 0) {
            g.fillTriangle(x, y + 5, x + 8, y, x + 8, y + 10);
        } else {
            g.fillTriangle(x + 8, y + 5, x, y, x, y + 10);
        }
    }

    /**
     * An up (0) or down (1) arrow, 12 by 8 px.
     */
    public void drawScrollArrow(Graphics g, int x, int y, int dir, int rgb) {
        g.setColor(rgb);
        if (dir == 0) {
            g.fillTriangle(x + 6, y, x, y + 8, x + 12, y + 8);
        } else {
            g.fillTriangle(x, y, x + 12, y, x + 6, y + 8);
        }
    }

    /**
     * value in the digit strip, which holds 0 to 9 in ten equal cells.
     */
    public void drawNumber(Graphics g, Image digits, int value, int x, int y) {
        String s = String.valueOf(value);
        int cell = digits.getWidth() / 10;
        for (int idx = 0; idx < s.length(); idx++) {
            drawRegion(g, x + idx * cell, y, digits, (s.charAt(idx) - '0') * cell, 0, cell, digits.getHeight());
        }
    }

    // ---- music ----

    /**
     * Loops /sound/n.mid in place of the track playing, unless that is track n already.
     */
    public void playMusic(int n) {
        if (MidiPlayer.playing && track == n) {
            return;
        }
        stopMusic();
        track = n;
        music = new MidiPlayer(n, -1);
        music.play(true);
    }

    public void stopMusic() {
        if (music != null) {
            music.stop();
            music.close();
            music = null;
        }
    }
}
