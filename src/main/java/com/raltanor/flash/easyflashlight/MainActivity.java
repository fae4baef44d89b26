/*
 * Shows the flash fragment only once camera permission is held. onCreate checks the permission
 * through EasyPermissions and either adds the fragment at once or asks for the permission with
 * request code 11. Permission results pass through onRequestPermissionsResult to EasyPermissions,
 * which then calls onPermissionsGranted or onPermissionsDenied.
 */
package com.raltanor.flash.easyflashlight;

import android.Manifest;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.torreza.ui.FlashFragment;

import java.util.List;

public class MainActivity extends AppCompatActivity implements pub.devrel.easypermissions.EasyPermissions.PermissionCallbacks {

    private void showCameraFragment() {
        androidx.fragment.app.FragmentManager fragmentManager = getSupportFragmentManager();
        // The lookup uses the class-name tag, so a fragment already in the manager, for example
        // after recreation, is not added twice. One that exists but is not added is added again
        // under the same tag.
        Fragment fragment = fragmentManager.findFragmentByTag(FlashFragment.class.getName());
        if (fragment == null) {
            fragment = new FlashFragment();
            fragmentManager.beginTransaction().add(R.id.root_container, fragment, FlashFragment.class.getName())
                    .commit();
        } else if (!fragment.isAdded()) {
            fragmentManager.beginTransaction().add(R.id.root_container, fragment, FlashFragment.class.getName())
                    .commit();
        }

    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        // Any grant adds the fragment, whatever the request code.
        showCameraFragment();
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {

        if (requestCode == 11) {
            Toast.makeText(this, "camera permission denied", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_layout_framelayout);
        String[] permissions = {Manifest.permission.CAMERA};
        // 11 is the request code that onPermissionsDenied() checks before showing the denial toast.
        if (pub.devrel.easypermissions.EasyPermissions.hasPermissions(this, permissions)) {
            showCameraFragment();
        } else {
            pub.devrel.easypermissions.EasyPermissions.requestPermissions(this, "Request Camera Permission", 11, permissions);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // The back key finishes the activity here and still passes the event on to super.
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        pub.devrel.easypermissions.EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }
}
