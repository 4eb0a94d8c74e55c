package javax.realtime;

/**
 * Stand-in for JamaicaVM's javax.realtime.RealtimeThread: a plain thread that knows the memory area
 * it has entered.
 */
public class RealtimeThread extends Thread
{
	public static MemoryArea getCurrentMemoryArea()
	{
		return MemoryArea.current.get();
	}
}
