package chihane.utils;

@SuppressWarnings("ALL")
public class Arrs {
	public static boolean isEmpty(Object[] array) {
		return array == null || array.length == 0;
	}

	public static boolean notEmpty(Object[] array) {
		return array != null && array.length > 0;
	}

	/**
	 * @return 当 array 为 null 或长度不大于 0 时返回 null
	 */
	public static <I> I lastItem(I[] array) {
		// Gives null both for an empty array and for an array whose last element is null.
		return isEmpty(array) ? null : array[array.length - 1];
	}
}
