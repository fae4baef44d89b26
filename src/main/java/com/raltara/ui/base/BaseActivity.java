/*
 * Base for screens built on a presenter. onCreate runs a fixed order: full-screen flags, the
 * layout from getLayoutId, the presenter from createPresenter attached to this activity, then
 * initView and initData. Subclasses can rely on the views existing and the presenter being
 * attached in both init hooks. The view is detached in onDestroy, and onResume hides the system UI
 * when a navigation bar is present.
 */
package com.raltara.ui.base;

import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import com.raltara.theme2.SystemUiHelper;

public abstract class BaseActivity<V, P extends BasePresenter> extends
        AppCompatActivity implements PresenterProvider<P> {

    protected P presenter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setFullScreen();
        // getLayoutId runs before the presenter exists, so a subclass may set window flags there
        // but must not use the presenter.
        setContentView(getLayoutId());
        presenter = createPresenter();
        // The attached view is this activity itself; a presenter that already has a live view
        // keeps it.
        if (!presenter.isViewAttached()) {
            presenter.attachView(this);
        }
        initView();
        initData(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        presenter.detachView();
    }

    /**
     * 设置全屏
     */
    public void setFullScreen() {
        Window window = getWindow();
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    /**
     * 获取根布局Id
     */
    protected abstract int getLayoutId();

    /**
     * 初始化
     */
    protected abstract void initData(Bundle savedInstanceState);

    /**
     * Called before initData, so views and listeners set up here are ready when data is bound.
     */
    protected abstract void initView();

    @Override
    protected void onResume() {
        super.onResume();
        if (SystemUiHelper.hasNavigationBar(this)) {
            SystemUiHelper.hideSystemUi(getWindow());
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }
}
