/*
 * Preview screen whose showApplyingDialog step sets result code 28 instead of the base behaviour.
 */
package com.raltanor.flash.easyflashlight.activity;

import com.raltara.ui.activity.ThemePreviewActivity;

public class ThemePreviewActivityRedirect extends ThemePreviewActivity {
    @Override
    public void showApplyingDialog() {
       setResult(28);
    }
}
