/*
 * Shows the text as a long-duration toast on the given context.
 */
package mlxy.utils;

import android.content.Context;
import android.widget.Toast;

public class T {
    public static void showLong(Context context, CharSequence text) {
        Toast.makeText(context, text, Toast.LENGTH_LONG).show();
    }
}
