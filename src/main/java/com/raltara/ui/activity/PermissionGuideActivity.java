/*
 * Shows a permission guide layout and closes on the first touch that reaches the activity itself.
 * ThemePreviewActivity starts it shortly after opening a settings screen.
 */
package com.raltara.ui.activity;

import android.os.Bundle;
import android.view.MotionEvent;

import com.raltara.R;
import com.raltara.ui.base.BaseActivity;
import com.raltara.ui.base.BasePresenter;

public class PermissionGuideActivity extends BaseActivity<PermissionGuideActivity, BasePresenter>{

    @Override
    protected void initData(Bundle savedInstanceState) {

    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_permission_guide;
    }

    @Override
    protected void initView() {

    }

    @Override
    public BasePresenter createPresenter() {
        return new BasePresenter<>();
    }

    /**
     * The empty override replaces the inherited behaviour, so this screen sets no full-screen
     * flag.
     */
    @Override
    public void setFullScreen() {
        // 禁用全面屏
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A touch not consumed by a child view ends the screen. The event is still passed on to
        // super.
        finish();
        return super.onTouchEvent(event);
    }
}
