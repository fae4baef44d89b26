/*
 * Supplies the presenter that BaseActivity and BaseFragment attach.
 */
package com.raltara.ui.base;

public interface PresenterProvider<P> {

    P createPresenter();
}
