/*
 * Shows the text as a short-duration toast on the given context.
 */
package chihane.utils;

import android.content.Context;
import android.widget.Toast;

@SuppressWarnings("ALL")
public class T {
	public static void showShort(Context context, CharSequence text) {
		Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
	}
}
