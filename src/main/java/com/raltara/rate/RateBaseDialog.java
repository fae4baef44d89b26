/*
 * Base class for the rating dialogs. It removes the title and background, blocks cancel on an
 * outside tap, sends the back key to onBackKey and adds a new-or-old-user suffix to analytics
 * events. dismiss() calls the DismissListener about 100 ms later on the main thread, then clears
 * the rate listener. RateLoveDialog is left out of that call because it passes on its child
 * dialogs' dismissals instead.
 */
package com.raltara.rate;

import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.raltara.app.MainApplication;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.concurrent.TimeUnit;

public abstract class RateBaseDialog extends DialogFragment implements RateDialogHost {

  /**
   * Receives the user's choices; it is set through setRateListener and nulled in dismiss, so
   * handlers that use it must run before dismissal.
   */
  protected RateFeedbackListener rateListener;
  protected DismissListener dismissListener;

  /**
   * The suffix is "_new" within a day of first open and "_old" after that, so "rate_later" is
   * logged as "rate_later_new" or "rate_later_old".
   */
  protected void logRateEvent(String event) {
    FirebaseAnalytics.getInstance(MainApplication.getAppContext()).logEvent(event + RateTimeUtils.versionSuffix(), null);
  }
  public interface DismissListener {
    void onDismiss();
  }

  public RateBaseDialog setDismissListener(DismissListener listener) {
    dismissListener = listener;
    return this;
  }

  /**
   * Returns the host interface rather than this class, so callers that need a specific dialog API
   * cast the result, as RateLoveDialog does.
   */
  public RateDialogHost setRateListener(RateFeedbackListener rateListener) {
    this.rateListener = rateListener;
    return this;
  }

  @Override public void dismiss() {
    if (!(this instanceof RateLoveDialog)) {
      if (dismissListener != null) {
        // notify the listener shortly after dismissal, on the main thread
        io.reactivex.Observable.timer(100L, TimeUnit.MILLISECONDS).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
            .subscribe(new io.reactivex.functions.Consumer<Long>() {
              @Override public void accept(Long aLong) {
                dismissListener.onDismiss();
              }
            });
      }
    }
    super.dismiss();
    rateListener = null;
  }

  @Override public void show(FragmentManager manager) {
    show(manager, getClass().getSimpleName());
  }

  @Override public void showToast(final String msg, final int duration) {
    // Skips the toast when the fragment is detached or its activity is closing; posting to the UI
    // thread lets callers run on any thread.
    if (getActivity() == null || getActivity().isFinishing()) {
      return;
    }
    getActivity().runOnUiThread(new Runnable() {
      @Override public void run() {
        Toast.makeText(MainApplication.getAppContext(), msg, duration).show();
      }
    });
  }

  @Override public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                     Bundle savedInstanceState) {
    // requestFeature only takes effect before the dialog gets its content view, so this window
    // setup has to stay at the start of view creation.
    requireDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
    requireDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    requireDialog().setCanceledOnTouchOutside(false);
    requireDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
      @Override public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
          // When onBackKey returns false, the back key cancels the dialog as usual; returning true
          // would swallow it.
          return onBackKey();
        }
        return false;
      }
    });
    return super.onCreateView(inflater, container, savedInstanceState);
  }

  protected boolean onBackKey() {
    return false;
  }
}
