/*
 * Checks that MainActivity opens with its four pager pages, each a fragment of the expected class
 * in order. The service is started and bound exactly as in the preferences test. The looper is
 * idled so the bind callback and the page fragments exist before the asserts.
 */
package activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.support.v4.view.ViewPager;

import com.actionbarsherlock.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import services.MessengerService;

import views.ActiveConversationsFragment;
import views.ContactListFragment;
import views.OwnerStatusFragment;
import views.SearchContactsFragment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	private ServiceController<MessengerService> serviceController;
	private MainActivity main;

	@Before
	public void setUp() {
		Application app = RuntimeEnvironment.getApplication();
		Intent start = new Intent(app, MessengerService.class).putExtra("start_reason", 1)
				.putExtra("user", "someone@example.com").putExtra("password", "secret");
		serviceController = Robolectric.buildService(MessengerService.class, start).create().startCommand(0, 1);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MessengerService.class),
				serviceController.get().onBind(start));

		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ShadowLooper.idleMainLooper();
	}

	@After
	public void tearDown() {
		serviceController.destroy();
	}

	@Test
	public void opensWithItsFourPages() {
		ViewPager pager = (ViewPager) main.findViewById(R.id.main_pager);
		// Four pages, and position 1 carries the contacts title.
		assertEquals(4, pager.getAdapter().getCount());
		assertEquals(main.getString(R.string.contacts), pager.getAdapter().getPageTitle(1));

		Class<?>[] pages = { OwnerStatusFragment.class, ContactListFragment.class,
				ActiveConversationsFragment.class, SearchContactsFragment.class };
		for (int i = 0; i < pages.length; i++) {
			// FragmentPagerAdapter tags its fragments as "android:switcher:" + container id + ":"
			// + position. Page 1 is found under "android:switcher:<main_pager id>:1".
			Object page = main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.main_pager + ":" + i);
			assertNotNull(page);
			// Compares the exact class, so a subclass would fail.
			assertEquals(pages[i], page.getClass());
		}
	}
}
