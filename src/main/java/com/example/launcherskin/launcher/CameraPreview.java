/*
 * Shows a live camera preview on a SurfaceView by driving the given Camera from the surface's
 * callbacks. The preview starts when the surface is created, and it is stopped and restarted on
 * each size or format change. Nothing is done on destruction, so this view never stops or releases
 * the camera.
 */
package com.example.launcherskin.launcher;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {
    String logTag = "TAG";
    private Camera mCamera;
    private SurfaceHolder holder;

    public CameraPreview(Context context, Camera camera) {
        super(context);
        mCamera = camera;

        holder = getHolder();
        holder.addCallback(this);
        // Older camera APIs need the push-buffer surface type for preview; later platform levels
        // ignore this call.
        holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format , int width, int height) {
        if (this.holder.getSurface() == null){
            return;
        }
        // The preview is stopped before the display is rebound, and any failure is swallowed
        // because stopping a preview that never started can throw.
        try {
            if (mCamera != null) {
              mCamera.stopPreview();
            }
        } catch (Exception e){
        }
        try {
            if (mCamera != null) {
              mCamera.setPreviewDisplay(this.holder);
              mCamera.startPreview();
            }
        } catch (Exception e){
            Log.d(logTag, "Error starting camera preview: " + e.getMessage());
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            if (mCamera != null) {
              mCamera.setPreviewDisplay(holder);
              mCamera.startPreview();
            }
        } catch (IOException e) {
            Log.d(logTag, "Error setting camera preview: " + e.getMessage());
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }
}
