package javax.realtime;

import java.io.DataInputStream;
import java.io.IOException;
import java.lang.management.ManagementFactory;

import com.sun.management.ThreadMXBean;

/**
 * Stand-in for the RTSJ memory area of JamaicaVM (javax.realtime.MemoryArea): enter runs the logic
 * with this area as the thread's current area, and memoryConsumed is what the thread allocated
 * since it entered (the JDK's per-thread allocation counter). JamaicaVM has the application's classes
 * in its image; here the classes the logic names are loaded before it runs, so that their loading
 * is not counted.
 */
public abstract class MemoryArea
{
	static final ThreadLocal<MemoryArea> current = new ThreadLocal<MemoryArea>();
	private static final ThreadMXBean threads = (ThreadMXBean) ManagementFactory.getThreadMXBean();
	private long start;

	public void enter(Runnable logic)
	{
		load(logic.getClass());
		MemoryArea outer = current.get();
		current.set(this);
		start = threads.getCurrentThreadAllocatedBytes();
		try
		{
			logic.run();
		}
		finally
		{
			current.set(outer);
		}
	}

	/** Loads the classes in the constant pool of c's class file. */
	private static void load(Class<?> c)
	{
		try (DataInputStream in = new DataInputStream(
				c.getResourceAsStream(c.getName().substring(c.getName().lastIndexOf('.') + 1) + ".class")))
		{
			in.skipBytes(8);
			int n = in.readUnsignedShort();
			String[] utf8 = new String[n];
			int[] classes = new int[n];
			for (int i = 1; i < n; i++)
			{
				int tag = in.readUnsignedByte();
				if (tag == 1)
					utf8[i] = in.readUTF();
				else if (tag == 7)
					classes[i] = in.readUnsignedShort();
				else if (tag == 5 || tag == 6)
				{
					in.skipBytes(8);
					i++;
				}
				else
					in.skipBytes(tag == 15 ? 3 : tag == 8 || tag == 16 || tag == 19 || tag == 20 ? 2 : 4);
			}
			for (int name : classes)
				if (name > 0 && utf8[name].charAt(0) != '[')
					Class.forName(utf8[name].replace('/', '.'), false, c.getClassLoader());
		}
		catch (IOException | ClassNotFoundException e)
		{
			// what is not loaded here is loaded (and counted) when the logic needs it
		}
	}

	public long memoryConsumed()
	{
		return threads.getCurrentThreadAllocatedBytes() - start;
	}
}
