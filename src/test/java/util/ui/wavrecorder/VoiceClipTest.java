/*
 * Tests voice clips end to end on the in-process servers: several devices sign in, alice records a
 * clip in a chat dialog and sends it, and the receivers fetch and decode it. setUp feeds every
 * recording a generated tone through ShadowAudioRecord, and the helpers open the dialog from the
 * chat menu, find a chat's message list inside the ViewPager and read a receiver's chat thread.
 * The first test checks the codec chosen for each receiver, the decoded format and playback from
 * the clip's row; the second checks the error shown when the clip file cannot be written.
 */
package util.ui.wavrecorder;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import android.app.Activity;
import android.app.AlertDialog;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import activities.ActivityChat;
import messenger.core.addressbook.MsnUserStatus;
import messenger.core.chat.ChatItem;
import messenger.core.chat.ChatThread;
import messenger.core.chat.ChatVoiceClip;
import messenger.core.impl.MsnMessenger;
import services.MessengerService;
import stubs.StandInServers;
import support.StandIn;
import util.wavaudio.Wav;

/** Voice clips recorded, sent over SDG, fetched over P2P, decoded and played. */
@RunWith(RobolectricTestRunner.class)
public class VoiceClipTest {
	private StandInServers servers;

	@Before
	public void setUp() throws Exception {
		servers = StandIn.start();
		// The microphone: a 440 Hz tone, delivered in real time.
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			// Counts samples across reads, so the tone goes on without a jump from one buffer to
			// the next.
			private int sample;

			@Override
			public int readInByteArray(byte[] audio, int offset, int size, boolean blocking) {
				// Writes two bytes per sample, low byte first, as 16-bit little-endian PCM; the i
				// + 1 bound leaves a trailing odd byte unwritten.
				for (int i = offset; i + 1 < offset + size; i += 2, sample++) {
					// Amplitude 8000 of the 32767 a short can hold; at 16000 samples a second, one
					// 440 Hz cycle spans about 36 samples.
					short value = (short) (8000 * Math.sin(2 * Math.PI * 440 * sample / 16000.0));
					audio[i] = (byte) value;
					audio[i + 1] = (byte) (value >> 8);
				}
				try {
					// 16000 two-byte samples a second are 32 bytes per millisecond, so sleeping
					// size / 32 ms paces the data like a live microphone: 3200 bytes take 100 ms.
					Thread.sleep(size / 32);
				} catch (InterruptedException e) {
					// An interrupted read reports 0 bytes instead of the full buffer.
					return 0;
				}
				return size;
			}
		});
	}

	@After
	public void tearDown() throws Exception {
		// The source is set through a static method of the shadow, so it is cleared before the
		// next test.
		ShadowAudioRecord.clearSource();
		StandIn.stop(servers);
	}

	/** A device of an account, shown as a mobile endpoint or not (the show-in-mobile setting). */
	private static MessengerService device(String user, String password, boolean mobile) throws Exception {
		// Written before StandIn.device signs in, so the service finds the setting when it starts;
		// it stays for later devices unless the next call writes it again.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("pref_show_in_mobile", mobile).commit();
		return StandIn.device(user, password);
	}

	/** Records about a second in the voice clip dialog of the chat and sends it. */
	private static void recordAndSend(ActivityChat chat) throws Exception {
		// StandIn.menu fails the test if the voice clip item is hidden for this chat.
		StandIn.menu(chat, R.id.menu_voice_clip);
		// Lets the dialog opened by the menu action be shown before it is looked up.
		ShadowLooper.idleMainLooper();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The positive button starts the recording; the same button later reads Send.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TextView seconds = (TextView) dialog.findViewById(R.id.textViewVoiceClipSeconds);
		// The label reaching "1 s" means about 32000 bytes, one second of the paced tone, have
		// been read.
		StandIn.waitFor("a second recorded", () -> "1 s".equals(seconds.getText().toString()));
		// The negative button ends the recording; the positive button reads Send once the clip is
		// ready to go.
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		Button send = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
		StandIn.waitFor("recorded", () -> chat.getString(R.string.send).equals(send.getText().toString()));
		send.performClick();
	}

	private static ListView messages(ActivityChat chat, MsnMessenger messenger, String contactId) {
		ChatThread thread = messenger.getChatThread(StandIn.contact(messenger, contactId));
		// Each chat's page in the ViewPager is tagged with its ChatThread, so the thread looked up
		// for the contact finds the page and its message list.
		return (ListView) ((ViewPager) chat.findViewById(R.id.chats_viewpager)).findViewWithTag(thread).findViewById(R.id.listview_chat);
	}

	/** The items of the account's chat with alice, oldest first; null while there are none. */
	private static List<ChatItem> received(MsnMessenger messenger) {
		// Up to the last 10 items of the thread; empty becomes null, so waitFor conditions test
		// just for null.
		List<ChatItem> items = messenger.getChatThread(StandIn.contact(messenger, "alice@test.local")).getLastMessages(10);
		return items == null || items.isEmpty() ? null : items;
	}

	private static String clipPath(MsnMessenger messenger) {
		// Takes the first item, so it relies on the clip being the earliest item of that chat.
		return ((ChatVoiceClip) received(messenger).get(0)).getPath();
	}

	@Test
	public void aRecordedClipIsEncodedForTheReceiverDecodedThereAndPlayedFromItsRow() throws Exception {
		// Three devices, each with its own machine GUID; bob and alice show as mobile and carol
		// does not, and the codec checked below differs with that setting.
		MessengerService bobs = device("bob@test.local", "bob-pass", true);
		MessengerService carols = device("carol@test.local", "carol-pass", false);
		MessengerService alices = device("alice@test.local", "alice-pass", true);
		MsnMessenger alice = alices.getMessenger();
		// Waits until alice's address book shows both contacts online before any clip is sent.
		StandIn.waitFor("bob and carol online", () -> StandIn.contact(alice, "bob@test.local").getStatus() == MsnUserStatus.ONLINE
				&& StandIn.contact(alice, "carol@test.local").getStatus() == MsnUserStatus.ONLINE);
		// Bob's chat with alice is open before the clip arrives, so its list is the one that later
		// shows the received row.
		ActivityChat bobsChat = StandIn.chat(bobs, "alice@test.local");

		ActivityChat toBob = StandIn.chat(alices, "bob@test.local");
		recordAndSend(toBob);
		// Each clip is awaited on its receiver before the next one is recorded, so the two
		// transfers never overlap.
		StandIn.waitFor("bob's clip", () -> received(bobs.getMessenger()) != null);
		ActivityChat toCarol = StandIn.chat(alices, "carol@test.local");
		recordAndSend(toCarol);
		StandIn.waitFor("carol's clip", () -> received(carols.getMessenger()) != null);
		List<Integer> sent = new ArrayList<Integer>();
		for (ListView row : new ListView[] { messages(toBob, alice, "bob@test.local"), messages(toCarol, alice, "carol@test.local") }) {
			// In alice's own chats the newest row is the clip just sent; its temp file in her
			// cache holds the encoded form whose type is read.
			ChatVoiceClip clip = (ChatVoiceClip) row.getAdapter().getItem(row.getAdapter().getCount() - 1);
			sent.add(Wav.getWavType(alice.getCache().getVoiceClipTempFile(clip.getVoiceClip()).getPath()));
		}
		// Bob, shown as mobile, gets GSM 06.10 and carol gets Siren7, in that order.
		assertEquals(List.of(Wav.GSM0610_CODEC, Wav.SIREN7_CODEC), sent);
		String played = clipPath(bobs.getMessenger());
		// Both receivers store type 1, the type Wav.getWavType reports after decodeWav, so what is
		// played is the decoded file.
		assertEquals(1, Wav.getWavType(played));
		assertEquals(1, Wav.getWavType(clipPath(carols.getMessenger())));

		List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
		// Collects the shadow of every MediaPlayer created from here on, so the player started by
		// the row's click can be inspected.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		// ShadowMediaPlayer needs media info for a data source before it can play it; here a
		// length of 1000 ms and no preparation delay.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(played), new ShadowMediaPlayer.MediaInfo(1000, 0));
		ListView list = messages(bobsChat, bobs.getMessenger(), "alice@test.local");
		StandIn.waitFor("the clip's row", () -> list.getAdapter().getCount() > 0);
		// getView builds the last row directly; clicking its voice view must create a player and
		// start it at once, since players is read right after.
		list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list).findViewById(R.id.row_chat_voice).performClick();
		assertEquals(DataSource.toDataSource(played), players.get(0).getDataSource());
		assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
		alice.logout();
		bobs.getMessenger().logout();
		carols.getMessenger().logout();
	}

	@Test
	public void aClipThatCannotBeWrittenShowsTheRecordingError() throws Exception {
		// A bare Activity is enough to host the dialog; no account takes part in this test.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// The directory "missing" is never created, so writing the clip file fails.
		RecordVoiceClipDialog dialog = new RecordVoiceClipDialog(activity, new File(activity.getFilesDir(), "missing/clip.wav"), null);
		dialog.show();
		ShadowLooper.idleMainLooper();
		// The positive button starts the recording and is hidden while it runs, so its becoming
		// visible again marks the end.
		Button record = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
		record.performClick();
		StandIn.waitFor("the recording's end", () -> record.getVisibility() == View.VISIBLE);

		// The failure is reported in the status text view, not by an exception.
		assertEquals(activity.getString(R.string.recording_error), ((TextView) dialog.findViewById(R.id.textViewVoiceClipStatus)).getText().toString());
	}
}
