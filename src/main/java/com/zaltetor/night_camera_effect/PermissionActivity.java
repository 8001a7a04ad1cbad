package com.zaltetor.night_camera_effect;

import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

abstract class PermissionActivity extends AppCompatActivity implements ActivityCompat.OnRequestPermissionsResultCallback, DialogCallback {

    private final List<Integer> pendingIndexes = new ArrayList<>();
    private int currentIndex = 0;
    private String[] permissions = null;
    private String[] rationales;

    // Set once this activity's first permission request has been started
    private boolean permissionFlowActive = false;

    protected abstract void onPermissionGranted(String permission);

    private void moveToNextPermission() {
        this.currentIndex++;
        requestCurrentPermission();
    }

    @Override
    public void onDialogCancelled(String tag) {
        // Cancel skips to the next pending permission, while confirm asks for the same one again.
        if (tag.equals("deny_explain")) moveToNextPermission();
    }

    @Override
    public void onDialogConfirmed(String tag) {
        if (tag.equals("deny_explain")) requestCurrentPermission();
    }

    private void requestCurrentPermission() {
        // Stops once every pending index has been asked.
        if (this.currentIndex != this.pendingIndexes.size()) {
            // The index into the permissions array doubles as the request code
            final int i = this.pendingIndexes.get(this.currentIndex);
            // Because the request code is the array index, onRequestPermissionsResult reads
            // permissions and rationales at it, so rationales must line up with permissions.
            ActivityCompat.requestPermissions(this, new String[]{this.permissions[i]}, i);
        }
    }

    final void checkPermissions(String[] permissions, String[] rationales) {
        this.permissions = permissions;
        this.rationales = rationales;
        for (int i = 0; i < this.permissions.length; i++) {
            // Granted permissions are reported at once and never
            // requested.
            if (ContextCompat.checkSelfPermission(this, this.permissions[i]) != PackageManager.PERMISSION_GRANTED) {
                this.pendingIndexes.add(i);
            } else {
                onPermissionGranted(this.permissions[i]);
            }
        }
        // Only the first call on this activity starts requesting; later calls only queue indexes.
        if (!permissionFlowActive) {
            permissionFlowActive = true;
            requestCurrentPermission();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] grantPermissions, int[] grantResults) {
        // An interrupted request, for example by a configuration change, answers with empty arrays
        // and is dropped.
        if (grantResults.length == 0) return;
        // Only the first result is read since each request carries one
        // permission.
        if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
            ConfirmDialog.newInstance(getString(R.string.perm_deny_title), this.rationales[requestCode], getString(R.string.no_care), getString(R.string.try_again)).show(getFragmentManager(), "deny_explain");
        } else {
            onPermissionGranted(this.permissions[requestCode]);
            moveToNextPermission();
        }
    }
}
