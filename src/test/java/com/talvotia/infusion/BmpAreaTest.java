/*
 * Checks that BmpArea finds the period of a dark frame repeating among bright ones, and that
 * MySignal's sort puts its values in ascending order. analyse paints each whole frame in one grey,
 * passes every frame to a single area, and then calls caclulate once. drops builds the grey
 * sequences that analyse is fed.
 */
package com.talvotia.infusion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class BmpAreaTest {

	/** One area of InfusionActivity's frames, fed 150 frames (5 s at 30 a second) of the given greys. */
	static BmpArea analyse(int[] greys) {
		BmpArea area = new BmpArea(100, 120, 200, 130);
		Bitmap frame = Bitmap.createBitmap(300, 600, Bitmap.Config.ARGB_8888);
		for (int grey : greys) {
			// grey * 0x010101 copies the grey into the red, green and blue bytes, and the
			// 0xff000000 makes the pixel opaque.
			frame.eraseColor(0xff000000 | grey * 0x010101);
			area.addbmpvalues(frame);
		}
		area.caclulate();
		return area;
	}

	/**
	 * A frame is dark (40) where its index modulo period is 10 and bright (200) elsewhere, so
	 * drops(30) darkens frames 10, 40, 70, 100 and 130.
	 */
	static int[] drops(int period) {
		int[] greys = new int[150];
		for (int i = 0; i < greys.length; i++)
			greys[i] = i % period == 10 ? 40 : 200;
		return greys;
	}

	@Test
	public void findsTheDropPeriod() {
		BmpArea drip = analyse(drops(30));
		assertEquals(30, drip.result);
		assertTrue(drip.estimation > 0);
		assertEquals(45, analyse(drops(45)).result);

		BmpArea flat = analyse(new int[150]);
		assertEquals(0, flat.result);
		assertEquals(0, flat.estimation);

		int[] noise = new int[150];
		Random random = new Random(1);
		for (int i = 0; i < noise.length; i++)
			noise[i] = 100 + random.nextInt(100);
		assertTrue(drip.estimation > analyse(noise).estimation);
	}

	@Test
	public void sortsInOrder() {
		MySignal s = new MySignal();
		s.values.addAll(Arrays.asList(2, 1));
		s.bubbleshort();
		assertEquals(Arrays.asList(1, 2), s.values);
		s.values = new ArrayList<Integer>(Arrays.asList(3, 1, 2));
		s.bubbleshort();
		assertEquals(Arrays.asList(1, 2, 3), s.values);
	}
}
