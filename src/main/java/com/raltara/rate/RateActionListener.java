/*
 * Rating outcomes: open the store, mark rating never-show, or send feedback text.
 */
package com.raltara.rate;

public interface RateActionListener {
  void openStore();

  void disableRate();

  void sendFeedback(String msg);

}
