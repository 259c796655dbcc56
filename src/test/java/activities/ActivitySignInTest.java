package activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import messenger.core.addressbook.MsnUserStatus;
import messenger.core.impl.MsnMessenger;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

import services.MessengerService;

@RunWith(RobolectricTestRunner.class)
public class ActivitySignInTest {

	private ServiceController<MessengerService> serviceController;

	@After
	public void tearDown() {
		if (serviceController != null)
			serviceController.destroy();
	}

	@Test
	public void signInStartsTheServiceWhichCreatesTheMessengerAndConnects() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		ShadowApplication shadowApp = shadowOf(app);
		serviceController = Robolectric.buildService(MessengerService.class).create();
		MessengerService service = serviceController.get();
		ComponentName name = new ComponentName(app, MessengerService.class);
		shadowApp.setComponentNameAndServiceForBindService(name, service.onBind(null));

		Intent signIn = new Intent(app, ActivitySignIn.class)
				.putExtra("user", "Someone@Example.com").putExtra("password", "secret").putExtra("status", 1);
		Robolectric.buildActivity(ActivitySignIn.class, signIn).setup();
		// The service is started, then bound, from a worker thread.
		for (int i = 0; i < 200 && shadowApp.getBoundServiceConnections().isEmpty(); i++)
			Thread.sleep(10);
		ShadowLooper.idleMainLooper();

		Intent start = shadowApp.getNextStartedService();
		assertEquals(MessengerService.class.getName(), start.getComponent().getClassName());
		serviceController.withIntent(start).startCommand(0, 1);
		// As on a device, the connection reaches the sign-in screen after the start command.
		shadowApp.getBoundServiceConnections().get(0).onServiceConnected(name, service.onBind(start));

		MsnMessenger messenger = service.getMessenger();
		assertTrue(MessengerService.isRunning());
		assertEquals("someone@example.com", messenger.getUserId());
		assertEquals(MsnUserStatus.BUSY, messenger.getInitUserStatus());
		// The attached sign-in screen has called login, which opens the session.
		assertNotNull(messenger.getSession());
	}
}
