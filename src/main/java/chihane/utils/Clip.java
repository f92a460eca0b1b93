/*
 * Reads and writes the system clipboard through ClipboardManager. Copying puts a single plain-text
 * item on it, and the paste methods read back the first item or the text of every item.
 */
package chihane.utils;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("ALL")
public class Clip {

	public static void copy(Context context, CharSequence text) {
		// Falls back to the fixed label "label".
		copy(context, "label", text);
	}

	public static void copy(Context context, CharSequence label, CharSequence text) {
		manager(context).setPrimaryClip(ClipData.newPlainText(label, text));
	}

	public static CharSequence pasteLatest(Context context) {
		ClipData clipData = manager(context).getPrimaryClip();
		// Returns null when there is no clip or it holds no items.
		if (clipData != null && clipData.getItemCount() > 0) {
			ClipData.Item item = clipData.getItemAt(0);
			if (item != null)
				return item.getText();
		}
		return null;
	}

	public static List<CharSequence> paste(Context context) {
		ClipData clipData = manager(context).getPrimaryClip();
		// Never returns null. With no clip, the list is empty.
		List<CharSequence> clipItemsText = new ArrayList<CharSequence>();
		if (clipData == null)
			return clipItemsText;
		for (int i = 0; i < clipData.getItemCount(); i++) {
			ClipData.Item item = clipData.getItemAt(i);
			// `getText()` is null for non-text items, so the list can contain null entries.
			if (item != null)
				clipItemsText.add(item.getText());
		}
		return clipItemsText;
	}

	private static ClipboardManager manager(Context context) {
		return (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
	}
}
