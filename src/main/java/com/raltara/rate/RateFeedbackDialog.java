/*
 * Feedback dialog with five checkboxes and a free-text field. Each reports to the rate listener
 * under the integer held in the view's tag. Checking or unchecking a box reports at once. Submit
 * sends the custom text and then signals completion, and Later defers the prompt.
 */
package com.raltara.rate;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.raltara.R;

public class RateFeedbackDialog extends RateBaseDialog implements RateFeedbackDialogApi {

    /**
     * Assigned in onCreateView; each box's tag must hold a numeric string, because the change
     * handler parses it as an int.
     */
    public CheckBox feedbackBox1, feedbackBox2, feedbackBox3, feedbackBox4, feedbackBox5;
    public TextView customFeedbackText;

    @Override
    protected boolean onBackKey() {
        // Logs the back press, then keeps the default back handling.
        logRateEvent("rate_feedback_back");
        return super.onBackKey();
    }

    public void onLaterClicked() {
        logRateEvent("rate_later");
        rateListener.onLater();
    }

    public void onSubmitClicked() {
        logRateEvent("rate_sumbit");
        // With text present, the field's tag gives the id: tag "6" and text "slow" become
        // onFeedbackSelected(6, "slow"). Empty text reports the same id with null content.
        if (customFeedbackText.getText().length() > 0) {
            rateListener.onFeedbackSelected(Integer.parseInt(customFeedbackText.getTag().toString()), customFeedbackText.getText().toString());
        } else {
            rateListener.onFeedbackSelected(Integer.parseInt(customFeedbackText.getTag().toString()), null);
        }
        // Runs after the selection, so the listener has the custom entry before completion.
        rateListener.onSubmitDone();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Called for the window setup done in the base class; the view it returns is replaced by
        // the inflated layout.
        View view = super.onCreateView(inflater, container, savedInstanceState);
        view = inflater.inflate(R.layout.layout_rate_feedback_dialog, container);
        feedbackBox1 = view.findViewById(R.id.feedback1);
        feedbackBox2 = view.findViewById(R.id.feedback2);
        feedbackBox3 = view.findViewById(R.id.feedback3);
        feedbackBox4 = view.findViewById(R.id.feedback4);
        feedbackBox5 = view.findViewById(R.id.feedback5);
        customFeedbackText = view.findViewById(R.id.feedback_custom);
        view.findViewById(R.id.submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSubmitClicked();
            }
        });
        view.findViewById(R.id.later).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onLaterClicked();
            }
        });

        CheckBox.OnCheckedChangeListener checkChangedListener = new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // One listener serves all five boxes. A checked box reports onFeedbackSelected and
                // an unchecked box reports onFeedbackUnselected, each with the box's tag id and
                // label.
                if (isChecked) {
                    rateListener.onFeedbackSelected(Integer.parseInt(buttonView.getTag().toString()), buttonView.getText().toString());
                } else {
                    rateListener.onFeedbackUnselected(Integer.parseInt(buttonView.getTag().toString()), buttonView.getText().toString());
                }
            }
        };

        feedbackBox1.setOnCheckedChangeListener(checkChangedListener);
        feedbackBox2.setOnCheckedChangeListener(checkChangedListener);
        feedbackBox3.setOnCheckedChangeListener(checkChangedListener);
        feedbackBox4.setOnCheckedChangeListener(checkChangedListener);
        feedbackBox5.setOnCheckedChangeListener(checkChangedListener);
        return view;
    }

}
