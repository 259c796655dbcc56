/*
 * Helpers shared by the Robolectric tests: they start and stop the in-process servers, sign
 * accounts in through MessengerService or a bare MsnMessenger, wait on conditions by idling the
 * main looper, and open chats and menus the way the app does. Every account signed in here is
 * recorded in signedIn, so stop can sign it out before the servers close. A test calls start in
 * its setup, then signIn, device or other, uses waitFor for each asynchronous step, and calls stop
 * in its tear-down.
 */
package support;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.preference.PreferenceManager;

import activities.ActivityChat;

import com.actionbarsherlock.R;
import com.actionbarsherlock.internal.view.menu.MenuBuilder;

import messenger.core.addressbook.MsnUserStatus;
import messenger.core.addressbook.contacts.MsnContact;
import messenger.core.impl.MsnMessenger;
import messenger.core.util.GUID;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import services.MessengerService;
import stubs.StandInServers;
import views.conversations.ConversationsFragment;

/**
 * Test support: the stand-in servers of stubs/ started in-process, and accounts signed in to them.
 */
public final class StandIn {

	/**
	 * Only static helpers, so there are no instances.
	 */
	private StandIn() {
	}

	/** The accounts that signIn and other signed in, for stop. */
	private static final List<MsnMessenger> signedIn = new CopyOnWriteArrayList<MsnMessenger>();

	/** Starts the stand-in servers with stubs/accounts.xml; stop them in the test's tear-down. */
	public static StandInServers start() throws Exception {
		// Installed before the servers start, so the connections made during sign-in already use
		// it.
		StandInServers.installHostnameVerifier();
		// The path is resolved against the test run's working directory, so the run must start
		// where stubs/ lies.
		return StandInServers.start(new File("stubs/accounts.xml"));
	}

	/**
	 * Signs out each account signed in here that still is, then closes the servers: an account
	 * left signed in takes the close for a lost connection and signs in to a later test's servers.
	 */
	public static void stop(StandInServers servers) {
		for (MsnMessenger messenger : signedIn)
			if (messenger.isInState(MsnMessenger.MessengerStatus.SIGNED_IN))
				messenger.logout();
		// The list is static and outlives a test, so it is emptied; otherwise a later stop would
		// go over accounts of servers already closed.
		signedIn.clear();
		servers.close();
	}

	/** Idles the main looper until the condition holds, for 15 s at most. */
	public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
		// 300 rounds with a 50 ms sleep each give the 15 s bound; the time spent idling comes on
		// top.
		for (int i = 0; i < 300; i++) {
			// Runs what other threads have posted to the main looper, so their effects are visible
			// before the condition is read.
			ShadowLooper.idleMainLooper();
			if (condition.getAsBoolean())
				return;
			// The sleep gives background threads time between checks; a condition already true
			// returns after one idle, without sleeping.
			Thread.sleep(50);
		}
		// The message names what was awaited, so a timeout points at the step that failed.
		throw new AssertionError("timed out waiting for " + what);
	}

	/** Starts MessengerService as ActivitySignIn does and signs its messenger in. */
	public static MessengerService signIn(String user, String password, int status) throws InterruptedException {
		Intent start = new Intent(RuntimeEnvironment.getApplication(), MessengerService.class).putExtra("start_reason", 1)
				.putExtra("user", user).putExtra("password", password).putExtra("status", status).putExtra("auto_login", false);
		// create followed by startCommand(0, 1) runs onCreate and then onStartCommand with no
		// flags and start id 1, as a first start would, after which the service holds its
		// messenger.
		MessengerService service = Robolectric.buildService(MessengerService.class, start).create().startCommand(0, 1).get();
		MsnMessenger messenger = service.getMessenger();
		// Recorded before login, so stop still sees it when the wait below times out.
		signedIn.add(messenger);
		messenger.login();
		// Waits only for contacts to arrive, not for SIGNED_IN, so callers that need the state
		// wait for it themselves; an account without contacts would time out here.
		waitFor(user + " signed in", () -> messenger.getAddressBook().getContactList().getContacts().size() > 0);
		return service;
	}

	/**
	 * A second account signed in beside the service's own, as another device would be; it returns
	 * once that sign-in has synced its lists and sent them (AddressBook.isInit()), even empty ones.
	 */
	public static MsnMessenger other(MessengerService service, String user, String password) throws InterruptedException {
		// A random machine GUID keeps this messenger's endpoint apart from any other messenger of
		// the same account.
		MsnMessenger messenger = new MsnMessenger(user, password, "other", GUID.createRandomGuid(), service);
		messenger.setInitUserStatus(MsnUserStatus.ONLINE);
		signedIn.add(messenger);
		messenger.login();
		waitFor(user + " lists synced", () -> messenger.getAddressBook().isInit());
		return messenger;
	}

	/** A created MessengerService that the app's bindService reaches; destroy it in the tear-down. */
	public static ServiceController<MessengerService> service() {
		Application app = RuntimeEnvironment.getApplication();
		// Created but not started; the binder registered next makes the app's bindService resolve
		// to this very instance.
		ServiceController<MessengerService> controller = Robolectric.buildService(MessengerService.class).create();
		Shadows.shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MessengerService.class),
				controller.get().onBind(null));
		return controller;
	}

	/**
	 * Runs the start command that the app asked for (Robolectric only records startService). Call it
	 * before the main looper is idled (after ActivityController.create() only), so that the bind
	 * that follows the start reaches a started service.
	 */
	public static void deliverStart(ServiceController<MessengerService> controller) throws InterruptedException {
		ShadowApplication app = Shadows.shadowOf(RuntimeEnvironment.getApplication());
		// Sleeps in 50 ms steps, at most 300 of them, until the app has recorded a startService
		// call; the main looper is not idled while waiting.
		for (int i = 0; i < 300 && app.peekNextStartedService() == null; i++)
			Thread.sleep(50);
		// getNextStartedService takes the recorded intent off the list, so each call delivers one
		// recorded start exactly once.
		controller.withIntent(app.getNextStartedService()).startCommand(0, 1);
	}

	/** The account signed in on a device of its own (its own machine GUID and service), with a mounted storage card. */
	public static MessengerService device(String user, String password) throws InterruptedException {
		// A mounted state makes code that checks external storage find it available.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Removing the stored machine GUID keeps an earlier device's value from being reused for
		// this sign-in.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().remove("machine_guid").commit();
		return signIn(user, password, 0);
	}

	/** ActivityChat of the service's account opened on the chat with a contact, as its notification opens it. */
	public static ActivityChat chat(MessengerService service, String contactId) {
		Application app = RuntimeEnvironment.getApplication();
		// Registers the given service's binder, so the activity binds to this account's service
		// and not another test device's.
		Shadows.shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MessengerService.class), service.onBind(null));
		// The contact id extra selects which conversation the activity opens.
		Intent open = new Intent(app, ActivityChat.class).putExtra(ConversationsFragment.INTENT_CONTACT_ID, contactId)
				.putExtra(ConversationsFragment.INTENT_CONTACT_TYPE, 1);
		// setup takes the activity through create, start and resume; the idle after it runs the
		// work those steps posted.
		ActivityChat chat = Robolectric.buildActivity(ActivityChat.class, open).setup().get();
		ShadowLooper.idleMainLooper();
		return chat;
	}

	/** The chat menu as ConversationsFragment prepares it; the item must be shown, then it is picked. */
	public static void menu(ActivityChat chat, int id) {
		// The fragment is found by its layout id, so the activity must already be set up.
		ConversationsFragment conversations = (ConversationsFragment) chat.getSupportFragmentManager().findFragmentById(R.id.fragment_conversations);
		// The chat menu is inflated into a MenuBuilder made here, and the fragment's prepare step
		// then sets each item's visibility as it would on screen.
		MenuBuilder menu = new MenuBuilder(chat);
		chat.getSupportMenuInflater().inflate(R.menu.chat, menu);
		conversations.onPrepareOptionsMenu(menu);
		// A hidden item fails the test rather than being selected, since a user could not pick it.
		if (!menu.findItem(id).isVisible())
			throw new AssertionError("menu item not shown");
		conversations.onOptionsItemSelected(menu.findItem(id));
	}

	/**
	 * Linear search over the address book by contact id; null when no contact has that id.
	 */
	public static MsnContact contact(MsnMessenger messenger, String id) {
		for (MsnContact contact : messenger.getAddressBook().getContactList().getContacts())
			if (contact.getId().equals(id))
				return contact;
		return null;
	}
}
