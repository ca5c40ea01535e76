/*
 * Stand-in for the QR reader library (github.nisrulz.qreader): the real one reads codes from the
 * camera through Google's vision services, and neither can be had here. It keeps the listener it is
 * built with and whether it is reading; there is no camera, so getCamera() gives none and nothing
 * is detected unless a caller hands a text to the listener.
 */
package github.nisrulz.qreader;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceView;

public class QREader {

    public static final int BACK_CAM = 0;

    private final QRDataListener listener;
    private boolean running;

    private QREader(QRDataListener listener) {
        this.listener = listener;
    }

    public void initAndStart(SurfaceView surfaceView) {
        start();
    }

    public void start() {
        running = true;
    }

    public void stop() {
        running = false;
    }

    public void releaseAndCleanup() {
        stop();
    }

    public Camera getCamera() {
        return null;
    }

    public static class Builder {
        private final QRDataListener listener;

        public Builder(Context context, SurfaceView surfaceView, QRDataListener listener) {
            this.listener = listener;
        }

        /**
         * These builder settings are ignored here, while the library applies them to its camera
         * source.
         */
        public Builder facing(int facing) {
            return this;
        }

        public Builder enableAutofocus(boolean autofocus) {
            return this;
        }

        public Builder height(int height) {
            return this;
        }

        public Builder width(int width) {
            return this;
        }

        public QREader build() {
            return new QREader(listener);
        }
    }
}
