package com.raltara.rate;

/**
 * Star dialog actions, one for each user choice in that flow.
 */
public interface RateStarDialogApi extends RateDialogHost {
  void onStarSelected(int star);

  void onLater();

  void onClose();

  void onSkip();

  void onSubmit();

  void onNoThanks();

  void onRateStore();

  void onFeedbackShown();
}
