/**
 * The field hero (sprite 0). Totals (attack, defense, agility, magic, maxHp, maxMp) are rebuilt
 * from the base values and the equipped items by GameScreen.recalcStats. defense is the damage the
 * hero deals and attack what lowers the damage he takes. The six ids are equipped item ids, 0 for
 * none.
 */
public class Player2 extends Sprite {
    public int level;
    public int hp;
    public int mp;
    public int maxHp;
    public int maxMp;
    public int baseMaxHp;
    public int baseMaxMp;
    public int attack;
    public int defense;
    public int agility;
    public int magic;
    public int baseAttack;
    public int baseDefense;
    public int baseAgility;
    public int baseMagic;
    public int money;
    public int exp;
    public byte weaponId;
    public byte armorId;
    public byte shieldId;
    public byte helmetId;
    public byte bootsId;
    public byte ringId;

    public Player2(short type) {
        super(type);
    }
}
