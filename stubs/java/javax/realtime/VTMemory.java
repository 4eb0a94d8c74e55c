package javax.realtime;

/**
 * Stand-in for JamaicaVM's javax.realtime.VTMemory: a scoped memory area of the given size (the size
 * is not enforced).
 */
public class VTMemory extends MemoryArea
{
	public VTMemory(long size)
	{
	}
}
