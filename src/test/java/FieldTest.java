/*
 * Tests the field of a new game: where it starts, walking against the 16 px tiles of the map, the
 * camera, the warp between stage 2 and the town (stage 25), talk boxes, the menu on resume,
 * moveBy, event flags and trigger boxes. Each test builds its own Game from onField, so it begins
 * at state 0x1000 on stage 2, and the watcher thread records and closes boxes unless closeBoxes is
 * cleared.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The game load, the field, warps, talk and the map rules. */
public class FieldTest {
    @Test
    public void aNewGameStandsOnStageTwoWithTheFieldMusic() {
        Game game = Game.onField();
        assertEquals(0x1000, game.state());
        assertEquals(2, game.engine.stage);
        assertEquals(160, game.player().x);
        assertEquals(136, game.player().y);
        assertEquals(1, game.player().forward);
        assertEquals(game.player().baseMaxHp, game.player().hp);
        assertTrue(MidiPlayer.playing);
        assertEquals(2, Game.get(game.engine, "track"));
    }

    @Test
    public void walkingMovesSixPixelsATickUntilAWallAndThenStands() {
        Game game = Game.onField();
        // Three ticks at 6 px each take the hero from 160 to 178.
        game.hold(Game.RIGHT, 3);
        assertEquals(178, game.player().x);
        assertEquals("stands facing right", 4, game.player().forward);
        game.player().x = 112;
        game.screen.keyPressed(Game.UP);
        game.tick(1);
        assertEquals("walk up", 6, game.player().forward);
        game.tick(9);
        game.screen.keyReleased(Game.UP);
        // 136 - 104 = 32 is not a multiple of 6, so the wall cuts the last step short and ten
        // ticks up stop at y 104.
        assertEquals("the rocks of row 4 end at y 80", 104, game.player().y);
        assertEquals(2, game.player().forward);
    }

    @Test
    public void aWarpLoadsTheTownAtItsEntryAndSlidesInItsName() {
        Game game = Game.onField();
        game.warpToTown();
        assertEquals(25, game.engine.stage);
        assertEquals(112, game.player().x);
        assertEquals(176, game.player().y);
        assertEquals("Town", game.engine.toast);
        game.tick(10);
        // The town name slides in over a 20-tick timer; after 20 more ticks it has gone, and the
        // pixel at (170, 8) changes.
        assertTrue(game.screen.messageTimer > 0 && game.screen.messageTimer < 20);
        int[] shown = game.paint();
        game.tick(20);
        assertEquals(0, game.screen.messageTimer);
        assertNotEquals("the name's box stands at the top right", game.paint()[8 * 176 + 170], shown[8 * 176 + 170]);
    }

    @Test
    public void talkingShowsTheVillagersLineUntilFireAndInputComesBack() throws Exception {
        Game game = Game.onField();
        game.warpToTown();
        int before = game.shown.size();
        game.player().x = 112;
        game.player().y = 104;
        int[] field = game.paint();
        // With closeBoxes false the watcher leaves the box open so it can be painted; tap runs on
        // its own thread because it doesn't return while the box is open.
        game.closeBoxes = false;
        Thread talk = new Thread(() -> game.tap(Game.FIRE));
        talk.start();
        while (game.engine.pauseFlag == 0) {
            Thread.sleep(5);
        }
        int[] box = game.paint();
        int[] face = new int[1];
        // Cell 1 of the head strip starts at x 48; that pixel must appear in screen column 25 on
        // 32 rows that differ from the field.
        game.screen.headImage.getRGB(face, 0, 1, 48, 16, 1, 1);
        int portrait = 0;
        for (int y = 0; y < 209; y++) {
            portrait += box[y * 176 + 25] == (face[0] & 0xFFFFFF) && field[y * 176 + 25] != box[y * 176 + 25] ? 1 : 0;
        }
        assertEquals("the villager's portrait, cell 1 of the head strip", 32, portrait);
        game.closeBoxes = true;
        talk.join();
        assertEquals(before + 1, game.shown.size());
        assertTrue(((String) game.shown.lastElement()).startsWith("Monsters roam the plain."));
        // Three more ticks open no second box, so talk needs a new press of fire.
        game.tick(3);
        assertEquals("it does not fire again", before + 1, game.shown.size());
        game.hold(Game.DOWN, 1);
        // One tick down moves 6 px, from 104 to 110, so input has come back.
        assertEquals(110, game.player().y);
    }

    @Test
    public void theTownGreetsOnTheFirstArrivalOnly() {
        Game game = Game.onField();
        game.warpToTown();
        assertEquals(1, game.shown.size());
        assertTrue(((String) game.shown.elementAt(0)).startsWith("Welcome, traveller!"));
        // From y 186, two ticks down leave the town for stage 2; coming back adds no greeting.
        game.player().y = 186;
        game.hold(Game.DOWN, 2);
        assertEquals(2, game.engine.stage);
        game.warpToTown();
        assertEquals(25, game.engine.stage);
        assertEquals(1, game.shown.size());
    }

    @Test
    public void comingBackToTheAppOpensTheMenuUnlessABoxIsOpen() throws Exception {
        Game game = Game.onField();
        // With pauseFlag set as if a box were open, showNotify leaves the state unchanged.
        game.engine.pauseFlag = 1;
        game.screen.showNotify();
        assertEquals(0x1000, game.state());
        game.engine.pauseFlag = 0;
        game.tap(Game.FIRE);
        Main main = Game.midlet();
        main.canvas = game.screen;
        main.display = javax.microedition.lcdui.Display.getDisplay(main);
        // startApp on the midlet, with the screen as its canvas, must open the menu (0x1010)
        // within 100 polls of 20 ms.
        main.startApp();
        for (int idx = 0; idx < 100 && game.state() == 0x1000; idx++) {
            Thread.sleep(20);
        }
        assertEquals("resumed, the game shows its menu", 0x1010, game.state());
        game.tick(1);
        assertEquals("the fire tapped before opens no entry", 0x1010, game.state());
        assertEquals(game.screen, main.canvas);
    }

    @Test
    public void moveByStopsAtWallsAndAtTheMapsEdge() {
        Game game = Game.onField();
        GameEngine engine = game.engine;
        // moveBy takes a box {x, y, w, h}, a direction and a step, and returns the distance
        // allowed: from x 20 going left, the wall ending at 16 allows 4 of 6.
        assertEquals("the wall of column 0 ends at 16", 4, engine.moveBy(new int[] {20, 100, 16, 24}, 3, 6));
        // A fresh 16 by 20 byte map is 320 by 256 px, so only its edges stop movement: 3 from x 3,
        // 256 - 24 - 230 = 2 down, and 320 - 16 - 303 = 1 right.
        Game.set(engine, "map", new byte[16][20]);
        assertEquals(3, engine.moveBy(new int[] {3, 100, 16, 24}, 3, 6));
        assertEquals(2, engine.moveBy(new int[] {100, 230, 16, 24}, 2, 6));
        assertEquals(1, engine.moveBy(new int[] {303, 100, 16, 24}, 1, 6));
    }

    @Test
    public void theCameraFollowsAndStaysOnTheMap() {
        Game game = Game.onField();
        // The camera centres the hero: 160 - 176 / 2 = 72 and 136 - 209 / 2 = 32.
        assertEquals(72, game.engine.camX);
        assertEquals(32, game.engine.camY);
        game.player().x = 300;
        game.player().y = 250;
        game.screen.centerCamera();
        // At (300, 250) the camera is clamped to the map's far corner, 320 - 176 = 144 and 256 -
        // 209 = 47.
        assertEquals(320 - 176, game.engine.camX);
        assertEquals(256 - 209, game.engine.camY);
        game.player().x = 230;
        game.player().y = 136;
        game.screen.centerCamera();
        game.hold(Game.RIGHT, 8);
        // Eight ticks right from 230 reach 278, whose centred 190 is clamped to 144.
        assertEquals("clamped at the right edge", 144, game.engine.camX);
        game.engine.loadStage(10);
        game.screen.centerCamera();
        // On a map smaller than the screen the offsets are negative, centring the map.
        assertEquals("a map narrower than the screen is centred", -8, game.engine.camX);
        assertEquals(-9, game.engine.camY);
    }

    @Test
    public void eventFlagsStartFromTheStageAndKeepTheirValue() {
        Game game = Game.onField();
        GameEngine engine = game.engine;
        // Flag 61 is -1 on stage 2 and takes the stage's value 1 when stage 25 first loads; a
        // value the game has already changed survives reloads.
        assertEquals(-1, engine.eventFlags[61]);
        engine.loadStage(25);
        assertEquals(1, engine.eventFlags[61]);
        engine.eventFlags[61] = 0;
        engine.loadStage(2);
        engine.loadStage(25);
        assertEquals("a flag already set is kept", 0, engine.eventFlags[61]);
        engine.loadStage(10);
        assertEquals(0, engine.eventFlags[71]);
        // Running event 70 clears its own flag and sets flag 71.
        game.screen.runEvent(70);
        assertEquals("the boss event disables itself", 0, engine.eventFlags[70]);
        assertEquals("and enables the ending", 1, engine.eventFlags[71]);
    }

    @Test
    public void triggersFireInsideTheirBoxAndTalkNeedsFire() {
        Game game = Game.onField();
        Player2 player = game.player();
        player.x = 32;
        player.y = 152;
        // At (32, 152) the west door, sprite 10, is found; at x 33 nothing is.
        assertEquals("the west door's box reaches 8 px either side", 10, game.screen.findHitSprite());
        player.x = 33;
        assertEquals(-1, game.screen.findHitSprite());
        game.engine.loadStage(25);
        game.engine.eventFlags[61] = 0;
        player.x = 132;
        player.y = 104;
        assertEquals(-1, game.screen.findHitSprite());
        // The villager, sprite 20, is found at (132, 104) only once engine.action is 5, and not
        // one pixel further right.
        game.engine.action = 5;
        assertEquals(20, game.screen.findHitSprite());
        player.x = 133;
        assertEquals(-1, game.screen.findHitSprite());
    }
}
