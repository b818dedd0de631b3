package com.ralnenor.reader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.view.View;

import com.ralnenor.util.PermissionUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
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
}
