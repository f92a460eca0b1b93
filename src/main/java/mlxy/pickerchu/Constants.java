/*
 * Holds three consecutive request codes, so no two of them can collide.
 */
package mlxy.pickerchu;

public class Constants {
    public static final int REQUEST_CODE_TAKE_PHOTO = 0x5267;
    public static final int REQUEST_CODE_PICK_PICTURE = 0x5268;
    public static final int REQUEST_CODE_CROP = 0x5269;
}
