import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Test helper: starts MicroEmulator without a window once per JVM, as its Headless class does,
 * and drives a GameScreen made for the Main MIDlet through tick, keyPressed and keyReleased. Boxes
 * that the engine opens are recorded in shown and closed with fire by a watcher thread.
 */
public class Game {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SELECT = -6, BACK = -7;
    static Main main;
    static Game current;
    final GameScreen screen;
    final GameEngine engine;
    final Vector shown = new Vector();
    volatile boolean closeBoxes = true;

    static synchronized Main midlet() {
        if (main == null) {
            EmulatorContext context = new EmulatorContext() {
                private DisplayComponent displayComponent = new NoUiDisplayComponent();
                private InputMethod inputMethod = new J2SEInputMethod();
                private DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
                private FontManager fontManager = new J2SEFontManager();

                public DisplayComponent getDisplayComponent() {
                    return displayComponent;
                }

                public InputMethod getDeviceInputMethod() {
                    return inputMethod;
                }

                public DeviceDisplay getDeviceDisplay() {
                    return deviceDisplay;
                }

                public FontManager getDeviceFontManager() {
                    return fontManager;
                }

                public java.io.InputStream getResourceAsStream(String name) {
                    return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
                }

                public boolean platformRequest(String url) {
                    return false;
                }
            };
            Common common = new Common(context);
            common.initParams(new ArrayList(Arrays.asList(new String[] {"--rms", "memory"})),
                    new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false), J2SEDevice.class);
            main = new Main();
            MIDletBridge.setCurrentMIDlet(main);
            MIDletBridge.getRecordStoreManager().init(MIDletBridge.getMicroEmulator());
        }
        return main;
    }

    /** A game on its logo screen, as Main.initMain makes it. */
    Game() {
        if (current != null) {
            current.engine.stopMusic();
        }
        screen = new GameScreen(midlet());
        engine = (GameEngine) get(screen, "engine");
        current = this;
        Thread watcher = new Thread() {
            public void run() {
                while (current == Game.this) {
                    String[] box = (String[]) get(engine, "box");
                    if (engine.pauseFlag != 0 && box != null && closeBoxes) {
                        StringBuffer text = new StringBuffer();
                        for (int idx = 0; idx < box.length; idx++) {
                            text.append(idx > 0 ? " " : "").append(box[idx]);
                        }
                        shown.addElement(text.toString());
                        screen.keyPressed(FIRE);
                        screen.keyReleased(FIRE);
                    }
                    GameEngine.delay(2);
                }
            }
        };
        watcher.setDaemon(true);
        watcher.start();
    }

    /** A game at its title, logos skipped. */
    static Game atTitle() {
        Game game = new Game();
        GameScreen.state = 0x3100;
        game.tick(2);
        return game;
    }

    /** A new game standing on the field of stage 2, intro skipped. */
    static Game onField() {
        Game game = atTitle();
        GameScreen.state = 0x1200;
        game.tick(3);
        return game;
    }

    /** Walks into the west door of stage 2, to the town. */
    void warpToTown() {
        player().x = 40;
        player().y = 136;
        hold(LEFT, 2);
        tick(2);
    }

    /**
     * From the field of stage 2, an encounter whose enemies the rolls pick. Then every roll is
     * 99: each hit roll succeeds and enemies wait (random(4) is 3, random(5) is 4).
     */
    static Game inBattle(int[] rolls) {
        Game game = onField();
        game.roll(rolls);
        game.screen.encounterTimer = 1;
        game.hold(RIGHT, 1);
        game.tick(12);
        while (game.screen.shaking) {
            game.tick(1);
        }
        game.roll(new int[] {99});
        return game;
    }

    /** From now on the engine's nextInt() gives these values, in turn. */
    void roll(final int[] values) {
        set(engine, "random", new java.util.Random() {
            int at;

            public int nextInt() {
                return values[at++ % values.length];
            }
        });
    }

    /** Ticks until the condition holds, at most n; true if it did. */
    boolean tickUntil(java.util.concurrent.Callable condition, int n) {
        try {
            for (int idx = 0; idx < n && !((Boolean) condition.call()).booleanValue(); idx++) {
                screen.tick();
            }
            return ((Boolean) condition.call()).booleanValue();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    void tick(int n) {
        for (int idx = 0; idx < n; idx++) {
            screen.tick();
        }
    }

    /** Press, one tick, release. */
    void tap(int key) {
        screen.keyPressed(key);
        screen.tick();
        screen.keyReleased(key);
    }

    /** Held for n ticks, then released. */
    void hold(int key, int n) {
        screen.keyPressed(key);
        tick(n);
        screen.keyReleased(key);
    }

    Player2 player() {
        return (Player2) engine.sprites[0];
    }

    int state() {
        return GameScreen.state;
    }

    /** The screen painted into an image; pixels as 0xRRGGBB. */
    int[] paint() {
        Image image = Image.createImage(176, 209);
        Graphics g = image.getGraphics();
        screen.paint(g);
        int[] rgb = new int[176 * 209];
        image.getRGB(rgb, 0, 176, 0, 0, 176, 209);
        for (int idx = 0; idx < rgb.length; idx++) {
            rgb[idx] &= 0xFFFFFF;
        }
        return rgb;
    }

    /** How many pixels of the painted rows from to to-1 are not black. */
    int lit(int from, int to) {
        int[] rgb = paint();
        int count = 0;
        for (int idx = from * 176; idx < to * 176; idx++) {
            count += rgb[idx] != 0 ? 1 : 0;
        }
        return count;
    }

    static Field field(Object owner, String name) {
        for (Class type = owner.getClass(); type != null; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException e) {
            }
        }
        throw new IllegalArgumentException(name);
    }

    static Object get(Object owner, String name) {
        try {
            return field(owner, name).get(owner);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    static void set(Object owner, String name, Object value) {
        try {
            field(owner, name).set(owner, value);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }
}
