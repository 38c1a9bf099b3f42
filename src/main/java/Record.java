/**
 * Data holder whose constructor sets only code, narrowing the int to a byte.
 */
public class Record {

    public byte code;
    
    public byte level;
    public byte kind;
    public int amount;
    public String label;

	public Record(int code) {
		this.code = (byte) code;
	}
}
