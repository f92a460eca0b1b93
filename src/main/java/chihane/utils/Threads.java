package chihane.utils;

@SuppressWarnings("ALL")
public class Threads {
	public static void sleep(long millis) {
		// Interruption is swallowed without restoring the interrupt flag, so callers cannot tell
		// the sleep was cut short.
		try {
			Thread.sleep(millis);
		} catch (InterruptedException ignored) {
		}
	}
}
