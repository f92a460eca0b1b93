/*
 * Runs under Robolectric with the real application context and checks small helpers one test each.
 * Clip and Prefs are checked by round trips. Network is checked with no active network.
 * Arrs.lastItem is checked on a full, an empty and a null array.
 */
package chihane.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void clipCopiesAndPastes() {
        // The clipboard starts empty for each test, and paste then gives an empty list, not null.
        assertEquals(Arrays.asList(), Clip.paste(context));
        Clip.copy(context, "订单 42");
        assertEquals("订单 42", Clip.pasteLatest(context).toString());
        assertEquals("订单 42", Clip.paste(context).get(0).toString());
    }

    @Test
    public void prefsRoundTripAndRefuseOtherTypes() {
        Prefs.put(context, "count", 3);
        assertEquals(Integer.valueOf(3), Prefs.get(context, "count", 0));
        Prefs.remove(context, "count");
        assertFalse(Prefs.hasKey(context, "count"));
        // Date is not a type Prefs accepts, so put must throw IllegalArgumentException.
        assertThrows(() -> Prefs.put(context, "when", new java.util.Date()));
        assertThrows(() -> Prefs.get(context, "count", null));
    }

    @Test
    public void networkWithNoActiveNetwork() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Setting null active network info makes the connectivity shadow report no network at all.
        shadowOf(manager).setActiveNetworkInfo(null);
        assertFalse(Network.available(context));
        assertFalse(Network.connected(context));
    }

    @Test
    public void arrsLastItem() {
        assertEquals("c", Arrs.lastItem(new String[]{"a", "b", "c"}));
        assertNull(Arrs.lastItem(new String[0]));
        assertNull(Arrs.lastItem(null));
    }

    /**
     * Passes only on IllegalArgumentException; any other exception propagates out of the test, and
     * no exception at all fails it.
     */
    private static void assertThrows(Runnable call) {
        try {
            call.run();
        } catch (IllegalArgumentException expected) {
            return;
        }
        throw new AssertionError("no IllegalArgumentException");
    }
}
