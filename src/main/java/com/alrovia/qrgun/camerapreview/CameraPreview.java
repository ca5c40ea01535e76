/*
 * Hosts one SurfaceView that shows a Camera preview and hands each preview frame to the
 * PreviewCallback given at construction. setCamera stores the camera and reads its supported
 * preview sizes, then requests layout so that onMeasure picks the size that fits the measured
 * view. The surface callbacks attach the camera to the surface, apply that size, rotate the
 * display and start the preview, and cancel autofocus and stop the preview when the surface goes
 * away. A preview size is chosen only after setCamera has supplied the size list.
 */
package com.alrovia.qrgun.camerapreview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.hardware.Camera;
import android.hardware.Camera.PreviewCallback;
import android.hardware.Camera.Size;
import android.os.Build;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import java.io.IOException;
import java.util.List;

/**
 * The only constructor takes a PreviewCallback, so this view is built in code and cannot be
 * inflated from XML.
 */
@SuppressLint("ViewConstructor")
public class CameraPreview extends ViewGroup implements SurfaceHolder.Callback {
    SurfaceView mSurfaceView;
    SurfaceHolder mHolder;
    Size mPreviewSize;
    List<Size> mSupportedPreviewSizes;
    PreviewCallback mPreviewCallback;
    Camera mCamera;

    public CameraPreview(Context context, PreviewCallback previewCallback) {
        super(context);

        mPreviewCallback = previewCallback;
        mSurfaceView = new SurfaceView(context);
        addView(mSurfaceView);
        mHolder = mSurfaceView.getHolder();
        mHolder.addCallback(this);
        // Before Honeycomb a camera preview surface has to be declared push-buffer typed; later
        // versions set the type themselves.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        }
    }

    public void setCamera(Camera camera) {
        mCamera = camera;
        if (mCamera != null) {
            mSupportedPreviewSizes = mCamera.getParameters().getSupportedPreviewSizes();
            // Requesting layout makes onMeasure run again, so a preview size is picked from the
            // list just read.
            requestLayout();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int width = resolveSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        final int height = resolveSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        setMeasuredDimension(width, height);

        // Until a camera has been set there is no list, and mPreviewSize keeps whatever value it
        // already had.
        if (mSupportedPreviewSizes != null)
            mPreviewSize = getOptimalPreviewSize(mSupportedPreviewSizes, width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (changed && getChildCount() > 0) {
            final View child = getChildAt(0);
            // The single child, the SurfaceView, fills the whole view. This happens only when the
            // bounds changed.
            child.layout(0, 0, r - l, b - t);
        }
    }

    public void hideSurfaceView() {
        mSurfaceView.setVisibility(View.INVISIBLE);
    }

    public void showSurfaceView() {
        mSurfaceView.setVisibility(View.VISIBLE);
    }

    public void surfaceCreated(SurfaceHolder holder) {
        try {
            if (mCamera != null)
                mCamera.setPreviewDisplay(holder);
        } catch (IOException e) {
            Log.e("QRGun (CameraPreview)", "IOException caused by setPreviewDisplay()", e);
        }
    }

    public void surfaceDestroyed(SurfaceHolder holder) {
        // Surface will be destroyed when we return, so stop the preview
        if (mCamera != null) {
            // Autofocus is cancelled before the preview stops, so a pending focus run ends
            // together with the preview.
            mCamera.cancelAutoFocus();
            mCamera.stopPreview();
        }
    }

    // Choose optimal preview size by calculating the smallest difference between requested dimensions and supported dimensions
    private Size getOptimalPreviewSize(List<Size> sizes, int w, int h) {
        final double ASPECT_TOLERANCE = 0.1;
        // The view's height/width is compared with each camera size's width/height, because camera
        // sizes are landscape and the display is turned 90 degrees. A 1080x1920 view gives 1.78;
        // 1280x720 (1.78) is within the 0.1 tolerance, and 640x480 (1.33) is not.
        double targetRatio = (double) h / w;
        if (sizes == null) return null;

        Size optimalSize = null;
        double minDiff = Double.MAX_VALUE;
        // Among sizes that pass the ratio test, the one whose height is closest to the view height
        // wins. The strict < keeps the earlier size on a tie.
        int targetHeight = h;

        // Try to find size with ratio closest to screen ratio
        for (Size size : sizes)
            if (Math.abs((double) size.width / size.height - targetRatio) <= ASPECT_TOLERANCE)
                if (Math.abs(size.height - targetHeight) < minDiff) {
                    optimalSize = size;
                    minDiff = Math.abs(size.height - targetHeight);
                }

        // Cannot find any size with ratio close to screen ratio
        double minHeightFallbackDiff = Double.MAX_VALUE;
        // If no size has a close ratio, the ratio is ignored and the nearest height is taken. An
        // empty list returns null.
        if (optimalSize == null)
            for (Size size : sizes)
                if (Math.abs(size.height - targetHeight) < minHeightFallbackDiff) {
                    optimalSize = size;
                    minHeightFallbackDiff = Math.abs(size.height - targetHeight);
                }

        return optimalSize;
    }

    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        if (holder.getSurface() == null) return; // preview surface does not exist

        if (mCamera != null) {
            // Set preview size
            Camera.Parameters parameters = mCamera.getParameters();
            parameters.setPreviewSize(mPreviewSize.width, mPreviewSize.height);
            parameters.set("orientation", "portrait");

            // Turns the landscape camera image upright for a portrait screen. The raw
            // "orientation" parameter above is passed to the camera as a plain string.
            mCamera.setDisplayOrientation(90);
            requestLayout();

            // Size and orientation are applied before startPreview, so the preview starts with
            // them.
            mCamera.setParameters(parameters);

            // Start preview with new settings
            mCamera.setPreviewCallback(mPreviewCallback);
            mCamera.startPreview();
        }
    }
}
