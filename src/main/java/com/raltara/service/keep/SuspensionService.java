package com.raltara.service.keep;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Keep-alive service started by MainApplication below API 26: a sticky service that the system
 * restarts after killing it, so the process stays up to catch calls.
 */
public class SuspensionService extends Service {
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
