/*
 * Scans codes through the layout's ScannerView, which calls onDecodeCompletion with the decoded
 * text. When T.matchesUrl accepts the text, it is opened with an ACTION_VIEW intent; otherwise it
 * goes to a DialogHelper titled "scan result". The scan frame is sized from the screen width, the
 * cancel button goes back, and the scanner follows the activity's onResume and onPause.
 */
package com.zenvora.market2.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.widget.Button;

import com.covics.zxingscanner.OnDecodeCompletionListener;
import com.covics.zxingscanner.ScannerView;
import com.covics.zxingscanner.camera.CameraManager;
import com.zenvora.market2.R;
import com.zenvora.market2.util.DialogHelper;
import com.zenvora.market2.util.T;

/**
 * The activity serves as both the cancel button's click listener and the decoder callback.
 */
@SuppressWarnings("unused")
public class CaptureActivity extends AsyncActivity implements
        android.view.View.OnClickListener, OnDecodeCompletionListener {
    private ScannerView mScannerView;
    private Button cancel_btn;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_camera);
        //设置标题
        setTitle("二维码扫描");
        //获取ScannerView对象
        mScannerView = find(R.id.scan_view);
        //获取Button对象
        cancel_btn = find(R.id.scan_btn);
        cancel_btn.setOnClickListener(this);
        //设置扫描成功以后的回调函数
        mScannerView.setOnDecodeListener(this);
        //获取屏幕尺寸
        Display d = getWindowManager().getDefaultDisplay();
        int width = d.getWidth();
        //设置扫描框大小
        CameraManager.MAX_FRAME_HEIGHT = (int) (width*0.6);
        CameraManager.MAX_FRAME_WIDTH = (int) (width*0.6);

    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.scan_btn:
                onBackPressed();
                break;
            default:
                break;
        }
    }

    @Override
    public void onDecodeCompletion(String barcodeFormat, String barcode,
                                   Bitmap bitmap) {

        if (T.matchesUrl(barcode)) {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            // The scanned text is used as the URI as it is; which app opens it is left to the
            // intent system.
            intent.setData(Uri.parse(barcode));
            startActivity(intent);
        } else {
            new DialogHelper(this, "扫描结果", barcode);
        }
    }


    @Override
    protected void onResume() {
        // super runs first so BaseActivity's statistics and receiver setup happen before the
        // camera resumes.
        super.onResume();
        //onResume的时候调用ScannerView的onResume，恢复相机的使用
        mScannerView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        //同上
        mScannerView.onPause();
    }
}
