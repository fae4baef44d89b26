package com.torreza.a;

/**
 * Callback types that the flash controller reports through.
 */
public interface CameraCallbacks {
    interface CameraCallback {
    }
}
