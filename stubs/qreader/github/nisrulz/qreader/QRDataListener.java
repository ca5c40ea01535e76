/*
 * Stand-in for the QR reader library's listener (github.nisrulz.qreader), which can't be had here:
 * only what QRScannerFragment uses.
 */
package github.nisrulz.qreader;

public interface QRDataListener {
    void onDetected(String data);
}
