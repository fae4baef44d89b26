package com.raltara.rate;

/**
 * Marker type for the feedback dialog; it adds nothing to RateDialogHost.
 */
public interface RateFeedbackDialogApi extends RateDialogHost {

}
