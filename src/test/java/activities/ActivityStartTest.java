package activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ActivityStartTest {

	@Test
	public void withoutSavedAccountOpensLoginScreen() {
		ActivityStart start = Robolectric.buildActivity(ActivityStart.class).setup().get();

		Intent next = shadowOf(start).getNextStartedActivity();
		assertEquals(ActivityLogin.class.getName(), next.getComponent().getClassName());
	}
}
