/*
 * Receives the flash controller's camera error codes, on the main thread.
 */
package com.torreza.a;

public interface CameraErrorListener extends CameraCallbacks.CameraCallback {
    void onCameraError(int errorCode);
}
