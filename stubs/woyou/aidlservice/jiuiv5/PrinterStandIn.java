/*
 * Stand-in for the Sunmi printer service itself, which lives on the Sunmi device: an
 * IWoyouService.Stub that keeps each call it gets as a line of text in `lines`, for a run to read.
 */
package woyou.aidlservice.jiuiv5;

import android.os.RemoteException;

import java.util.ArrayList;
import java.util.List;

public class PrinterStandIn extends IWoyouService.Stub {
    public final List<String> lines = new ArrayList<>();

    @Override
    public void setFontSize(float fontsize, ICallback callback) throws RemoteException {
        lines.add("setFontSize " + fontsize);
    }

    @Override
    public void setAlignment(int alignment, ICallback callback) throws RemoteException {
        lines.add("setAlignment " + alignment);
    }

    @Override
    public void sendRAWData(byte[] data, ICallback callback) throws RemoteException {
        StringBuilder hex = new StringBuilder("sendRAWData");
        for (byte b : data) {
            hex.append(String.format(" %02X", b));
        }
        lines.add(hex.toString());
    }

    @Override
    public void printText(String text, ICallback callback) throws RemoteException {
        lines.add("printText " + text);
    }

    @Override
    public void printBarCode(String data, int symbology, int height, int width, int textPosition, ICallback callback) throws RemoteException {
        lines.add("printBarCode " + data);
    }

    @Override
    public void printQRCode(String data, int moduleSize, int errorLevel, ICallback callback) throws RemoteException {
        lines.add("printQRCode " + data);
    }
}
