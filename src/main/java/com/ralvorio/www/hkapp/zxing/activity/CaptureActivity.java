/*
 * The camera is opened in onResume and released in onPause, and the preview is shown on the
 * layout's SurfaceView. Each preview frame is decoded with one reused MultiFormatReader. A frame
 * that decodes sets RESULT_OK with its text and finishes the activity.
 */
package com.ralvorio.www.hkapp.zxing.activity;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.ralvorio.www.hkapp.R;

import java.io.IOException;

//扫码：相机预览，逐帧解码，读到第一个码即返回 "result"
public class CaptureActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {
    Camera camera;
    MultiFormatReader reader = new MultiFormatReader();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.capture);
        SurfaceView preview = (SurfaceView) findViewById(R.id.preview_view);
        preview.getHolder().addCallback(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        camera = Camera.open();
        camera.setPreviewCallback(this);
        camera.startPreview();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            // The camera comes from onResume; this check skips attaching when no camera is
            // currently held.
            if (camera != null) {
                camera.setPreviewDisplay(holder);
            }
        } catch (IOException e) {
            Log.e("扫码", e.toString());
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera cam) {
        Camera.Size size = cam.getParameters().getPreviewSize();
        // The whole frame is treated as luminance. In the camera's default NV21 layout the first
        // width*height bytes are the Y plane, and only those are read here.
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height, 0, 0, size.width, size.height, false);
        try {
            Result result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
            Intent intent = new Intent();
            intent.putExtra("result", result.getText());
            setResult(RESULT_OK, intent);
            // Clearing the callback stops later frames from decoding again and setting a second
            // result while the activity finishes.
            cam.setPreviewCallback(null);
            finish();
        } catch (ReaderException e) {
            //本帧无码，等下一帧
        } finally {
            // reset clears the state that decodeWithState keeps, so the next frame starts fresh
            // whether this one decoded or threw.
            reader.reset();
        }
    }
}
