/*
 * Starts the MIDlet through Main and expects state 0x4000 at once. It then polls every 20 ms, for
 * up to 10 seconds, until the game thread reaches the title, 0x3000. Finally it clears running and
 * joins that thread.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class StartTest {
    @Test
    public void mainStartsTheGameWhichShowsTheLogosThenLoadsTheTitle() throws Exception {
        Main main = Game.midlet();
        main.initMain();
        main.showMain();
        assertEquals(0x4000, GameScreen.state);
        long end = System.currentTimeMillis() + 10000;
        while (GameScreen.state != 0x3000 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertEquals("title reached after the two logos", 0x3000, GameScreen.state);
        assertSame(main.canvas, main.display.getCurrent());
        GameScreen.running = false;
        ((Thread) Game.get(main, "thread")).join();
    }
}
