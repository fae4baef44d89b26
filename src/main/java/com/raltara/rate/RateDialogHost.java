package com.raltara.rate;

import androidx.fragment.app.FragmentManager;

/**
 * Dialog surface the rating flow calls: show, dismiss and toast.
 */
public interface RateDialogHost {
    void show(FragmentManager fragmentManager);

    // implemented by the fragment base class
    FragmentManager getFragmentManager();

    void dismiss();

    void showToast(String msg, int duration);
}
