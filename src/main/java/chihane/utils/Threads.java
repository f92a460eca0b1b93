package chihane.utils;

@SuppressWarnings("ALL")
public class Threads {
	public static void sleep(long millis) {
		// An interruption ends the sleep early and restores the interrupt flag, so callers can
		// still tell and stop.
		try {
			Thread.sleep(millis);
		} catch (InterruptedException ignored) {
			Thread.currentThread().interrupt();
		}
	}
}
