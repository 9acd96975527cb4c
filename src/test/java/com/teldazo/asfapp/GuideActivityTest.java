/*
 * Checks that tapping the guide's only view, its 进入 button, finishes GuideActivity with RESULT_OK.
 */
package com.teldazo.asfapp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GuideActivityTest {
	@Test
	public void enterEndsTheGuideWithOk() {
		GuideActivity guide = Robolectric.buildActivity(GuideActivity.class).setup().get();
		// setContentView puts the button as the first child under android.R.id.content.
		ViewGroup content = guide.findViewById(android.R.id.content);
		content.getChildAt(0).performClick();
		assertTrue(guide.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(guide).getResultCode());
	}
}
