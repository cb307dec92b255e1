/**
 * Plain holder; every field starts at the Java default, zero or null.
 */
public class RecordData {
	public int amount ;
	public String forName ;
	public String intName;
    public int mpCost;
	public int timeout;
	public byte doFlag;
	public byte newFlag;
}
