package cc.dormerex.owner.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

public class Base64Deserializer {
    /**
     * @param data Base64 图片数据，可带 data:image/...;base64, 前缀
     * @return 无法解码时返回 null
     */
    public static Bitmap decodeBitmap(String data) {
        try {
            // Base64 has no comma, so everything up to the first comma is the data URL prefix.
            byte[] bytes = Base64.decode(data.substring(data.indexOf(',') + 1), Base64.DEFAULT);
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
