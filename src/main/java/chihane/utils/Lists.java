/*
 * Treats a null list the same as an empty one.
 */
package chihane.utils;

import java.util.List;

@SuppressWarnings("ALL")
public class Lists {
	public static boolean isEmpty(List list) {
		return list == null || list.isEmpty();
	}
}
