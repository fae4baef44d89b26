/*
 * Shows the privacy terms in a dialog that can only be closed by choosing Accept or Decline.
 * Acceptance is stored as a flag in PrefsHelper's preferences, and either choice is passed to the
 * one registered listener. isAuthorized reads that flag, so a caller checks it before calling
 * showPrivacyDialogs.
 */
package com.raltanor.flash.easyflashlight.privacy;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.raltara.theme2.PrefsHelper;

/**
 * First-run privacy terms. Accepting is remembered, so later starts skip the dialog.
 */
public class PrivacyDialogManager {
    /**
     * Stays false until Accept is pressed, because the one-argument getBoolean defaults to false.
     */
    private static final String AUTHORIZED_KEY = "privacy_authorized";

    public interface PrivacyResultListener {
        void onPrivacyResult(boolean accept);
    }

    private final Context context;
    /**
     * Holds a single listener, and setting a new one replaces the old. With no listener set, the
     * choice is still stored but not reported.
     */
    private PrivacyResultListener listener;

    public PrivacyDialogManager(Context context, String appName) {
        // Only the application context is kept, so the stored context outlives whichever activity
        // created the manager.
        this.context = context.getApplicationContext();
    }

    public boolean isAuthorized() {
        return PrefsHelper.getBoolean(context, AUTHORIZED_KEY);
    }

    public void setOnPrivacyDialogListener(PrivacyResultListener listener) {
        this.listener = listener;
    }

    /**
     * The dialog's window needs an Activity context, while the preference write uses the stored
     * application context.
     */
    public void showPrivacyDialogs(Activity activity, String appName) {
        new AlertDialog.Builder(activity)
                .setTitle("Privacy Policy")
                .setMessage("Welcome to " + appName + ". To show call themes it reads your phone state and contacts, "
                        + "which stay on this device. Please read and accept our Terms of Service and Privacy Policy "
                        + "(http://legal.example/PrivacyPolicy/) to go on.")
                .setCancelable(false)
                .setPositiveButton("Accept", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The flag is written before the listener runs, so a listener that calls
                        // isAuthorized already sees true.
                        PrefsHelper.putBoolean(context, AUTHORIZED_KEY, true);
                        notifyResult(true);
                    }
                })
                .setNegativeButton("Decline", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Decline stores nothing, so isAuthorized stays false.
                        notifyResult(false);
                    }
                })
                .show();
    }

    private void notifyResult(boolean accept) {
        if (listener != null) {
            listener.onPrivacyResult(accept);
        }
    }
}
