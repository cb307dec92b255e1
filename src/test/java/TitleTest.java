/*
 * Checks the title screen: its six-entry selector, the help, about and sound screens it opens, and
 * the new-game clips and intro text. It also covers continuing without a save, key-to-action
 * mapping, sprite animation ends and word wrapping. Each test starts from Game.atTitle and asserts
 * on state codes and on screen and engine fields after taps and ticks.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** The title and the screens it opens. */
public class TitleTest {
    @Test
    public void leftAndRightCycleTheSixEntriesAndWrap() {
        Game game = Game.atTitle();
        int[] first = game.paint();
        // LEFT from entry 0 wraps to 5, and two RIGHTs from 5 wrap through 0 to 1, so the title
        // has six entries.
        game.tap(Game.LEFT);
        assertEquals(5, game.screen.menuIndex);
        game.tap(Game.RIGHT);
        game.tap(Game.RIGHT);
        assertEquals(1, game.screen.menuIndex);
        // The label pixel must change between entry 0 and entry 1.
        assertNotEquals("the label shows the entry", first[183 * 176 + 88], game.paint()[183 * 176 + 88]);
    }

    @Test
    public void helpPagesScrollAndBackReturnsToTheTitle() {
        Game game = Game.atTitle();
        // Entry 2 opens help after one tick; DOWN and UP move helpScroll by one and change the
        // drawn page.
        game.tap(Game.RIGHT);
        game.tap(Game.RIGHT);
        game.tap(Game.FIRE);
        game.tick(1);
        assertEquals(0x5000, game.state());
        assertTrue(game.screen.helpMax > 0);
        int[] page = game.paint();
        game.tap(Game.DOWN);
        assertEquals(1, game.screen.helpScroll);
        assertFalse(java.util.Arrays.equals(page, game.paint()));
        game.tap(Game.UP);
        assertEquals(0, game.screen.helpScroll);
        game.tap(Game.BACK);
        assertEquals(0x3100, game.state());
    }

    @Test
    public void aboutScrollsUpAndBackReturnsToTheTitle() {
        Game game = Game.atTitle();
        // Entry 3 opens about after two ticks; each further tick lifts menuY[0] by one, so 5 ticks
        // lower it by 5.
        game.screen.menuIndex = 3;
        game.tap(Game.FIRE);
        game.tick(2);
        assertEquals(0x6000, game.state());
        int y = game.screen.menuY[0];
        game.tick(5);
        assertEquals(y - 5, game.screen.menuY[0]);
        game.tap(Game.BACK);
        assertEquals(0x3100, game.state());
    }

    @Test
    public void soundOffStopsTheMusicAndOnStartsIt() {
        // Entry 4 opens sound settings, and the first visit only backs out. DOWN and FIRE then
        // turn sound off (soundOn 1, music stopped). UP and FIRE turn it back on (soundOn 0),
        // which restarts track 2.
        Game game = Game.atTitle();
        game.screen.menuIndex = 4;
        game.tap(Game.FIRE);
        game.tick(1);
        game.tap(Game.BACK);
        assertEquals(0x3100, game.state());
        game.tick(1);
        game.screen.menuIndex = 4;
        game.tap(Game.FIRE);
        game.tick(1);
        game.tap(Game.DOWN);
        game.tap(Game.FIRE);
        assertEquals(1, game.screen.soundOn);
        assertFalse(MidiPlayer.playing);
        assertEquals(0x3100, game.state());
        game.tick(1);
        game.screen.menuIndex = 4;
        game.tap(Game.FIRE);
        game.tick(1);
        game.tap(Game.UP);
        game.tap(Game.FIRE);
        assertEquals(0, game.screen.soundOn);
        assertTrue(MidiPlayer.playing);
        assertEquals(2, Game.get(game.engine, "track"));
        game.tick(1);
        // The next FIRE starts the new-game clips, which switch the music to track 1.
        game.tap(Game.FIRE);
        game.tick(1);
        assertEquals("a new game's clips play the intro tune", 1, Game.get(game.engine, "track"));
        // MidiPlayer.playing is static, so the music is stopped before the next test.
        game.engine.stopMusic();
    }

    @Test
    public void newGamePlaysTheClipsThenTheIntroTextThenLoads() {
        Game game = Game.atTitle();
        // FIRE on entry 0 starts a new game, and after a tick the clip state 0x9000 plays track 1.
        game.tap(Game.FIRE);
        game.tick(1);
        assertEquals(0x9000, game.state());
        assertTrue(MidiPlayer.playing);
        assertEquals(1, Game.get(game.engine, "track"));
        // Up to 20 ticks wait for the first clip to end by itself and move animIndex to 1.
        for (int idx = 0; idx < 20 && game.screen.animIndex == 0; idx++) {
            game.tick(1);
        }
        assertEquals("a clip ends by itself", 1, game.screen.animIndex);
        game.tick(1);
        game.tap(Game.FIRE);
        assertEquals("fire skips a clip", 2, game.screen.animIndex);
        // A tick and a FIRE skip each of the remaining clips; after the last comes the intro text
        // 0x6100, and once its mode reaches 1, FIRE starts the load 0x1200.
        for (int clip = 2; clip < 7; clip++) {
            game.tick(1);
            game.tap(Game.FIRE);
        }
        assertEquals(0x6100, game.state());
        game.tick(1);
        assertEquals(1, game.screen.mode);
        game.tap(Game.FIRE);
        assertEquals(0x1200, game.state());
        game.engine.stopMusic();
    }

    @Test
    public void continueWithoutASaveDoesNothing() {
        // With the store gone, Continue (entry 1) has nothing to load, and the title state
        // remains.
        try {
            javax.microedition.rms.RecordStore.deleteRecordStore("Game0024");
        } catch (Exception e) {
        }
        Game game = Game.atTitle();
        game.tap(Game.RIGHT);
        game.tap(Game.FIRE);
        assertEquals(0x3000, game.state());
    }

    @Test
    public void keysMapToActionsAndCloseAnOpenBox() {
        Game game = Game.atTitle();
        // Each pair is a key code and the action handleKey stores; the arrows and the digits 2, 4,
        // 6, 8 give the same actions, and 7 gives none, 0.
        int[][] map = {{Game.UP, 2}, {Canvas.KEY_NUM2, 2}, {Game.LEFT, 4}, {Canvas.KEY_NUM4, 4}, {Game.RIGHT, 6},
            {Canvas.KEY_NUM6, 6}, {Game.DOWN, 8}, {Canvas.KEY_NUM8, 8}, {Game.FIRE, 5}, {Canvas.KEY_NUM5, 5},
            {Game.SELECT, 10}, {Game.BACK, 3}, {Canvas.KEY_NUM1, 13}, {Canvas.KEY_NUM3, 14}, {Canvas.KEY_NUM7, 0}};
        for (int idx = 0; idx < map.length; idx++) {
            game.engine.handleKey(map[idx][0]);
            assertEquals("key " + map[idx][0], map[idx][1], game.engine.action);
        }
        // While pauseFlag is set, a move key leaves the box open, but BACK clears it and is
        // consumed, leaving action 0.
        game.engine.pauseFlag = 1;
        game.engine.handleKey(Game.LEFT);
        assertEquals("a move leaves the box open", 1, game.engine.pauseFlag);
        game.engine.handleKey(Game.BACK);
        assertEquals(0, game.engine.pauseFlag);
        assertEquals("the closing key is no action", 0, game.engine.action);
    }

    @Test
    public void anAnimationEndsAfterItsLastFrameAndIsNotRestartedBySetSpriteAnim() {
        Game game = Game.atTitle();
        Sprite title = game.engine.sprites[0];
        // Three frames of three ticks make 9 updates, the last returning true, so 8 are counted;
        // setSpriteAnim with the running animation halfway does not restart it.
        game.engine.playAnim(0, 0);
        int ticks = 0;
        while (!game.engine.updateSprite(0)) {
            ticks++;
            if (ticks == 4) {
                game.engine.setSpriteAnim(0, 0);
            }
        }
        assertEquals("3 frames of 3 ticks", 8, ticks);
        assertEquals(0, title.frameIndex);
        // Once the animation has ended, playAnim restarts it at frameTicks 0; an index beyond the
        // sprite's set is still stored in forward but never ends.
        game.engine.updateSprite(0);
        game.engine.playAnim(0, 0);
        assertEquals(0, title.frameTicks);
        game.engine.playAnim(0, 5);
        assertEquals(5, title.forward);
        assertFalse("an animation the set lacks never ends", game.engine.updateSprite(0));
    }

    @Test
    public void textWrapsByWordsWithinTheWidth() {
        Game game = Game.atTitle();
        // countLines wraps the help text into rawTexts at width 150, leaving null after the last
        // line.
        int lines = game.engine.countLines("help", 1000, 50, 150);
        StringBuffer words = new StringBuffer();
        for (int idx = 0; idx < lines; idx++) {
            // Each line must fit the engine font within 150, and joined with spaces the lines
            // rebuild the help's opening words.
            assertTrue(game.engine.font.stringWidth(game.engine.rawTexts[idx]) <= 150);
            words.append(game.engine.rawTexts[idx]).append(' ');
        }
        assertEquals(null, game.engine.rawTexts[lines]);
        assertTrue(lines > 13);
        assertTrue(words.toString().startsWith("Arrows or 2, 4, 6, 8 move. Fire or 5 talks, confirms and attacks. "));
    }
}
