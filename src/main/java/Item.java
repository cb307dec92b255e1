/**
 * An item; its id is its row in GameEngine.items. kind 0 is a consumable, 1 to 6 the equipment
 * slot: 1 weapon, 2 armor, 3 shield, 4 helmet, 5 boots, 6 ring.
 */
public class Item {
    public byte id;
    public byte kind;
    public String name;
    public String desc;
    public int price;
    public int hpGain;
    public int mpGain;
    public int hpBonus;
    public int mpBonus;
    public int defenseBonus;
    public int attackBonus;
    public int agilityBonus;

    /**
     * The name, then the bonus to the stat the slot raises: weapon the damage (defenseBonus),
     * armor the guard (attackBonus), shield and helmet maxHp, boots agility, ring maxMp.
     * Item 0, the empty slot, gives its name alone.
     */
    public String describe(int slot) {
        if (id == 0) {
            return name;
        }
        int[] bonus = {0, defenseBonus, attackBonus, hpBonus, hpBonus, agilityBonus, mpBonus};
        return name + " +" + bonus[slot];
    }
}
