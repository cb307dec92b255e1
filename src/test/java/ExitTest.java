import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Apart from the other title tests: it ends the MIDlet, and with it this JVM's emulator. */
public class ExitTest {
    @Test
    public void exitShowsTheFarewellAndDestroysTheMidlet() {
        Game game = Game.atTitle();
        game.tap(Game.LEFT);
        game.tap(Game.FIRE);
        game.tick(1);
        assertEquals(0x8000, game.state());
        assertTrue("the farewell lines are drawn", game.lit(70, 130) > 20);
        game.tick(1);
        assertEquals(0, game.state());
        assertTrue((Boolean) Game.get(game.screen.midlet, "destroyed"));
    }
}
