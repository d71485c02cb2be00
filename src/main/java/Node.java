/**
 * Plain data: kind, size, flags, a value and a link to another Node.
 */
final class Node
{
	byte kind;
	byte size;
	Object value;
	byte flags;
	boolean enabled;
	Node next;
}
