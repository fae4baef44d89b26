/*
 * Keeps the attached view only through a weak reference, so a presenter never keeps its screen
 * alive. getView throws before attach or after detach.
 */
package com.raltara.ui.base;

import java.lang.ref.WeakReference;

public class BasePresenter<V> {

    private WeakReference<V> view;

    public void attachView(V view) {
        this.view = new WeakReference<V>(view);
    }

    public V getView() {
        return this.view.get();
    }

    public boolean isViewAttached() {
        return view != null && view.get() != null;
    }

    public void detachView() {
        if (view != null) {
            view.clear();
            view = null;
        }
    }
}
