/*
 * Runs battles through the Game helper. Each test either walks on the field until an encounter
 * starts, or calls Game.inBattle with a roll list that picks the enemies. It then scripts the
 * engine's nextInt() with roll and drives the fight with tap, hold and tick. Assertions read the
 * battle sprites (sprite 1 is the hero, sprite 2 onward the enemies, bossIndex the spark slot),
 * GameScreen.state, the box texts the watcher thread stores in shown, and painted pixels. roll
 * repeats its list in a cycle, so one value such as 40 or 99 fixes every later roll and makes
 * hits, misses and enemy moves repeatable.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Battles. Rolls of 40 make enemies attack and hit (random(4) is 0); an enemy within 80 px of
 * the hero goes for him, one further away may wander.
 */
public class BattleTest {
    /**
     * The first test expects these rolls to spawn two enemies, of types 10 and 11; ONE_ENEMY
     * leaves a single enemy in sprite slot 2, 100 px from the hero.
     */
    static final int[] TWO_ENEMIES = {1, 0, 1, 99};
    static final int[] ONE_ENEMY = {0, 0, 99};

    @Test
    public void walkingOnThePlainMeetsEnemiesBehindTheCurtain() {
        Game game = Game.onField();
        game.roll(TWO_ENEMIES);
        // A timer of 2 lets two ticks of walking right reach the encounter; the state is then
        // 0x10C0, and within 20 more ticks it must reach 0x2100.
        game.screen.encounterTimer = 2;
        game.hold(Game.RIGHT, 2);
        assertEquals(0x10C0, game.state());
        assertTrue(game.tickUntil(() -> game.state() == 0x2100, 20));
        // lit counts the non-black pixels of painted rows 90 to 109; more than 20 means the
        // encounter text is drawn there.
        assertTrue("Engage enemy", game.lit(90, 110) > 20);
        game.tick(1);
        assertEquals(0x2000, game.state());
        assertTrue("the pan", game.screen.shaking);
        // track is a private engine field read by reflection; the field starts on track 2, so 3
        // shows the battle music took over.
        assertEquals(3, Game.get(game.engine, "track"));
        assertEquals(2, game.screen.spawnCount);
        Sprite bf = game.engine.sprites[2];
        Sprite mb = game.engine.sprites[3];
        assertEquals(10, bf.type);
        assertEquals(11, mb.type);
        // The enemies stand 40 px apart from x 130, and each takes its sprite slot as headNo, with
        // its type's image name stored at that slot.
        assertEquals(130, bf.x);
        assertEquals(170, mb.x);
        assertEquals(2, bf.headNo);
        assertEquals(3, mb.headNo);
        assertEquals("bf", game.engine.imageNames[2]);
        assertEquals("mb", game.engine.imageNames[3]);
        // Focus starts on the first enemy slot.
        assertEquals(2, game.screen.focusIndex);
        assertTrue(game.tickUntil(() -> !game.screen.shaking, 20));
    }

    @Test
    public void fireRunsInStrikesTheNearestAndWalksBack() {
        Game game = Game.inBattle(ONE_ENEMY);
        Sprite hero = game.engine.sprites[1];
        Sprite enemy = game.engine.sprites[2];
        game.tap(Game.FIRE);
        assertTrue(game.tickUntil(() -> hero.forward == 13, 3));
        assertTrue(game.tickUntil(() -> enemy.health < 40, 20));
        // The enemy starts at 40 health; with every roll 99, random(5) is 99 % 5 = 4, so the hit
        // deals 15 + 4 = 19 and leaves 21.
        assertEquals("defense 15 + random(5)", 40 - 19, enemy.health);
        int[] one = new int[1];
        // Takes the pixel at (10, 5) of numberImage as part of the digit 1; the painted screen
        // must show it at column 146, row 90, above the enemy.
        game.screen.numberImage.getRGB(one, 0, 1, 7 + 3, 5, 1, 1);
        assertEquals("the 1 of 19 rises from above the bf", one[0] & 0xFFFFFF, game.paint()[90 * 176 + 146]);
        // The hit pushes the enemy 12 px, from 130 to 142.
        assertEquals("knocked back", 142, enemy.x);
        assertEquals(26, enemy.forward);
        assertEquals(17, game.engine.sprites[game.screen.bossIndex].forward);
        assertTrue(game.tickUntil(() -> hero.moveState == 0, 30));
        // Once the run ends, the hero stands back at his starting x, 30.
        assertEquals(30, hero.x);
    }

    @Test
    public void jumpChargedDashAndDashAttack() {
        Game game = Game.inBattle(ONE_ENEMY);
        Sprite hero = game.engine.sprites[1];
        Player2 player = game.player();
        // Health of 1000 keeps the attacks below from killing the enemy, which would end the
        // battle midway.
        game.engine.sprites[2].health = 1000;
        game.tap(Game.UP);
        assertTrue("jump attack, up released before the run's first tick", game.tickUntil(() -> hero.forward == 21, 10));
        assertTrue(game.tickUntil(() -> hero.moveState == 0, 40));
        int hp = player.hp;
        game.tap('3');
        // The charged attack takes 3 HP as it starts; at exactly 3 HP it is refused and HP stays
        // 3, so it needs more than 3.
        assertEquals("charged attack costs 3 HP", hp - 3, player.hp);
        assertTrue(game.tickUntil(() -> hero.forward == 23, 20));
        assertTrue(game.tickUntil(() -> hero.moveState == 0, 40));
        player.hp = 3;
        game.tap('3');
        assertEquals("not at 3 HP", 3, player.hp);
        assertTrue(game.tickUntil(() -> hero.moveState == 0, 40));
        game.tick(6);
        game.tap(Game.LEFT);
        // A tap followed at once by a second press of the same direction counts as a double press
        // and sets action 11, the dash.
        game.screen.keyPressed(Game.LEFT);
        assertEquals("twice is a dash", 11, game.engine.action);
        int x = hero.x;
        game.tick(1);
        assertEquals(14, hero.forward);
        // One dash tick moves the hero 12 px left, twice the 6 px of a field walking step.
        assertEquals(x - 12, hero.x);
        game.screen.keyReleased(Game.LEFT);
        game.tick(6);
        game.tap(Game.RIGHT);
        game.tap(Game.FIRE);
        // A direction tapped just before fire sets attackType 1, which plays the dash attack,
        // animation 19.
        assertEquals("direction then fire", 1, hero.attackType);
        assertTrue(game.tickUntil(() -> hero.forward == 19, 25));
    }

    @Test
    public void enemiesApproachAttackAndTheHeroRecoils() {
        Game game = Game.inBattle(ONE_ENEMY);
        Sprite enemy = game.engine.sprites[2];
        Sprite hero = game.engine.sprites[1];
        // At x 70 the hero is 60 px from the enemy at 130, within the 80 px at which an enemy goes
        // for him.
        hero.x = 70;
        int[] full = game.paint();
        // Every roll 40 makes the enemy attack and hit.
        game.roll(new int[] {40});
        assertTrue(game.tickUntil(() -> enemy.forward == 14, 5));
        assertTrue(game.tickUntil(() -> enemy.forward == 18, 20));
        assertTrue(game.tickUntil(() -> game.player().hp < 60, 10));
        // Enemy damage 14 less the hero's guard 5 is 9, so HP drops from 60 to 51.
        assertEquals("damage 14 less guard 5", 51, game.player().hp);
        assertNotEquals(0, full[61 * 176 + 68]);
        // 9 HP of 60 on the 45 px bar is 9 * 45 / 60 = 6 px, which blanks the pixel at column 68,
        // row 61 that was lit before.
        assertEquals("the HP bar lost 9 * 45 / 60 px", 0, game.paint()[61 * 176 + 68]);
        assertEquals(25, hero.forward);
        // The blow knocks the hero back 12 px, from 70 to 58.
        assertEquals(58, hero.x);
    }

    @Test
    public void anEnemyFarFromTheHeroWanders() {
        Game game = Game.inBattle(ONE_ENEMY);
        Sprite enemy = game.engine.sprites[2];
        // The hero at 30 is 100 px away, beyond 80, so the enemy wanders instead of attacking.
        game.roll(new int[] {40});
        game.tick(1);
        assertEquals(3, enemy.moveState);
        // random(50) is 40 % 50 = 40, plus 30 gives 70 px, so the target is 130 + 70 = 200.
        assertEquals("random(50) + 30 px toward higher x", 200, enemy.targetX);
        assertTrue(game.tickUntil(() -> enemy.moveState == 0, 10));
        assertEquals(200, enemy.x);
    }

    @Test
    public void aSkillCostsItsMpAndHitsTheTarget() {
        Game game = Game.inBattle(ONE_ENEMY);
        Sprite enemy = game.engine.sprites[2];
        game.tap('1');
        // Skill 1 takes its 4 MP as the cast starts, from 20 to 16.
        assertEquals(20 - 4, game.player().mp);
        assertTrue(game.screen.casting);
        assertTrue(game.tickUntil(() -> !game.screen.casting, 30));
        // Damage is the skill amount 20 plus magic 10, 30 in all, which leaves 10 of 40.
        assertEquals("amount 20 + magic 10", 40 - 30, enemy.health);
        // One tick of walking left moves the hero from 30 to 26, which shows the cast no longer
        // holds input.
        game.hold(Game.LEFT, 1);
        assertEquals("input is back", 26, game.engine.sprites[1].x);
    }

    @Test
    public void eachSkillShapeLandsAndDamages() {
        // Per-hit damage for skills 1 to 3; index 0 goes unused, as the loop starts at 1, and the
        // modulo check allows a skill to land several equal hits.
        int[] damage = {30, 26, 24, 22};
        for (int skill = 1; skill < 4; skill++) {
            Game game = Game.inBattle(ONE_ENEMY);
            game.engine.skillIndex = skill;
            // skillIndex alone isn't enough: loadSkill must reload the skill data before the cast.
            game.screen.loadSkill();
            game.player().mp = 20;
            Sprite enemy = game.engine.sprites[2];
            enemy.health = 100;
            game.tap('1');
            assertTrue(game.tickUntil(() -> !game.screen.casting, 60));
            assertTrue("skill " + skill, enemy.health < 100);
            assertEquals("skill " + skill, 0, (100 - enemy.health) % damage[skill]);
        }
    }

    @Test
    public void victoryPaysAndDropsThenTheFieldReturns() {
        Game game = Game.inBattle(ONE_ENEMY);
        Sprite enemy = game.engine.sprites[2];
        enemy.health = 1;
        // 9990 gold plus the 20 won would be 10010, so the cap of 9999 applies.
        game.screen.gold = 9990;
        game.tap(Game.FIRE);
        assertTrue(game.tickUntil(() -> enemy.forward == 28, 20));
        // Roll 0 passes every drop chance, so the potion drops.
        game.roll(new int[] {0});
        assertTrue(game.tickUntil(() -> enemy.forward == 0, 10));
        assertEquals(0x1100, game.state());
        assertEquals("Victory!", game.shown.elementAt(0));
        assertEquals("EXP +12,Gold 20", game.shown.elementAt(1));
        assertEquals("Found: Potion 1", game.shown.elementAt(2));
        assertEquals("gold stops at 9999", 9999, game.screen.gold);
        // player.money rises by the EXP gain of 12, while gold is kept separately on the screen.
        assertEquals(12, game.player().money);
        assertEquals(1, game.screen.inventory[0][0]);
        game.tick(1);
        // The watcher closed the victory boxes, so one more tick returns to the field state
        // 0x1000.
        assertEquals(0x1000, game.state());
    }

    @Test
    public void defeatWakesTheHeroInTownHealed() {
        Game game = Game.inBattle(ONE_ENEMY);
        game.engine.sprites[1].x = 70;
        game.roll(new int[] {40});
        // 9 HP against 9 damage (14 less guard 5) ends at 0, which is defeat.
        game.player().hp = 9;
        game.player().mp = 0;
        assertTrue("9 HP less 9 is defeat", game.tickUntil(() -> game.state() == 0x1100, 40));
        assertEquals("You were beaten. You wake up in town.", game.shown.lastElement());
        game.tick(2);
        // Two ticks after the last box, the hero stands in the town, stage 25, at (70, 100), with
        // HP and MP full.
        assertEquals(25, game.engine.stage);
        assertEquals(70, game.player().x);
        assertEquals(100, game.player().y);
        assertEquals(game.player().maxHp, game.player().hp);
        assertEquals(game.player().maxMp, game.player().mp);
    }

    @Test
    public void holdingTowardAnEdgeLeavesOnlyARandomBattle() {
        Game game = Game.inBattle(ONE_ENEMY);
        // Holding left for 35 ticks takes the hero past the left edge; with canRetreat set this
        // leaves the battle for the field.
        game.hold(Game.LEFT, 35);
        assertEquals(0x1000, game.state());
        Game scripted = Game.inBattle(ONE_ENEMY);
        // Without canRetreat the same walk keeps the battle going, state 0x2000.
        scripted.screen.canRetreat = false;
        scripted.hold(Game.LEFT, 35);
        assertEquals(0x2000, scripted.state());
    }

    @Test
    public void theBossFightEndsTheGame() {
        Game game = Game.onField();
        game.roll(new int[] {99});
        // From x 280, two ticks to the right reach the east edge of stage 2, and the next tick
        // loads stage 10.
        game.player().x = 280;
        game.hold(Game.RIGHT, 2);
        game.tick(1);
        assertEquals(10, game.engine.stage);
        // Placing the hero at (80, 80) on stage 10 leads, within 40 ticks, to the boss line and a
        // one-enemy battle of type 15.
        game.player().x = 80;
        game.player().y = 80;
        assertTrue(game.tickUntil(() -> game.state() == 0x2000 && !game.screen.shaking, 40));
        assertEquals("So you came at last. Fall like the others!", game.shown.lastElement());
        assertTrue(game.screen.bossMode);
        assertEquals(1, game.screen.spawnCount);
        assertEquals(15, game.engine.sprites[2].type);
        game.engine.sprites[2].health = 1;
        game.tap(Game.FIRE);
        assertTrue(game.tickUntil(() -> game.state() == 0x1000, 80));
        game.tick(2);
        // Two ticks after the field returns, state 0x6000 in mode 2 runs the ending, which must
        // reach state 0x3000 within 600 ticks.
        assertEquals("the ending credits", 0x6000, game.state());
        assertEquals(2, game.screen.mode);
        assertTrue(game.tickUntil(() -> game.state() == 0x3000, 600));
    }

    @Test
    public void hitAndMissRolls() {
        Game game = Game.inBattle(ONE_ENEMY);
        Sprite enemy = game.engine.sprites[2];
        // Every roll 19: random(110) is 19, not above the enemy's evasion 20, so the fire misses
        // and health stays 40.
        game.roll(new int[] {19});
        game.tap(Game.FIRE);
        assertTrue(game.tickUntil(() -> enemy.recoilTicks > 0, 20));
        assertEquals("random(110) = 19 is not above evasion 20", 40, enemy.health);
        // A miss leaves -1 in effectTable[0][0]; a hit the guard absorbs leaves -6 there in the
        // next test.
        assertEquals(-1, game.screen.effectTable[0][0]);
        assertEquals("a miss knocks back too", 142, enemy.x);
        Game other = Game.inBattle(ONE_ENEMY);
        other.engine.sprites[1].x = 70;
        // Rolls alternate 0 and 8: 0 starts the enemy attack, then random(134) = 8 falls below
        // hero agility 10, so the hero dodges and keeps 60 HP.
        other.roll(new int[] {0, 8});
        assertTrue(other.tickUntil(() -> other.engine.sprites[1].recoilTicks > 0, 40));
        assertEquals("random(134) = 8 is below agility 10", 60, other.player().hp);
        assertEquals(-1, other.screen.effectTable[0][0]);
    }

    @Test
    public void aHitBelowTheGuardCostsNothingAndIsNotLifted() {
        Game game = Game.inBattle(ONE_ENEMY);
        // Fills column 3 of all ten rows with 25, so a 0 there afterwards shows which row the hit
        // changed.
        for (int row = 0; row < 10; row++) {
            game.screen.effectTable[row][3] = 25;
        }
        // Guard 20 exceeds enemy damage 14, so the hit costs no HP and effectTable[0][0] holds 14
        // - 20 = -6.
        game.player().attack = 20;
        Sprite hero = game.engine.sprites[1];
        hero.x = 70;
        game.roll(new int[] {40});
        assertTrue(game.tickUntil(() -> hero.recoilTicks > 0, 40));
        assertEquals("damage 14 against guard 20 costs nothing", 60, game.player().hp);
        assertEquals(-6, game.screen.effectTable[0][0]);
        assertEquals("the hero's row is not lifted", 0, game.screen.effectTable[0][3]);
    }

    @Test
    public void anEnemyStrikingDuringTheJumpAttackStaysPut() {
        Game game = Game.inBattle(ONE_ENEMY);
        Sprite enemy = game.engine.sprites[2];
        // Hero in animation 21, the jump attack; the enemy is set mid-strike in animation 18,
        // phase 1, reach 20, aiming at x 30.
        game.engine.setSpriteAnim(1, 21);
        enemy.movePhase = 1;
        enemy.reach = 20;
        enemy.targetX = 30;
        game.engine.setSpriteAnim(2, 18);
        // One move step in this state must leave the enemy at its x of 130.
        game.screen.updateMove(2);
        assertEquals(130, enemy.x);
    }

    @Test
    public void theLevelLoopSpendsMoneyLevelByLevel() {
        Game game = Game.inBattle(ONE_ENEMY);
        game.engine.sprites[2].health = 1;
        // 88 money plus the 12 EXP won makes 100, which pays for levels costing 16, 28 and 41, 85
        // in all, and reaches level 4 with exp 85.
        game.player().money = 88;
        game.roll(new int[] {99, 99, 99});
        game.tap(Game.FIRE);
        assertTrue(game.tickUntil(() -> game.state() == 0x1100, 60));
        assertEquals("money 100 buys levels at 16, 28 and 41", 4, game.player().level);
        assertEquals(85, game.player().exp);
        // Boxes 0 and 1 are the victory lines, so boxes 2 to 4 announce levels 2, 3 and 4.
        assertTrue(((String) game.shown.elementAt(2)).startsWith("Level up! Lv 2"));
        assertTrue(((String) game.shown.elementAt(4)).startsWith("Level up! Lv 4"));
    }

    @Test
    public void dropsFollowTheirChanceAndStack() {
        Game game = Game.inBattle(new int[] {1, 0, 0, 99});
        // Roll 29 is below the 30% chance, so the drop happens; roll -30 fails it.
        game.roll(new int[] {29});
        assertTrue("a 30% chance", game.engine.isDropItem(30));
        game.roll(new int[] {-30});
        assertFalse(game.engine.isDropItem(30));
        game.player().exp = 1000;
        for (int sp = 2; sp < 4; sp++) {
            // Both enemies are put in animation 27 with one recoil tick left, so a single tick
            // finishes them together.
            game.engine.setSpriteAnim(sp, 27);
            game.engine.sprites[sp].recoilTicks = 1;
        }
        game.roll(new int[] {0});
        game.tick(1);
        assertEquals(0x1100, game.state());
        assertEquals("two bf drop a potion each", "Found: Potion 2", game.shown.lastElement());
        assertEquals(2, game.screen.inventory[0][1]);
        // These rolls spawn one enemy whose type drops two different items, filling two inventory
        // entries.
        Game sb = Game.inBattle(new int[] {0, 2, 99});
        sb.player().exp = 1000;
        sb.engine.setSpriteAnim(2, 27);
        sb.engine.sprites[2].recoilTicks = 1;
        sb.roll(new int[] {0});
        sb.tick(1);
        assertEquals("one enemy drops both its items", 2, sb.screen.inventoryCount);
    }

    @Test
    public void aRepeatedEnemyTypeSharesItsFirstSlot() {
        // Three enemies; sprite 4 repeats type 10 and shares sprite 2's headNo, so the spark slot
        // moves up to 4.
        Game game = Game.inBattle(new int[] {2, 0, 1, 0, 99});
        assertEquals(3, game.screen.spawnCount);
        assertEquals(10, game.engine.sprites[4].type);
        assertEquals(game.engine.sprites[2].headNo, game.engine.sprites[4].headNo);
        assertEquals(3, game.engine.sprites[3].headNo);
        assertEquals("spark slot", 4, game.engine.sprites[game.screen.bossIndex].headNo);
    }

    @Test
    public void aSkillNeedsItsMpExceptForTheBossModeCast() {
        Game game = Game.inBattle(ONE_ENEMY);
        // 3 MP is below skill 1's cost of 4, so the tap starts no cast and spends nothing.
        game.player().mp = 3;
        game.tap('1');
        assertFalse(game.screen.casting);
        assertEquals(3, game.player().mp);
        // In boss mode a hero brought down at 1 HP casts skill 3 without spending MP; the cast
        // sets spriteCount to 10.
        game.screen.bossMode = true;
        game.engine.sprites[1].x = 70;
        game.roll(new int[] {40});
        game.player().hp = 1;
        assertTrue("brought down, the hero casts skill 3", game.tickUntil(() -> game.screen.casting, 40));
        assertEquals(3, game.engine.skillIndex);
        assertEquals(10, game.screen.spriteCount);
        assertEquals(3, game.player().mp);
    }
}
