/**
 * Mutable holder of public fields with no behaviour; callers read and write them directly.
 */
public class RecordData {
	public int amount ;
	public String name;
	public String desc;
    public int mpCost;
	public int level;
	public byte shape;
	public byte newFlag;
}
