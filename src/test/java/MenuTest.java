/*
 * Drives the game with key taps and ticks to check the pause menu and its status, skill,
 * equipment, item, load, sound, help and quit entries. It also covers the town shop and inn,
 * saving and loading, inventory limits and equipment bonuses. Each test builds its own Game from a
 * factory (onField, inBattle, atTitle), then asserts on the state code and on screen, engine and
 * player fields. The record store outlives a single Game, since a second Game loads what the first
 * saved. So tests that depend on the save clear it first with deleteSave.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The in-game menu, the shop, the inn, saving and loading. */
public class MenuTest {
    /**
     * Removes the save store so a test starts without a save; the exception raised when no store
     * exists yet is swallowed, so calling it on a fresh run does no harm.
     */
    static void deleteSave() {
        try {
            javax.microedition.rms.RecordStore.deleteRecordStore("Game0024");
        } catch (Exception e) {
        }
    }

    /** The menu's entry at subIndex of tab, chosen with fire. */
    static void choose(Game game, int tab, int entry) {
        // SELECT opens the menu with the cursor at top-level subIndex 0, as the first test shows.
        game.tap(Game.SELECT);
        // Tab 1 sits two DOWNs below the first entry and tab 2 three, so tab 1 taps DOWN, DOWN,
        // FIRE and tab 2 taps DOWN, DOWN, DOWN, FIRE; tab 0 skips this and picks a top-level entry
        // directly.
        if (tab > 0) {
            game.tap(Game.DOWN);
            if (tab == 2) {
                game.tap(Game.DOWN);
            }
            game.tap(Game.DOWN);
            game.tap(Game.FIRE);
        }
        // The entry is reached by DOWNs from the list's start; e.g. choose(game, 1, 1) taps one
        // DOWN here and then FIRE, which the item test shows opens the item list, 0x1030.
        for (int idx = 0; idx < entry; idx++) {
            game.tap(Game.DOWN);
        }
        game.tap(Game.FIRE);
    }

    @Test
    public void theMenuOpensMovesWrapsAndCloses() {
        Game game = Game.onField();
        int[] field = game.paint();
        // SELECT from the field gives state 0x1010 and screen type 2; the load test checks that
        // closing a prompt keeps that screen type.
        game.tap(Game.SELECT);
        assertEquals(0x1010, game.state());
        assertEquals(2, game.screen.screenType);
        // The pixel at the gold box's place must differ once the menu is drawn over the field.
        assertNotEquals("the gold box", field[15 * 176 + 120], game.paint()[15 * 176 + 120]);
        // UP from entry 0 wraps to 3 and DOWN from 3 wraps to 0, so the top level holds four
        // entries.
        game.tap(Game.UP);
        assertEquals(3, game.screen.subIndex);
        game.tap(Game.DOWN);
        assertEquals(0, game.screen.subIndex);
        // Two DOWNs reach subIndex 2, and FIRE there opens tab 1.
        game.tap(Game.DOWN);
        game.tap(Game.DOWN);
        game.tap(Game.FIRE);
        assertEquals(1, game.screen.tab);
        // The cursor moves inside the tab before BACK, so a subIndex of 0 afterwards shows BACK
        // resets it instead of returning to entry 2, where the tab was opened.
        game.tap(Game.DOWN);
        game.tap(Game.BACK);
        assertEquals(0, game.screen.tab);
        assertEquals("back from a tab starts at its first entry", 0, game.screen.subIndex);
        // A second BACK closes the menu and returns to the field state 0x1000.
        game.tap(Game.BACK);
        assertEquals(0x1000, game.state());
    }

    @Test
    public void statusShowsTwoPagesFlippedWithLeftAndRight() {
        Game game = Game.onField();
        // Top-level entry 0 opens the status screen, state 0x1300, and sets sprite 1's forward
        // value to 9.
        choose(game, 0, 0);
        assertEquals(0x1300, game.state());
        assertEquals(9, game.engine.sprites[1].forward);
        int[] numbers = game.paint();
        // RIGHT flips to page 1 and the painted frame must change; LEFT flips back to page 0.
        game.tap(Game.RIGHT);
        assertEquals(1, game.screen.tabPos);
        assertFalse(java.util.Arrays.equals(numbers, game.paint()));
        game.tap(Game.LEFT);
        assertEquals(0, game.screen.tabPos);
        // BACK leaves status for the menu state, not the field.
        game.tap(Game.BACK);
        assertEquals(0x1010, game.state());
    }

    @Test
    public void theSkillListRefusesSkillsAboveTheLevel() {
        Game game = Game.onField();
        // Top-level entry 1 opens the skill list, which holds four skills.
        choose(game, 0, 1);
        assertEquals(0x10B0, game.state());
        assertEquals(4, game.screen.listSize);
        // The second skill needs level 2, so before that FIRE on it is refused and the list stays
        // open.
        game.tap(Game.DOWN);
        game.tap(Game.FIRE);
        assertEquals("level 2 needed", 0x10B0, game.state());
        // With the level raised, the same FIRE picks it, returns to the menu and sets skillIndex
        // 1.
        game.player().level = 2;
        game.tap(Game.FIRE);
        assertEquals(0x1010, game.state());
        assertEquals(1, game.engine.skillIndex);
    }

    @Test
    public void aSkillChosenInBattleChangesItsSpritesAtOnce() {
        Game game = Game.inBattle(BattleTest.ONE_ENEMY);
        // Level 4 is set so that the fourth skill, three DOWNs down, is accepted.
        game.player().level = 4;
        choose(game, 0, 1);
        // In battle the skill list and menu report 0x20B0 and 0x2010 where the field uses 0x10B0
        // and 0x1010.
        assertEquals(0x20B0, game.state());
        game.tap(Game.DOWN);
        game.tap(Game.DOWN);
        game.tap(Game.DOWN);
        game.tap(Game.FIRE);
        assertEquals(0x2010, game.state());
        assertEquals(3, game.engine.skillIndex);
        // Picking the skill re-points the screen's sprites at once: ten sprites from spriteBase,
        // the first drawn with the image named magic3.
        assertEquals(10, game.screen.spriteCount);
        assertEquals("magic3", game.engine.imageNames[game.engine.sprites[game.screen.spriteBase].headNo]);
    }

    @Test
    public void equippingShowsThePreviewAndSwapsThePiece() {
        Game game = Game.onField();
        // Rows hold a potion (id 1), armour (id 4) and the sword (id 3), one each.
        game.screen.addInventoryItem((byte) 1, 1);
        game.screen.addInventoryItem((byte) 4, 1);
        game.screen.addInventoryItem((byte) 3, 1);
        // A weaponId set by hand takes effect only after recalcStats; defense becomes 21, base 15
        // plus the sword's 6.
        game.player().weaponId = 3;
        game.screen.recalcStats();
        assertEquals(21, game.player().defense);
        // Tab 1 entry 0 is the equipment list, state 0x1040.
        choose(game, 1, 0);
        assertEquals(0x1040, game.state());
        game.tap(Game.FIRE);
        assertEquals("a potion is no equipment", 0x1040, game.state());
        // Row 1 is the armour; FIRE opens its preview, 0x1050, which paint draws before the second
        // FIRE confirms the swap.
        game.tap(Game.DOWN);
        game.tap(Game.FIRE);
        assertEquals(0x1050, game.state());
        game.paint();
        game.tap(Game.FIRE);
        assertEquals(0x1040, game.state());
        // Wearing armour 4 adds 4 to the base attack of 5 and removes its row, leaving two rows.
        assertEquals(4, game.player().armorId);
        assertEquals("guard 5 + 4", 9, game.player().attack);
        assertEquals(2, game.screen.inventoryCount);
        // Row 1 now holds the sword; opening and confirming it puts the sword already worn back at
        // row 1, so the count stays 2, weaponId stays 3 and defense stays 21.
        game.tap(Game.FIRE);
        game.tap(Game.FIRE);
        assertEquals("the sword taken off comes back", 3, game.screen.inventory[1][0]);
        assertEquals(2, game.screen.inventoryCount);
        assertEquals(3, game.player().weaponId);
        assertEquals(21, game.player().defense);
    }

    @Test
    public void aPotionRestoresUpToTheMaximumAndItsRowGoes() {
        Game game = Game.onField();
        // Two potions (id 1) fill row 0 and one item id 2 fills row 1.
        game.screen.addInventoryItem((byte) 1, 2);
        game.screen.addInventoryItem((byte) 2, 1);
        Player2 player = game.player();
        // HP starts 50 below the maximum and MP at 0, so the cap on each restore can be checked.
        player.hp = player.maxHp - 50;
        player.mp = 0;
        choose(game, 1, 1);
        assertEquals(0x1030, game.state());
        // A potion restores 40 HP, turning maxHp - 50 into maxHp - 10, and the stack drops from 2
        // to 1.
        game.tap(Game.FIRE);
        assertEquals(player.maxHp - 10, player.hp);
        assertEquals(1, game.screen.inventory[0][1]);
        // The second potion is held to maxHp, and its emptied row is removed, so item 2 moves up
        // to row 0.
        game.tap(Game.FIRE);
        assertEquals(player.maxHp, player.hp);
        assertEquals(1, game.screen.inventoryCount);
        assertEquals(2, game.screen.inventory[0][0]);
        // Item 2 raises MP from 0 to 20, and the last row goes, leaving inventoryCount 0.
        game.tap(Game.FIRE);
        assertEquals(20, player.mp);
        assertEquals(0, game.screen.inventoryCount);
    }

    @Test
    public void theLoadPromptLoadsTheSave() {
        deleteSave();
        Game game = Game.onField();
        // 1234 gold is saved, then changed to 5, so the load below is seen to bring 1234 back.
        game.screen.gold = 1234;
        game.screen.saveGame();
        game.screen.gold = 5;
        // Tab 2 entry 1 opens the load prompt, 0x1020.
        choose(game, 2, 1);
        assertEquals(0x1020, game.state());
        game.tap(Game.BACK);
        assertEquals(0x1010, game.state());
        assertEquals("the menu keeps its soft keys", 2, game.screen.screenType);
        // FIRE reopens the prompt on the same entry, and RIGHT then FIRE accept it, starting the
        // load state 0x1200.
        game.tap(Game.FIRE);
        game.tap(Game.RIGHT);
        game.tap(Game.FIRE);
        assertEquals(0x1200, game.state());
        // Two ticks let the load finish: the saved gold returns and the game is on stage 25.
        game.tick(2);
        assertEquals(1234, game.screen.gold);
        assertEquals(25, game.engine.stage);
    }

    @Test
    public void soundHelpAndQuitFromTheMenu() {
        Game game = Game.onField();
        // Tab 2 entry 2 opens sound settings, 0x7000, after one tick.
        choose(game, 2, 2);
        game.tick(1);
        assertEquals(0x7000, game.state());
        // DOWN and FIRE set soundOn to 1, which stops the music and returns to the menu.
        game.tap(Game.DOWN);
        game.tap(Game.FIRE);
        assertEquals(1, game.screen.soundOn);
        assertFalse(MidiPlayer.playing);
        assertEquals(0x1010, game.state());
        // One DOWN and FIRE from there open help, 0x5000, whose BACK returns to the menu.
        game.tap(Game.DOWN);
        game.tap(Game.FIRE);
        game.tick(1);
        assertEquals(0x5000, game.state());
        game.tap(Game.BACK);
        assertEquals(0x1010, game.state());
        // One more DOWN reaches quit, a prompt at 0x8000: RIGHT and FIRE answer no and stay in the
        // menu, while reopening it and pressing LEFT and FIRE answer yes and land on the title's
        // 0x3100.
        game.tap(Game.DOWN);
        game.tap(Game.FIRE);
        game.tick(1);
        assertEquals(0x8000, game.state());
        game.tap(Game.RIGHT);
        game.tap(Game.FIRE);
        assertEquals("no", 0x1010, game.state());
        game.tap(Game.FIRE);
        game.tick(1);
        game.tap(Game.LEFT);
        game.tap(Game.FIRE);
        assertEquals("yes", 0x3100, game.state());
    }

    @Test
    public void theShopBuysAndSells() {
        Game game = Game.onField();
        // In town, standing at 168,104 lets FIRE talk to the shopkeeper, whose greeting opens the
        // shop menu 0x1060.
        game.warpToTown();
        game.player().x = 168;
        game.player().y = 104;
        game.tap(Game.FIRE);
        assertEquals("Welcome to my shop!", game.shown.lastElement());
        assertEquals(0x1060, game.state());
        // With an empty inventory, the second shop entry only sets the tip "No item available"; UP
        // and FIRE on the first entry open the buy list of eight goods.
        game.tap(Game.DOWN);
        game.tap(Game.FIRE);
        assertEquals("No item available", game.engine.tip);
        game.tap(Game.UP);
        game.tap(Game.FIRE);
        assertEquals(0x1090, game.state());
        assertEquals(8, game.screen.listSize);
        assertEquals("Restores 40 HP.", game.engine.tip);
        // A purchase takes two FIRE taps, a pick and a confirm; the potion costs 10, so 9999 gold
        // falls to 9989.
        game.tap(Game.FIRE);
        game.tap(Game.FIRE);
        assertEquals(0x1090, game.state());
        assertEquals(9989, game.screen.gold);
        assertEquals(1, game.screen.inventory[0][0]);
        // A stack raised to the cap of 9 makes buying more of that item do nothing.
        game.screen.inventory[0][1] = 9;
        game.tap(Game.FIRE);
        game.tap(Game.FIRE);
        assertEquals("a stack of 9 buys nothing", 9989, game.screen.gold);
        // With inventoryCount forced to 50, the row limit, the next good in the list cannot be
        // bought as a new row either.
        game.screen.inventoryCount = 50;
        game.tap(Game.DOWN);
        game.tap(Game.FIRE);
        game.tap(Game.FIRE);
        assertEquals("nor a new item in 50 rows", 9989, game.screen.gold);
        // Back to one potion, the 10-gold potion is refused with only 9 gold, and the list stays
        // open.
        game.screen.inventoryCount = 1;
        game.screen.inventory[0][1] = 1;
        game.tap(Game.UP);
        game.screen.gold = 9;
        game.tap(Game.FIRE);
        assertEquals("a price above the gold", 0x1090, game.state());
        // BACK leaves the buy list for the shop menu, whose second entry now opens the sell list
        // 0x1070.
        game.tap(Game.BACK);
        assertEquals(0x1060, game.state());
        game.tap(Game.DOWN);
        game.tap(Game.FIRE);
        assertEquals(0x1070, game.state());
        // Selling the only potion pays half its price, 9 + 5 = 14, and with nothing left the shop
        // falls back to its menu.
        game.tap(Game.FIRE);
        game.tap(Game.FIRE);
        assertEquals("half the price", 14, game.screen.gold);
        assertEquals("the last item sold", 0x1060, game.state());
        // The entry two DOWNs further leaves the shop for the field state 0x1000.
        game.tap(Game.DOWN);
        game.tap(Game.DOWN);
        game.tap(Game.FIRE);
        assertEquals(0x1000, game.state());
    }

    @Test
    public void theInnHealsForFiveGoldAndSavesOnlyOnYes() {
        deleteSave();
        Game game = Game.onField();
        game.warpToTown();
        // Standing at 40,96 makes FIRE reach the innkeeper, who heals 1 HP to maxHp at once and
        // takes 5 gold, 9999 to 9994.
        game.player().x = 40;
        game.player().y = 96;
        game.player().hp = 1;
        game.tap(Game.FIRE);
        assertEquals("A bed is 5 gold a night.", game.shown.lastElement());
        assertEquals(game.player().maxHp, game.player().hp);
        assertEquals(9994, game.screen.gold);
        // After a tick the save prompt shows; RIGHT and FIRE decline, and record 1 of the store
        // stays empty.
        game.tick(1);
        assertEquals(0x8000, game.state());
        game.tap(Game.RIGHT);
        game.tap(Game.FIRE);
        assertEquals(0x1000, game.state());
        assertNull(GameScreen.recordStore.readRecord(1));
        // Talking again and answering LEFT and FIRE writes record 1.
        game.tap(Game.FIRE);
        game.tick(1);
        game.tap(Game.LEFT);
        game.tap(Game.FIRE);
        assertNotNull(GameScreen.recordStore.readRecord(1));
        // With 4 gold the inn refuses, and the field state stays.
        game.screen.gold = 4;
        game.tap(Game.FIRE);
        assertEquals("no room under 5 gold", 0x1000, game.state());
    }

    @Test
    public void continueLoadsTheSaveInTown() {
        deleteSave();
        Game game = Game.onField();
        game.screen.gold = 4321;
        game.player().level = 3;
        game.player().weaponId = 3;
        game.screen.addInventoryItem((byte) 2, 5);
        // Flag 61 is cleared before saving; the loaded game below ends with nothing shown.
        game.engine.eventFlags[61] = 0;
        game.screen.saveGame();
        // A new Game at the title: RIGHT and FIRE pick Continue, and two ticks load the save into
        // town at 70,100 on stage 25.
        Game later = Game.atTitle();
        later.tap(Game.RIGHT);
        later.tap(Game.FIRE);
        later.tick(2);
        assertEquals(0x1000, later.state());
        assertEquals(25, later.engine.stage);
        assertEquals(70, later.player().x);
        assertEquals(100, later.player().y);
        assertEquals(4321, later.screen.gold);
        assertEquals(3, later.player().level);
        // Defense 21 matches base 15 plus the saved sword's 6.
        assertEquals(21, later.player().defense);
        assertEquals(5, later.screen.inventory[0][1]);
        assertEquals("the greeting was seen", 0, later.shown.size());
    }

    @Test
    public void saveAndLoadGiveBackEveryField() {
        deleteSave();
        Game game = Game.onField();
        Player2 player = game.player();
        // Each stat gets a distinct value, so a swapped or shifted field in the record fails the
        // array compare.
        int[] values = {3, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20};
        player.level = values[0];
        player.baseAttack = values[1];
        player.baseDefense = values[2];
        player.baseAgility = values[3];
        player.baseMagic = values[4];
        player.money = values[5];
        player.exp = values[6];
        player.hp = values[7];
        player.mp = values[8];
        player.baseMaxHp = values[9];
        player.baseMaxMp = values[10];
        player.weaponId = 3;
        player.armorId = 4;
        player.ringId = 8;
        player.helmetId = 6;
        player.bootsId = 7;
        player.shieldId = 5;
        game.screen.gold = 777;
        game.screen.addInventoryItem((byte) 1, 2);
        game.screen.addInventoryItem((byte) 2, 3);
        game.engine.eventFlags[60] = 2;
        game.engine.eventFlags[99] = 0;
        game.screen.saveGame();
        // The record is 98 bytes plus 8 per inventory row; two rows give 114.
        assertEquals(98 + 8 * 2, GameScreen.recordStore.readRecord(1).length);
        // A second Game reads the record the first one wrote.
        Game later = Game.onField();
        later.screen.loadGame();
        Player2 loaded = later.player();
        int[] back = {loaded.level, loaded.baseAttack, loaded.baseDefense, loaded.baseAgility, loaded.baseMagic,
            loaded.money, loaded.exp, loaded.hp, loaded.mp, loaded.baseMaxHp, loaded.baseMaxMp};
        assertTrue(java.util.Arrays.equals(values, back));
        assertEquals(3, loaded.weaponId);
        assertEquals(4, loaded.armorId);
        assertEquals(8, loaded.ringId);
        assertEquals(6, loaded.helmetId);
        assertEquals(7, loaded.bootsId);
        assertEquals(5, loaded.shieldId);
        assertEquals(777, later.screen.gold);
        assertEquals(2, later.screen.inventoryCount);
        assertEquals(3, later.screen.inventory[1][1]);
        assertEquals(2, later.engine.eventFlags[60]);
        assertEquals(0, later.engine.eventFlags[99]);
    }

    @Test
    public void stacksCapAtNineAndRowsAtFifty() {
        Game game = Game.onField();
        // 5 + 5 of item 1 stays in one row, held at 9.
        game.screen.addInventoryItem((byte) 1, 5);
        game.screen.addInventoryItem((byte) 1, 5);
        assertEquals(9, game.screen.inventory[0][1]);
        // A count of 0 adds no row.
        game.screen.addInventoryItem((byte) 2, 0);
        assertEquals(1, game.screen.inventoryCount);
        // Sixty more distinct ids stop at 50 rows, the first row included.
        for (int id = 0; id < 60; id++) {
            game.screen.addInventoryItem((byte) (10 + id), 1);
        }
        assertEquals(50, game.screen.inventoryCount);
    }

    @Test
    public void equipmentBonusesAddToTheBaseValues() {
        Game game = Game.onField();
        Player2 player = game.player();
        player.weaponId = 3;
        player.armorId = 4;
        player.shieldId = 5;
        player.helmetId = 6;
        player.bootsId = 7;
        player.ringId = 8;
        player.mp = 999;
        // recalcStats rebuilds each stat as its base plus the bonuses of the worn pieces, e.g.
        // maxHp 60 + 20 + 10, and holds mp to the new maxMp, 999 down to 30.
        game.screen.recalcStats();
        assertEquals(15 + 6, player.defense);
        assertEquals(5 + 4, player.attack);
        assertEquals(60 + 20 + 10, player.maxHp);
        assertEquals(20 + 10, player.maxMp);
        assertEquals(10 + 5, player.agility);
        assertEquals(10, player.magic);
        assertEquals("mp is held to the maximum", 30, player.mp);
        // describe labels a piece with its bonus, and item 0 gives "None".
        assertEquals("Sword +6", game.engine.items[3].describe(1));
        assertEquals("Ring +10", game.engine.items[8].describe(6));
        assertEquals("None", game.engine.items[0].describe(2));
    }

    @Test
    public void goldStopsAt9999AfterASale() {
        Game game = Game.onField();
        game.warpToTown();
        // A ring (id 8) is added to sell; at 9990 gold its sale would pass 9999, so gold stops
        // there.
        game.screen.addInventoryItem((byte) 8, 1);
        game.player().x = 168;
        game.player().y = 104;
        game.tap(Game.FIRE);
        // Gold is set after FIRE opens the shop; DOWN and FIRE open the sell list, and two FIRE
        // taps sell the ring.
        game.screen.gold = 9990;
        game.tap(Game.DOWN);
        game.tap(Game.FIRE);
        game.tap(Game.FIRE);
        game.tap(Game.FIRE);
        assertEquals(9999, game.screen.gold);
    }

    @Test
    public void listsScrollWithTheCursorAndStopAtBothEnds() {
        Game game = Game.onField();
        // Six distinct items give six rows.
        for (int id = 1; id <= 6; id++) {
            game.screen.addInventoryItem((byte) id, 1);
        }
        choose(game, 1, 1);
        game.paint();
        // Eight DOWNs stop at the last row, cursor 5, without wrapping; with three rows visible,
        // the offset is 5 - 3 + 1 = 3.
        for (int idx = 0; idx < 8; idx++) {
            game.tap(Game.DOWN);
        }
        assertEquals(5, game.screen.cursor);
        assertEquals("three rows show", 3, game.screen.scrollOffset);
        // Eight UPs stop at row 0 and scroll back to offset 0.
        for (int idx = 0; idx < 8; idx++) {
            game.tap(Game.UP);
        }
        assertEquals(0, game.screen.cursor);
        assertEquals(0, game.screen.scrollOffset);
    }
}
