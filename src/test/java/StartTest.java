import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    @Test
    public void logosLeadToTheTitleLoad() {
        Game game = new Game();
        assertEquals(0x4000, game.state());
        game.tick(1);
        assertEquals(0x3100, game.state());
        game.tick(1);
        assertEquals(0x3000, game.state());
        assertNotNull(game.engine.texts[0]);
    }
}
