package com.talvotia.infusion;

import static com.talvotia.infusion.MainActivityTest.idle;
import static com.talvotia.infusion.MainActivityTest.launch;
import static com.talvotia.infusion.MainActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class CameraTest {

	/** Asks for the camera from button2 and answers the request as the user would. */
	static void askCamera(MainActivity main, int grant) {
		main.findViewById(R.id.button2).performClick();
		ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
		assertEquals(Manifest.permission.CAMERA, request.requestedPermissions[0]);
		shadowOf(main).getNextStartedActivity(); // the system's permission dialog
		if (grant == PackageManager.PERMISSION_GRANTED)
			shadowOf(main.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		int[] results = new int[request.requestedPermissions.length];
		Arrays.fill(results, grant);
		main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
	}

	/** An NV21 preview frame of 320x240: bright, with a dark drop on the red line when drop is set. */
	static byte[] frame(boolean drop) {
		int w = 320, h = 240;
		byte[] nv21 = new byte[w * h * 3 / 2];
		Arrays.fill(nv21, (byte) 128);
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++)
				nv21[y * w + x] = (byte) (drop && x >= 40 && x < 280 && y >= 60 && y < 180 ? 30 : 200);
		return nv21;
	}

	/** Taps the camera screen's surface view. */
	static void tap(InfusionActivity infusion) {
		ViewGroup content = infusion.findViewById(android.R.id.content);
		((ViewGroup) content.getChildAt(0)).getChildAt(0).performClick();
	}

	/** The camera screen that main started: 5 s of frames at 30 a second, a drop every period frames. */
	static String measure(MainActivity main, int period) throws Exception {
		InfusionActivity infusion = MainActivityTest.follow(main, InfusionActivity.class, 2).get();
		idle(200);
		Camera camera = ReflectionHelpers.getField(infusion, "mCamera");
		tap(infusion);
		for (int i = 0, at = 0; i < 150; i++) {
			idle(i * 1000 / 30 - at);
			at = i * 1000 / 30;
			shadowOf(camera).invokePreviewCallback(frame(i % period == 10));
		}
		idle(100);
		MainActivityTest.answer(main, infusion);
		return text(main, R.id.et5);
	}

	@Test
	public void cameraGivesTheFlowRate() throws Exception {
		MainActivity main = launch().get();
		askCamera(main, PackageManager.PERMISSION_GRANTED);
		assertEquals("60", measure(main, 30));
		// the permission is held now: button2 starts the camera screen at once
		main.findViewById(R.id.button2).performClick();
		assertEquals("40", measure(main, 45));
	}

	@Test
	public void refusedCameraStartsNothing() throws Exception {
		MainActivity main = launch().get();
		askCamera(main, PackageManager.PERMISSION_DENIED);
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void leavingTheCameraScreenReleasesTheCamera() throws Exception {
		MainActivity main = launch().get();
		askCamera(main, PackageManager.PERMISSION_GRANTED);
		// left before the preview opens: no camera is opened afterwards
		ActivityController<InfusionActivity> left = MainActivityTest.follow(main, InfusionActivity.class, 2);
		left.pause().stop().destroy();
		idle(200);
		assertNull(ReflectionHelpers.getField(left.get(), "mCamera"));

		// left while recording: the camera is released and the recording ends
		main.findViewById(R.id.button2).performClick();
		left = MainActivityTest.follow(main, InfusionActivity.class, 2);
		idle(200);
		tap(left.get());
		left.pause().stop().destroy();
		Camera camera = ReflectionHelpers.getField(left.get(), "mCamera");
		assertTrue(shadowOf(camera).isReleased());
		assertFalse(left.get().recordingHandler.hasCallbacks(left.get().recordingRunnable));
	}
}
