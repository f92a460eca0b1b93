/*
 * Prints marked-up text through a printer service reached over the IWoyouService AIDL interface.
 * The constructor starts and binds that service, and the connection callback stores the interface
 * that print needs. print splits the text into lines, applies per-line tags for font size,
 * alignment, bold and barcode or QR output, and feeds three blank lines at the end. When the
 * service connection drops, the interface is cleared and binding is retried after two seconds.
 */
package cc.dormerex.owner.printer;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;

import com.orhanobut.logger.Logger;

import woyou.aidlservice.jiuiv5.ICallback;
import woyou.aidlservice.jiuiv5.IWoyouService;

public class SunmiPrinter {

    private IWoyouService woyouService;

    private Context context;

    public SunmiPrinter(Context context) {
        this.context = context;
        binding();
    }

    private void binding() {
        Intent intent = new Intent();
        // The explicit package plus action identify the service. Starting it before binding keeps
        // it running independently of this binding.
        intent.setPackage("woyou.aidlservice.jiuiv5");
        intent.setAction("woyou.aidlservice.jiuiv5.IWoyouService");
        context.startService(intent);
        // Binding is asynchronous: woyouService stays null until onServiceConnected, so a print
        // call right after construction throws.
        context.bindService(intent, conn, Context.BIND_AUTO_CREATE);
    }

    public void print(String content) throws RemoteException {
        if (woyouService == null) {
            throw new RemoteException("the printer service is not connected");
        }
        // Each line is formatted on its own, so tags apply only to the line they appear on.
        // String.split drops trailing empty lines from the content.
        for (String line : content.split("\n")) {
            printLine(line);
        }

        // Each empty line still resets size, alignment and bold to their defaults before it prints
        // a newline.
        printLine("");
        printLine("");
        printLine("");
    }

    /**
     * Handles tags in a fixed order: size, alignment, bold, then code. Each check removes only the
     * first matching tag, and a missing tag resets that setting to its default, so formatting
     * never carries over from the previous line. For example, "{s3}{a1}{b}Total" sets size 60,
     * alignment 1 and bold on, then prints "Total".
     */
    private void printLine(String line) throws RemoteException {
        if (line.matches(".*\\{s\\d\\}.*")) {
            // Reads the digit after the first "{s". {s2} gives 2 × 20 = 40, the same as the
            // default, and {s0} gives 0.
            int fontSize = Character.getNumericValue(line.charAt(line.indexOf("{s") + 2));
            woyouService.setFontSize(fontSize * 20, callback);
            line = line.replaceFirst("\\{s\\d\\}", "");
        } else {
            woyouService.setFontSize(40f, callback);
        }

        if (line.matches(".*\\{a\\d\\}.*")) {
            int style = Character.getNumericValue(line.charAt(line.indexOf("{a") + 2));
            // The digit goes straight to setAlignment; without a tag, alignment is 0.
            woyouService.setAlignment(style, callback);
            line = line.replaceFirst("\\{a\\d\\}", "");
        } else {
            woyouService.setAlignment(0, callback);
        }

        if (line.matches(".*\\{b\\}.*")) {
            line = line.replaceFirst("\\{b\\}", "");
            // ESC E n is the ESC/POS emphasis command: n = 1 turns bold on and n = 0 turns it off.
            woyouService.sendRAWData(new byte[]{0x1B, 0x45, 0x01}, callback);
        } else {
            woyouService.sendRAWData(new byte[]{0x1B, 0x45, 0x00}, callback);
        }

        // With a {cN} tag, the rest of the line becomes the code's content and no text line is
        // printed. Digits other than 1 and 2 print nothing.
        if (line.matches(".*\\{c\\d\\}.*")) {
            int type = Character.getNumericValue(line.charAt(line.indexOf("{c") + 2));
            String data = line.replaceFirst("\\{c\\d\\}", "");
            // type 1，条形码
            if (type == 1) {
                printBarCode(data);
            }

            // type 2，二维码
            if (type == 2) {
                printQrCode(data);
            }
        } else {
            woyouService.printText(line + "\n", callback);
        }
    }

    /**
     * 打印条形码
     */
    private void printBarCode(String content) throws RemoteException {
        woyouService.printBarCode(content, 7, 100, 2, 0, callback);
    }

    /**
     * 打印二维码
     */
    private void printQrCode(String content) throws RemoteException {
        woyouService.printQRCode(content, 8, 1, callback);
    }

    /**
     * Only service errors are logged, with the message and code joined into one exception; success
     * results are ignored.
     */
    private ICallback callback = new ICallback.Stub() {
        @Override
        public void onRunResult(boolean isSuccess) throws RemoteException {

        }

        @Override
        public void onReturnString(String result) throws RemoteException {

        }

        @Override
        public void onRaiseException(int code, String msg) throws RemoteException {
            Logger.e(new Exception(msg + code), "");
        }


    };

    private ServiceConnection conn = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {

            // Converts the raw binder into the interface that print and printLine call.
            woyouService = IWoyouService.Stub.asInterface(service);

        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // While the reference is null, print throws until the delayed rebind connects again.
            woyouService = null;

            // Rebinds after two seconds without blocking the main thread, where this runs.
            new Handler(Looper.getMainLooper()).postDelayed(() -> binding(), 2000);
        }
    };
}
