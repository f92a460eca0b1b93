/*
 * Tests printing through the bridge against PrinterStandIn, which is bound for the printer service
 * intent. launch registers it for that intent before MainActivity starts, then idles so the
 * connection completes. Each test compares the calls listed in its lines with the expected
 * sequence, or checks the bridge's success or fail answer.
 */
package cc.dormerex.owner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.os.RemoteException;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import woyou.aidlservice.jiuiv5.ICallback;
import woyou.aidlservice.jiuiv5.PrinterStandIn;

public class SunmiPrinterTest extends BridgeTest {
    /**
     * Not final: a test replaces it and calls launch again to bind the new one.
     */
    private PrinterStandIn service = new PrinterStandIn();

    @Override
    public void launch() {
        Intent intent = new Intent("woyou.aidlservice.jiuiv5.IWoyouService").setPackage("woyou.aidlservice.jiuiv5");
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName("woyou.aidlservice.jiuiv5", "woyou.aidlservice.jiuiv5.IWoyouService"), service);
        super.launch();
        // Runs the connection callback so the bridge holds the service before any test prints.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void printsEachLineWithItsMarkup() {
        // {a1}{s3}{b} gives Title size 60, alignment 1 and bold raw data 1B 45 01; each later line
        // resets to size 40, alignment 0 and 1B 45 00, and {c2} prints its line as a QR code.
        assertEquals("success", bridge.print("{a1}{s3}{b}Title\nplain\n{c2}https://example.org"));
        String plain = "setFontSize 40.0|setAlignment 0|sendRAWData 1B 45 00|";
        assertEquals(Arrays.asList(("setFontSize 60.0|setAlignment 1|sendRAWData 1B 45 01|printText Title\n|"
                + plain + "printText plain\n|" + plain + "printQRCode https://example.org|"
                + plain + "printText \n|" + plain + "printText \n|" + plain + "printText \n").split("\\|")), service.lines);
    }

    @Test
    public void aRemoteExceptionGivesFail() {
        service = new PrinterStandIn() {
            @Override
            public void printText(String text, ICallback callback) throws RemoteException {
                throw new RemoteException("paper out");
            }
        };
        launch();
        assertEquals("fail", bridge.print("plain"));
    }

    @Test
    public void withTheServiceGonePrintGivesFailUntilItIsBoundAgain() {
        // Simulates the system dropping the service connection.
        shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().get(0).onServiceDisconnected(null);
        assertEquals("fail", bridge.print("plain"));
        // Advancing the main looper two seconds lets the bridge bind again, after which print
        // succeeds.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals("success", bridge.print("plain"));
    }
}
