/*
 * Runs the whole game on one canvas. run() calls tick() on a paced loop. tick updates whichever
 * screen the state word selects and then calls handleInput, and the repaint it requests reaches
 * paint, which draws by the same screen bits. Each screen is entered through a loading phase
 * (0x100, or 0x200 for the game data) that frees and loads resources and then clears its phase
 * bits, while the field and battle screens layer menus on top through the 0xf0 bits. keyPressed
 * only records engine.action, which the handlers read on the next tick and mostly reset to 0. The
 * field player is engine.sprites[0], held as player with every stat, while a battle uses sprite 1
 * for the player, sprites 2 and up for enemies, then one hit-effect sprite and the skill sprites,
 * and progress is kept in record 1 of the record store.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Core gameplay controller: handles battles, movement and menu control.
// The state word holds the screen in 0xf000, its loading phase in 0xf00 and the open sub-menu in 0xf0.
public class GameScreen extends FullCanvas implements Runnable {
    /**
     * The MIDlet that confirmExit destroys when the player exits from the title.
     */
    public Main midlet;
    /**
     * Loop flag for run(); the constructor sets it once everything is built, and this class never
     * clears it.
     */
    public static boolean running = false;
    public long startTime;
    public Runtime runtime;
    public long endTime;
    public long frameStart;
    private GameEngine engine = null;
    /**
     * Counts ticks; bumped at the end of every tick and wrapped back to 0 once it passes 1000.
     */
    public static int frameCount = 0;
    /**
     * While false, keyPressed zeroes engine.action straight after handleKey, so presses are
     * dropped. Loaders, event runs, casts, the victory sequence and the battle intro sweep lower
     * it.
     */
    boolean inputEnabled = true;
    /**
     * First action of the battle double-tap window opened by keyPressed. keyTimer holds the ticks
     * left in that window; handleInput counts it down and clears pendingKey when it reaches 0.
     */
    public int pendingKey;
    public int keyTimer;
    /**
     * The one state word read by tick, handleInput and paint. It is public and static, so the
     * whole program shares a single value.
     */
    public static int state;
    /**
     * State to return to from help, the quit or inn confirm screen, and a shop dialog.
     */
    public static int savedState;
    /**
     * When 1, tick hands the frame to idleUpdate and skips all screen logic and input. Field
     * walking runs only when it is 3, the value resetGame sets.
     */
    private int phase;
    /**
     * Title-menu entry, 0..5, wrapped by handleTitleMenu.
     */
    public byte menuIndex;
    /**
     * Entry within the current main-menu tab. handleHelp and handleSound also read it: a value
     * above 0 means they were opened from the in-game menu, since the title load resets it to 0
     * and the menu entries that open them are 2 and 3.
     */
    public byte subIndex;
    /**
     * Highlighted option of a yes/no row or of the shop choice, wrapped over optionCount by
     * handleSelect.
     */
    public byte optionIndex;
    public byte optionCount;
    /**
     * Last shop choice, the row of texts 44..46. paintItemMenu highlights it, and backing out of a
     * sell or buy list restores it.
     */
    public byte savedOption;
    /**
     * Yes (0) or no (1) in the sell and buy confirms, as paintItemMenu draws them.
     */
    public byte subOption;
    /**
     * Main-menu tab 0..2. paintEnding also reads it: above 0 it draws the yes/no prompt, at 0 the
     * exit text.
     */
    public byte tab;
    /**
     * Shared store. Record 1 is the only save slot this class reads or writes.
     */
    public static RecordStore recordStore;
    /**
     * Cast from engine.sprites[0] during the 0x1200 load. It carries every stat, equipment id and
     * level the battle code uses, even though the battle figure drawn is sprite 1.
     */
    Player2 player;
    /**
     * Walking ticks left before a random encounter. Each 0x1100 stage load sets it again to 30
     * plus the absolute value of random(30).
     */
    public int encounterTimer;
    /**
     * barValue climbs from 0 to barMax, one step a tick, while the pre-battle curtain closes. With
     * 10 the curtain takes 10 ticks.
     */
    public int barMax = 10;
    public int barValue;
    /**
     * Ten rows of floating battle numbers, laid out as [amount, x, y, lift]. paintBattle moves
     * each shown row up and skips rows whose x is not above 0.
     */
    public int[][] effectTable;
    public int effectIndex = 0;
    /**
     * Horizontal battle scroll. paintBattle adds it to every sprite x and to the background start,
     * and followSprite keeps it in -80..0.
     */
    public int scrollY = 0;
    /**
     * Sprite index of the targeted enemy, 2 or more. findNearestEnemy falls back to 2 when no
     * enemy is left.
     */
    public int focusIndex;
    public int attackAction;// the action that started the hero's attack, read by setMoveState
    /**
     * True for random encounters, where 30 unbroken ticks against a battle edge end the fight.
     * Scripted battles, event type 4, set it false.
     */
    public boolean canRetreat;
    /**
     * Set by a type-4 event whose params[0] is 1 and cleared by random encounters. It makes casts
     * free, replaces the defeat respawn with a forced cast and shows dialogs[5] when the battle
     * starts.
     */
    public boolean bossMode;
    /**
     * Fifty rows of [item id, count]. addInventoryItem caps counts at 9.
     */
    public int[][] inventory;
    /**
     * Rows in use. The list, save and paint loops stop here.
     */
    public int inventoryCount = 0;
    /**
     * Item ids for sale, copied from the shop event in runEvent; shopCount is their number.
     */
    public int[] shopIds;
    public int shopCount;
    /**
     * Length of the list handleMenuNav moves over: the inventory count, the shop count or the
     * skill count.
     */
    public int listSize;
    /**
     * Money spent in shops and at the inn, capped at 9999. resetGame starts it at 9999, and
     * battles add the enemies' expGain to it.
     */
    public int gold;
    /**
     * Consecutive ticks spent pressing against a battle edge. keyReleased resets it, so a retreat
     * needs one unbroken hold of 30 ticks.
     */
    public int holdCount;
    /**
     * Enemies not yet dead. It drops when a dying anim ends, and the battle is won when it reaches
     * 0.
     */
    public int remainingEnemies;
    /**
     * Enemies created by the battle load. They occupy sprites 2 through spawnCount + 1.
     */
    public int spawnCount;
    /**
     * First visible row of the open list. cursor is the selected row, and both are indices into
     * that list.
     */
    public int scrollOffset;
    public int cursor;
    /**
     * Status page: 0 for the numbers, 1 for the equipment. Left and right toggle it.
     */
    public int tabPos = 0;
    /**
     * Index into Constants.CLIP_NAMES of the intro clip being played.
     */
    public byte animIndex;
    /**
     * Sprite spawnCount + 2, of type 60. Each melee hit moves it to the hit point and plays anim
     * 17 or 18 there.
     */
    public int bossIndex;
    /**
     * First skill sprite, at spawnCount + 3. spriteCount skill sprites follow from here.
     */
    public int spriteBase;
    public int spriteCount;
    /**
     * Skill sprites that have finished their impact anim during the current cast.
     */
    public int impactCount;
    /**
     * Ticks left on the field toast. A door event sets 29 when leaving stages 1..4.
     */
    public int messageTimer;
    /**
     * casting is true while a skill is in flight and scrolling while followSprite is still moving
     * the camera; either one pauses the AI and the sprite animation.
     */
    public boolean casting;
    public boolean scrolling;
    /**
     * The sweeping scroll at the start of a battle. handleBattle ignores all input while it runs.
     */
    public boolean shaking;
    /**
     * 0 while the intro sweep scrolls scrollY down, 1 on the way back.
     */
    public int shakeDir;
    /**
     * Help page on screen. helpMax is the last page index.
     */
    public int helpScroll;
    public int helpMax;
    /**
     * Y offset of each credit line. It has one entry more than there are lines, and the loops stop
     * before that last entry.
     */
    public int[] menuY;
    /**
     * Sound screen highlight: 0 is texts[12], which turns music on, and 1 is texts[13], which
     * turns it off. Leaving help or the quit screen also sets soundOn to 0 while this is 0.
     */
    public int subFlag;
    /**
     * 0 means music plays, because every playMusic call here is guarded by soundOn == 0.
     * handleSound sets 1 to silence it.
     */
    public byte soundOn;
    /**
     * 0 selects texts[15], drawn on the left, and 1 selects texts[16], drawn on the right, on the
     * confirm screen. The left and right keys set it.
     */
    public byte yesNo;
    /**
     * Set just before exit so that later ticks stop calling serviceRepaints.
     */
    public boolean quitting = false;
    /**
     * Screen-dependent context. On the credits screen 0 is about, 1 the intro text and 2 the
     * ending; on the sound screen 0 means it was opened from the field and 1 from a battle.
     */
    public byte mode;
    /**
     * Kind of 0x8000 screen: 0 quits to the title, 1 is the inn save prompt, 2 exits the app from
     * the title.
     */
    public int confirmChoice;
    /**
     * True when the 0x1200 load should restore record 1 instead of starting fresh.
     */
    public boolean continuing;
    /**
     * Lift of the target marker, set each battle tick from the focused enemy's type.
     */
    public int jumpHeight;
    /**
     * Soft-key set for drawSoftKeys: 0 shows SELECT, 1 MENU, 2 SELECT and BACK. Negative values,
     * used on loading screens, show none.
     */
    public byte screenType = -1;
    /**
     * Images are loaded on demand by the loaders. showTitle nulls the field and battle ones, so
     * they load again when next needed.
     */
    Image logo;
    Image menuBg;
    Image uiBg;
    Image uiTop;
    Image uiBottom;
    Image panelA;
    Image frameTile;
    Image background;
    Image headImage;
    Image numberImage;
    Image missImage;
    Image jianImage;

    public GameScreen(Main midlet) {
        this.midlet = midlet;
        // The engine must exist before resetGame, which writes engine.stage.
        this.engine = new GameEngine(this);
        // 0x4000 with no phase bits, so the first tick runs showLogo.
        state = 16384;
        resetGame();
        // The store is created once here and shared through the static field.
        recordStore = new RecordStore("Game0024");
        running = true;
        runtime = Runtime.getRuntime();
    }

    /**
     * Restores the new-game values: full gold, an empty 50-row inventory, cleared effect rows,
     * starting stage 2, phase 3 and input enabled. It leaves player untouched; the 0x1200 load and
     * loadGame set the stats.
     */
    public void resetGame() {
        gold = 9999;
        inventoryCount = 0;
        animIndex = 0;
        phase = 3;
        engine.stage = 2;
        subIndex = 0;
        tab = 0;
        effectTable = new int[10][4];
        inventory = new int[50][2];
        inputEnabled = true;
    }

    /**
     * Draws the soft-key labels for keyType, which is screenType, in the small font at y 193: the
     * left label at x 5 and the right one at x 138. The clip is reset to the full 176 by 209
     * screen first, because earlier drawing may have narrowed it.
     */
    public void drawSoftKeys(Graphics graphics, byte keyType) {
        graphics.setClip(0, 0, 176, 209);
        graphics.setFont(Font.getFont(0, 0, Font.SIZE_SMALL));
        switch (keyType) {
            case 0:
                engine.drawText(graphics, "SELECT", 5, 193, 13311, 13421772, 0);
                break;
            case 1:
                engine.drawText(graphics, "MENU", 5, 193, 13311, 13421772, 0);
                break;
            case 2:
                engine.drawText(graphics, "SELECT", 5, 193, 13311, 13421772, 0);
                engine.drawText(graphics, "BACK", 138, 193, 13311, 13421772, 0);
                break;
            default:
                break;
        }
    }

    public void tick() {
        // Phase 1 bypasses every screen update and handleInput; the frame is still repainted and
        // counted.
        if (phase == 1) {
            idleUpdate();
        } else {
            // The top nibble picks the screen. A case may change state for the next tick, and
            // handleInput below then sees that new state.
            switch (state & 0xf000) {
                case 4096:
                    switch (state & 0xf00) {
                        case 0: {
                            switch (state & 0xf0) {
                                // Plain walking: the toast counts down, and sprites 0 and 1
                                // advance their animation.
                                case 0:
                                    screenType = 1;
                                    if (messageTimer > 0) {
                                        messageTimer--;
                                    }
                                    for (int idx = 0; idx < 2; idx++) {
                                        engine.updateSprite(idx);
                                    }
                                    break;
                                case 192:
                                    // Each tick closes the curtain one step until barValue reaches
                                    // barMax.
                                    if (barValue < barMax) {
                                        barValue++;
                                        break;
                                    }
                                    // 0x2100 is the battle load. The repaint right away shows its
                                    // "Engage enemy" frame before the next tick's long load.
                                    // Returning skips handleInput and the frame count for this
                                    // tick.
                                    state = 8448;
                                    repaint();
                                    serviceRepaints();
                                    return;
                                default:
                                    break;
                            }
                            // findHitSprite answers only at exactly 0x1000, so an open menu or the
                            // curtain holds events back.
                            int hitIndex = findHitSprite();
                            if (hitIndex >= 0) {
                                runEvent(hitIndex);
                            }
                            break;
                        }
                        // Stage load, 0x1100. It runs after the game load, after victories,
                        // retreats and non-boss defeats, and its result is the plain field state
                        // 0x1000.
                        case 256:
                            clearInput();
                            engine.action = 0;
                            engine.loadStage(engine.stage);
                            centerCamera();
                            encounterTimer = 30 + Math.abs(engine.random(30));
                            // The field UI images load once and stay until showTitle nulls them.
                            if (uiBg == null) {
                                uiBg = engine.assets.loadImage("UI");
                                uiTop = engine.assets.loadImage("UI2");
                                uiBottom = engine.assets.loadImage("UI3");
                                headImage = engine.assets.loadImage("head");
                                numberImage = engine.assets.loadImage("shuzi");
                                missImage = engine.assets.loadImage("miss");
                                jianImage = engine.assets.loadImage("jian");
                            }
                            // Sprite 0 starts on anim 1 after every stage load; music track 2 is
                            // the field track.
                            engine.playAnim(0, 1);
                            engine.stopMusic();
                            if (soundOn == 0) {
                                engine.playMusic(2);
                            }
                            state = 4096;
                            inputEnabled = true;
                            break;
                        // Game load, 0x200. It builds the item, actor, skill, text and event
                        // tables, then optionally restores the save, and ends by requesting the
                        // stage load.
                        case 512: {
                            inputEnabled = false;
                            engine.action = 0;
                            screenType = 2;
                            // The sprite arrays are dropped and the collector is asked to run so
                            // that memory is free for the data loads that follow.
                            engine.animSlots = null;
                            engine.sprImages = null;
                            engine.sprites = null;
                            System.gc();
                            engine.loadText("config", 1000, 70);
                            // loadItems reads this stream into the tables allocated just above,
                            // sized 30 items, 4 actors and 4 skills.
                            InputStream resourceAsStream = getClass().getResourceAsStream("sce/config.sce");
                            engine.items = new Item[30];
                            engine.actors = new Actor[4];
                            engine.skills = new RecordData[4];
                            engine.loadItems(resourceAsStream);
                            // The config lines are only needed through loadItems; rawTexts is then
                            // refilled by the system load.
                            engine.rawTexts = null;
                            engine.loadText("system", 1000, 60);
                            engine.texts = new String[60];
                            // Only the first 60 system lines are kept in texts, so the system load
                            // must yield at least 60 entries.
                            System.arraycopy(engine.rawTexts, 0, engine.texts, 0, 60);
                            engine.rawTexts = null;
                            engine.events = new GameEvent[100];
                            engine.eventFlags = new byte[100];
                            // Every flag starts at -1. findHitSprite fires an event only while its
                            // flag is exactly 1, and runEvent steps flags up and down.
                            for (int idx = 0; idx < 100; idx++) {
                                engine.eventFlags[idx] = -1;
                            }
                            // engine.sprites was set to null above, so one of the loads in between
                            // has to rebuild it before this cast. Index 0 is the field player.
                            player = (Player2) engine.sprites[0];
                            // Continuing restores record 1, then places the player where a defeat
                            // respawns: stage 25 at (70, 100).
                            if (continuing) {
                                loadGame();
                                engine.stage = 25;
                                player.x = 70;
                                player.y = 100;
                            }
                            // The totals depend on the base values and equipment just set, so they
                            // are rebuilt before the stage loads.
                            recalcStats();
                            state = 4352;
                            break;
                        }
                        // The status pages, 0x300, only animate sprite 1 for the portrait.
                        case 768:
                            engine.updateSprite(1);
                            break;
                        default:
                            break;
                    }
                    break;
                case 8192:
                    runBattle();
                    break;
                case 12288:
                    showTitle();
                    break;
                case 16384:
                    showLogo();
                    break;
                case 20480:
                    showHelp();
                    break;
                case 24576:
                    showAbout();
                    break;
                case 28672:
                    showInfo();
                    break;
                case 32768:
                    confirmExit();
                    break;
                // Intro clips: 0x9000 plays the current clip and 0x9100 loads it.
                case 36864:
                    switch (state & 0xf00) {
                        case 0:
                            // When updateSprite reports true the clip moves on. After the last
                            // clip, animIndex returns to 0 and the intro credits load in mode 1,
                            // which end in the game load.
                            if (engine.updateSprite(0)) {
                                animIndex++;
                                if (animIndex >= Constants.CLIP_NAMES.length) {
                                    animIndex = 0;
                                    mode = 1;
                                    state = 24832;
                                    break;
                                }
                                state = 37120;
                                break;
                            }
                            // delay runs inside tick, and run pads each frame to 100 ms measured
                            // from its start. The 40 ms therefore lengthens a frame only when the
                            // rest of the tick already takes more than 60 ms.
                            GameEngine.delay(40);
                            break;
                        // Clip load: one image slot and one sprite, the .anj named by
                        // CLIP_NAMES[animIndex], and only image 0 loaded.
                        case 256: {
                            clearInput();
                            screenType = -1;
                            engine.animSlots = null;
                            engine.sprImages = null;
                            engine.sprites = null;
                            System.gc();
                            engine.initSlots(1);
                            engine.sprites = new Sprite[1];
                            engine.sprites[0] = new Sprite((short) 0);
                            InputStream resourceAsStream = getClass()
                                    .getResourceAsStream("anj/" + Constants.CLIP_NAMES[animIndex] + ".anj");
                            engine.loadAnim(resourceAsStream, 0);
                            engine.sprImages = new Image[engine.imageCount];
                            engine.sprImages[0] = engine.assets.loadImage(engine.imageNames[0]);
                            engine.playAnim(0, 0);
                            state = 36864;
                            if (soundOn == 0) {
                                // Track 1 plays for the intro clips.
                                engine.playMusic(1);
                            }
                            break;
                        }
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
            // Input runs after the screen update, so a key acts on whatever state this tick has
            // just set up.
            handleInput();
        }
        // A repaint is requested every frame. serviceRepaints makes paint finish before the next
        // tick, except while the app is quitting.
        repaint();
        if (!quitting) {
            serviceRepaints();
        }
        frameCount++;
        if (frameCount > 1000) {
            frameCount = 0;
        }
    }

    /**
     * Blocks inside a single tick for about 2.2 s. It shows Logo2 and then Logo3 centred on white
     * with input off, then frees the logo and requests the title load, 0x3100.
     */
    protected void showLogo() {
        inputEnabled = false;
        logo = engine.assets.loadImage("Logo2");
        repaint();
        serviceRepaints();
        GameEngine.delay(1100);
        logo = engine.assets.loadImage("Logo3");
        repaint();
        serviceRepaints();
        GameEngine.delay(1100);
        logo = null;
        System.gc();
        state = 12544;
        inputEnabled = true;
    }

    /**
     * Title screen: phase 0 animates the title sprite and phase 0x100 rebuilds the title from
     * scratch.
     */
    protected void showTitle() {
        switch (state & 0xf00) {
            case 0:
                // screenType 0 shows the SELECT soft key.
                screenType = 0;
                engine.updateSprite(0);
                GameEngine.delay(40);
                break;
            // Title load. It frees every field and battle image and the sprite arrays so the title
            // animation has room; menuBg is kept once it has been loaded.
            case 256: {
                clearInput();
                engine.stopMusic();
                engine.animSlots = null;
                engine.sprImages = null;
                engine.sprites = null;
                uiBg = null;
                uiTop = null;
                uiBottom = null;
                panelA = null;
                frameTile = null;
                background = null;
                headImage = null;
                numberImage = null;
                missImage = null;
                jianImage = null;
                System.gc();
                if (menuBg == null) {
                    menuBg = engine.assets.loadImage("menu");
                }
                engine.initSlots(1);
                engine.sprites = new Sprite[1];
                engine.sprites[0] = new Sprite((short) 0);
                // The title animation goes into image slot 0 of a single-slot setup.
                InputStream resourceAsStream = getClass().getResourceAsStream("anj/fenmian.anj");
                engine.loadAnim(resourceAsStream, 0);
                engine.sprImages = new Image[engine.imageCount];
                engine.sprImages[0] = engine.assets.loadImage(engine.imageNames[0]);
                engine.playAnim(0, 0);
                // The sound and exit screens reached from the title read texts, so the system
                // lines are loaded here as well as in the game load.
                engine.loadText("system", 1000, 60);
                engine.texts = new String[60];
                System.arraycopy(engine.rawTexts, 0, engine.texts, 0, 60);
                engine.rawTexts = null;
                // The menu indices restart at 0. subIndex 0 also tells help and sound that they
                // were opened from the title.
                subIndex = 0;
                menuIndex = 0;
                tab = 0;
                state = 12288;
                break;
            }
            default:
                break;
        }
    }

    /**
     * Help loader, 0x5100: counts the help lines, works out the last page and opens 0x5000.
     */
    protected void showHelp() {
        switch (state & 0xf00) {
            case 256:
                clearInput();
                screenType = 2;
                helpScroll = 0;
                // countLines returns the number of lines in the help text; paintHelp later reads
                // the lines themselves from engine.rawTexts.
                helpMax = engine.countLines("help", 1000, 50, 150);
                // six lines per page
                helpMax = (helpMax + 5) / 6 - 1;
                state = 20480;
                break;
            default:
                break;
        }
    }

    /**
     * Credits screen. Phase 0x100 picks the text by mode and lays the lines out below one another,
     * and phase 0 scrolls them.
     */
    protected void showAbout() {
        switch (state & 0xf00) {
            case 0:
                // Each line moves up 1 px a tick. A line that has reached -16 jumps to 172 + 20 *
                // menuY.length, behind the rest. Worked with 3 lines: menuY has 4 entries, the
                // last line starts at 212, reaches -16 after 228 ticks and wraps to 252 on tick
                // 229, which is when modes 1 and 2 leave.
                for (int idx = 0; idx < menuY.length - 1; idx++) {
                    if (menuY[idx] > -16) {
                        menuY[idx]--;
                    } else {
                        menuY[idx] = 172 + 20 * menuY.length;
                        // idx == menuY.length - 2 is the last text line. Mode 1 goes to the game
                        // load and mode 2 to the title; mode 0 keeps cycling until a key is
                        // pressed.
                        if (mode == 1 && idx == menuY.length - 2) {
                            state = 4608;
                        } else if (mode == 2 && idx == menuY.length - 2) {
                            state = 12544;
                        }
                    }
                }
                break;
            case 256: {
                clearInput();
                int lineCount;
                // Only mode 0 gets soft keys. The intro and ending texts run without labels.
                if (mode == 0) {
                    screenType = 2;
                    lineCount = engine.countLines("about", 1000, 50, 156);
                } else if (mode == 1) {
                    screenType = -1;
                    lineCount = engine.countLines("movie", 1000, 50, 156);
                } else {
                    screenType = -1;
                    lineCount = engine.countLines("end", 1000, 50, 156);
                }
                // Lines start at 172 and are spaced 20 px apart.
                menuY = new int[lineCount + 1];
                for (int idx = 0; idx < menuY.length - 1; idx++) {
                    menuY[idx] = 172 + 20 * idx;
                }
                state = 24576;
                break;
            }
            default:
                break;
        }
    }

    /**
     * Phase 0 acts only for confirmChoice 2, the exit from the title. It waits 1 s with the exit
     * text on screen and then destroys the MIDlet. Choices 0 and 1 are driven by handleEndScreen.
     */
    protected void confirmExit() {
        switch (state & 0xf00) {
            case 0:
                if (confirmChoice > 1) {
                    quitting = true;
                    GameEngine.delay(1000);
                    // State 0 matches no screen in tick or paint, so any later frame draws only
                    // the HUD and soft keys.
                    state = 0;
                    midlet.destroyApp(true);
                }
                break;
            case 256:
                clearInput();
                // An exit from the title keeps the soft-key set it already had.
                if (confirmChoice < 2) {
                    screenType = 2;
                }
                state = 32768;
                break;
            default:
                break;
        }
    }

    /**
     * Sound screen loader, 0x7100: sets the two-key soft labels and opens 0x7000, which
     * handleSound and paintSound drive.
     */
    protected void showInfo() {
        switch (state & 0xf00) {
            case 256:
                clearInput();
                screenType = 2;
                state = 28672;
                break;
            default:
                break;
        }
    }

    /**
     * Battle tick. Phase 0 runs the fight only at exactly 0x2000, so an open battle menu freezes
     * it; 0x100 builds the battle, and 0x300 only animates the portrait.
     */
    protected void runBattle() {
        switch (state & 0xf00) {
            case 0:
                if (state == 8192) {
                    screenType = 1;
                    // The target marker is raised 20 px over type-10 targets and 40 px over
                    // type-15 ones. paintBattle draws it at y 85 - jumpHeight + 13.
                    if (engine.sprites[focusIndex].type == 10) {
                        jumpHeight = 20;
                    } else if (engine.sprites[focusIndex].type == 15) {
                        jumpHeight = 40;
                    } else {
                        jumpHeight = 0;
                    }
                    // Opening sweep: scrollY drops 12 px a tick until it passes -80, then climbs
                    // back until it is above -10. From 0 it goes -12 … -84 in 7 ticks, then -72 …
                    // 0 in 7 more, 14 ticks in all, after which input comes back.
                    if (shaking) {
                        if (shakeDir == 0) {
                            scrollY -= 12;
                        } else {
                            scrollY += 12;
                        }
                        if (scrollY > -10) {
                            shaking = false;
                            inputEnabled = true;
                        }
                        if (scrollY < -80) {
                            shakeDir = 1;
                        }
                        // This break skips the AI, collisions and animation for every tick of the
                        // sweep.
                        break;
                    }
                    if (!casting && !scrolling) {
                        // handleBattle starts the player's attack by setting moveState 1. It is
                        // planned here on the next tick and then driven by updateMove while
                        // moveState is 2.
                        if (engine.sprites[1].moveState == 1) {
                            setMoveState(1);
                            engine.sprites[1].moveState = 2;
                        } else if (engine.sprites[1].moveState == 2) {
                            updateMove(1);
                        }
                        // Enemy AI by moveState. 0 plans through planEnemyMove. 1 either starts an
                        // attack run on random(4) == 0 or goes back to planning. 2 runs the attack
                        // through updateMove. 3 walks 12 px per tick toward targetX until within 12
                        // px, then idles facing by parity. Sprites with forward 0, 27 or 28 are
                        // skipped.
                        for (int sp = 2; sp < spawnCount + 2; sp++) {
                            if (engine.sprites[sp].forward != 0 && engine.sprites[sp].forward != 28
                                    && engine.sprites[sp].forward != 27) {
                                if (engine.sprites[sp].moveState == 0) {
                                    planEnemyMove(sp);
                                } else if (engine.sprites[sp].moveState == 1) {
                                    if (engine.random(4) == 0) {
                                        setMoveState(sp);
                                        engine.sprites[sp].moveState = 2;
                                    } else {
                                        engine.sprites[sp].moveState = 0;
                                    }
                                } else if (engine.sprites[sp].moveState == 2) {
                                    updateMove(sp);
                                } else if (engine.sprites[sp].moveState == 3) {
                                    if (engine.sprites[sp].x > engine.sprites[sp].targetX + 12) {
                                        engine.setSpriteAnim(sp, 14);
                                        engine.sprites[sp].x -= 12;
                                    } else if (engine.sprites[sp].x < engine.sprites[sp].targetX - 12) {
                                        engine.setSpriteAnim(sp, 13);
                                        engine.sprites[sp].x += 12;
                                    } else {
                                        if (engine.sprites[sp].forward % 2 == 0) {
                                            engine.playAnim(sp, 10);
                                        } else {
                                            engine.playAnim(sp, 9);
                                        }
                                        engine.sprites[sp].x = engine.sprites[sp].targetX;
                                        engine.sprites[sp].moveState = 0;
                                    }
                                }
                            }
                        }
                    }
                    // While a cast is in flight the camera tracks the focused enemy; otherwise it
                    // tracks the battle player, at up to 12 px a tick either way.
                    if (casting) {
                        followSprite(focusIndex, 12);
                    } else {
                        followSprite(1, 12);
                    }
                    // Collision pass. forward is compared against the ids passed to setSpriteAnim.
                    // An enemy with recoilTicks above 0 is recoiling and neither hits nor is hit.
                    // recoilTicks 4 is the recoil length in ticks, counted down in the else branch.
                    for (int sp = 2; sp < spawnCount + 2; sp++) {
                        if (engine.sprites[sp].recoilTicks == 0) {
                            if (engine.sprites[sp].forward != 0) {
                                // Several skill sprites can hit the same enemy in one tick, each
                                // adding its own number. The recoil set by the first hit is not
                                // checked again inside this inner loop.
                                if (casting) {
                                    // skill effect sprites hitting the enemy
                                    for (int sub = spriteBase; sub < spriteBase + spriteCount; sub++) {
                                        // Skill sprites count only once landed at y 120.
                                        // Skill damage is the skill amount plus player.magic and
                                        // never misses.
                                        if (engine.sprites[sub].y >= 120
                                                && engine.intersects(engine.attackRangeOf(sub), engine.hitRangeOf(sp)) > 0) {
                                            // effectTable row layout: [0] the amount shown, -1 for
                                            // a miss. [1] is x, and [2] is a start y 10 px above
                                            // the target. [3] is an extra lift of 25 for type-10
                                            // targets. The 10 rows are reused in turn through
                                            // effectIndex.
                                            effectTable[effectIndex][0] = engine.skills[engine.skillIndex].amount + player.magic;
                                            effectTable[effectIndex][1] = engine.sprites[sp].x;
                                            effectTable[effectIndex][2] = engine.sprites[sp].y - 10;
                                            if (engine.sprites[sp].type == 10) {
                                                effectTable[effectIndex][3] = 25;
                                            } else {
                                                effectTable[effectIndex][3] = 0;
                                            }
                                            engine.sprites[sp].health -= effectTable[effectIndex][0];
                                            effectIndex++;
                                            if (effectIndex >= 10) {
                                                effectIndex = 0;
                                            }
                                            // Knockback by parity. An even forward pushes the
                                            // target 12 px toward higher x with anim 26, or 28
                                            // once health is used up. An odd forward pushes it
                                            // 12 px toward lower x with 25 or 27. health starts
                                            // at the actor's maxHp when the enemy is spawned.
                                            if (engine.sprites[sp].forward % 2 == 0) {
                                                engine.sprites[sp].x += 12;
                                                if (engine.sprites[sp].health > 0) {
                                                    engine.setSpriteAnim(sp, 26);
                                                } else {
                                                    engine.setSpriteAnim(sp, 28);
                                                }
                                            } else {
                                                engine.sprites[sp].x -= 12;
                                                if (engine.sprites[sp].health > 0) {
                                                    engine.setSpriteAnim(sp, 25);
                                                } else {
                                                    engine.setSpriteAnim(sp, 27);
                                                }
                                            }
                                            engine.sprites[sp].recoilTicks = 4;
                                            engine.sprites[sp].moveState = 0;
                                        }
                                    }
                                }
                                // player attack hitting the enemy
                                if (engine.sprites[1].forward >= 17 && engine.sprites[1].forward <= 24
                                        && engine.intersects(engine.attackRangeOf(1), engine.hitRangeOf(sp)) > 0) {
                                    // Hit roll: random(100 + agility) must be above the enemy
                                    // actor's evasion. A hit deals player.defense plus
                                    // random(defense / 3), so defense 30 gives 30 plus random(10).
                                    if (engine.random(100 + player.agility) > engine.actors[engine.sprites[sp].index].evasion) {
                                        effectTable[effectIndex][0] = player.defense + engine.random(player.defense / 3);
                                    } else {
                                        effectTable[effectIndex][0] = -1;
                                    }
                                    effectTable[effectIndex][1] = engine.sprites[sp].x;
                                    effectTable[effectIndex][2] = engine.sprites[sp].y - 10;
                                    if (engine.sprites[sp].type == 10) {
                                        effectTable[effectIndex][3] = 25;
                                    } else {
                                        effectTable[effectIndex][3] = 0;
                                    }
                                    // chaseTarget gives the point where the two ranges meet. The
                                    // hit-effect sprite is moved there and plays anim 17 or 18 by
                                    // the player's facing parity.
                                    int[] hitPoint = engine.chaseTarget(engine.hitRangeOf(sp), engine.attackRangeOf(1));
                                    engine.sprites[bossIndex].x = hitPoint[0];
                                    engine.sprites[bossIndex].y = hitPoint[1];
                                    if (engine.sprites[1].forward % 2 == 1) {
                                        engine.setSpriteAnim(bossIndex, 17);
                                    } else {
                                        engine.setSpriteAnim(bossIndex, 18);
                                    }
                                    // A miss (-1) still shows and still knocks the enemy back.
                                    // Only positive amounts lower health.
                                    if (effectTable[effectIndex][0] > 0) {
                                        engine.sprites[sp].health -= effectTable[effectIndex][0];
                                    }
                                    effectIndex++;
                                    if (effectIndex >= 10) {
                                        effectIndex = 0;
                                    }
                                    if (engine.sprites[sp].forward % 2 == 0) {
                                        engine.sprites[sp].x += 12;
                                        if (engine.sprites[sp].health > 0) {
                                            engine.setSpriteAnim(sp, 26);
                                        } else {
                                            engine.setSpriteAnim(sp, 28);
                                        }
                                    } else {
                                        engine.sprites[sp].x -= 12;
                                        if (engine.sprites[sp].health > 0) {
                                            engine.setSpriteAnim(sp, 25);
                                        } else {
                                            engine.setSpriteAnim(sp, 27);
                                        }
                                    }
                                    engine.sprites[sp].recoilTicks = 4;
                                    engine.sprites[sp].moveState = 0;
                                }
                                // enemy attack hitting the player
                                if (engine.sprites[sp].forward >= 17 && engine.sprites[sp].forward <= 24
                                        && (engine.sprites[1].forward < 23 || engine.sprites[1].forward > 26)
                                        && engine.intersects(engine.attackRangeOf(sp), engine.hitRangeOf(1)) > 0) {
                                    // The roll random(100 + evasion + damage) must reach
                                    // player.baseAgility, the value without equipment. A hit deals
                                    // the actor's damage minus player.attack, so 25 - 10 = 15. A
                                    // result of 0 or less takes no HP, yet it is still stored,
                                    // drawn with the miss image and knocks the player back.
                                    if (engine.random(100 + engine.actors[engine.sprites[sp].index].evasion
                                            + engine.actors[engine.sprites[sp].index].damage) >= player.baseAgility) {
                                        effectTable[effectIndex][0] = engine.actors[engine.sprites[sp].index].damage
                                                - player.attack;
                                    } else {
                                        effectTable[effectIndex][0] = -1;
                                    }
                                    effectTable[effectIndex][1] = engine.sprites[1].x;
                                    effectTable[effectIndex][2] = engine.sprites[1].y - 10;
                                    effectTable[effectIndex][3] = 0;
                                    if (effectTable[effectIndex][0] > 0) {
                                        player.hp -= effectTable[effectIndex][0];
                                        // A drop to zero or below is defeat. Outside boss
                                        // mode the player is restored in full, placed on stage 25
                                        // at (70, 100), and the field is reloaded through 0x1100.
                                        // In boss mode input is locked. The skill is switched to
                                        // skillIndex 3, with its sprites reloaded only if skillIndex
                                        // changes. Action 13 is then queued for handleBattle,
                                        // which casts it without MP once the player is out of
                                        // recoil.
                                        if (player.hp <= 0) {
                                            player.hp = 0;
                                            if (engine.sprites[1].forward % 2 == 1) {
                                                engine.setSpriteAnim(1, 27);
                                            } else {
                                                engine.setSpriteAnim(1, 28);
                                            }
                                            if (!bossMode) {
                                                engine.showMessage(engine.texts[51], 2, 1, 2);
                                                engine.stage = 25;
                                                player.x = 70;
                                                player.y = 100;
                                                player.hp = player.maxHp;
                                                player.mp = player.maxMp;
                                                clearInput();
                                                state = 4352;
                                            } else {
                                                inputEnabled = false;
                                                if (engine.skillIndex != 3) {
                                                    engine.skillIndex = 3;
                                                    loadSkill();
                                                }
                                                engine.action = 13;
                                            }
                                        }
                                    }
                                    effectIndex++;
                                    if (effectIndex >= 10) {
                                        effectIndex = 0;
                                    }
                                    // The player is knocked back 12 px by facing parity, as
                                    // enemies are, and sits in recoil for 4 ticks.
                                    if (engine.sprites[1].forward % 2 == 0) {
                                        engine.sprites[1].x += 12;
                                        engine.setSpriteAnim(1, 26);
                                    } else {
                                        engine.sprites[1].x -= 12;
                                        engine.setSpriteAnim(1, 25);
                                    }
                                    // attackType 0 clears any dash-attack or charged-attack choice
                                    // the player had made.
                                    engine.sprites[1].attackType = 0;
                                    engine.sprites[1].recoilTicks = 4;
                                    engine.sprites[1].moveState = 0;
                                }
                            }
                        } else {
                            // Recoil end: after 4 ticks an enemy in 25 or 26 returns to 9 or 10.
                            // One in the dying anims 27 or 28 is set to anim 0, which every
                            // forward != 0 check then treats as gone; the living count drops and
                            // the target is picked again.
                            engine.sprites[sp].recoilTicks--;
                            if (engine.sprites[sp].recoilTicks == 0) {
                                if (engine.sprites[sp].forward != 28 && engine.sprites[sp].forward != 27) {
                                    if (engine.sprites[sp].forward == 26) {
                                        engine.setSpriteAnim(sp, 10);
                                    } else if (engine.sprites[sp].forward == 25) {
                                        engine.setSpriteAnim(sp, 9);
                                    }
                                } else {
                                    engine.setSpriteAnim(sp, 0);
                                    remainingEnemies--;
                                    focusIndex = findNearestEnemy();
                                }
                            }
                        }
                    }
                    // The battle player's recoil is counted here because the loop above covers
                    // only sprites 2 and up.
                    if (engine.sprites[1].recoilTicks > 0) {
                        engine.sprites[1].recoilTicks--;
                        if (engine.sprites[1].recoilTicks == 0) {
                            if (engine.sprites[1].forward == 26) {
                                engine.setSpriteAnim(1, 10);
                            } else if (engine.sprites[1].forward == 25) {
                                engine.setSpriteAnim(1, 9);
                            }
                        }
                    }
                    // When updateSprite reports true on an attack anim (17–24) during phase 1 of a
                    // run, movePhase advances to 2, the walk back.
                    if (!casting && !scrolling) {
                        // The battle player and the enemies animate only when no cast and no
                        // camera scroll is running, so meanwhile they hold their frame.
                        for (int sp = 1; sp < spawnCount + 2; sp++) {
                            if (engine.updateSprite(sp) && engine.sprites[sp].moveState == 2
                                    && engine.sprites[sp].movePhase == 1 && engine.sprites[sp].forward >= 17
                                    && engine.sprites[sp].forward <= 24) {
                                engine.sprites[sp].movePhase++;
                            }
                        }
                    }
                    // The hit-effect sprite goes back to anim 0 once its anim has finished.
                    if (engine.updateSprite(bossIndex)) {
                        engine.setSpriteAnim(bossIndex, 0);
                    }
                    // Skill motion pauses while the camera catches up. attackType 0 and 2 sprites
                    // only grow y toward 120, and attackType-2 sprites stay hidden until
                    // they get there. attackType 1 and 3 sprites slide 10 px toward higher x and 10
                    // px down per tick and switch to impact anim 31 on landing.
                    if (!scrolling) {
                        for (int sub = spriteBase; sub < spriteBase + spriteCount; sub++) {
                            if (engine.sprites[sub].attackType != 1 && engine.sprites[sub].attackType != 3) {
                                if (engine.sprites[sub].y < 120) {
                                    engine.sprites[sub].y += 10;
                                }
                            } else if (engine.sprites[sub].y < 120) {
                                engine.sprites[sub].x += 10;
                                engine.sprites[sub].y += 10;
                            } else if (engine.sprites[sub].forward != 0) {
                                engine.setSpriteAnim(sub, 31);
                            }
                        }
                    }
                    // Each skill sprite counts once when its anim 31 finishes. When all
                    // spriteCount sprites have counted, the cast ends and input returns. A hidden
                    // attackType-2 sprite is not updated until it lands.
                    for (int sub = spriteBase; sub < spriteBase + spriteCount; sub++) {
                        if ((engine.sprites[sub].attackType != 2 || engine.sprites[sub].y >= 120)
                                && engine.updateSprite(sub) && engine.sprites[sub].forward == 31) {
                            impactCount++;
                            if (impactCount >= spriteCount) {
                                casting = false;
                                inputEnabled = true;
                            }
                            engine.setSpriteAnim(sub, 0);
                            if (engine.sprites[1].forward % 2 == 1) {
                                engine.playAnim(1, 9);
                            } else {
                                engine.playAnim(1, 10);
                            }
                        }
                    }
                    // After all moves, x is held to 10..240 for the battle player and the enemies;
                    // the skill and hit-effect sprites are not clamped.
                    for (int idx = 1; idx < spawnCount + 2; idx++) {
                        if (engine.sprites[idx].x < 10) {
                            engine.sprites[idx].x = 10;
                        }
                        if (engine.sprites[idx].x > 240) {
                            engine.sprites[idx].x = 240;
                        }
                    }
                    // The battle is won only once the cast and the camera scroll are over. All
                    // spawned enemies are summed, and by now all are dead.
                    if (!casting && !scrolling && remainingEnemies <= 0) {
                        inputEnabled = false;
                        engine.showMessage(engine.texts[19], 1, 1, 2);
                        int gainGold = 0;
                        int gainExp = 0;
                        for (int sp = 2; sp < spawnCount + 2; sp++) {
                            gainGold += engine.actors[engine.sprites[sp].index].moneyGain;
                            gainExp += engine.actors[engine.sprites[sp].index].expGain;
                        }
                        // The actors' moneyGain totals go to player.money, the value the level loop
                        // below spends. Their expGain totals go to gold, the amount the shop and
                        // drawMenu show under texts[47]. Both cap at 9999, and the message prints
                        // them in the same pairing.
                        player.money = player.money + gainGold < 9999 ? player.money + gainGold : 9999;
                        gold = gold + gainExp < 9999 ? gold + gainExp : 9999;
                        engine.showMessage(engine.texts[20] + gainGold + "," + engine.texts[47] + gainExp, 2, 1, 2);
                        // Worked from level 1 with exp 0 and money 44: 44 - 0 - 16 = 28 >= 0, so
                        // level 2 and exp 16; then 44 - 16 - 16 = 12 >= 12, so level 3 and exp 44;
                        // then -16 is below 25 and the loop stops.
                        while (player.money - player.exp - 16 >= 126 * (player.level - 1) / 10) {
                            player.exp += 16 + 126 * (player.level - 1) / 10;
                            player.level++;
                            String lvText = engine.texts[21] + player.level;
                            // HP and MP gains grow every 10 levels and the other stats every 20.
                            // Each gain is half its base plus random(half + 1), capped at 999. At
                            // level 2 the HP base is 6, so the gain is 3 plus random(4).
                            int hpBase = (player.level / 10 + 1) * 6;
                            int hpInc = (hpBase >> 1) + engine.random((hpBase >> 1) + 1);
                            player.baseMaxHp = player.baseMaxHp + hpInc < 999 ? player.baseMaxHp + hpInc : 999;
                            // hp is refilled to baseMaxHp, the value before equipment; recalcStats
                            // adds equipment only to maxHp.
                            player.hp = player.baseMaxHp;
                            lvText = lvText + engine.texts[22] + player.baseMaxHp;
                            int mpBase = (player.level / 10 + 1) * 3;
                            int mpInc = mpBase / 3 + engine.random(mpBase / 3 * 2 + 1);
                            player.baseMaxMp = player.baseMaxMp + mpInc < 999 ? player.baseMaxMp + mpInc : 999;
                            // mp is set from the old maxMp plus the gain, because recalcStats has
                            // not run yet. recalcStats then lowers it to the new maxMp if it is
                            // above.
                            player.mp = player.maxMp + mpInc < 999 ? player.maxMp + mpInc : 999;
                            lvText = lvText + engine.texts[23] + player.baseMaxMp;
                            int defBase = (player.level / 20 + 1) * 4;
                            int defInc = (defBase >> 1) + engine.random((defBase >> 1) + 1);
                            player.baseDefense = player.baseDefense + defInc < 999 ? player.baseDefense + defInc : 999;
                            lvText = lvText + engine.texts[24] + player.baseDefense;
                            int atkBase = (player.level / 20 + 1) * 2;
                            int atkInc = (atkBase >> 1) + engine.random((atkBase >> 1) + 1);
                            player.baseAttack = player.baseAttack + atkInc < 999 ? player.baseAttack + atkInc : 999;
                            lvText = lvText + engine.texts[25] + player.baseAttack;
                            int magBase = (player.level / 20 + 1) * 2;
                            int magInc = (magBase >> 1) + engine.random((magBase >> 1) + 1);
                            player.baseMagic = player.baseMagic + magInc < 999 ? player.baseMagic + magInc : 999;
                            lvText = lvText + engine.texts[26] + player.baseMagic;
                            int agiBase = (player.level / 20 + 1) * 4;
                            int agiInc = (agiBase >> 1) + engine.random((agiBase >> 1) + 1);
                            player.baseAgility = player.baseAgility + agiInc < 999 ? player.baseAgility + agiInc : 999;
                            lvText = lvText + engine.texts[27] + player.baseAgility;
                            engine.showMessage(lvText, 3, 1, 2);
                            recalcStats();
                        }
                        String resultText = engine.texts[28];
                        // drops[slot][0] = item id, drops[slot][1] = count; a slot for each
                        // item there is, as one enemy may drop more than one
                        int[][] drops = new int[engine.items.length][2];
                        for (int sp = 2; sp < spawnCount + 2; sp++) {
                            int typeLen = engine.actors[engine.sprites[sp].index].dropItems.length;
                            for (int d = 0; d < typeLen; d++) {
                                if (engine.isDropItem(engine.actors[engine.sprites[sp].index].dropItems[d])) {
                                    // Each drop goes into the first slot holding its id, or else
                                    // the first empty one. Worked: two drops of item 7 and one of
                                    // item 3 fill slot 0 with [7, 2] and slot 1 with [3, 1].
                                    for (int slot = 0; slot < drops.length; slot++) {
                                        if (drops[slot][0] == engine.actors[engine.sprites[sp].index].dropIds[d]) {
                                            drops[slot][1]++;
                                            break;
                                        }
                                        if (drops[slot][1] == 0) {
                                            drops[slot][0] = engine.actors[engine.sprites[sp].index].dropIds[d];
                                            drops[slot][1]++;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                        for (int slot = 0; slot < drops.length; slot++) {
                            if (drops[slot][1] > 0) {
                                resultText = resultText + engine.items[drops[slot][0]].name + " " + drops[slot][1];
                                addInventoryItem(engine.items[drops[slot][0]].id, drops[slot][1]);
                            }
                        }
                        // compareTo is positive exactly when item names were appended, because a
                        // string that extends another compares greater by the length difference.
                        if (resultText.compareTo(engine.texts[28]) > 0) {
                            engine.showMessage(resultText, 3, 1, 2);
                        }
                        inputEnabled = true;
                        // A win returns to the field through the 0x1100 stage load, which also
                        // sets the encounter timer again.
                        state = 4352;
                        clearInput();
                    }
                }
                break;
            // Battle build, 0x100. It picks the enemies, assigns image slots, creates the sprites,
            // loads their anims and images and starts the intro sweep.
            case 256: {
                engine.action = 0;
                // An actors[0] of typeId 15 gives a single enemy; any other value gives 1 plus the
                // absolute value of random(3).
                if (engine.actors[0].typeId == 15) {
                    remainingEnemies = 1;
                } else {
                    remainingEnemies = Math.abs(engine.random(3)) + 1;
                }
                spawnCount = remainingEnemies;
                // Enemies stand at y 120 from x 130, 40 px apart, so three enemies stand at 130,
                // 170 and 210. The battle player starts at x 30.
                int x1 = 130;
                int y1 = 120;
                byte typeCount = 1;
                // spawnTypes[i][0] = sprite type, [1] = image slot, [2] = actor index
                short[][] spawnTypes = new short[remainingEnemies][3];
                short[] typeList = new short[engine.typeCount + 4];
                int typeFill = 2;
                for (int sp = 0; sp < spawnCount; sp++) {
                    spawnTypes[sp][2] = (short) Math.abs(engine.random(engine.typeCount));
                    spawnTypes[sp][0] = engine.actors[spawnTypes[sp][2]].typeId;
                    int isNew = 1;
                    for (int prev = 0; prev < sp; prev++) {
                        if (spawnTypes[sp][0] == spawnTypes[prev][0]) {
                            isNew = 0;
                            spawnTypes[sp][1] = spawnTypes[prev][1];
                            break;
                        }
                    }
                    // The first new type lifts typeCount from 1 to 2, matching index 2 where
                    // typeFill starts. So spawnTypes[i][1] is both the sprite's headNo and the
                    // loadAnim slot for its type; a repeated type keeps the slot of its first
                    // appearance. The bossIndex sprite then takes slot typeCount + 1 and the
                    // skill typeCount + 2.
                    if (isNew != 0) {
                        typeCount++;
                        typeList[typeFill++] = spawnTypes[sp][0];
                        spawnTypes[sp][1] = (short) typeCount;
                    }
                }
                // The battle player keeps image slot 1 from the game data.
                engine.sprites[1].x = 30;
                engine.sprites[1].y = 120;
                engine.sprites[1].headNo = 1;
                int sp = 2;
                while (sp < spawnCount + 2) {
                    engine.sprites[sp] = new Sprite(spawnTypes[sp - 2][0]);
                    engine.sprites[sp].x = x1;
                    engine.sprites[sp].y = y1;
                    engine.sprites[sp].headNo = spawnTypes[sp - 2][1];
                    engine.sprites[sp].health = engine.actors[spawnTypes[sp - 2][2]].maxHp;
                    engine.sprites[sp].index = spawnTypes[sp - 2][2];
                    sp++;
                    x1 += 40;
                }
                // Index layout worked for 2 enemies: enemies are sprites 2 and 3, the hit-effect
                // sprite is 4 and the skill sprites start at 5.
                bossIndex = spawnCount + 2;
                engine.sprites[bossIndex] = new Sprite((short) 60);
                engine.sprites[bossIndex].headNo = typeCount + 1;
                typeList[typeFill++] = 60;
                spriteBase = spawnCount + 3;
                // The skill shape: 3 gives 10 sprites, 2 gives 6, and any other value
                // gives 1. loadSkill repeats this mapping and has to stay in step with it.
                if (engine.skills[engine.skillIndex].shape == 3) {
                    spriteCount = 10;
                } else if (engine.skills[engine.skillIndex].shape == 2) {
                    spriteCount = 6;
                } else {
                    spriteCount = 1;
                }
                for (int sub = spriteBase; sub < spriteBase + spriteCount; sub++) {
                    // The skill sprite type is 51 + skillIndex. The same value is searched for in
                    // FRAME_IDS below and in loadSkill.
                    engine.sprites[sub] = new Sprite((short) (51 + engine.skillIndex));
                    engine.sprites[sub].attackType = engine.skills[engine.skillIndex].shape;
                    engine.sprites[sub].headNo = typeCount + 2;
                }
                typeList[typeFill++] = (short) (51 + engine.skillIndex);
                // For each queued type from index 2 on, the matching FRAME_IDS entry names the
                // .anj loaded into that same slot, so a typeList index equals the headNo of its
                // sprites. A type missing from FRAME_IDS loads nothing.
                for (int idx = 2; idx < typeFill; idx++) {
                    for (int idx2 = 0; idx2 < Constants.FRAME_IDS.length; idx2++) {
                        if (Constants.FRAME_IDS[idx2] == typeList[idx]) {
                            InputStream resourceAsStream = getClass()
                                    .getResourceAsStream("anj/" + Constants.SPRITE_NAMES[idx2] + ".anj");
                            engine.loadAnim(resourceAsStream, idx);
                            break;
                        }
                    }
                }
                // Images for slots 2 and up are loaded after every anim is in, so imageCount
                // covers them; slots 0 and 1 keep the images they already had.
                for (int idx = 2; idx < engine.imageCount; idx++) {
                    engine.sprImages[idx] = engine.assets.loadImage(engine.imageNames[idx]);
                }
                // Starting anims: 9 for the battle player, 10 for the enemies and 0 for the skill
                // sprites until a cast.
                engine.playAnim(1, 9);
                for (int idx = 2; idx < spawnCount + 2; idx++) {
                    engine.playAnim(idx, 10);
                }
                for (int sub = spriteBase; sub < spriteBase + spriteCount; sub++) {
                    engine.playAnim(sub, 0);
                }
                panelA = engine.assets.loadImage("UI4");
                frameTile = engine.assets.loadImage("UI5");
                // The backdrop is chosen by stage range: 20..23, then 11..15, then 16..19, with
                // bg1 for any other stage.
                if (engine.stage >= 20 && engine.stage <= 23) {
                    background = engine.assets.loadImage("bg3");
                } else if (engine.stage >= 11 && engine.stage <= 15) {
                    background = engine.assets.loadImage("bg2");
                } else if (engine.stage >= 16 && engine.stage <= 19) {
                    background = engine.assets.loadImage("bg4");
                } else {
                    background = engine.assets.loadImage("bg1");
                }
                // The first enemy is targeted and the leftover cast and scroll flags are cleared.
                // The sweep then starts downward with input ignored until it ends.
                focusIndex = 2;
                casting = false;
                scrolling = false;
                shaking = true;
                shakeDir = 0;
                engine.stopMusic();
                if (soundOn == 0) {
                    engine.playMusic(3);
                }
                state = 8192;
                System.out.println("done");
                if (bossMode) {
                    engine.showMessage(engine.dialogs[5], 2, 1, 2);
                }
                break;
            }
            case 768:
                engine.updateSprite(1);
                break;
            default:
                break;
        }
    }

    /**
     * Map pixel size is mapW[0] << shiftX by mapH[0] << shiftY. A map at least 176 px wide centres
     * the player at x - 88, clamped to 0..width - 176; a narrower map gets a negative offset that
     * centres it, so width 128 gives (128 - 176) >> 1 = -24. Height works the same way with 209
     * and 104. Worked: width 320 with player.x 300 gives 212, clamped to 144.
     */
    protected void centerCamera() {
        if (engine.mapW[0] << engine.shiftX >= 176) {
            engine.camX = player.x - 88;
            if (engine.camX < 0) {
                engine.camX = 0;
            }
            if (engine.camX > (engine.mapW[0] << engine.shiftX) - 176) {
                engine.camX = (engine.mapW[0] << engine.shiftX) - 176;
            }
        } else {
            engine.camX = (engine.mapW[0] << engine.shiftX) - 176 >> 1;
        }
        if (engine.mapH[0] << engine.shiftY >= 209) {
            engine.camY = player.y - 104;
            if (engine.camY < 0) {
                engine.camY = 0;
            }
            if (engine.camY > (engine.mapH[0] << engine.shiftY) - 209) {
                engine.camY = (engine.mapH[0] << engine.shiftY) - 209;
            }
        } else {
            engine.camY = (engine.mapH[0] << engine.shiftY) - 209 >> 1;
        }
    }

    /**
     * Keeps the sprite's screen x (x + scrollY) within 44..132, moving at most step px per
     * call, with scrollY clamped to -80..0. scrolling stays true only while the remaining distance
     * exceeds step. Worked: x 150 at scrollY 0 gives a distance of 18, so scrollY becomes
     * -12 and scrolling is set. The next call closes the last 6 px and clears it.
     */
    protected void followSprite(int index, int step) {
        int distance = 0;
        int oldScroll = scrollY;
        if (176 - engine.sprites[index].x - scrollY < 44) {
            distance = -132 + engine.sprites[index].x + scrollY;
            scrollY -= step < distance ? step : distance;
            if (scrollY < -80) {
                scrollY = -80;
            }
        } else if (engine.sprites[index].x + scrollY < 44) {
            distance = 44 - engine.sprites[index].x - scrollY;
            scrollY += step < distance ? step : distance;
            if (scrollY > 0) {
                scrollY = 0;
            }
        }
        if (Math.abs(scrollY - oldScroll) > 0 && step < distance) {
            scrolling = true;
        } else {
            scrolling = false;
        }
    }

    /**
     * Runs event eventIndex with input off, by type: 1 talk, 2 shop, 3 stage change, 4 scripted
     * battle, 5 scripted dialog, 6 ending, 7 inn. It then steps the event flags the event lists.
     */
    protected void runEvent(int eventIndex) {
        inputEnabled = false;
        switch (engine.events[eventIndex].type) {
            case 1:
                // A talk opens only when the sprite has a non-empty message; types 2 and 7 apply
                // the same test.
                if (engine.sprites[engine.events[eventIndex].spriteIndex].message != null
                        && !engine.sprites[engine.events[eventIndex].spriteIndex].message.equals("")) {
                    engine.showDialog(engine.sprites[engine.events[eventIndex].spriteIndex].message,
                            engine.events[eventIndex].face, 2, 2, 2);
                }
                break;
            case 2:
                if (engine.sprites[engine.events[eventIndex].spriteIndex].message != null
                        && !engine.sprites[engine.events[eventIndex].spriteIndex].message.equals("")) {
                    // The shop's ids are copied into shopIds for the buy list and the price box
                    // that handleSelect and paintItemMenu use.
                    shopCount = engine.events[eventIndex].shopItems.length;
                    shopIds = new int[shopCount];
                    for (int idx = 0; idx < shopCount; idx++) {
                        shopIds[idx] = engine.events[eventIndex].shopItems[idx];
                    }
                    // The state is kept so that the shop dialog can return to it.
                    savedState = state;
                    engine.showDialog(engine.sprites[engine.events[eventIndex].spriteIndex].message,
                            engine.events[eventIndex].face, 2, 2, 3);
                    clearInput();
                    screenType = 2;
                }
                break;
            case 3: {
                // The test runs before loadStage changes engine.stage, so the toast depends on the
                // stage being left.
                if (engine.stage >= 1 && engine.stage <= 4) {
                    messageTimer = 29;
                }
                byte entry = engine.events[eventIndex].entryIndex;
                engine.loadStage(engine.events[eventIndex].targetStage);
                // Entry point rows hold x in [1] and y in [2]; the camera is centred on the new
                // position.
                player.x = engine.entryPoints[entry][1];
                player.y = engine.entryPoints[entry][2];
                centerCamera();
                break;
            }
            case 4:
                // A scripted battle goes through the same curtain as a random one, but with no
                // retreat. bossMode is set only when params[0] is 1.
                barValue = 0;
                state = 4288;
                clearInput();
                if (engine.events[eventIndex].params[0] == 1) {
                    bossMode = true;
                }
                canRetreat = false;
                break;
            case 5:
                switch (engine.events[eventIndex].params[0]) {
                    case 1:
                        engine.showDialog(engine.dialogs[engine.events[eventIndex].params[2]],
                                engine.events[eventIndex].params[1], 2, 2, 2);
                        break;
                    default:
                        break;
                }
                break;
            case 6:
                // Ending: the credits run in mode 2 and go to the title after their last line.
                mode = 2;
                state = 24832;
                break;
            case 7:
                if (engine.sprites[engine.events[eventIndex].spriteIndex].message != null
                        && !engine.sprites[engine.events[eventIndex].spriteIndex].message.equals("")) {
                    engine.showDialog(engine.sprites[engine.events[eventIndex].spriteIndex].message,
                            engine.events[eventIndex].face, 2, 2, 2);
                }
                // resting costs 5 gold and offers to save
                if (gold >= 5) {
                    player.hp = player.maxHp;
                    player.mp = player.maxMp;
                    gold -= 5;
                    // confirmChoice 1 with tab 1 makes the 0x8000 screen show the texts[50] prompt
                    // with yes and no; handleEndScreen saves on yes.
                    confirmChoice = 1;
                    tab = 1;
                    savedState = state;
                    state = 33024;
                }
                break;
            default:
                break;
        }
        // Flags change only when both lists exist. Entries of 0 or less are skipped, so flag 0 is
        // never changed here.
        if (engine.events[eventIndex].enableFlags != null && engine.events[eventIndex].disableFlags != null) {
            for (int idx = 0; idx < engine.events[eventIndex].enableFlags.length; idx++) {
                if (engine.events[eventIndex].enableFlags[idx] > 0) {
                    engine.eventFlags[engine.events[eventIndex].enableFlags[idx]]++;
                }
            }
            for (int idx = 0; idx < engine.events[eventIndex].disableFlags.length; idx++) {
                if (engine.events[eventIndex].disableFlags[idx] > 0) {
                    engine.eventFlags[engine.events[eventIndex].disableFlags[idx]]--;
                }
            }
        }
        // Input comes back even when the event opened a dialog or started a screen change.
        inputEnabled = true;
    }

    protected void idleUpdate() {}

    /**
     * Returns the first active event whose flag is exactly 1 and whose trigger matches, or -1.
     * Trigger 0 fires on any tick, 1 while the player stands inside the event box, and 2 inside it
     * with action 5 pending. Worked: centre 100 and width 30 cover x 85..115, as 30 >> 1 is 15.
     */
    protected int findHitSprite() {
        if (state != 4096) {
            return -1;
        }
        for (int idx = 0; idx < engine.activeEventCount; idx++) {
            if (engine.eventFlags[engine.activeEvents[idx]] == 1) {
                switch (engine.events[engine.activeEvents[idx]].trigger) {
                    case 0:
                        return engine.activeEvents[idx];
                    case 1:
                        if (Math.abs(engine.events[engine.activeEvents[idx]].centerX - player.x)
                                <= engine.events[engine.activeEvents[idx]].width >> 1
                                && Math.abs(engine.events[engine.activeEvents[idx]].centerY - player.y)
                                <= engine.events[engine.activeEvents[idx]].height >> 1) {
                            return engine.activeEvents[idx];
                        }
                        break;
                    case 2:
                        if (Math.abs(engine.events[engine.activeEvents[idx]].centerX - player.x)
                                <= engine.events[engine.activeEvents[idx]].width >> 1
                                && Math.abs(engine.events[engine.activeEvents[idx]].centerY - player.y)
                                <= engine.events[engine.activeEvents[idx]].height >> 1
                                && engine.action == 5) {
                            return engine.activeEvents[idx];
                        }
                        break;
                    default:
                        break;
                }
            }
        }
        return -1;
    }

    /**
     * Counts the battle double-tap window down, then routes the pending action to the handler for
     * the current screen and menu.
     */
    protected void handleInput() {
        if (keyTimer > 0) {
            keyTimer--;
            if (keyTimer == 0) {
                pendingKey = 0;
            }
        }
        // Sub-menu values: 0x10 main menu, 0x20 load confirm, 0x30 use item, 0x40 equip list, 0x50
        // equip preview, 0x60 shop, 0x70 sell list, 0x80 sell confirm, 0x90 buy list, 0xA0 buy
        // confirm, 0xB0 skill list, 0xC0 battle curtain. Phase 0x300 is the status pages.
        switch (state & 0xf000) {
            case 4096:
                switch (state & 0xf00) {
                    case 0:
                        switch (state & 0xf0) {
                            case 0:
                                if (phase == 3) {
                                    handleWalk();
                                }
                                break;
                            case 16:
                                handleMainMenu();
                                break;
                            case 32:
                            case 128:
                            case 160:
                                handleSelect(0);
                                break;
                            case 48:
                            case 64:
                            case 112:
                            case 144:
                            case 176:
                                handleMenuNav();
                                break;
                            case 80:
                                handleEquipPreview();
                                break;
                            case 96:
                                handleSelect(1);
                                break;
                            default:
                                break;
                        }
                        break;
                    case 768:
                        handleStatus();
                        break;
                    default:
                        break;
                }
                break;
            case 8192:
                handleBattle();
                break;
            case 12288:
                handleTitleMenu();
                break;
            case 20480:
                handleHelp();
                break;
            case 24576:
                handleModeSelect();
                break;
            case 28672:
                handleSound();
                break;
            case 32768:
                handleEndScreen();
                break;
            case 36864:
                handleLoadNext();
                break;
            default:
                break;
        }
    }

    /**
     * Fire, action 5 or 10, skips the current intro clip with the same advance tick applies when a
     * clip ends.
     */
    protected void handleLoadNext() {
        switch (engine.action) {
            case 5:
            case 10:
                animIndex++;
                if (animIndex >= Constants.CLIP_NAMES.length) {
                    animIndex = 0;
                    mode = 1;
                    state = 24832;
                    break;
                }
                state = 37120;
                break;
            default:
                break;
        }
        engine.action = 0;
    }

    /**
     * Back returns to the equip list. Confirm puts the selected item into the slot its kind names
     * and rebuilds the stats. Both keep the screen and phase bits.
     */
    protected void handleEquipPreview() {
        switch (engine.action) {
            case 3:
                state = state & 0xff00 | 0x40;
                break;
            case 5:
            case 10:
                applyEquipment(engine.items[inventory[cursor][0]].kind, (byte) inventory[cursor][0]);
                recalcStats();
                state = state & 0xff00 | 0x40;
                break;
            default:
                break;
        }
        engine.action = 0;
    }

    /**
     * Moves the cursor over a list and confirms or leaves it, according to the sub-menu in the
     * 0xf0 bits.
     */
    protected void handleMenuNav() {
        // An empty list ignores every action except back.
        if (listSize == 0 && engine.action != 3) {
            return;
        }
        switch (engine.action) {
            case 2:
                cursor--;
                if (cursor < 0) {
                    cursor = 0;
                }
                // scrollOffset moves with every step, not just at the edges, and is clamped to
                // 0..listSize - visibleRows. visibleRows is whatever the last drawn list set: 4
                // for shop panels, 3 for the item and skill panels. Worked: 6 items and 3 rows,
                // three presses down from the top give cursor 3 and offset 3.
                if (listSize > Constants.visibleRows) {
                    scrollOffset--;
                    if (scrollOffset < 0) {
                        scrollOffset = 0;
                    }
                }
                break;
            case 3:
                switch (state & 0xf0) {
                    case 48:
                    case 64:
                    case 176:
                        // Back from the use, equip or skill list reopens the main menu. Back from
                        // the sell or buy list returns to the shop choice with its old highlight
                        // and no tip.
                        state = state & 0xf000 | 0x10;
                        break;
                    case 112:
                    case 144:
                        optionCount = 3;
                        optionIndex = savedOption;
                        engine.tip = null;
                        state = state & 0xf000 | 0x60;
                        break;
                    default:
                        break;
                }
                break;
            case 5:
            case 10:
                switch (state & 0xf0) {
                    case 48:
                        // Only kind-0 items can be used, and hp and mp are capped afterwards.
                        // Worked: hp 90 of 100 plus an hpGain of 30 gives 100.
                        if (engine.items[inventory[cursor][0]].kind == 0) {
                            player.hp += engine.items[inventory[cursor][0]].hpGain;
                            player.mp += engine.items[inventory[cursor][0]].mpGain;
                            if (player.hp > player.maxHp) {
                                player.hp = player.maxHp;
                            }
                            if (player.mp > player.maxMp) {
                                player.mp = player.maxMp;
                            }
                            removeInventoryItem(cursor, 1);
                        }
                        break;
                    case 64:
                        // Only equipment, kind above 0, opens the preview; sprite 1 plays anim 9
                        // for the portrait.
                        if (engine.items[inventory[cursor][0]].kind > 0) {
                            engine.playAnim(1, 9);
                            state = state & 0xf000 | 0x50;
                        }
                        break;
                    case 112:
                        optionIndex = 0;
                        subOption = 0;
                        optionCount = 2;
                        state = state & 0xf000 | 0x80;
                        break;
                    case 144:
                        // The buy confirm opens only when gold covers the full price.
                        if (gold >= engine.items[shopIds[cursor]].price) {
                            optionIndex = 0;
                            subOption = 0;
                            optionCount = 2;
                            state = state & 0xf000 | 0xa0;
                        }
                        break;
                    case 176:
                        // skills[].level is the level a skill requires. Choosing a skill during
                        // a battle also swaps the skill sprites through loadSkill.
                        if (player.level >= engine.skills[cursor].level) {
                            engine.skillIndex = cursor;
                            if ((state & 0xf000) == 8192) {
                                loadSkill();
                            }
                            state = state & 0xf000 | 0x10;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 8:
                cursor++;
                if (cursor > listSize - 1) {
                    cursor = listSize - 1;
                }
                if (listSize > Constants.visibleRows) {
                    scrollOffset++;
                    if (scrollOffset > listSize - Constants.visibleRows) {
                        scrollOffset = listSize - Constants.visibleRows;
                    }
                }
                break;
            default:
                break;
        }
        // The description tip follows the cursor in the sell and buy lists.
        if ((state & 0xf0) == 112) {
            engine.showTip(engine.items[inventory[cursor][0]].desc, 5, 156, 166, (engine.font.getHeight() + 8) * 2, false);
        } else if ((state & 0xf0) == 144) {
            engine.showTip(engine.items[shopIds[cursor]].desc, 5, 156, 166, (engine.font.getHeight() + 8) * 2, false);
        }
        engine.action = 0;
    }

    /**
     * Status pages: back or fire returns to the main menu, and left or right flips tabPos between
     * 0 and 1.
     */
    protected void handleStatus() {
        switch (engine.action) {
            case 3:
            case 5:
            case 10:
                state = state & 0xf000 | 0x10;
                break;
            case 4:
                tabPos--;
                if (tabPos < 0) {
                    tabPos = 1;
                }
                break;
            case 6:
                tabPos++;
                if (tabPos > 1) {
                    tabPos = 0;
                }
                break;
            default:
                break;
        }
        engine.action = 0;
    }

    /**
     * Moves and confirms choice rows. layout 0, the yes/no rows, takes left and right; layout 1,
     * the shop choice, takes up and down. A key on the other axis returns at once and leaves
     * engine.action set.
     */
    protected void handleSelect(int layout) {
        switch (engine.action) {
            case 2:
            case 4:
                if (layout == 0 ? engine.action == 2 : engine.action == 4) {
                    return;
                }
                optionIndex--;
                if (optionIndex < 0) {
                    // Stepping down from 0 wraps to optionCount - 1; stepping up past the end,
                    // further below, wraps to 0.
                    optionIndex = (byte) (optionCount - 1);
                }
                break;
            case 3:
                clearInput();
                // Back from the load confirm returns to the main menu. From the shop screens and
                // the sell or buy confirm it closes the menu entirely.
                if ((state & 0xf0) == 32) {
                    state = state & 0xf000 | 0x10;
                } else {
                    screenType = 1;
                    state &= 0xf000;
                }
                // Walk anims 5..8 map to anims 1..4, so walking left with 7 ends on 3.
                if (player.forward <= 8 && player.forward >= 5) {
                    engine.playAnim(0, player.forward - 4);
                }
                break;
            case 5:
            case 10:
                switch (state & 0xf0) {
                    case 32:
                        if (optionIndex == 1) {
                            // Option 1 loads the saved record, and only when one exists. continuing =
                            // true selects the loadGame path of the 0x1200 load.
                            if (recordStore.readRecord(1) != null) {
                                continuing = true;
                                resetGame();
                                state = 4608;
                            }
                            break;
                        }
                        state = state & 0xf000 | 0x10;
                        break;
                    case 96:
                        // Shop choice: option 1 opens the sell list when anything is held, option
                        // 0 opens the buy list, and option 2 leaves the shop.
                        if (optionIndex == 1) {
                            if (inventoryCount != 0) {
                                cursor = 0;
                                scrollOffset = 0;
                                listSize = inventoryCount;
                                engine.showTip(engine.items[inventory[cursor][0]].desc, 5, 156, 166,
                                        (engine.font.getHeight() + 8) * 2, false);
                                state = state & 0xf000 | 0x70;
                                break;
                            }
                            engine.showTip("No item available", 5, 156, 166, (engine.font.getHeight() + 8) * 2, false);
                            break;
                        }
                        if (optionIndex == 0) {
                            cursor = 0;
                            scrollOffset = 0;
                            listSize = shopCount;
                            engine.showTip(engine.items[shopIds[cursor]].desc, 5, 156, 166,
                                    (engine.font.getHeight() + 8) * 2, false);
                            state = state & 0xf000 | 0x90;
                            break;
                        }
                        clearInput();
                        screenType = 1;
                        state &= 0xf000;
                        if (player.forward <= 8 && player.forward >= 5) {
                            engine.playAnim(0, player.forward - 4);
                        }
                        break;
                    case 128:
                        if (optionIndex == 0) {
                            // Selling pays half the price, rounded down, so a price of 25 gives
                            // 12.
                            gold += engine.items[inventory[cursor][0]].price >> 1;
                            if (gold > 9999) {
                                gold = 9999;
                            }
                            removeInventoryItem(cursor, 1);
                            state = state & 0xf000 | 0x70;
                            // Selling the last item returns to the shop choice.
                            if (inventoryCount == 0) {
                                engine.tip = null;
                                optionIndex = 0;
                                optionCount = 3;
                                state = state & 0xf000 | 0x60;
                            }
                            break;
                        }
                        state = state & 0xf000 | 0x70;
                        break;
                    case 160:
                        if (optionIndex == 0) {
                            // Each confirm buys one unit and takes the full price from gold. A
                            // stack of 9, or a new item with all 50 rows used, buys nothing.
                            int held = 0;
                            for (int idx = 0; idx < inventoryCount; idx++) {
                                if (inventory[idx][0] == shopIds[cursor]) {
                                    held = inventory[idx][1];
                                }
                            }
                            // Worked: a held stack of 9 buys nothing, and so does an item not held
                            // while all 50 rows are used.
                            if (held < 9 && (held > 0 || inventoryCount < 50)) {
                                addInventoryItem((byte) shopIds[cursor], 1);
                                gold -= engine.items[shopIds[cursor]].price;
                            }
                        }
                        state = state & 0xf000 | 0x90;
                        break;
                    default:
                        break;
                }
                break;
            case 6:
            case 8:
                if (layout == 0 ? engine.action == 8 : engine.action == 6) {
                    return;
                }
                optionIndex++;
                if (optionIndex > optionCount - 1) {
                    optionIndex = 0;
                }
                break;
            default:
                break;
        }
        // (state & 0xff) also includes the phase bits, so the option is remembered only from the
        // menu itself.
        if ((state & 0xff) == 96) {
            savedOption = optionIndex;
        } else if ((state & 0xff) == 128 || (state & 0xff) == 160) {
            subOption = optionIndex;
        }
        engine.action = 0;
    }

    /**
     * Tab 0 holds status, skill list, open tab 1 and open tab 2. Tab 1 holds equip and use item.
     * Tab 2 holds back to tab 0, load, sound, help and quit to title. Back from tab 1 or 2 goes to
     * tab 0, and back from tab 0 closes the menu. GROUP_IDS[tab].length sets the wrap.
     */
    protected void handleMainMenu() {
        switch (engine.action) {
            case 2:
                subIndex--;
                if (subIndex < 0) {
                    subIndex = (byte) (Constants.GROUP_IDS[tab].length - 1);
                }
                break;
            case 3:
                if (tab != 0) {
                    tab = 0;
                    subIndex = 0;
                } else {
                    state &= 0xf000;
                }
                clearInput();
                if (player.forward <= 8 && player.forward >= 5) {
                    engine.playAnim(0, player.forward - 4);
                }
                break;
            case 5:
            case 10:
                switch (tab) {
                    case 0:
                        switch (subIndex) {
                            case 0:
                                // The status page opens on the numbers, and sprite 1 plays anim 9
                                // for the portrait.
                                engine.playAnim(1, 9);
                                tabPos = 0;
                                state = state & 0xf000 | 0x300;
                                break;
                            case 1:
                                cursor = 0;
                                scrollOffset = 0;
                                // The skill list covers engine.skillCount entries.
                                listSize = engine.skillCount;
                                state = state & 0xf000 | 0xb0;
                                break;
                            case 2:
                                tab = 1;
                                subIndex = 0;
                                break;
                            case 3:
                                tab = 2;
                                subIndex = 0;
                                break;
                            default:
                                break;
                        }
                        break;
                    case 1:
                        switch (subIndex) {
                            case 0:
                                cursor = 0;
                                scrollOffset = 0;
                                listSize = inventoryCount;
                                state = state & 0xf000 | 0x40;
                                break;
                            case 1:
                                cursor = 0;
                                scrollOffset = 0;
                                listSize = inventoryCount;
                                state = state & 0xf000 | 0x30;
                                break;
                            default:
                                break;
                        }
                        break;
                    case 2:
                        switch (subIndex) {
                            case 0:
                                tab = 0;
                                subIndex = 0;
                                break;
                            case 1:
                                state = state & 0xf000 | 0x20;
                                optionCount = 2;
                                break;
                            case 2:
                                // mode records whether the sound screen was opened from the field
                                // (0) or a battle (1). handleSound uses it to pick the menu to
                                // return to and the track to restart.
                                if ((state & 0xf000) == 4096) {
                                    mode = 0;
                                } else {
                                    mode = 1;
                                }
                                state = 28928;
                                break;
                            case 3:
                                // Help returns to this menu through savedState, since subIndex is
                                // 3 when handleHelp reads it.
                                savedState = state;
                                state = 20736;
                                break;
                            case 4:
                                // confirmChoice 0 makes the confirm screen a quit to the title.
                                confirmChoice = 0;
                                savedState = state;
                                state = 33024;
                                break;
                            default:
                                break;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 8:
                subIndex++;
                if (subIndex > Constants.GROUP_IDS[tab].length - 1) {
                    subIndex = 0;
                }
                break;
            default:
                break;
        }
        engine.action = 0;
    }

    /**
     * Moves the field player by the pending direction. moveBy is asked for 6 px with a direction
     * code (0 up, 1 right, 2 down, 3 left), and its result is added or subtracted. On maps larger
     * than the screen the camera scrolls 6 px once the player is within 44 px of a side or 52 px
     * of the top or bottom, clamped to the map.
     */
    protected void handleWalk() {
        switch (engine.action) {
            case 2:
                player.y = player.y - engine.moveBy(engine.hitRangeOf(0), 0, 6);
                if (engine.mapH[0] << engine.shiftY > 209 && player.y - engine.camY < 52) {
                    engine.camY -= 6;
                    if (engine.camY < 0) {
                        engine.camY = 0;
                    }
                }
                engine.setSpriteAnim(0, 6);
                break;
            case 4:
                player.x = player.x - engine.moveBy(engine.hitRangeOf(0), 3, 6);
                if (engine.mapW[0] << engine.shiftX > 176 && player.x - engine.camX < 44) {
                    engine.camX -= 6;
                    if (engine.camX < 0) {
                        engine.camX = 0;
                    }
                }
                engine.setSpriteAnim(0, 7);
                break;
            case 6:
                player.x = player.x + engine.moveBy(engine.hitRangeOf(0), 1, 6);
                if (engine.mapW[0] << engine.shiftX > 176 && 176 - player.x + engine.camX < 44) {
                    engine.camX += 6;
                    if (engine.camX > (engine.mapW[0] << engine.shiftX) - 176) {
                        engine.camX = (engine.mapW[0] << engine.shiftX) - 176;
                    }
                }
                engine.setSpriteAnim(0, 8);
                break;
            case 8:
                player.y = player.y + engine.moveBy(engine.hitRangeOf(0), 2, 6);
                if (engine.mapH[0] << engine.shiftY > 209 && 209 - player.y + engine.camY < 52) {
                    engine.camY += 6;
                    if (engine.camY > (engine.mapH[0] << engine.shiftY) - 209) {
                        engine.camY = (engine.mapH[0] << engine.shiftY) - 209;
                    }
                }
                engine.setSpriteAnim(0, 5);
                break;
            case 10:
                // Action 10 opens the main menu at tab 0 and leaves the move handling.
                state = 4112;
                tab = 0;
                subIndex = 0;
                clearInput();
                screenType = 2;
                engine.action = 0;
                break;
            default:
                break;
        }
        // random encounters while walking
        if (engine.typeCount > 0 && (engine.action == 2 || engine.action == 6 || engine.action == 8 || engine.action == 4)) {
            if (engine.stage != 10) {
                encounterTimer--;
            }
            if (encounterTimer <= 0 && engine.stage != 10) {
                inputEnabled = false;
                engine.action = 0;
                barValue = 0;
                state = 4288;
                clearInput();
                canRetreat = true;
                bossMode = false;
            }
        }
    }

    /**
     * Battle controls, ignored during the intro sweep. At the top level they attack, walk, dash,
     * open the menu and cast; with a menu open the same sub-menu handlers as in the field run.
     */
    protected void handleBattle() {
        if (shaking) {
            return;
        }
        if ((state & 0xf00) == 768) {
            handleStatus();
        }
        switch (state & 0xf0) {
            case 0:
                // Nothing is accepted while the battle player is in the recoil anims 25 or 26.
                if (engine.sprites[1].forward != 25 && engine.sprites[1].forward != 26) {
                    switch (engine.action) {
                        case 2:
                        case 5:
                        case 14:
                            // Attacks with actions 2, 5 and 14 start only from idle. Action 14
                            // marks the charged attack (attackType 2) and costs 3 HP, but only when
                            // more than 3 HP remain.
                            if (engine.sprites[1].moveState != 0) {
                                break;
                            }
                            focusIndex = findNearestEnemy();
                            if (focusIndex < 2) {
                                break;
                            }
                            if (engine.action == 14 && player.hp > 3) {
                                engine.sprites[1].attackType = 2;
                                player.hp -= 3;
                            }
                            // Records which action began the attack so that setMoveState can
                            // choose the reach.
                            attackAction = engine.action;
                            engine.sprites[1].moveState = 1;
                            break;
                        case 4:
                            // Walking moves 4 px a tick and cancels any planned attack. Holding
                            // against the left edge, x 10 or less, for 30 consecutive ticks (about
                            // 3 s at the 100 ms pacing) leaves a battle that allows retreat;
                            // moving away resets the count.
                            engine.sprites[1].x -= 4;
                            if (engine.sprites[1].x < 0) {
                                engine.sprites[1].x = 0;
                            }
                            engine.sprites[1].attackType = 0;
                            engine.sprites[1].moveState = 0;
                            engine.setSpriteAnim(1, 12);
                            focusIndex = findNearestEnemy();
                            if (engine.sprites[1].x <= 10) {
                                holdCount++;
                                if (holdCount >= 30 && canRetreat) {
                                    clearInput();
                                    state = 4352;
                                }
                                break;
                            }
                            holdCount = 0;
                            break;
                        case 6:
                            // The bound here is 256, but runBattle clamps x to 240 each tick.
                            // Unlike the left side, canRetreat is tested before the count.
                            engine.sprites[1].x += 4;
                            if (engine.sprites[1].x > 256) {
                                engine.sprites[1].x = 256;
                            }
                            engine.sprites[1].attackType = 0;
                            engine.sprites[1].moveState = 0;
                            engine.setSpriteAnim(1, 11);
                            focusIndex = findNearestEnemy();
                            if (engine.sprites[1].x >= 240 && canRetreat) {
                                holdCount++;
                                if (holdCount >= 30) {
                                    clearInput();
                                    state = 4352;
                                }
                                break;
                            }
                            holdCount = 0;
                            break;
                        // Opens the battle menu at 0x2010; showNotify opens the same state.
                        case 10:
                            state = 8208;
                            tab = 0;
                            subIndex = 0;
                            engine.action = 0;
                            clearInput();
                            screenType = 2;
                            break;
                        case 11:
                            // A dash moves 12 px a tick, with the same edge count as walking.
                            engine.sprites[1].x -= 12;
                            if (engine.sprites[1].x < 0) {
                                engine.sprites[1].x = 0;
                            }
                            engine.setSpriteAnim(1, 14);
                            focusIndex = findNearestEnemy();
                            if (engine.sprites[1].x <= 10) {
                                holdCount++;
                                if (holdCount >= 30 && canRetreat) {
                                    clearInput();
                                    state = 4352;
                                }
                                break;
                            }
                            holdCount = 0;
                            break;
                        case 12:
                            engine.sprites[1].x += 12;
                            if (engine.sprites[1].x > 256) {
                                engine.sprites[1].x = 256;
                            }
                            engine.setSpriteAnim(1, 13);
                            focusIndex = findNearestEnemy();
                            if (engine.sprites[1].x >= 240) {
                                holdCount++;
                                if (holdCount >= 30 && canRetreat) {
                                    clearInput();
                                    state = 4352;
                                }
                                break;
                            }
                            holdCount = 0;
                            break;
                        case 13:
                            // cast the selected skill
                            if (!casting && engine.sprites[1].moveState == 0
                                    && (bossMode || player.mp >= engine.skills[engine.skillIndex].mpCost)) {
                                // Outside boss mode the cast needs, and spends, the skill's
                                // mpCost. A boss-mode cast is free.
                                if (!bossMode) {
                                    player.mp -= engine.skills[engine.skillIndex].mpCost;
                                }
                                if (engine.sprites[1].x < engine.sprites[focusIndex].x) {
                                    engine.setSpriteAnim(1, 29);
                                } else {
                                    engine.setSpriteAnim(1, 30);
                                }
                                casting = true;
                                inputEnabled = false;
                                // Skill placement by attackType. With 3, each sprite starts at the
                                // target x plus (random(8) - 2) * 10. It is then shifted up and
                                // back by the same 70 + random(10) * 10, so its diagonal slide in
                                // runBattle ends near the target. With 2, the sprites form a
                                // staircase 30 px apart that lands one by one. When the player is
                                // below the target x, sprite k sits at x + (k - 3) * 30 and y - k
                                // * 30, so k = 0..5 spans -90..+60 px. With 1, one sprite starts
                                // 70 px up and back from the target. Any other value puts one
                                // sprite on the target, straight into anim 31.
                                if (engine.sprites[spriteBase].attackType == 3) {
                                    for (int sub = spriteBase; sub < spriteBase + spriteCount; sub++) {
                                        engine.setSpriteAnim(sub, 32);
                                        // Worked: a target at x 150 with random(8) = 5 gives
                                        // startX 180, and a spread of 100 puts the sprite at (80,
                                        // 20) for a target at y 120. The 10 px diagonal steps
                                        // bring it to (180, 120) after 10 ticks.
                                        int startX = (engine.random(8) - 2) * 10 + engine.sprites[focusIndex].x;
                                        int startY = engine.sprites[focusIndex].y;
                                        int spread = 70 + engine.random(10) * 10;
                                        engine.sprites[sub].x = startX - spread;
                                        engine.sprites[sub].y = startY - spread;
                                    }
                                } else if (engine.sprites[spriteBase].attackType == 2) {
                                    for (int sub = spriteBase; sub < spriteBase + spriteCount; sub++) {
                                        engine.setSpriteAnim(sub, 31);
                                        if (engine.sprites[1].x < engine.sprites[focusIndex].x) {
                                            engine.sprites[sub].x = engine.sprites[focusIndex].x
                                                    + (sub - spriteBase - 3) * 30;
                                            engine.sprites[sub].y = engine.sprites[focusIndex].y
                                                    - (sub - spriteBase) * 30;
                                        } else {
                                            engine.sprites[sub].x = engine.sprites[focusIndex].x
                                                    - (spriteCount - 1 + spriteBase - sub - 3) * 30;
                                            engine.sprites[sub].y = engine.sprites[focusIndex].y
                                                    - (spriteCount - 1 + spriteBase - sub) * 30;
                                        }
                                    }
                                } else if (engine.sprites[spriteBase].attackType == 1) {
                                    engine.setSpriteAnim(spriteBase, 32);
                                    engine.sprites[spriteBase].x = engine.sprites[focusIndex].x - 70;
                                    engine.sprites[spriteBase].y = engine.sprites[focusIndex].y - 70;
                                } else {
                                    engine.setSpriteAnim(spriteBase, 31);
                                    engine.sprites[spriteBase].x = engine.sprites[focusIndex].x;
                                    engine.sprites[spriteBase].y = engine.sprites[focusIndex].y;
                                }
                                impactCount = 0;
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                }
                // The top-level case returns here, so none of the sub-menu handlers below runs.
                return;
            case 16:
                handleMainMenu();
                break;
            case 32:
            case 128:
            case 160:
                handleSelect(0);
                break;
            case 48:
            case 64:
            case 112:
            case 144:
            case 176:
                handleMenuNav();
                break;
            case 80:
                handleEquipPreview();
                break;
            case 96:
                handleSelect(1);
                break;
            default:
                break;
        }
    }

    /**
     * Plans an attack run. targetX is the x to reach: for the player the focused enemy, for an enemy
     * the value planEnemyMove set. homeX is the x to return to. reach is the stopping
     * distance: 40 for the player when action 2 started the attack, otherwise 20. moveDir is the
     * direction, 0 toward higher x. movePhase starts at 0 (approach), and a run that starts within
     * reach goes straight to phase 1 (attack).
     */
    public void setMoveState(int sp) {
        if (sp == 1) {
            engine.sprites[sp].targetX = engine.sprites[focusIndex].x;
            engine.sprites[sp].homeX = engine.sprites[sp].x;
            if (attackAction == 2) {
                engine.sprites[sp].reach = 40;
            } else {
                engine.sprites[sp].reach = 20;
            }
        } else {
            engine.sprites[sp].homeX = engine.sprites[sp].x;
            engine.sprites[sp].reach = 20;
        }
        engine.sprites[sp].movePhase = 0;
        // Worked: homeX 30, targetX 130 and reach 20 give 30 < 110, so moveDir is 0 and movePhase
        // stays 0.
        if (engine.sprites[sp].homeX < engine.sprites[sp].targetX - engine.sprites[sp].reach) {
            engine.sprites[sp].moveDir = 0;
        } else if (engine.sprites[sp].homeX > engine.sprites[sp].targetX + engine.sprites[sp].reach) {
            engine.sprites[sp].moveDir = 1;
        } else {
            if (engine.sprites[sp].homeX < engine.sprites[sp].targetX) {
                engine.sprites[sp].moveDir = 0;
            } else {
                engine.sprites[sp].moveDir = 1;
            }
            engine.sprites[sp].movePhase = 1;
        }
    }

    /**
     * Phases by movePhase. 0 approaches at 12 px per tick until within reach. 1 plays an attack
     * anim chosen by facing parity, reach and attackType. 2 walks back to homeX, then idles and
     * clears attackType and moveState. Worked: from x 30 against a target at 130 with reach 20, the
     * approach takes seven steps and stops at 114. For the player the target x is refreshed every
     * tick.
     */
    public void updateMove(int sp) {
        if (sp == 1) {
            engine.sprites[sp].targetX = engine.sprites[focusIndex].x;
        }
        switch (engine.sprites[sp].movePhase) {
            case 0:
                if (engine.sprites[sp].moveDir == 0) {
                    if (engine.sprites[sp].x < engine.sprites[sp].targetX - engine.sprites[sp].reach) {
                        engine.sprites[sp].x += 12;
                        // attackType 1, the dash attack, uses approach anims 15/16 instead of
                        // 13/14.
                        if (engine.sprites[sp].attackType != 1) {
                            engine.setSpriteAnim(sp, 13);
                            break;
                        }
                        engine.setSpriteAnim(sp, 15);
                        break;
                    }
                    engine.sprites[sp].movePhase++;
                    break;
                }
                if (engine.sprites[sp].x > engine.sprites[sp].targetX + engine.sprites[sp].reach) {
                    engine.sprites[sp].x -= 12;
                    if (engine.sprites[sp].attackType != 1) {
                        engine.setSpriteAnim(sp, 14);
                        break;
                    }
                    engine.setSpriteAnim(sp, 16);
                    break;
                }
                engine.sprites[sp].movePhase++;
                break;
            case 1:
                // Worked picks for reach 20: attackType 0, 1 or 2 gives 18, 20 or 24 on an even
                // forward and 17, 19 or 23 on an odd one. This case runs every tick until
                // runBattle moves movePhase to 2.
                if (engine.sprites[sp].forward % 2 == 0) {
                    if (engine.sprites[sp].reach == 20) {
                        if (engine.sprites[sp].attackType == 0) {
                            engine.setSpriteAnim(sp, 18);
                        } else if (engine.sprites[sp].attackType == 1) {
                            engine.setSpriteAnim(sp, 20);
                        } else if (engine.sprites[sp].attackType == 2) {
                            engine.setSpriteAnim(sp, 24);
                        }
                    } else {
                        // reach 40 is only ever set for the player, so anims 21/22 go to sprite 1.
                        engine.setSpriteAnim(1, 22);
                    }
                } else if (engine.sprites[sp].reach == 20) {
                    if (engine.sprites[sp].attackType == 0) {
                        engine.setSpriteAnim(sp, 17);
                    } else if (engine.sprites[sp].attackType == 1) {
                        engine.setSpriteAnim(sp, 19);
                    } else if (engine.sprites[sp].attackType == 2) {
                        engine.setSpriteAnim(sp, 23);
                    }
                } else {
                    engine.setSpriteAnim(1, 21);
                }
                // Anim 22 lunges 4 px per tick toward lower x and anim 21 toward higher x.
                if (engine.sprites[sp].forward == 22) {
                    engine.sprites[sp].x -= 4;
                    break;
                }
                if (engine.sprites[sp].forward == 21) {
                    engine.sprites[sp].x += 4;
                }
                break;
            case 2:
                if (engine.sprites[sp].moveDir == 0) {
                    if (engine.sprites[sp].x > engine.sprites[sp].homeX) {
                        engine.sprites[sp].x -= 12;
                        if (engine.sprites[sp].attackType != 1) {
                            engine.setSpriteAnim(sp, 14);
                            break;
                        }
                        engine.setSpriteAnim(sp, 16);
                        break;
                    }
                    // A run with moveDir 0 returns toward lower x and ends on idle 9. The other
                    // direction ends on 10.
                    engine.playAnim(sp, 9);
                    engine.sprites[sp].attackType = 0;
                    engine.sprites[sp].moveState = 0;
                    break;
                }
                if (engine.sprites[sp].x < engine.sprites[sp].homeX) {
                    engine.sprites[sp].x += 12;
                    if (engine.sprites[sp].attackType != 1) {
                        engine.setSpriteAnim(sp, 13);
                        break;
                    }
                    engine.setSpriteAnim(sp, 15);
                    break;
                }
                engine.playAnim(sp, 10);
                engine.sprites[sp].attackType = 0;
                engine.sprites[sp].moveState = 0;
                break;
            default:
                break;
        }
    }

    // Picks the closest living enemy, preferring the side the player is facing.
    public int findNearestEnemy() {
        // best1 and best2 track the nearest enemy at or to the right of the battle player, and
        // best3 and best4 the nearest one to its left. The scan runs from the highest index down
        // with >= and <=, so on equal distances the lower index wins. Worked: with the player at
        // 100 and enemies at 130 and 80, an odd forward picks 130 and an even one picks 80.
        int best1 = -1;
        int best2 = 256;
        int best3 = -1;
        int best4 = -256;
        for (int sp = spawnCount + 1; sp > 1; sp--) {
            if (engine.sprites[sp].forward != 0) {
                if (engine.sprites[sp].x - engine.sprites[1].x >= 0) {
                    if (best2 >= engine.sprites[sp].x - engine.sprites[1].x) {
                        best2 = engine.sprites[sp].x - engine.sprites[1].x;
                        best1 = sp;
                    }
                } else if (best4 <= engine.sprites[sp].x - engine.sprites[1].x) {
                    best4 = engine.sprites[sp].x - engine.sprites[1].x;
                    best3 = sp;
                }
            }
        }
        int chosen;
        // Enemy indices start at 2, so a value above 0 means that side had a candidate.
        if (engine.sprites[1].forward % 2 == 1) {
            if (best1 > 0) {
                chosen = best1;
            } else {
                chosen = best3;
            }
        } else if (best3 > 0) {
            chosen = best3;
        } else {
            chosen = best1;
        }
        if (chosen > 0) {
            return chosen;
        }
        return 2;
    }

    /**
     * Six entries wrap with left and right. 0 is new game (intro clips at 0x9100), 1 continues
     * from record 1 if one exists, 2 help, 3 about, 4 sound, 5 exit. continuing is true on the
     * continue path, and the 0x1200 load reads the save only then.
     */
    protected void handleTitleMenu() {
        switch (engine.action) {
            case 4:
                menuIndex--;
                if (menuIndex < 0) {
                    menuIndex = 5;
                }
                break;
            case 5:
            case 10:
                switch (menuIndex) {
                    case 0:
                        continuing = false;
                        resetGame();
                        // A new game plays the intro clips first. They lead to the intro credits
                        // and then to the game load, with continuing false.
                        state = 37120;
                        break;
                    case 1:
                        if (recordStore.readRecord(1) != null) {
                            continuing = true;
                            resetGame();
                            state = 4608;
                        }
                        break;
                    case 2:
                        state = 20736;
                        break;
                    case 3:
                        mode = 0;
                        state = 24832;
                        break;
                    case 4:
                        mode = 0;
                        state = 28928;
                        break;
                    case 5:
                        // confirmChoice 2 makes confirmExit close the app after its 1 s exit
                        // screen.
                        confirmChoice = 2;
                        state = 33024;
                        break;
                    default:
                        break;
                }
                break;
            case 6:
                menuIndex++;
                if (menuIndex > 5) {
                    menuIndex = 0;
                }
                break;
            default:
                break;
        }
        engine.action = 0;
    }

    /**
     * Pages the help text with up and down. Back or fire leaves: to savedState when help was
     * opened from the in-game menu (subIndex above 0), or otherwise to the title load.
     */
    protected void handleHelp() {
        switch (engine.action) {
            case 2:
                if (helpScroll > 0) {
                    helpScroll--;
                }
                break;
            case 3:
            case 5:
            case 10:
                if (subIndex > 0) {
                    state = savedState;
                    // Leaving with subFlag 0 also sets soundOn 0, the value that lets music play;
                    // no track is restarted here.
                    if (subFlag == 0) {
                        soundOn = 0;
                    }
                    break;
                }
                state = 12544;
                break;
            case 8:
                if (helpScroll < helpMax) {
                    helpScroll++;
                }
                break;
            default:
                break;
        }
        engine.action = 0;
    }

    /**
     * Any of back or fire leaves the credits: mode 1 goes on to the game load, and modes 0 and 2
     * go to the title load.
     */
    protected void handleModeSelect() {
        switch (engine.action) {
            case 3:
            case 5:
            case 10:
                if (mode == 1) {
                    state = 4608;
                    break;
                }
                state = 12544;
                break;
            default:
                break;
        }
        engine.action = 0;
    }

    /**
     * With confirmChoice 0 (quit to title), yesNo 1 goes back to savedState and 0 goes to the
     * title. With confirmChoice 1 (inn), confirm saves on yes and returns to the field.
     * confirmChoice 2 is handled in confirmExit, and back works only for 0 and 1.
     */
    protected void handleEndScreen() {
        switch (engine.action) {
            case 3:
                if (confirmChoice < 2) {
                    state = savedState;
                    // Returning to the bare field brings back the MENU soft key.
                    if (state == 4096) {
                        clearInput();
                        screenType = 1;
                    }
                    if (subFlag == 0) {
                        soundOn = 0;
                    }
                }
                break;
            case 4:
                yesNo = 0;
                break;
            case 5:
            case 10:
                if (confirmChoice == 0) {
                    if (yesNo == 1) {
                        state = savedState;
                        if (state == 4096) {
                            clearInput();
                            screenType = 1;
                        }
                        break;
                    }
                    state = 12544;
                    break;
                }
                if (confirmChoice == 1) {
                    // Inn: yes, yesNo 0 drawn on the left, saves; either answer returns to the
                    // field.
                    if (yesNo == 0) {
                        saveGame();
                    }
                    state = 4096;
                }
                break;
            case 6:
                yesNo = 1;
                break;
            default:
                break;
        }
        engine.action = 0;
    }

    /**
     * Sound screen: up highlights on and down highlights off; fire applies the choice; back or
     * fire returns to the menu of the screen that opened it, or to the title when subIndex is 0.
     */
    protected void handleSound() {
        switch (engine.action) {
            case 2:
                subFlag = 0;
                break;
            case 3:
                if (subIndex > 0) {
                    if (mode == 0) {
                        state = 4112;
                    } else {
                        state = 8208;
                    }
                    if (subFlag == 0) {
                        soundOn = 0;
                    }
                    break;
                }
                state = 12544;
                break;
            case 5:
            case 10:
                if (subFlag == 0) {
                    // Choosing on while music was off restarts the screen's track, 2 for the field
                    // and 3 for a battle. Choosing off stops the music.
                    if (soundOn != 0) {
                        if (mode == 0) {
                            engine.stopMusic();
                            engine.playMusic(2);
                        } else if (mode == 1) {
                            engine.stopMusic();
                            engine.playMusic(3);
                        }
                    }
                    soundOn = 0;
                } else {
                    engine.stopMusic();
                    soundOn = 1;
                }
                if (subIndex > 0) {
                    if (mode == 0) {
                        state = 4112;
                        break;
                    }
                    state = 8208;
                    break;
                }
                state = 12544;
                break;
            case 8:
                subFlag = 1;
                break;
            default:
                break;
        }
        engine.action = 0;
    }

    /**
     * engine.handleKey turns the key into engine.action, and while input is locked the action is
     * dropped at once. In plain battle a press opens a 5-tick window. The same left or right key
     * again within it becomes dash 11 or 12, and fire after left or right marks the dash attack
     * (attackType 1). pendingKey is cleared only when the window expires.
     */
    protected void keyPressed(int keyCode) {
        engine.handleKey(keyCode);
        if (!inputEnabled) {
            engine.action = 0;
        }
        if (state == 8192) {
            // a repeated direction within a few frames turns into a dash
            if (pendingKey == 0) {
                keyTimer = 5;
                pendingKey = engine.action;
            } else if (pendingKey == 4 && engine.action == 4) {
                engine.action = 11;
            } else if (pendingKey == 6 && engine.action == 6) {
                engine.action = 12;
            } else if (engine.action == 5 && (pendingKey == 4 || pendingKey == 6)) {
                engine.sprites[1].attackType = 1;
            }
        }
    }

    /**
     * handleWalk and the battle walk and dash cases leave engine.action set, so a held key repeats
     * every tick until this clears it. In the field a release while action is 5 is left alone.
     * Facing decides the idle anim put back.
     */
    protected void keyReleased(int keyCode) {
        if (state == 4096 && engine.action != 5 || state == 8192) {
            if (state == 4096 && player.forward <= 8 && player.forward >= 5) {
                engine.playAnim(0, player.forward - 4);
            }
            if (state == 8192 && engine.sprites[1].moveState == 0 && !casting) {
                if (engine.sprites[1].forward % 2 == 1) {
                    engine.playAnim(1, 9);
                } else {
                    engine.playAnim(1, 10);
                }
            }
            engine.action = 0;
        }
        // Any release breaks the edge hold, so the retreat count starts over.
        holdCount = 0;
    }

    /**
     * Draws by the same screen bits tick uses; every path ends with the HUD and then the soft
     * keys.
     */
    public void paint(Graphics graphics) {
        switch (state & 0xf000) {
            case 4096:
                paintField(graphics);
                break;
            case 8192:
                paintBattle(graphics);
                break;
            case 12288:
                paintTitle(graphics);
                break;
            case 16384:
                paintLogo(graphics);
                break;
            case 20480:
                paintHelp(graphics);
                break;
            case 24576:
                paintCredits(graphics);
                break;
            case 28672:
                paintSound(graphics);
                break;
            case 32768:
                paintEnding(graphics);
                break;
            case 36864:
                switch (state & 0xf00) {
                    case 0:
                        GameEngine.clearScreen(graphics, 0);
                        // The intro clip is drawn at the origin from slot 0.
                        engine.drawSprite(graphics, 0, 0, 0, engine.sprites[0].animIndex, engine.sprites[0].frameIndex);
                        engine.drawHud(graphics);
                        drawSoftKeys(graphics, screenType);
                        return;
                    default:
                        engine.drawHud(graphics);
                        drawSoftKeys(graphics, screenType);
                        return;
                }
            default:
                break;
        }
        engine.drawHud(graphics);
        drawSoftKeys(graphics, screenType);
    }

    /**
     * Clears to white and centres the logo. Anchor 20 is TOP | LEFT, so the offsets are half the
     * spare width and height.
     */
    protected void paintLogo(Graphics graphics) {
        GameEngine.clearScreen(graphics, 16777215);
        if (logo != null) {
            graphics.drawImage(logo, 176 - logo.getWidth() >> 1, 209 - logo.getHeight() >> 1, 20);
        }
    }

    protected void paintTitle(Graphics graphics) {
        switch (state & 0xf00) {
            case 0:
                GameEngine.clearScreen(graphics, 0);
                engine.drawSprite(graphics, 0, 26, 0, engine.sprites[0].animIndex, engine.sprites[0].frameIndex);
                // The title sprite sits at y 26, with the menu label below it at y 177.
                engine.drawLabel(graphics, menuBg, menuIndex + ":", 176 - menuBg.getWidth() >> 1, 177,
                        menuBg.getWidth(), 13, 0, 0);
                engine.drawOption(graphics, 41, 179, 0, 16711680);
                engine.drawOption(graphics, 125, 179, 1, 16711680);
                break;
            // Loading frames set screenType -2, so no soft keys are drawn.
            case 256:
                screenType = -2;
                GameEngine.clearScreen(graphics, 0);
                engine.drawText(graphics, "Now Loading", 88, 96, 16711680, 16777215, 17);
                break;
            default:
                break;
        }
    }

    protected void paintHelp(Graphics graphics) {
        switch (state & 0xf00) {
            case 0:
                GameEngine.clearScreen(graphics, 0);
                // Page p shows rawTexts[6p .. 6p + 5], spaced font height + 4 from y 10 and
                // centred at x 88 with anchor 17; page 2 shows entries 12..17.
                for (int idx = 0; idx < 6; idx++) {
                    graphics.setColor(16777215);
                    if (engine.rawTexts[idx + 6 * helpScroll] != null) {
                        graphics.drawString(engine.rawTexts[idx + 6 * helpScroll], 88,
                                10 + (engine.font.getHeight() + 4) * idx, 17);
                    }
                }
                engine.drawScrollArrow(graphics, 82, 171, 0, 16711680);
                engine.drawScrollArrow(graphics, 82, 185, 1, 16711680);
                break;
            default:
                break;
        }
    }

    protected void paintCredits(Graphics graphics) {
        switch (state & 0xf00) {
            case 0:
                GameEngine.clearScreen(graphics, 0);
                graphics.setColor(22, 154, 0);
                // Each line is drawn 10 px below its scrolling menuY value.
                for (int idx = 0; idx < menuY.length - 1; idx++) {
                    if (engine.rawTexts[idx] != null) {
                        graphics.drawString(engine.rawTexts[idx], 88, 10 + menuY[idx], 0x10 | 1);
                    }
                }
                break;
            default:
                break;
        }
    }

    protected void paintEnding(Graphics graphics) {
        switch (state & 0xf00) {
            case 0:
                GameEngine.clearScreen(graphics, 0);
                // With tab above 0 the yes/no prompt is drawn: the chosen answer first in the
                // highlight colour, the other in grey; confirmChoice 0 uses the texts[14]
                // question, any other value texts[50].
                if (tab > 0) {
                    graphics.setColor(16711680);
                    if (yesNo == 0) {
                        graphics.drawString(engine.texts[15], 53, 124, 0);
                        graphics.setColor(5592405);
                        graphics.drawString(engine.texts[16], 123, 124, 0);
                    } else {
                        graphics.drawString(engine.texts[16], 123, 124, 0);
                        graphics.setColor(5592405);
                        graphics.drawString(engine.texts[15], 53, 124, 0);
                    }
                    graphics.setColor(16777215);
                    if (confirmChoice == 0) {
                        graphics.drawString(engine.texts[14], 176 - engine.font.stringWidth(engine.texts[14]) >> 1, 64, 0);
                        break;
                    }
                    graphics.drawString(engine.texts[50], 176 - engine.font.stringWidth(engine.texts[50]) >> 1, 64, 0);
                    break;
                }
                graphics.setColor(16777215);
                // The two exit lines are centred as a pair. Worked with a font height of 12: (209
                // - 34) >> 1 = 87 for the first line and 107 for the second.
                graphics.drawString(engine.texts[17], 176 - engine.font.stringWidth(engine.texts[17]) >> 1,
                        209 - ((engine.font.getHeight() << 1) + 10) >> 1, 0);
                graphics.drawString(engine.texts[18], 176 - engine.font.stringWidth(engine.texts[18]) >> 1,
                        (209 - ((engine.font.getHeight() << 1) + 10) >> 1) + 20, 0);
                break;
            default:
                break;
        }
    }

    protected void paintSound(Graphics graphics) {
        switch (state & 0xf00) {
            case 0:
                GameEngine.clearScreen(graphics, 0);
                graphics.setColor(16711680);
                graphics.drawRect(33, 59, 110, 90);
                // The chosen option is drawn first in the highlight colour and the other in grey;
                // the heading texts[11] is centred in the 110 px box.
                if (subFlag == 0) {
                    graphics.drawString(engine.texts[12], 33 + (110 - engine.font.stringWidth(engine.texts[12]) >> 1), 94, 0);
                    graphics.setColor(5592405);
                    graphics.drawString(engine.texts[13], 33 + (110 - engine.font.stringWidth(engine.texts[13]) >> 1), 124, 0);
                } else {
                    graphics.drawString(engine.texts[13], 33 + (110 - engine.font.stringWidth(engine.texts[13]) >> 1), 124, 0);
                    graphics.setColor(5592405);
                    graphics.drawString(engine.texts[12], 33 + (110 - engine.font.stringWidth(engine.texts[12]) >> 1), 94, 0);
                }
                graphics.setColor(16777215);
                graphics.drawString(engine.texts[11], 33 + (110 - engine.font.stringWidth(engine.texts[11]) >> 1), 64, 0);
                break;
            default:
                break;
        }
    }

    protected void paintBattle(Graphics graphics) {
        switch (state & 0xf00) {
            case 0:
                // The backdrop is tiled from scrollY every image width until it passes x 176.
                for (int x = scrollY; x < 176; x += background.getWidth()) {
                    GameEngine.drawRegion(graphics, x, 54, background, 0, 0, background.getWidth(), background.getHeight());
                }
                // Sprites are drawn from the last skill sprite (spawnCount + spriteCount + 2) down
                // to the battle player, so the player is drawn on top. attackType-2 skill sprites
                // stay hidden until they land at 120.
                for (int idx = spawnCount + spriteCount + 2; idx > 0; idx--) {
                    if (engine.sprites[idx].forward != 0
                            && (engine.sprites[idx].attackType != 2 || engine.sprites[idx].y >= 120)) {
                        engine.drawSprite(graphics, scrollY + engine.sprites[idx].x, engine.sprites[idx].y + 13,
                                engine.sprites[idx].headNo, engine.sprites[idx].animIndex, engine.sprites[idx].frameIndex);
                    }
                }
                // The hit-effect sprite, already drawn in the loop above, is drawn once more so it
                // lies over the enemies and the player.
                if (engine.sprites[bossIndex].forward != 0) {
                    engine.drawSprite(graphics, scrollY + engine.sprites[bossIndex].x,
                            engine.sprites[bossIndex].y + 13, engine.sprites[bossIndex].headNo,
                            engine.sprites[bossIndex].animIndex, engine.sprites[bossIndex].frameIndex);
                }
                if (remainingEnemies > 0) {
                    graphics.setClip(0, 0, 176, 209);
                    graphics.setColor(16711680);
                    GameEngine.drawRegion(graphics, scrollY + engine.sprites[focusIndex].x - (jianImage.getWidth() >> 1),
                            85 - jumpHeight + 13, jianImage, 0, 0, jianImage.getWidth(), jianImage.getHeight());
                }
                // Each shown number rises 4 px per paint and is hidden once y is not above 84 -
                // lift. Worked: a hit on an enemy at y 120 starts at 110 and is drawn 7 times (110
                // … 86); with lift 25 it is drawn 13 times (110 … 62).
                for (int idx = 0; idx < 10; idx++) {
                    if (effectTable[idx][1] > 0 && effectTable[idx][2] > 84 - effectTable[idx][3]) {
                        if (effectTable[idx][0] > 0) {
                            engine.drawNumber(graphics, numberImage, effectTable[idx][0], scrollY + effectTable[idx][1] + 13,
                                    effectTable[idx][2] - effectTable[idx][3]);
                        } else {
                            GameEngine.drawRegion(graphics, scrollY + effectTable[idx][1], effectTable[idx][2] + 13, missImage,
                                    0, 0, 17, 7);
                        }
                        effectTable[idx][2] -= 4;
                    }
                }
                // Frame tiles fill the bands above and below the arena; the upper ones are placed
                // from uiTop's height.
                for (int x = 0; x < 176; x += 40) {
                    GameEngine.drawRegion(graphics, x, 54 - uiTop.getHeight() + 2 - 40, frameTile, 0, 0, 40, 40);
                    GameEngine.drawRegion(graphics, x, 154, frameTile, 0, 0, 40, 40);
                    GameEngine.drawRegion(graphics, x, 54 - uiTop.getHeight() + 2 - 80, frameTile, 0, 0, 40, 40);
                    GameEngine.drawRegion(graphics, x, 194, frameTile, 0, 0, 40, 40);
                }
                GameEngine.drawRegion(graphics, 0, 54 - uiTop.getHeight() + 2, uiTop, 0, 0, uiTop.getWidth(), uiTop.getHeight());
                GameEngine.drawRegion(graphics, 0, 154, uiBottom, 0, 0, uiBottom.getWidth(), uiBottom.getHeight());
                GameEngine.drawRegion(graphics, 0, 54, panelA, 0, 0, panelA.getWidth(), panelA.getHeight());
                // cover the lost part of the HP and MP bars
                GameEngine.fillBox(graphics, 0, 71 - (player.maxHp - player.hp) * 45 / player.maxHp, 60,
                        (player.maxHp - player.hp) * 45 / player.maxHp, 4);
                GameEngine.fillBox(graphics, 0, 65 - (player.maxMp - player.mp) * 38 / player.maxMp, 67,
                        (player.maxMp - player.mp) * 38 / player.maxMp, 3);
                drawMenu(graphics);
                break;
            case 256:
                screenType = -2;
                GameEngine.clearScreen(graphics, 0);
                engine.drawText(graphics, "Engage enemy", 88, 96, 16711680, 16777215, 17);
                break;
            case 768:
                paintStats(graphics);
                break;
            default:
                break;
        }
    }

    protected void paintField(Graphics graphics) {
        switch (state & 0xf00) {
            case 0:
                GameEngine.clearScreen(graphics, 0);
                engine.drawMap(graphics, 0);
                // Field sprites 2 up to activeSprites are drawn first and sprite 0 last, on top;
                // sprite 1 is not drawn on the field.
                for (int idx = 2; idx < engine.activeSprites; idx++) {
                    engine.drawSprite(graphics, engine.sprites[idx].x - engine.camX,
                            engine.sprites[idx].y - engine.camY, engine.sprites[idx].headNo,
                            engine.sprites[idx].animIndex, engine.sprites[idx].frameIndex);
                }
                engine.drawSprite(graphics, engine.sprites[0].x - engine.camX, engine.sprites[0].y - engine.camY,
                        engine.sprites[0].headNo, engine.sprites[0].animIndex, engine.sprites[0].frameIndex);
                if (engine.toast != null && messageTimer > 0) {
                    // slide in, hold, slide out
                    int toastX;
                    // Slide in for timer 29..21, hold for 20..10, slide out for 9..1. Worked with
                    // a text width of 90, so a 100 px box: 29 gives x 166, 21 gives 86, the hold
                    // gives 76 and 5 gives 126.
                    if (messageTimer > 20) {
                        toastX = 176 - (engine.font.stringWidth(engine.toast) + 10) * (10 - messageTimer % 10) / 10;
                    } else if (messageTimer >= 10) {
                        toastX = 176 - (engine.font.stringWidth(engine.toast) + 10);
                    } else {
                        toastX = 176 - (engine.font.stringWidth(engine.toast) + 10) * (messageTimer % 10) / 10;
                    }
                    engine.drawBoxText(graphics, engine.toast, toastX + 5, 5, engine.font.stringWidth(engine.toast),
                            engine.font.getHeight(), 16777215);
                }
                drawMenu(graphics);
                break;
            case 256:
                screenType = -2;
                GameEngine.clearScreen(graphics, 0);
                engine.drawText(graphics, "Loading", 88, 96, 16711680, 16777215, 17);
                break;
            case 512:
                screenType = -2;
                GameEngine.clearScreen(graphics, 0);
                engine.drawText(graphics, "Loading", 88, 96, 16711680, 16777215, 17);
                break;
            case 768:
                paintStats(graphics);
                break;
            default:
                break;
        }
    }

    /**
     * Draws the open sub-menu's panel over the field or battle picture, chosen by the 0xf0 bits.
     */
    public void drawMenu(Graphics graphics) {
        switch (state & 0xf0) {
            case 16:
                engine.drawMenuBox(graphics, Constants.GROUP_IDS[tab], subIndex, 10, 10, 65280, 4737096, 16711680);
                engine.drawBoxText(graphics, engine.texts[47] + gold, 86, 10, 80, 24, 65280);
                break;
            case 32:
                engine.drawBoxText(graphics, engine.texts[43], 10, 10, 80, 24, 65280);
                engine.drawBoxText(graphics, engine.texts[15], 25, 46, 20, 24, optionIndex == 0 ? 65280 : 16711680);
                engine.drawBoxText(graphics, engine.texts[16], 65, 46, 20, 24, optionIndex == 1 ? 65280 : 16711680);
                break;
            case 48:
                paintItemDetail(graphics, 1);
                break;
            case 64:
                paintItemDetail(graphics, 0);
                break;
            case 80:
                paintUpgradeStats(graphics);
                break;
            case 96:
            case 112:
            case 128:
                paintItemMenu(graphics, 1);
                break;
            case 144:
            case 160:
                paintItemMenu(graphics, 0);
                break;
            case 176:
                paintSkillDetail(graphics);
                break;
            case 192:
                // closing curtain before a battle
                GameEngine.fillBox(graphics, 0, 0, 0, 176, 104 * barValue / barMax);
                GameEngine.fillBox(graphics, 0, 0, 209 - 104 * barValue / barMax, 176, 104 * barValue / barMax);
                break;
            default:
                break;
        }
    }

    /**
     * Shop panel: the three choices with savedOption highlighted, the list for the exact sell or
     * buy states, the gold and price boxes, and yes/no in the confirm states.
     */
    public void paintItemMenu(Graphics graphics, int kind) {
        engine.drawBoxText(graphics, engine.texts[44], 5, 5, 70, 23, savedOption == 0 ? 16711680 : 16777215);
        engine.drawBoxText(graphics, engine.texts[45], 5, 37, 70, 23, savedOption == 1 ? 16711680 : 16777215);
        engine.drawBoxText(graphics, engine.texts[46], 5, 69, 70, 23, savedOption == 2 ? 16711680 : 16777215);
        engine.drawPanel(graphics, uiBg, 79, 0, 97, 97);
        // These are the exact field states 0x1070/0x1080 and 0x1090/0x10A0, so the lists are drawn
        // only for the field shop.
        if (state == 4208 || state == 4224) {
            drawStatChangeList(graphics, 2, 80, 3, 96, 4);
        }
        if (state == 4240 || state == 4256) {
            paintShopList(graphics, 2, 80, 3, 96, 4);
        }
        engine.drawBoxText(graphics, engine.texts[47] + gold, 5, 101, 70, 22, 16777215);
        // The price box shows half price in the sell states, the full price in the buy states and
        // 0 otherwise.
        if (state != 4208 && state != 4224) {
            if (state != 4240 && state != 4256) {
                engine.drawBoxText(graphics, engine.texts[48] + "0", 84, 101, 87, 22, 16777215);
            } else {
                engine.drawBoxText(graphics, engine.texts[48] + engine.items[shopIds[cursor]].price, 84, 101, 87, 22, 16777215);
            }
        } else {
            engine.drawBoxText(graphics, engine.texts[48] + (engine.items[inventory[cursor][0]].price >> 1), 84, 101, 87, 22,
                    16777215);
        }
        engine.drawPanel(graphics, uiBg, 0, 154, 176, 55);
        engine.drawOverlay(graphics);
        if (state == 4224 || state == 4256) {
            if (subOption == 0) {
                graphics.setColor(16711680);
                graphics.drawString("[" + engine.texts[15] + "]", 101, 181, 17);
            } else {
                graphics.setColor(16777215);
                graphics.drawString(engine.texts[15], 101, 181, 17);
            }
            if (subOption == 1) {
                graphics.setColor(16711680);
                graphics.drawString("[" + engine.texts[16] + "]", 131, 181, 17);
            } else {
                graphics.setColor(16777215);
                graphics.drawString(engine.texts[16], 131, 181, 17);
            }
        }
    }

    /**
     * Draws up to visible shop rows from scrollOffset, 20 px apart, and stores visible in
     * Constants.visibleRows, which handleMenuNav and removeInventoryItem read. Worked: 7 items,
     * offset 2 and visible 4 draw rows 2..5.
     */
    public void paintShopList(Graphics graphics, int mode, int x, int y, int width, int visible) {
        Constants.visibleRows = visible;
        graphics.setClip(0, 0, 176, 209);
        for (int idx = scrollOffset; idx < (shopCount - scrollOffset > visible ? visible + scrollOffset : shopCount); idx++) {
            // Items priced above gold are drawn in grey, or green under the cursor; the others in
            // white, or red under the cursor.
            if (engine.items[shopIds[idx]].price > gold) {
                if (cursor == idx) {
                    graphics.setColor(65280);
                } else {
                    graphics.setColor(6842472);
                }
            } else if (cursor == idx) {
                graphics.setColor(16711680);
            } else {
                graphics.setColor(16777215);
            }
            graphics.drawString(engine.items[shopIds[idx]].name, x + 5, (idx - scrollOffset) * 20 + y + 5, 20);
        }
        for (int idx = 0; idx < Constants.visibleRows - 1; idx++) {
            graphics.setColor(16777215);
            graphics.drawLine(x + 8, (idx + 1) * 20 + y + 4, width + x - 10, (idx + 1) * 20 + y + 4);
        }
    }

    /**
     * Same layout as paintShopList over the inventory rows, with each count after the name; it
     * also stores visible in Constants.visibleRows.
     */
    public void drawStatChangeList(Graphics graphics, int mode, int x, int y, int width, int visible) {
        Constants.visibleRows = visible;
        graphics.setClip(0, 0, 176, 209);
        for (int idx = scrollOffset; idx < (inventoryCount - scrollOffset > visible ? visible + scrollOffset : inventoryCount); idx++) {
            // mode 1 greys out equipment, mode 0 greys out consumables, mode 2 greys out nothing
            if (mode != 2 && (mode == 1 ? engine.items[inventory[idx][0]].kind > 0 : engine.items[inventory[idx][0]].kind == 0)) {
                if (cursor == idx) {
                    graphics.setColor(65280);
                } else {
                    graphics.setColor(6842472);
                }
            } else if (cursor == idx) {
                graphics.setColor(16711680);
            } else {
                graphics.setColor(16777215);
            }
            graphics.drawString(engine.items[inventory[idx][0]].name + " " + inventory[idx][1], x + 5,
                    (idx - scrollOffset) * 20 + y + 5, 20);
        }
        for (int idx = 0; idx < Constants.visibleRows - 1; idx++) {
            graphics.setColor(16777215);
            graphics.drawLine(x + 8, (idx + 1) * 20 + y + 4, width + x - 10, (idx + 1) * 20 + y + 4);
        }
    }

    /**
     * mode 1 is the use-item panel and mode 0 the equip panel. The tip is shown only while the
     * selected row has a count.
     */
    public void paintItemDetail(Graphics graphics, int mode) {
        engine.drawPanel(graphics, uiBg, 25, 30, 120, 70);
        engine.drawPanel(graphics, uiBg, 25, 99, 120, 55);
        drawStatChangeList(graphics, mode, 25, 30, 120, 3);
        if (inventory[cursor][1] > 0) {
            engine.showTip(engine.items[inventory[cursor][0]].desc, 25, 98, 140, (engine.font.getHeight() + 8) * 2, false);
        }
        engine.drawOverlay(graphics);
        // The tip lives only for this paint, since drawOverlay has already drawn it.
        engine.tip = null;
    }

    /**
     * Skill rows whose level requirement is above player.level are greyed; the layout is the same
     * as the item lists.
     */
    public void paintSkillList(Graphics graphics, int x, int y, int width, int visible) {
        Constants.visibleRows = visible;
        graphics.setClip(0, 0, 176, 209);
        for (int idx = scrollOffset; idx < (engine.skillCount - scrollOffset > visible ? visible + scrollOffset
                : engine.skillCount); idx++) {
            if (player.level < engine.skills[idx].level) {
                if (cursor == idx) {
                    graphics.setColor(65280);
                } else {
                    graphics.setColor(6842472);
                }
            } else if (cursor == idx) {
                graphics.setColor(16711680);
            } else {
                graphics.setColor(16777215);
            }
            graphics.drawString(engine.skills[idx].name, x + 5, (idx - scrollOffset) * 20 + y + 5, 20);
        }
        for (int idx = 0; idx < Constants.visibleRows - 1; idx++) {
            graphics.setColor(16777215);
            graphics.drawLine(x + 8, (idx + 1) * 20 + y + 4, width + x - 10, (idx + 1) * 20 + y + 4);
        }
    }

    /**
     * The selected skill's description is shown as a tip that lasts for this paint only.
     */
    public void paintSkillDetail(Graphics graphics) {
        engine.drawPanel(graphics, uiBg, 25, 30, 120, 70);
        engine.drawPanel(graphics, uiBg, 25, 99, 120, 55);
        paintSkillList(graphics, 25, 30, 120, 3);
        engine.showTip(engine.skills[cursor].desc, 25, 98, 140, (engine.font.getHeight() + 8) * 2, false);
        engine.drawOverlay(graphics);
        engine.tip = null;
    }

    /**
     * Page 0 shows the numbers and page 1 the names of the six equipped items through describe,
     * with slot codes matching applyEquipment. Sprite 1 is the portrait.
     */
    public void paintStats(Graphics graphics) {
        engine.drawPanel(graphics, uiBg, 0, 0, 176, 209);
        graphics.setColor(16777215);
        if (tabPos == 0) {
            graphics.drawString(engine.texts[29] + player.money, 65, 35, 20);
            graphics.drawString(engine.texts[30] + player.hp + "/" + player.maxHp, 65, 55, 20);
            graphics.drawString(engine.texts[31] + player.mp + "/" + player.maxMp, 65, 75, 20);
            graphics.drawString(engine.texts[32] + player.defense, 25, 95, 20);
            graphics.drawString(engine.texts[33] + player.attack, 105, 95, 20);
            graphics.drawString(engine.texts[34] + player.magic, 25, 115, 20);
            graphics.drawString(engine.texts[35] + player.agility, 105, 115, 20);
            graphics.drawString(engine.texts[36] + player.level, 25, 135, 20);
        } else {
            graphics.drawString(engine.texts[37] + engine.items[player.ringId].describe(6), 65, 35, 20);
            graphics.drawString(engine.texts[38] + engine.items[player.armorId].describe(2), 65, 55, 20);
            graphics.drawString(engine.texts[39] + engine.items[player.weaponId].describe(1), 65, 75, 20);
            graphics.drawString(engine.texts[40] + engine.items[player.shieldId].describe(3), 65, 95, 20);
            graphics.drawString(engine.texts[41] + engine.items[player.helmetId].describe(4), 65, 115, 20);
            graphics.drawString(engine.texts[42] + engine.items[player.bootsId].describe(5), 65, 135, 20);
        }
        engine.drawSprite(graphics, 40, 60, engine.sprites[1].headNo, engine.sprites[1].animIndex, engine.sprites[1].frameIndex);
        engine.drawOption(graphics, 41, 179, 0, 16711680);
        engine.drawOption(graphics, 125, 179, 1, 16711680);
    }

    /**
     * Compares the current totals with the ones the selected item would give. The left column
     * shows the item in that slot now, an arrow, then the new item's name.
     */
    public void paintUpgradeStats(Graphics graphics) {
        engine.drawPanel(graphics, uiBg, 0, 0, 176, 209);
        graphics.setColor(16777215);
        graphics.drawString(engine.texts[30] + player.maxHp, 70, 35, 20);
        graphics.drawString(engine.texts[31] + player.maxMp, 70, 55, 20);
        graphics.drawString(engine.texts[32] + player.defense, 70, 75, 20);
        graphics.drawString(engine.texts[33] + player.attack, 70, 95, 20);
        graphics.drawString(engine.texts[34] + player.magic, 70, 115, 20);
        graphics.drawString(engine.texts[35] + player.agility, 70, 135, 20);
        // Each new value is the current total plus the new bonus minus the slot's current bonus.
        // Worked: attack 20 with a current bonus of 5 and a new bonus of 8 gives 23. Magic has no
        // comparison because items carry no magic bonus here.
        drawStatChange(graphics, engine.items[inventory[cursor][0]].hpBonus + player.maxHp
                - getEquipmentStat(engine.items[inventory[cursor][0]].kind, 4), player.maxHp, 130, 35);
        drawStatChange(graphics, engine.items[inventory[cursor][0]].mpBonus + player.maxMp
                - getEquipmentStat(engine.items[inventory[cursor][0]].kind, 3), player.maxMp, 130, 55);
        drawStatChange(graphics, engine.items[inventory[cursor][0]].defenseBonus + player.defense
                - getEquipmentStat(engine.items[inventory[cursor][0]].kind, 0), player.defense, 130, 75);
        drawStatChange(graphics, engine.items[inventory[cursor][0]].attackBonus + player.attack
                - getEquipmentStat(engine.items[inventory[cursor][0]].kind, 1), player.attack, 130, 95);
        drawStatChange(graphics, engine.items[inventory[cursor][0]].agilityBonus + player.agility
                - getEquipmentStat(engine.items[inventory[cursor][0]].kind, 2), player.agility, 130, 135);
        graphics.setColor(16777215);
        graphics.drawString(getStatLabel(engine.items[inventory[cursor][0]].kind), 37, 95, 17);
        graphics.drawString("\u2193", 37, 115, 17);
        graphics.setColor(65280);
        graphics.drawString(engine.items[inventory[cursor][0]].name, 37, 135, 17);
        engine.drawSprite(graphics, 40, 60, engine.sprites[1].headNo, engine.sprites[1].animIndex, engine.sprites[1].frameIndex);
    }

    /**
     * Swaps the selected inventory item into a slot. The item is removed first, while cursor still
     * points at its row and before a full inventory can block the return, and the old item goes
     * back only when its kind is above 0.
     */
    public void applyEquipment(byte slot, byte id) {
        byte oldValue = 0;
        switch (slot) {
            case 1:
                oldValue = player.weaponId;
                player.weaponId = id;
                break;
            case 2:
                oldValue = player.armorId;
                player.armorId = id;
                break;
            case 3:
                oldValue = player.shieldId;
                player.shieldId = id;
                break;
            case 4:
                oldValue = player.helmetId;
                player.helmetId = id;
                break;
            case 5:
                oldValue = player.bootsId;
                player.bootsId = id;
                break;
            case 6:
                oldValue = player.ringId;
                player.ringId = id;
                break;
            default:
                break;
        }
        removeInventoryItem(cursor, 1);
        if (engine.items[oldValue].kind > 0) {
            addInventoryItem(oldValue, 1);
        }
    }

    /**
     * Takes amount from a row. An emptied row is closed up by shifting later rows, and when the
     * rows from scrollOffset on now fit in view, cursor and offset step back one. Worked: 5 rows,
     * offset 2, 3 visible, emptying row 4 gives cursor 3, offset 1 and a count of 4.
     */
    public void removeInventoryItem(int index, int amount) {
        inventory[index][1] -= amount;
        if (inventory[index][1] <= 0) {
            for (int idx = index; idx < inventoryCount - 1; idx++) {
                inventory[idx][0] = inventory[idx + 1][0];
                inventory[idx][1] = inventory[idx + 1][1];
            }
            if (inventoryCount - scrollOffset <= Constants.visibleRows) {
                cursor--;
                scrollOffset--;
                if (cursor < 0) {
                    cursor = 0;
                }
                if (scrollOffset < 0) {
                    scrollOffset = 0;
                }
            }
            inventoryCount--;
        }
        listSize = inventoryCount;
    }

    /**
     * A held id gains amount capped at 9; a new id takes the next free row only while fewer than
     * 50 are used and amount is positive.
     */
    public void addInventoryItem(byte id, int amount) {
        for (int idx = 0; idx < inventoryCount; idx++) {
            if (inventory[idx][0] == id) {
                inventory[idx][1] += amount;
                if (inventory[idx][1] > 9) {
                    inventory[idx][1] = 9;
                }
                return;
            }
        }
        if (inventoryCount < 50 && amount > 0) {
            inventory[inventoryCount][0] = id;
            inventory[inventoryCount][1] = amount;
            inventoryCount++;
        }
    }

    /**
     * Reloads the skill for the current skillIndex into the image slot the old skill sprites used
     * (their headNo), with the same count rule as the battle setup. imageCount is stepped back by
     * one before loadAnim writes that slot again.
     */
    public void loadSkill() {
        // The slot is read before the loop below replaces the skill sprites, which carry it in
        // headNo.
        int slot = engine.sprites[spriteBase].headNo;
        if (engine.skills[engine.skillIndex].shape == 3) {
            spriteCount = 10;
        } else if (engine.skills[engine.skillIndex].shape == 2) {
            spriteCount = 6;
        } else {
            spriteCount = 1;
        }
        for (int sub = spriteBase; sub < spriteBase + spriteCount; sub++) {
            engine.sprites[sub] = new Sprite((short) (51 + engine.skillIndex));
            engine.sprites[sub].attackType = engine.skills[engine.skillIndex].shape;
            engine.sprites[sub].headNo = slot;
        }
        engine.imageCount--;
        for (int idx = 0; idx < Constants.FRAME_IDS.length; idx++) {
            if (Constants.FRAME_IDS[idx] == 51 + engine.skillIndex) {
                InputStream resourceAsStream = getClass()
                        .getResourceAsStream("anj/" + Constants.SPRITE_NAMES[idx] + ".anj");
                engine.loadAnim(resourceAsStream, slot);
                break;
            }
        }
        engine.sprImages[slot] = engine.assets.loadImage(engine.imageNames[slot]);
        engine.playAnim(spriteBase, 0);
    }

    /**
     * Returns the name of the item equipped in slot kind, or texts[49] when its id is 0. Kinds
     * outside 1..6 return null; the preview reaches this only with equipment.
     */
    public String getStatLabel(int kind) {
        switch (kind) {
            case 1:
                return player.weaponId > 0 ? engine.items[player.weaponId].name : engine.texts[49];
            case 2:
                return player.armorId > 0 ? engine.items[player.armorId].name : engine.texts[49];
            case 3:
                return player.shieldId > 0 ? engine.items[player.shieldId].name : engine.texts[49];
            case 4:
                return player.helmetId > 0 ? engine.items[player.helmetId].name : engine.texts[49];
            case 5:
                return player.bootsId > 0 ? engine.items[player.bootsId].name : engine.texts[49];
            case 6:
                return player.ringId > 0 ? engine.items[player.ringId].name : engine.texts[49];
            default:
                return null;
        }
    }

    /**
     * Draws nothing when the values are equal. Worked: before 23 and after 20 draws "↑ 23" in
     * green, and before 18 draws "↓ 18" in red.
     */
    public void drawStatChange(Graphics graphics, int before, int after, int x, int y) {
        if (before > after) {
            graphics.setColor(65280);
            graphics.drawString("\u2191 " + before, x, y, 20);
        } else if (before < after) {
            graphics.setColor(16711680);
            graphics.drawString("\u2193 " + before, x, y, 20);
        }
    }

    /**
     * Rebuilds attack, defense, agility, maxMp, magic and maxHp from the base values plus the
     * bonuses of the equipped items. Magic takes no equipment term.
     */
    public void recalcStats() {
        player.attack = player.baseAttack;
        player.defense = player.baseDefense;
        player.agility = player.baseAgility;
        player.maxMp = player.baseMaxMp;
        player.magic = player.baseMagic;
        player.maxHp = player.baseMaxHp;
        // idx 0 falls to item id 0 in getEquipmentStat, so items[0]'s bonuses count whenever its
        // kind is above 0.
        for (int idx = 0; idx < 7; idx++) {
            player.defense += getEquipmentStat(idx, 0);
            player.attack += getEquipmentStat(idx, 1);
            player.agility += getEquipmentStat(idx, 2);
            player.maxMp += getEquipmentStat(idx, 3);
            player.maxHp += getEquipmentStat(idx, 4);
        }
        // Only mp is lowered to a smaller maximum; hp is left as it is.
        if (player.maxMp < player.mp) {
            player.mp = player.maxMp;
        }
    }

    /**
     * Bonus of the item in slot (1 weapon … 6 ring) for stat 0 defense, 1 attack, 2 agility, 3 MP
     * or 4 HP. Other slots read id 0, and an item of kind 0 gives 0.
     */
    private int getEquipmentStat(int slot, int stat) {
        byte itemId = 0;
        switch (slot) {
            case 1:
                itemId = player.weaponId;
                break;
            case 2:
                itemId = player.armorId;
                break;
            case 3:
                itemId = player.shieldId;
                break;
            case 4:
                itemId = player.helmetId;
                break;
            case 5:
                itemId = player.bootsId;
                break;
            case 6:
                itemId = player.ringId;
                break;
            default:
                break;
        }
        if (engine.items[itemId].kind > 0) {
            switch (stat) {
                case 0:
                    return engine.items[itemId].defenseBonus;
                case 1:
                    return engine.items[itemId].attackBonus;
                case 2:
                    return engine.items[itemId].agilityBonus;
                case 3:
                    return engine.items[itemId].mpBonus;
                case 4:
                    return engine.items[itemId].hpBonus;
                default:
                    break;
            }
        }
        return 0;
    }

    /**
     * Within 80 px of the player an enemy targets the player's x and moves on to the attack roll.
     * Otherwise a random(5) == 0 chance sends it 30 + random(50) px either way as a wander
     * (moveState 3), and failing that it waits. Targets are clamped to 10..240.
     */
    public void planEnemyMove(int sp) {
        if (Math.abs(engine.sprites[1].x - engine.sprites[sp].x) < 80) {
            engine.sprites[sp].targetX = engine.sprites[1].x;
            engine.sprites[sp].moveState = 1;
        } else if (engine.random(5) == 0) {
            if (engine.random(2) == 0) {
                engine.sprites[sp].targetX = engine.random(50) + 30 + engine.sprites[sp].x;
            } else {
                engine.sprites[sp].targetX = -engine.random(50) - 30 + engine.sprites[sp].x;
            }
            engine.sprites[sp].moveState = 3;
        } else {
            engine.sprites[sp].moveState = 0;
        }
        // Worked: an enemy at x 225 wandering +40 gets 265, clamped to 240.
        if (engine.sprites[sp].targetX < 10) {
            engine.sprites[sp].targetX = 10;
        }
        if (engine.sprites[sp].targetX > 240) {
            engine.sprites[sp].targetX = 240;
        }
    }

    /**
     * Writes the save into record 1: eleven ints of player values, six equipment bytes, gold, the
     * row count, two ints per row and flags 60..99. loadGame reads the same order. Worked: 3 rows
     * make 44 + 6 + 4 + 4 + 24 + 40 = 122 bytes.
     */
    public void saveGame() {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        try {
            dos.writeInt(player.level);
            dos.writeInt(player.baseAttack);
            dos.writeInt(player.baseDefense);
            dos.writeInt(player.baseAgility);
            dos.writeInt(player.baseMagic);
            dos.writeInt(player.money);
            dos.writeInt(player.exp);
            dos.writeInt(player.hp);
            dos.writeInt(player.mp);
            dos.writeInt(player.baseMaxHp);
            dos.writeInt(player.baseMaxMp);
            dos.writeByte(player.weaponId);
            dos.writeByte(player.armorId);
            dos.writeByte(player.ringId);
            dos.writeByte(player.helmetId);
            dos.writeByte(player.bootsId);
            dos.writeByte(player.shieldId);
            dos.writeInt(gold);
            dos.writeInt(inventoryCount);
            for (int idx = 0; idx < inventoryCount; idx++) {
                dos.writeInt(inventory[idx][0]);
                dos.writeInt(inventory[idx][1]);
            }
            // Only flags 60..99 are stored; flags 0..59 are not written.
            for (int idx = 60; idx < 100; idx++) {
                dos.writeByte(engine.eventFlags[idx]);
            }
            dos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        byte[] save = baos.toByteArray();
        recordStore.writeRecord(1, save);
    }

    /**
     * Reached only with continuing set. The title and the menu set continuing only after readRecord(1)
     * returned a record. Stored item ids index engine.items, which the game load sizes to 30.
     */
    public void loadGame() {
        byte[] save = recordStore.readRecord(1);
        DataInputStream dis = new DataInputStream(new ByteArrayInputStream(save));
        try {
            player.level = dis.readInt();
            player.baseAttack = dis.readInt();
            player.baseDefense = dis.readInt();
            player.baseAgility = dis.readInt();
            player.baseMagic = dis.readInt();
            player.money = dis.readInt();
            player.exp = dis.readInt();
            player.hp = dis.readInt();
            player.mp = dis.readInt();
            player.baseMaxHp = dis.readInt();
            player.baseMaxMp = dis.readInt();
            player.weaponId = dis.readByte();
            player.armorId = dis.readByte();
            player.ringId = dis.readByte();
            player.helmetId = dis.readByte();
            player.bootsId = dis.readByte();
            player.shieldId = dis.readByte();
            gold = dis.readInt();
            // The stored row count bounds the loop; rows after it keep whatever the inventory held
            // before.
            inventoryCount = dis.readInt();
            for (int idx = 0; idx < inventoryCount; idx++) {
                inventory[idx][0] = dis.readInt();
                inventory[idx][1] = dis.readInt();
            }
            // Flags 0..59 keep the values the game load gave them.
            for (int idx = 60; idx < 100; idx++) {
                engine.eventFlags[idx] = dis.readByte();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void hideNotify() {}

    /**
     * On resume, a bare field or a battle past its intro sweep opens the main menu as a pause,
     * unless engine.pauseFlag is set; any other screen is left alone.
     */
    protected void showNotify() {
        if (state == 4096 && engine.pauseFlag == 0) {
            state = 4112;
        } else {
            if (state != 8192 || engine.pauseFlag != 0 || shaking) {
                return;
            }
            state = 8208;
        }
        clearInput();
        screenType = 2;
    }

    /**
     * Game loop: one tick, then yielding until 100 ms have passed since the frame began. Worked: a
     * 30 ms tick waits about 70 ms, while a 250 ms loading tick starts the next frame at once.
     */
    public void run() {
        while (running) {
            frameStart = System.currentTimeMillis();
            tick();
            while (System.currentTimeMillis() - frameStart < 100L) {
                Thread.yield();
            }
        }
    }

    /** Drops the pending action, so the key that changed the screen does not act on the next one. */
    public void clearInput() {
        engine.action = 0;
    }
}
