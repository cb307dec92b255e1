/**
 * An enemy type of the current map. moneyGain is paid into player.money and expGain into gold.
 * dropItems[d] is the chance in percent that item dropIds[d] drops.
 */
public class Actor {
    public short typeId;
    public int maxHp;
    public int damage;
    public int evasion;
    public int moneyGain;
    public int expGain;
    public int[] dropItems;
    public int[] dropIds;
}
