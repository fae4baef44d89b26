/*
 * Builds feedback and star dialogs wired to the given feedback listener.
 */
package com.raltara.rate;

public interface RateDialogFactory extends RateDialogHost {
  RateFeedbackDialogApi createFeedbackDialog(RateFeedbackListener rateListener);

  RateStarDialogApi createStarDialog(RateFeedbackListener rateListener);
}
