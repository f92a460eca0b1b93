/*
 * Hosts a barcode capture fragment inside a custom layout and sends a single result back to the
 * caller through setResult and finish. A decoded code, a manually typed code or a failed decode
 * each produce a Bundle with result_type and result_string. The callback extra from the starting
 * Intent is copied into that Bundle when present. The torch and cancel buttons only change local
 * state or close the page.
 */
package cc.dormerex.owner;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.widget.CheckedTextView;
import android.widget.EditText;

import com.uuzuche.lib_zxing.activity.CaptureFragment;
import com.uuzuche.lib_zxing.activity.CodeUtils;

/**
 * 条码扫描页面，支持手动输入条码与开关闪光灯
 */
public class QrCaptureActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qr_capture);

        CaptureFragment captureFragment = new CaptureFragment();
        // 为二维码扫描界面设置定制化界面
        CodeUtils.setFragmentArgs(captureFragment, R.layout.fragment_qr_capture);
        // Instance field initializers run before onCreate, so analyzeCallback is already non-null
        // when it is handed to the fragment here.
        captureFragment.setAnalyzeCallback(analyzeCallback);
        // replace rather than add swaps out whatever fragment already sits in the container, so
        // only this capture fragment is shown.
        getSupportFragmentManager().beginTransaction().replace(R.id.fl_zxing_container, captureFragment).commit();

        // Finishing without setResult leaves the caller with RESULT_CANCELED and no data Intent.
        findViewById(R.id.textViewCancel).setOnClickListener(view -> finish());

        findViewById(R.id.textViewManual).setOnClickListener(view -> {
            // A new EditText is built on each click, so every dialog opens empty; the positive
            // button reads it only when pressed.
            EditText editText = new EditText(this);
            new AlertDialog.Builder(this)
                    .setTitle("手动输入条码内容")
                    .setView(editText)
                    .setPositiveButton("确定", (dialogInterface, i) -> {
                        Intent resultIntent = new Intent();
                        Bundle bundle = new Bundle();
                        // Typed input uses result_type 1, the same value as a successful scan, so
                        // the caller cannot tell the two apart; an empty entry still arrives as
                        // type 1 with an empty string.
                        bundle.putInt("result_type", 1);
                        bundle.putString("result_string", editText.getText().toString());
                        // The EXTRA_CALLBACK extra is echoed back unchanged, so the caller can
                        // route the result.
                        String callback = getIntent().getStringExtra(EXTRA_CALLBACK);
                        if (callback != null) {
                            bundle.putString(EXTRA_CALLBACK, callback);
                        }
                        resultIntent.putExtras(bundle);
                        setResult(RESULT_OK, resultIntent);
                        finish();
                    })
                    .setNegativeButton("取消", null)
                    .show();
        });

        findViewById(R.id.textViewTorch).setOnClickListener(view -> {
            // The cast requires textViewTorch to be a CheckedTextView in the layout.
            CheckedTextView checkedTextView = (CheckedTextView) view;
            checkedTextView.setChecked(!checkedTextView.isChecked());
            // The state is read after flipping, so checked means the light is switched on.
            CodeUtils.isLightEnable(checkedTextView.isChecked());
        });
    }


    /**
     * 二维码解析回调函数
     */
    CodeUtils.AnalyzeCallback analyzeCallback = new CodeUtils.AnalyzeCallback() {
        @Override
        public void onAnalyzeSuccess(Bitmap mBitmap, String result) {
            Intent resultIntent = new Intent();
            Bundle bundle = new Bundle();
            bundle.putInt("result_type", 1);
            bundle.putString("result_string", result);
            // 透传回调参数
            String callback = getIntent().getStringExtra(EXTRA_CALLBACK);
            if (callback != null) {
                bundle.putString(EXTRA_CALLBACK, callback);
            }
            resultIntent.putExtras(bundle);
            setResult(RESULT_OK, resultIntent);
            finish();
        }

        @Override
        public void onAnalyzeFailed() {
            Intent resultIntent = new Intent();
            Bundle bundle = new Bundle();
            // A failed decode still returns RESULT_OK, so the caller must check result_type, 2
            // here, to detect it.
            bundle.putInt("result_type", 2);
            bundle.putString("result_string", "");
            String callback = getIntent().getStringExtra(EXTRA_CALLBACK);
            if (callback != null) {
                bundle.putString(EXTRA_CALLBACK, callback);
            }
            resultIntent.putExtras(bundle);
            setResult(RESULT_OK, resultIntent);
            finish();
        }
    };

    /**
     * WebAppInterface.scanQrString stores the page's callback string under this key, and every
     * result path copies it back unchanged.
     */
    public static final String EXTRA_CALLBACK = "callback";
}
