/*
 * First step of the rating flow: it asks whether the user loves the app, and its static entry
 * point chooses which dialog to show. It creates its own RatePresenterImpl as listener. It also
 * builds the feedback and star dialogs and acts as their dismiss listener, so when they close, the
 * caller's listener is notified through this dialog.
 */
package com.raltara.rate;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;

import com.raltara.R;
import com.raltara.app.MainApplication;
import com.google.firebase.analytics.FirebaseAnalytics;

public class RateLoveDialog  extends RateBaseDialog implements RateDialogFactory, RateBaseDialog.DismissListener{
  public RateLoveDialog() {
    rateListener = new RatePresenterImpl(this);
  }

  public static void showRateDialog(FragmentActivity activity, RateBaseDialog.DismissListener listener) {
    // Both rolls default to chance "100", which always passes because the draw is 1 to 100, so
    // with no remote config the love dialog is chosen. shouldShowRate also advances counters, so
    // it runs only after a dialog type is picked.
    if (RateManager.shouldShowLikeDialog(activity)) {
      if (RateManager.shouldShowRate(activity)) {
        RateLoveDialog loveDialog = new RateLoveDialog();
        loveDialog.setDismissListener(listener).show(activity.getSupportFragmentManager());
      } else {
        // Called directly when nothing is shown so the caller can continue; the listener must not
        // be null here.
        listener.onDismiss();
      }

    } else if (RateManager.shouldShowRateNewDialog(activity)) {
      if (RateManager.shouldShowRate(activity)) {
        RateStarDialog starDialog = new RateStarDialog();
        // This presenter gets no dialog and is attached to the star dialog; the result of
        // attachView becomes the dialog's listener.
        RatePresenterImpl ratePresenter = new RatePresenterImpl(null);
        starDialog.setDismissListener(listener).setRateListener(ratePresenter.attachView(starDialog))
            .show(activity.getSupportFragmentManager());
      } else {
        listener.onDismiss();
      }

    } else {
      listener.onDismiss();
    }
  }

  @Override protected boolean onBackKey() {
    FirebaseAnalytics.getInstance(MainApplication.getAppContext()).logEvent("rate_like_back" + RateTimeUtils.versionSuffix(), null);
    return super.onBackKey();
  }

  public void onLoveClicked() {
    FirebaseAnalytics.getInstance(MainApplication.getAppContext()).logEvent("rate_like_love" + RateTimeUtils.versionSuffix(), null);
    rateListener.onLoveIt();
  }

  public void onNowayClicked() {
    FirebaseAnalytics.getInstance(MainApplication.getAppContext()).logEvent("rate_like_noway" + RateTimeUtils.versionSuffix(), null);
    rateListener.onNoWay();
  }

  @Override public RateFeedbackDialogApi createFeedbackDialog(RateFeedbackListener rateListener) {
    // The child's dismiss listener is this dialog, so closing the child runs onDismiss below; the
    // cast is needed because setRateListener returns RateDialogHost.
    return (RateFeedbackDialogApi) (new RateFeedbackDialog().setDismissListener(this)
        .setRateListener(rateListener));
  }

  @Override public RateStarDialogApi createStarDialog(RateFeedbackListener rateListener) {
    return (RateStarDialogApi) (new RateStarDialog().setDismissListener(this)
        .setRateListener(rateListener));
  }

  @Override public void onDismiss() {
    if (dismissListener != null) {
      dismissListener.onDismiss();
    }
    // Cleared after passing the call on, so the caller hears at most one dismissal even if several
    // child dialogs close.
    dismissListener = null;
  }

  @Override public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    View view = super.onCreateView(inflater, container, savedInstanceState);
    view = inflater.inflate(R.layout.layout_rate_loveit_dialog, container);
    view.findViewById(R.id.love_it).setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        onLoveClicked();
      }
    });
    view.findViewById(R.id.noway).setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        onNowayClicked();
      }
    });
    return view;
  }
}
