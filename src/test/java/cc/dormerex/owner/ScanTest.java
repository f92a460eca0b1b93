/*
 * Tests QR scanning from the page's side. Each test opens QrCaptureActivity through the bridge and
 * acts on its CaptureFragment or its buttons. It then hands the result back to MainActivity and
 * checks the JavaScript call the page got. The cases are a decoded code, an undecodable frame,
 * typed entry, the torch toggle and a refused camera permission.
 */
package cc.dormerex.owner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.uuzuche.lib_zxing.activity.CaptureFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class ScanTest extends BridgeTest {
    private static CaptureFragment fragment(QrCaptureActivity scanner) {
        // The CaptureFragment sits in the fl_zxing_container frame of the scanner layout.
        return (CaptureFragment) scanner.getSupportFragmentManager().findFragmentById(R.id.fl_zxing_container);
    }

    @Test
    public void aScannedQrCodeReachesThePageCallback() throws Exception {
        QrCaptureActivity scanner = openScanner("onScan");
        // The text holds quotes so the expected page call shows them escaped by JSONObject.quote.
        BitMatrix matrix = new QRCodeWriter().encode("ORDER \"42\"", BarcodeFormat.QR_CODE, 200, 200);
        int[] pixels = new int[200 * 200];
        for (int y = 0; y < 200; y++) {
            for (int x = 0; x < 200; x++) {
                // BitMatrix is indexed (x, y) but the pixel array is row-major, so (x, y) lands at
                // y * 200 + x; e.g. (3, 1) is index 203.
                pixels[y * 200 + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        fragment(scanner).decodeFrame(Bitmap.createBitmap(pixels, 200, 200, Bitmap.Config.ARGB_8888));
        returnResult(scanner);
        // Type 1 marks a decoded result, and the inner quotes arrive escaped.
        assertEquals("onScan(1, \"ORDER \\\"42\\\"\")", pageCall());
    }

    @Test
    public void anUndecodableFrameReturnsType2AndAnEmptyString() {
        QrCaptureActivity scanner = openScanner("onScan");
        // A blank 100 by 100 frame holds no code to find.
        fragment(scanner).decodeFrame(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888));
        returnResult(scanner);
        assertEquals("onScan(2, \"\")", pageCall());
    }

    @Test
    public void manualEntryReturnsTheTypedText() {
        QrCaptureActivity scanner = openScanner("onManual");
        scanner.findViewById(R.id.textViewManual).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The entry field is the first child of the dialog's custom frame.
        FrameLayout custom = dialog.findViewById(android.support.v7.appcompat.R.id.custom);
        ((EditText) custom.getChildAt(0)).setText("6901234567892");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets any work queued by the button finish before the result is taken.
        shadowOf(Looper.getMainLooper()).idle();
        returnResult(scanner);
        assertEquals("onManual(1, \"6901234567892\")", pageCall());
    }

    @Test
    public void theTorchFollowsItsCheckedState() {
        QrCaptureActivity scanner = openScanner("onScan");
        CheckedTextView torch = scanner.findViewById(R.id.textViewTorch);
        Camera camera = fragment(scanner).getCamera();
        torch.performClick();
        assertTrue(torch.isChecked());
        // Checked sets torch mode on the fragment's camera; unchecked turns the flash off.
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
        torch.performClick();
        assertFalse(torch.isChecked());
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera.getParameters().getFlashMode());
    }

    @Test
    public void withoutTheCameraPermissionNothingStarts() {
        bridge.scanQrString("onScan");
        shadowOf(Looper.getMainLooper()).idle();
        // Only the system permission request starts, and no scanner follows it.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(activity).getNextStartedActivity().getAction());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("条码扫描需要提供相机权限", ShadowToast.getTextOfLatestToast());
    }
}
