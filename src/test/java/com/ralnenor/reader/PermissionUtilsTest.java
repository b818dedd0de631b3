package com.ralnenor.reader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.ralnenor.R;
import com.ralnenor.util.PermissionUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class PermissionUtilsTest {

    @Test
    public void asksOnlyForTheMicrophoneWhileItIsNotGranted() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        View view = new View(activity);
        ShadowActivity shadow = shadowOf(activity);

        PermissionUtils.requestPermission(activity, activity, view, new String[] {Manifest.permission.RECORD_AUDIO}, "The reader needs the microphone", 7);
        ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.RECORD_AUDIO}, request.requestedPermissions);
        assertEquals(7, request.requestCode);

        shadow.grantPermissions(Manifest.permission.RECORD_AUDIO);
        PermissionUtils.requestPermission(activity, activity, view, new String[] {Manifest.permission.RECORD_AUDIO}, "The reader needs the microphone", 8);
        assertEquals(7, shadow.getLastRequestedPermission().requestCode);
    }

    @Test
    public void showsTheRationaleAndAsksWhenTheUserPressesOkay() {
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class);
        controller.get().setTheme(R.style.Theme_AppCompat);
        Activity activity = controller.setup().get();
        View view = new View(activity);
        activity.setContentView(view);
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, true);

        PermissionUtils.requestPermission(activity, activity, view, new String[] {Manifest.permission.RECORD_AUDIO}, "The reader needs the microphone", 9);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertEquals("The reader needs the microphone", ((TextView) activity.findViewById(R.id.snackbar_text)).getText().toString());
        TextView okay = activity.findViewById(R.id.snackbar_action);
        assertEquals("Okay", okay.getText().toString());

        okay.performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.RECORD_AUDIO}, request.requestedPermissions);
        assertEquals(9, request.requestCode);
    }
}
