/**
 * Holds a code, an enabled flag, a count and a limit, all set directly.
 */
public class Record
{
	byte code;
	boolean enabled;
	short count;
	short limit;
	
	Record(byte code)
	{
		this.code = code;
	}
	
	public Record()
	{
	}
}
