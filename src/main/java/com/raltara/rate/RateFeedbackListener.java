package com.raltara.rate;

/**
 * Callbacks from rating dialogs; feedback event ids come from view tags.
 */
public interface  RateFeedbackListener {
  void onLater();

  void onStarDialogShown();

  void onRateClosed();

  void onFeedbackSelected(int eventId, String content);

  void onFeedbackUnselected(int eventId, String content);

  void onStarSelected(int stars);

  void onLoveIt();

  void onNoWay();

  void onSubmitDone();
}
