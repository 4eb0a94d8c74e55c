package zenvalio;

import java.lang.reflect.Method;

/**
 * Runs one counting method, so that a run that does not end can be stopped by the {@link TestingUnit}.
 */
public class MethodInvocationThread extends Thread {

	private Method method;
	private Object instance;
	private Object[] args;

	/** The method's result; -1 until the method has returned. */
	public volatile int returnVal = -1;

	public MethodInvocationThread(Method method, Object instance, Object[] args) {
		this.method = method;
		this.instance = instance;
		this.args = args;
		setDaemon(true);
	}

	public void run() {
		try {
			returnVal = (Integer) method.invoke(instance, args);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
