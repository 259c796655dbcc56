/*
 * Runs the chat screen: a pager of open conversations managed by ConversationsAdapter, a message
 * box, and an action bar that shows the selected conversation. initializeContent needs the views
 * from onCreateView, because it builds the adapter around the pager and radio group, registers the
 * messenger and contact-list listeners, and selects the conversation named in the activity's
 * intent; destroyContent unregisters those two listeners. Messenger events reach the inner
 * listener classes, which compare the event's thread with the active one and post view changes
 * through runOnUiThread. Menu and input actions go through the active ChatThread, and each
 * ChatItem it returns is appended to the adapter so it shows at once.
 */
package views.conversations;

import activities.FileChooserActivity;
import activities.MainActivity;
import activities.MessengerInterface;

import adapters.EmoticonAdapter;
import adapters.InviteFriendAdapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.content.CursorLoader;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.actionbarsherlock.R;
import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import fragments.MessengerFragment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import messenger.core.MsnObject;
import messenger.core.addressbook.ClientCapabilities;
import messenger.core.addressbook.MsnUser;
import messenger.core.addressbook.MsnUserStatus;
import messenger.core.addressbook.contacts.MsnContact;
import messenger.core.addressbook.groups.FacebookGroup;
import messenger.core.addressbook.members.Member;
import messenger.core.chat.ChatItem;
import messenger.core.chat.ChatThread;
import messenger.core.event.MsnChatAdapter;
import messenger.core.event.MsnContactListAdapter;
import messenger.core.event.MsnMessengerAdapter;
import messenger.core.impl.MsnMessenger;
import messenger.core.util.BitmapProcessor;

import util.DateUtils;
import util.ui.wavrecorder.RecordVoiceClipDialog;
import util.ui.wavrecorder.RecordVoiceClipListener;
import util.wavaudio.Gsm0610;
import util.wavaudio.Siren7;

public class ConversationsFragment extends MessengerFragment implements Html.ImageGetter
{
	private static final String TAG = ConversationsFragment.class.getSimpleName();

	/**
	 * Request codes passed to startActivityForResult in chooseFile; onActivityResult uses them to
	 * tell the three pickers apart, so each must stay distinct.
	 */
	private static final int CHOOSE_PHOTO = 100;
	private static final int CHOOSE_VIDEO = 200;
	private static final int CHOOSE_FILE_REQUEST = 400;

	/**
	 * Extra keys read by getRequestedChatThread; a caller that wants a conversation opened must
	 * put the contact id as a String and the member type as an int under these names.
	 */
	public static final String INTENT_CONTACT_ID = "contact_id";
	public static final String INTENT_CONTACT_TYPE = "contact_type";

	private ViewPager galleryChat;
	private RadioGroup radioGroup;

	private EditText editTextMessage;
	private Button buttonSend;
	private ImageButton buttonEmoticon;

	private ConversationsAdapter chatThreadsAdapter;

	private SharedPreferences sprefs;

	/**
	 * Read once in onCreate, so a change to the preference takes effect only when the fragment is
	 * created again.
	 */
	private boolean enterIsSend;

	/**
	 * Built on the first call to showEmoticons and reused on later calls, so the grid and its
	 * click listener are created only once.
	 */
	private AlertDialog emoticonAlert;

	private ContactListListener contactListListener;
	private MessengerListener messengerListener;
	private ChatThreadListener chatThreadListener;
	private ConversationAdapterListener chatAdapterListener;

	private ActionBar actionBar;

	/**
	 * Holds the thread that onPause cleared, so onResume can select it again;
	 * setActiveChatThread(Intent) resets it so a requested thread is not replaced by the paused
	 * one.
	 */
	private ChatThread threadPaused;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Without this flag onCreateOptionsMenu and onPrepareOptionsMenu are never called for this
		// fragment.
		setHasOptionsMenu(true);

		// load preferences
		sprefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		enterIsSend = sprefs.getBoolean("chat_enter_is_send", true);

		// create listeners
		messengerListener = new MessengerListener();
		// The listeners are built here, before onCreateView and initializeContent, because
		// initializeContent hands them to the adapter and the messenger and expects them to exist.
		contactListListener = new ContactListListener();
		chatThreadListener = new ChatThreadListener();
		chatAdapterListener = new ConversationAdapterListener();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View chatView = inflater.inflate(R.layout.conversations_fragment, container);

		galleryChat = (ViewPager) chatView.findViewById(R.id.chats_viewpager);
		radioGroup = (RadioGroup) chatView.findViewById(R.id.chatThreadGroup);

		editTextMessage = (EditText) chatView.findViewById(R.id.edittext_message_body);
		buttonSend = (Button) chatView.findViewById(R.id.button_send_message);
		buttonEmoticon = (ImageButton) chatView.findViewById(R.id.imagebutton_emoticon);

		// Kept in a field because the title, subtitle and logo updates write to it later, often
		// from listener callbacks.
		actionBar = ((SherlockFragmentActivity) getActivity()).getSupportActionBar();
		actionBar.setDisplayShowHomeEnabled(true);

		/* message input listeners */
		buttonSend.setOnClickListener(new OnSendPressed());
		editTextMessage.addTextChangedListener(new OnChangedText());
		editTextMessage.setOnKeyListener(new OnEnterKeyListener());
		/* create emoticons grid */
		buttonEmoticon.setOnClickListener(new OnEmoticonPressed());

		return chatView;
	}

	private void updateActionBar()
	{
		// Listener callbacks can arrive off the UI thread, and the title and subtitle code touches
		// the action bar, so the work is posted to the activity's UI thread.
		getActivity().runOnUiThread(new Runnable()
		{
			public void run()
			{
				updateActionBarTitle();
				updateActionBarSubtitle();
			}
		});
	}

	private void updateActionBarOnlyTitle()
	{
		getActivity().runOnUiThread(new Runnable()
		{
			public void run()
			{
				updateActionBarTitle();
			}
		});
	}

	private void updateActionBarOnlySubtitle()
	{
		getActivity().runOnUiThread(new Runnable()
		{
			public void run()
			{
				updateActionBarSubtitle();
			}
		});
	}

	/**
	 * Does nothing when no messenger is available or when initializeContent has not yet built the
	 * adapter.
	 */
	public void setActiveChatThread(MsnContact contact)
	{
		MsnMessenger messenger = getMessenger();
		if (messenger != null)
		{
			ChatThread chatThread = messenger.getChatThread(contact);
			if (chatThreadsAdapter != null)
			{
				chatThreadsAdapter.selectChatThread(chatThread);
			}
		}
	}

	public void setActiveChatThread(Intent intent)
	{
		threadPaused = null;

		ChatThread chatThread = getRequestedChatThread(intent);
		if (chatThreadsAdapter != null)
		{
			chatThreadsAdapter.selectChatThread(chatThread);
		}
	}
	
	private boolean isFacebookChatThread(ChatThread thread)
	{
		// True only for threads whose contact has the FaceBookMember type; sendTextMessage and
		// onPrepareOptionsMenu use it to apply the separate connection and feature rules for those
		// contacts.
		MsnUser user = thread.getThreadContact();
		return (user.getMemberType() == Member.MemberType.FaceBookMember);
	}

	private boolean isFacebookConnected()
	{
		// Returns false when the contact list has no such group, so a missing group is treated as
		// disconnected.
		FacebookGroup fb = getMessenger().getAddressBook().getContactList().getFacebookGroup();
		return (fb != null && fb.isAvailable());
	}

	/** Send nudge event */
	private void sendNudge()
	{
		if (isMessengerConnected())
		{
			ChatThread chatThread = getActiveChatThread();
			if (chatThread != null)
			{
				// The nudge is added to the adapter right after sending so it shows without
				// waiting for any server echo.
				ChatItem item = chatThread.sendNudge();
				chatThreadsAdapter.addMessage(chatThread, item);
			}
		}
		else
		{
			Toast.makeText(getActivity(), getString(R.string.messenger_disconnected), Toast.LENGTH_SHORT).show();
		}
	}

	private ChatThread getActiveChatThread()
	{
		// Returns null until initializeContent has created the adapter; every caller checks for
		// null before using the result.
		return (chatThreadsAdapter != null) ? chatThreadsAdapter.getActiveChatThread() : null;
	}

	private void sendInvitation(ChatThread chatThread, MsnUser contact)
	{
		if (isMessengerConnected())
		{
			if (chatThread != null && contact != null)
			{
				/* check if selected contact is online */
				if (contact.getStatus().equals(MsnUserStatus.OFFLINE))
				{
					Toast.makeText(getActivity(), getString(R.string.user_not_online).replace("%s", contact.getId()), Toast.LENGTH_LONG).show();
				}
				else
				{
					/* check if the current chat window is already multiparty. */
					if (chatThread.isMultiParty())
					{
						/* send invitation to selected contact. user must accept */
						ChatItem item = chatThread.sendInvitation(contact);
						if (item != null)
						{
							chatThreadsAdapter.addMessage(chatThread, item);
						}
					}
					else
					{
						/* convert conversation to a multiparty conversation */
						List<MsnUser> contacts = new ArrayList<MsnUser>();
						contacts.add(chatThread.getThreadContact());
						contacts.add(contact);

						getMessenger().createMultiPartySession(contacts);
					}
				}
			}
		}
		else
		{
			Toast.makeText(getActivity(), getString(R.string.messenger_disconnected), Toast.LENGTH_SHORT).show();
		}
	}

	private void sendTextMessage()
	{
		// Newlines are turned into carriage returns before sending, so a two-line draft
		// "hi\nthere" goes out as "hi\rthere". An empty box is ignored silently.
		String textBody = editTextMessage.getEditableText().toString().replace('\n', '\r');
		if (textBody.length() != 0)
		{
			if (isMessengerConnected())
			{
				ChatThread chatThread = getActiveChatThread();
				if (chatThread != null)
				{
					// A FaceBookMember thread needs that network's group to be available as well
					// as the messenger; otherwise only a toast is shown and the draft is kept.
					if (isFacebookChatThread(chatThread) && !isFacebookConnected())
					{
						Toast.makeText(getActivity(), getString(R.string.facebook_disconnected), Toast.LENGTH_SHORT).show();
					}
					else
					{
						// generates a new chat item.
						ChatItem item = chatThread.sendText(textBody);
						chatThreadsAdapter.addMessage(chatThread, item);
						// The draft is cleared only on a successful send, so the text survives
						// both disconnected branches and can be sent again.
						editTextMessage.getEditableText().clear();
					}
				}
			}
			else
			{
				Toast.makeText(getActivity(), getString(R.string.messenger_disconnected), Toast.LENGTH_SHORT).show();
			}
		}
	}

	private void updateActionBarTitle()
	{
		ChatThread thread = getActiveChatThread();
		if (thread != null)
		{
			// Group conversations get a fixed title and icon; only one-to-one threads show the
			// contact's name and picture.
			if (thread.isMultiParty())
			{
				actionBar.setTitle(R.string.chat_group);
				actionBar.setLogo(R.drawable.ic_multiparty);
			}
			else
			{
				/* set contact name as actionbar title */
				MsnUser contact = thread.getThreadContact();
				// Display names go through the emoticon parser so emoticon codes in a name show as
				// images in the title.
				Spanned title = parseEmoticonsFromString(contact.getDisplayName());
				actionBar.setTitle(title);
				
				/* set contact display picture as logo */
				Bitmap userImage = getDisplayPictureManager().getImage(contact);
				// Falls back to the default contact icon when the picture manager has no image
				// yet; the contact-list listener refreshes the logo once a picture arrives.
				if (userImage != null)
				{
					actionBar.setLogo(new BitmapDrawable(Resources.getSystem(), userImage));
				}
				else
				{
					/* sets default icon */
					actionBar.setLogo(getResources().getDrawable(R.drawable.ic_contact_picture));
				}
			}
		}
	}

	private void updateActionBarSubtitle()
	{
		// Each subtitle is built as an HTML img tag whose src is a drawable resource id in
		// decimal, followed by a space and text; Html.fromHtml passes that id string back to
		// getDrawable on this fragment to load the icon.
		final String STATUS_TAG = "<img src=\"";
		final String TAG_CLOSE = "\"/>";
		final char SPACE = ' ';

		ChatThread thread = getActiveChatThread();
		if (thread != null)
		{
			if (thread.isMultiParty())
			{
				List<MsnUser> typingContacts = thread.getTypingContacts();
				int typingCount = typingContacts.size();
				// Group cases: one person typing shows the typing icon and that id, several show
				// the icon with the count put into the contacts_typing string, and nobody typing
				// shows the participant count without an icon.
				if (typingCount == 1)
				{
					MsnUser user = typingContacts.get(0);
					actionBar.setSubtitle(Html.fromHtml(STATUS_TAG + R.drawable.ic_typing + TAG_CLOSE + SPACE + user.getId(), this, null));
				}
				else if (typingCount > 1)
				{
					actionBar.setSubtitle(Html.fromHtml(STATUS_TAG + R.drawable.ic_typing + TAG_CLOSE + SPACE + getString(R.string.contacts_typing).replaceFirst("%d", String.valueOf(typingCount)), this, null));
				}
				else
				{
					actionBar.setSubtitle(getString(R.string.contacts_in_conversation).replaceFirst("%d", String.valueOf(thread.getContactsSize())));
				}
			}
			else
			{
				/* here I have to set the contact status as the actionBar subtitle. */
				MsnUser contact = thread.getThreadContact();
				if (thread.isTyping(contact))
				{
					actionBar.setSubtitle(Html.fromHtml(STATUS_TAG + R.drawable.ic_typing + TAG_CLOSE + SPACE + contact.getId(), this, null));
				}
				else
				{
					// For a contact who is not typing, the status is mapped to a constants.Status
					// code and then to its icon resource id, which goes into the same img tag
					// form.
					int status = constants.Status.getStatus(contact.getStatus());
					actionBar.setSubtitle(Html.fromHtml(STATUS_TAG + constants.Status.getStatusResourceImage(status) + TAG_CLOSE + SPACE + contact.getId(), this, null));
				}
			}
		}
	}

	@Override
	public Drawable getDrawable(String source)
	{
		// The source string is the decimal resource id put in the img tag by
		// updateActionBarSubtitle, so any other source text makes parseInt throw.
		int sourceId = Integer.parseInt(source);
		Bitmap sourceBitmap = BitmapFactory.decodeResource(getResources(), sourceId);
		BitmapDrawable drawable = new BitmapDrawable(sourceBitmap);
		// Bounds must be set to the bitmap's size or the image span has no area and draws nothing.
		drawable.setBounds(0, 0, sourceBitmap.getWidth(), sourceBitmap.getHeight());
		return drawable;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		inflater.inflate(R.menu.chat, menu);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu)
	{
		MenuItem nudge = menu.findItem(R.id.menu_nudge);
		MenuItem invite = menu.findItem(R.id.menu_invite);
		MenuItem clear = menu.findItem(R.id.menu_clear_chat_history);
		MenuItem save = menu.findItem(R.id.menu_save_chat_history);
		MenuItem viewContacts = menu.findItem(R.id.menu_view_group_chat_contacts);
		MenuItem send = menu.findItem(R.id.menu_send);
		MenuItem voiceClip = menu.findItem(R.id.menu_voice_clip);

		ChatThread chatThread = getActiveChatThread();
		if (chatThread != null)
		{
			MsnUser user = chatThread.getThreadContact();

			// FaceBookMember threads hide all four send-related items below; every other thread
			// decides each item from capabilities and the connection state.
			if (user.getMemberType() != Member.MemberType.FaceBookMember)
			{
				boolean allowNudges = false;
				boolean allowInvite = false;
				boolean allowTransfer = false;
				boolean allowVoiceClip = false;

				if (chatThread != null)
				{
					// Group threads always allow nudges and invitations but never file transfer or
					// voice clips, since those flags stay false here.
					if (chatThread.isMultiParty())
					{
						allowNudges = true;
						allowInvite = true;
					}
					else
					{
						/* detect if the contact allows nudges */
						allowNudges = user.supportsIMCapabilityEx(ClientCapabilities.CapabilitiesEx.SupportsNudges);
						/* detect if the contact support multiparty sessions */
						allowInvite = user.supportsIMCapabilityEx(ClientCapabilities.CapabilitiesEx.SupportsMultipartyConversations);
						/* detect if the contact allow file transfers invitations */
						allowTransfer = user.supportsIMCapabilityEx(ClientCapabilities.CapabilitiesEx.ConvWindowFileTransfer);
						/* detect if the contact allow sending voice clips */
						allowVoiceClip = user.supportsIMCapability(ClientCapabilities.Capabilities.SupportsVoiceIM);
					}
				}

				// Each item is shown only when both its capability and the connection hold, so all
				// four are hidden while the messenger is disconnected.
				boolean messengerConnected = isMessengerConnected();
				/* show/hide nudges menu option */
				nudge.setVisible(allowNudges && messengerConnected);
				/* show/hide invite option */
				invite.setVisible(allowInvite && messengerConnected);
				/* show/hide send menu option */
				send.setVisible(allowTransfer && messengerConnected);
				/* show/hide send voice clip */
				voiceClip.setVisible(allowVoiceClip && messengerConnected);
			}
			else
			{
				nudge.setVisible(false);
				invite.setVisible(false);
				send.setVisible(false);
				voiceClip.setVisible(false);
			}
			
			// Visibility of the group-contacts item, the invite title and the clear option depends
			// only on whether the thread is a group, whatever the member type.
			if (chatThread.isMultiParty())
			{
				/* show/hide menu to view group chat contacts */
				viewContacts.setVisible(true);
				/* change invite option text */
				invite.setTitle(R.string.invite_contact);
				/* hide clear_history option */
				clear.setVisible(false);
			}
			else
			{
				viewContacts.setVisible(false);
				invite.setTitle(R.string.initiate_group_chat);
				clear.setVisible(true);
			}
			
			/* review if chat history options must be enabled or disabled */
			if (!sprefs.getBoolean("chat_history_enabled", true))
			{
				clear.setVisible(false);
				save.setVisible(false);
			}
		}
	}

	private void closeCurrentChatThread()
	{
		ChatThread thread = getActiveChatThread();
		if (thread != null)
		{
			// Only asks the messenger to close the thread; this method leaves the adapter
			// untouched, and removal is handled in MessengerListener.onChatThreadClosed.
			getMessenger().closeChatThread(thread.getThreadContact());
		}
	}

	private void showInviteContacts()
	{
		if (isMessengerConnected())
		{
			final ChatThread currentChatThread = getActiveChatThread();

			if (currentChatThread != null)
			{
				List<MsnUser> availableContacts = new ArrayList<MsnUser>();
				Collection<MsnContact> contacts = getMessenger().getAddressBook().getContactList().getContacts();
				// Keeps a contact only when it is online, supports group conversations and is not
				// already in the thread; a contact whose membership check throws is skipped.
				for (MsnContact contact : contacts)
				{
					if (!contact.getStatus().equals(MsnUserStatus.OFFLINE)
							&& contact.supportsIMCapabilityEx(ClientCapabilities.CapabilitiesEx.SupportsMultipartyConversations))
					{
						try
						{
							if (!currentChatThread.contains(contact))
							{
								availableContacts.add(contact);
							}
						}
						catch (Exception exc)
						{
							// eat the exception
						}
					}
				}

				if (availableContacts.size() == 0)
				{
					Toast.makeText(getActivity(), getString(R.string.no_online_contacts), Toast.LENGTH_LONG).show();
				}
				else
				{
					final InviteFriendAdapter inviteFriend = new InviteFriendAdapter(getActivity(), availableContacts);

					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					builder.setTitle(R.string.invite_contact);
					builder.setAdapter(inviteFriend, new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int item)
						{
							// The clicked index refers to the adapter's list, so it maps back to
							// the same entry in availableContacts.
							MsnContact contact = (MsnContact) inviteFriend.getItem(item);
							sendInvitation(currentChatThread, contact);
						}
					});

					AlertDialog alert = builder.create();
					alert.show();
				}
			}
		}
	}

	/** this method shows a list of current conversation participants. */
	private void showMultiPartyContacts()
	{
		final ChatThread currentChatThread = getActiveChatThread();
		if (currentChatThread != null && currentChatThread.isMultiParty())
		{
			// The participants are shown in the invite adapter only for display; the empty click
			// listener makes selecting a row do nothing.
			List<MsnUser> threadContacts = currentChatThread.getContacts();
			if (threadContacts.size() == 0)
			{
				Toast.makeText(getActivity(), getString(R.string.group_chat_is_empty), Toast.LENGTH_LONG).show();
			}
			else
			{
				final InviteFriendAdapter inviteFriend = new InviteFriendAdapter(getActivity(), threadContacts);

				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setTitle(R.string.chat_group);
				builder.setAdapter(inviteFriend, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int item)
					{
					}
				});

				AlertDialog alert = builder.create();
				alert.show();
			}
		}
	}

	private String getRealPathFromURI(Uri contentUri)
	{
		String[] proj =
		{ MediaStore.Images.Media.DATA };
		// loadInBackground is called directly, so the query runs on the calling thread and returns
		// the DATA column of the first row, the file system path of the picked media.
		CursorLoader loader = new CursorLoader(getActivity(), contentUri, proj, null, null, null);
		Cursor cursor = loader.loadInBackground();
		try
		{
			int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			cursor.moveToFirst();
			return cursor.getString(column_index);
		}
		finally
		{
			// The cursor is closed in finally so it is released even when the column lookup
			// throws.
			cursor.close();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
		// Photos and videos share one path: resolve the path, try to build a JPEG preview, then
		// send the file with whatever preview was made.
		case CHOOSE_PHOTO:
		case CHOOSE_VIDEO:
			if (resultCode == Activity.RESULT_OK)
			{
				// Pickers can return OK without a data URI; in that case nothing is sent.
				if (data.getData() != null)
				{
					try
					{
						ChatThread thread = getActiveChatThread();
						if (thread != null)
						{
							String mediaPath = getRealPathFromURI(data.getData());
							byte[] preview = null;
							if (requestCode == CHOOSE_PHOTO)
							{
								if (mediaPath != null)
								{
									try
									{
										/* generate image preview before send */
										Bitmap readImage = BitmapProcessor.decodeResizedImage(mediaPath, 96, 96);
										if (readImage != null)
										{
											// Example: a 200x150 decode gives divider 200 / 96 =
											// 2.083, so the thumbnail is 96x72; a 150x200 decode
											// gives 72x96.
											float divider = (readImage.getWidth() > readImage.getHeight()) ? readImage.getWidth() : readImage.getHeight();
											divider /= 96;
											Bitmap thumb = ThumbnailUtils.extractThumbnail(readImage, (int)(readImage.getWidth()/divider), (int)(readImage.getHeight()/divider), ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
											ByteArrayOutputStream bout = new ByteArrayOutputStream();
											
											thumb.compress(Bitmap.CompressFormat.JPEG, 80, bout);
											preview = bout.toByteArray();
										}
									}
									catch (Exception exc)
									{
										// eat the exception
									}
								}
							}
							else
							{
								if (requestCode == CHOOSE_VIDEO)
								{
									if (mediaPath != null)
									{
										try
										{
											/* here extract a video thumbnail */
											Bitmap thumb = ThumbnailUtils.createVideoThumbnail(mediaPath, MediaStore.Video.Thumbnails.MICRO_KIND);
											ByteArrayOutputStream bout = new ByteArrayOutputStream();
											
											thumb.compress(Bitmap.CompressFormat.JPEG, 80, bout);
											preview = bout.toByteArray();
										}
										catch (Exception exc)
										{
											// eat the exception
										}
									}
								}
							}

							// Without a resolved path there is no file to offer, so the transfer
							// is skipped even if a preview exists.
							if (mediaPath != null)
							{
								File file = new File(mediaPath);
								/* start file transfer ... */
								ChatItem item = thread.sendFileTransferInvitation(file, preview);
								chatThreadsAdapter.addMessage(thread, item);
							}
						}
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
			}
			break;
		case CHOOSE_FILE_REQUEST:
			if (resultCode == Activity.RESULT_OK)
			{
				if (data.getData() != null)
				{
					try
					{
						ChatThread thread = getActiveChatThread();
						if (thread != null)
						{
							// File(URI) accepts only an absolute file-scheme URI, so the file
							// chooser activity has to return its result in that form.
							URI fileURI = new URI(data.getData().toString());
							File file = new File(fileURI);

							ChatItem item = thread.sendFileTransferInvitation(file, null);
							chatThreadsAdapter.addMessage(thread, item);
						}
					}
					catch (URISyntaxException e)
					{
					}
				}
			}
			break;
		}
	}

	private void sendVoiceClip()
	{
		if (isMessengerConnected())
		{
			final ChatThread chatThread = getActiveChatThread();
			if (chatThread != null)
			{
				// The recorder writes the raw clip to this cache file; that same file is later
				// passed to sendVoiceClip along with the compressed object.
				final File uncompressedFile = getMessenger().getCache().getVoiceClipDestinationFile(chatThread.getThreadContact());
				new RecordVoiceClipDialog(getActivity(), uncompressedFile, new RecordVoiceClipListener()
				{
					public void onRecordCompleted(File uncompressedWavFile)
					{
						try
						{
							boolean compressionDone = false;
							// The compressed audio first goes to a uniquely named temp file in the
							// external cache, then is renamed to the voice clip's own file below.
							final File compressedWavFile = File.createTempFile("VoiceClip", ".wav", getMessenger().getCache().getExternalCacheDirectory());

							// Contacts with a mobile endpoint get GSM 06.10; every other contact
							// gets Siren coding.
							if (chatThread.getThreadContact().containsMobileEndpoint())
							{
								/* use GSM 06.10 coding for mobile endpoints */
								compressionDone = Gsm0610.encodeFile(uncompressedWavFile.getAbsolutePath(), compressedWavFile.getAbsolutePath());
							}
							else
							{
								/* use this method for compress audio with siren coding */
								compressionDone = Siren7.encodeFile(uncompressedWavFile.getAbsolutePath(), compressedWavFile.getAbsolutePath());
							}

							if (compressionDone)
							{
								// The compressed bytes are read back so MsnObject.getInstance can
								// build the object from the user id and the data.
								byte[] compressedData = getMessenger().getCache().loadFile(compressedWavFile);
								if (compressedData != null)
								{
									/* generates the MsnObject for the VoiceClip */
									MsnObject voiceClip = MsnObject.getInstance(getMessenger().getUserId(), compressedData);
									voiceClip.setType(11);
									/*
									 * before sending the voice clip, move the
									 * compressed file to the voice clip's
									 * temporary file
									 */
									File temporalDestination = getMessenger().getCache().getVoiceClipTempFile(voiceClip);
									// The clip is sent only if the rename succeeds; otherwise
									// nothing is sent and no chat item is added.
									if (compressedWavFile.renameTo(temporalDestination))
									{
										ChatItem item = chatThread.sendVoiceClip(uncompressedFile, voiceClip);
										chatThreadsAdapter.addMessage(chatThread, item);
									}
								}
							}
						}
						catch (IOException exc)
						{
							exc.printStackTrace();
						}
					}
				}).show();
			}
		}
		else
		{
			Toast.makeText(getActivity(), getString(R.string.messenger_disconnected), Toast.LENGTH_SHORT).show();
		}
	}

	/** this method shows an alert dialog to choose the photo / video / file */
	private void chooseFile()
	{
		// The click index follows this array's order (0 file, 1 image, 2 video), so reordering it
		// means updating the switch below.
		final CharSequence[] items =
		{ getString(R.string.file), getString(R.string.image), getString(R.string.video) };
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.send);
		builder.setItems(items, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int item)
			{
				switch (item)
				{
				case 0:
					Intent mIntent = new Intent(getActivity(), FileChooserActivity.class);
					startActivityForResult(mIntent, CHOOSE_FILE_REQUEST);
					break;
				case 1:
					Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
					photoPickerIntent.setType("image/*");
					startActivityForResult(photoPickerIntent, CHOOSE_PHOTO);
					break;
				case 2:
					Intent videoPickerIntent = new Intent(Intent.ACTION_PICK);
					videoPickerIntent.setType("video/*");
					startActivityForResult(videoPickerIntent, CHOOSE_VIDEO);
					break;
				}
			}
		});

		AlertDialog alert = builder.create();
		alert.show();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Starts as true so every listed case reports the event as consumed; only the default
		// branch asks the superclass.
		boolean handled = true;
		switch (item.getItemId())
		{
		case R.id.menu_emoticon:
			/* show emoticons grid */
			showEmoticons();
			break;
		case R.id.menu_nudge:
			/* send nudge to current conversation */
			sendNudge();
			break;
		case R.id.menu_send:
			/* show dialog to choose the photo/video/file to share */
			chooseFile();
			break;
		case R.id.menu_voice_clip:
			/* send voice clip to current conversation */
			 sendVoiceClip();
			break;
		case R.id.menu_end_chat:
			/* close current chat window */
			closeCurrentChatThread();
			break;
		case R.id.menu_invite:
			/* show dialog with available contacts to invite */
			showInviteContacts();
			break;
		case R.id.menu_view_group_chat_contacts:
			/* shows a list of current conversation participants. */
			showMultiPartyContacts();
			break;
		case R.id.menu_clear_chat_history:
		{
			final ChatThread thread = getActiveChatThread();
			if (thread != null)
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setTitle(getString(R.string.clear_chat_history));
				builder.setMessage(getString(R.string.sure_to_clear_chat_history).replaceFirst("%s", thread.getThreadContact().getId()));
				builder.setCancelable(false);
				builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						if (getMessenger() != null)
						{
							// Clears the stored messages first and then the adapter's copy, so the
							// view and the database agree once the dialog closes.
							getMessenger().getMessagesDatabase().clearThreadMessages(thread);
							chatThreadsAdapter.clearChatThreadMessages(thread);
						}
					}
				});
				builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						// cancels the operation
					}
				});
				AlertDialog ad = builder.create();
				ad.show();
			}
		}
		break;
		case R.id.menu_save_chat_history:
			// save the current conversation history
			SaveChatHistory task = new SaveChatHistory();
			// The active thread can be null here; doInBackground then returns false and the
			// failure toast is shown.
			task.execute(getActiveChatThread());
			break;
			default:
				handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}

	/**
	 * this task save the conversation in a file.
	 */
	private class SaveChatHistory extends AsyncTask<ChatThread, Void, Boolean>
	{
		private ProgressDialog dialog;
		/**
		 * Set in doInBackground before saving and read in onPostExecute only when the result is
		 * true, so it is never read unset on the success path.
		 */
		private File file;

		@Override
		protected void onPreExecute()
		{
			dialog = new ProgressDialog(getActivity());
			dialog.setTitle(getString(R.string.saving_conversation));
			dialog.setMessage(getString(R.string.please_wait));
			dialog.setIndeterminate(true);
			dialog.show();
		}

		@Override
		protected Boolean doInBackground(ChatThread... params)
		{
			ChatThread thread = params[0];
			if (thread != null)
			{
				try
				{
					// The file name is the contact id, " - ", the value of DateUtils.getDate and
					// ".txt"; any exception while building or writing it ends in false.
					file = getMessenger().getCache().getConversationHistoryFile(thread.getThreadContact().getId() + " - " + DateUtils.getDate() + ".txt");
					return thread.saveConversation(file);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result)
		{
			dialog.dismiss();
			if (result)
			{
				Toast.makeText(getActivity(), getString(R.string.save_conversation_ok).replaceFirst("%s", file.getAbsolutePath()), Toast.LENGTH_LONG).show();
			}
			else
			{
				Toast.makeText(getActivity(), getString(R.string.save_conversation_fail), Toast.LENGTH_LONG).show();
			}
		}
	}

	private ChatThread getRequestedChatThread(Intent mIntent)
	{
		// Missing extras give null; a missing type extra reads as 0 through getInt before being
		// converted to a member type.
		if (mIntent != null && mIntent.getExtras() != null)
		{
			try
			{
				String contactId = mIntent.getExtras().getString(INTENT_CONTACT_ID);
				Member.MemberType contactType = Member.getMemberTypeFromInt(mIntent.getExtras().getInt(INTENT_CONTACT_TYPE));
				
				MsnContact contact = getMessenger().getAddressBook().getContactList().getContactByMessengerId(contactId, contactType);
				if (contact != null)
				{
					// A contact that is unknown for this id and type, or any exception during
					// lookup, also yields null, so callers only have to handle null.
					return getMessenger().getChatThread(contact);
				}
			}
			catch (Exception exc)
			{
				exc.printStackTrace();
			}
		}
		return null;
	}

	@Override
	public void onPause()
	{
		super.onPause();

		if (chatThreadsAdapter != null)
		{
			// The active thread is cleared while paused and stored so onResume can select it
			// again.
			threadPaused = chatThreadsAdapter.clearActiveChatThread();
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// Skipped when setActiveChatThread(Intent) has reset the paused thread or before the
		// adapter exists.
		if (threadPaused != null && chatThreadsAdapter != null)
		{
			chatThreadsAdapter.selectChatThread(threadPaused);
		}
	}

	@Override
	public void onDestroy()
	{
		if (chatThreadsAdapter != null)
		{
			// The adapter's content is released before the superclass tears the fragment down.
			chatThreadsAdapter.removeContent();
		}

		super.onDestroy();
	}

	private void showEmoticons()
	{
		if (emoticonAlert == null)
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(R.string.emoticon);

			// Get the layout inflater
			LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			// Inflate and set the layout for the dialog
			// Pass null as the parent view because its going in the dialog
			// layout
			View emoticonView = inflater.inflate(R.layout.dialog_emoticon, null);
			builder.setView(emoticonView);

			final GridView emoticonGrid = (GridView) emoticonView.findViewById(R.id.gridview_emoticon);
			emoticonGrid.setAdapter(new EmoticonAdapter(getActivity()));

			// Get the AlertDialog from create()
			emoticonAlert = builder.create();
			emoticonGrid.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{
				public void onItemClick(AdapterView<?> parent, View v, int position, long id)
				{
					// insert selected emoticontext to edittext
					String textToInsert = (String) emoticonGrid.getItemAtPosition(position);
					// Start and end are ordered with min and max because a selection made
					// backwards has its start after its end; with no selection both are the
					// cursor, so the text is inserted there.
					int start = editTextMessage.getSelectionStart();
					int end = editTextMessage.getSelectionEnd();
					editTextMessage.getText().replace(Math.min(start, end), Math.max(start, end), textToInsert, 0, textToInsert.length());
					emoticonAlert.dismiss();
				}
			});
		}

		emoticonAlert.show();
	}

	private class MessengerListener extends MsnMessengerAdapter
	{
		@Override
		public void onMessageReceived(final ChatThread thread, final ChatItem item)
		{
			/* to notify only if chat window isn't currently visible */
			if (!thread.containsListeners())
			{
				getActivity().runOnUiThread(new Runnable()
				{
					public void run()
					{
						chatThreadsAdapter.onNewMessage(thread, item);
					}
				});
			}
		}

		@Override
		public void onChatThreadClosed(final ChatThread thread)
		{
			getActivity().runOnUiThread(new Runnable()
			{
				public void run()
				{
					chatThreadsAdapter.removeChatThread(thread);
					
					// When the last conversation closes the activity finishes; if it is the task
					// root, MainActivity is started first so the task does not end with nothing on
					// screen.
					if (chatThreadsAdapter.getCount() == 0)
					{
						if (getActivity().isTaskRoot())
						{
							Intent intent = new Intent(getActivity(), MainActivity.class);
							startActivity(intent);
						}
						getActivity().finish();
					}
				}
			});
		}

		@Override
		public void onChatThreadCreated(final ChatThread thread)
		{
			getActivity().runOnUiThread(new Runnable()
			{
				public void run()
				{
					chatThreadsAdapter.addChatThread(thread);
					// Only a group thread with no contacts yet is selected at once; any other new
					// thread is added without changing the current selection.
					if (thread.isMultiParty() && thread.getContactsSize() == 0)
					{
						chatThreadsAdapter.selectChatThread(thread);
					}
				}
			});
		}
	}

	/**
	 * Passed to the adapter in initializeContent; its callbacks refresh the action bar only when
	 * the event's thread is the active one.
	 */
	private class ChatThreadListener extends MsnChatAdapter
	{
		@Override
		public void onContactJoinChatThread(ChatThread chatThread, MsnUser user)
		{
			ChatThread thread = getActiveChatThread();
			if (thread != null)
			{
				if (thread.equals(chatThread))
				{
					updateActionBar();
				}
			}
		}

		@Override
		public void onContactLeftChatThread(ChatThread chatThread, MsnUser user)
		{
			ChatThread thread = getActiveChatThread();
			if (thread != null)
			{
				if (thread.equals(chatThread))
				{
					updateActionBar();
				}
			}
		}

		@Override
		public void onContactThreadStatusChanged(ChatThread chatThread, MsnUser user)
		{
			ChatThread thread = getActiveChatThread();
			if (thread != null)
			{
				if (thread.equals(chatThread))
				{
					// A status change in the thread can only affect typing state and status icons,
					// so only the subtitle is rebuilt.
					updateActionBarOnlySubtitle();
				}
			}
		}

		@Override
		public void onMessageReceived(final ChatThread chatThread, final ChatItem message)
		{
			getActivity().runOnUiThread(new Runnable()
			{
				public void run()
				{
					chatThreadsAdapter.addMessage(chatThread, message);
				}
			});
		}

		@Override
		public void onMessageUpdated(final ChatThread chatThread, ChatItem item)
		{
			getActivity().runOnUiThread(new Runnable()
			{
				public void run()
				{
					// An updated item changes the list in place, so the list view is refreshed
					// instead of adding a message.
					chatThreadsAdapter.updateMessagesListView(chatThread);
				}
			});
		}
	}

	private class ContactListListener extends MsnContactListAdapter
	{
		/**
		 * This overload gets only the picture object, so the title code is run again and reloads
		 * the logo from the display picture manager.
		 */
		@Override
		public void contactDisplayPictureRetrieved(MsnMessenger messenger, MsnUser contact, MsnObject displayPicture)
		{
			try
			{
				// Any exception, such as getMessenger returning null, is printed and the event is
				// dropped.
				if (getMessenger().isChatThreadOpen(contact))
				{
					ChatThread thread = getActiveChatThread();
					if (thread != null)
					{
						final ChatThread chatThread = getMessenger().getChatThread(contact);
						if (thread.equals(chatThread))
						{
							updateActionBarOnlyTitle();
							getActivity().runOnUiThread(new Runnable()
							{
								public void run()
								{
									chatThreadsAdapter.updateMessagesListView(chatThread);
								}
							});
						}
					}
				}
			}
			catch (Exception exc)
			{
				exc.printStackTrace();
			}
		}

		@Override
		public void contactDisplayPictureRetrieved(MsnMessenger messenger, MsnUser contact, final Bitmap bitmap)
		{
			try
			{
				if (getMessenger().isChatThreadOpen(contact))
				{
					ChatThread thread = getActiveChatThread();
					if (thread != null)
					{
						final ChatThread chatThread = getMessenger().getChatThread(contact);
						if (thread.equals(chatThread))
						{
							getActivity().runOnUiThread(new Runnable()
							{
								public void run()
								{
									// The message list is refreshed as well because it also shows
									// the contact's picture.
									actionBar.setLogo(new BitmapDrawable(Resources.getSystem(), bitmap));
									chatThreadsAdapter.updateMessagesListView(chatThread);
								}
							});
						}
					}
				}
			}
			catch (Exception exc)
			{
				exc.printStackTrace();
			}
		}

		@Override
		public void contactDisplayPictureChanged(MsnMessenger messenger, final MsnContact contact)
		{
			/* if the contact has an open chat thread */
			if (messenger.isChatThreadOpen(contact))
			{
				/* extract the current active chatthread */
				ChatThread thread = getActiveChatThread();
				if (thread != null)
				{
					/* check if both chat threads are equal objects */
					final ChatThread chatThread = messenger.getChatThread(contact);
					if (thread.equals(chatThread))
					{
						updateActionBarOnlyTitle();
						getActivity().runOnUiThread(new Runnable()
						{
							public void run()
							{
								chatThreadsAdapter.updateMessagesListView(chatThread);
							}
						});
					}
				}
			}
		}

		@Override
		public void contactFriendlyNameChanged(MsnMessenger messenger, MsnContact contact)
		{
			/* if the contact has an open chat thread */
			if (messenger.isChatThreadOpen(contact))
			{
				/* extract the current active chatthread */
				ChatThread thread = getActiveChatThread();
				if (thread != null)
				{
					/* check if both chat threads are equal objects */
					ChatThread chatThread = messenger.getChatThread(contact);
					if (thread.equals(chatThread))
					{
						// A new friendly name changes only the title, not the subtitle.
						updateActionBarOnlyTitle();
					}
				}
			}
		}

		@Override
		public void contactStatusChanged(MsnMessenger messenger, MsnContact contact)
		{
			/* if the contact has an open chat thread */
			if (messenger.isChatThreadOpen(contact))
			{
				/* extract the current active chatthread */
				ChatThread thread = getActiveChatThread();
				if (thread != null)
				{
					/* check if both chat threads are equal objects */
					ChatThread chatThread = messenger.getChatThread(contact);
					if (thread.equals(chatThread))
					{
						// A status change affects only the subtitle icon, so the title and logo
						// are left as they are.
						updateActionBarOnlySubtitle();
					}
				}
			}
		}
	}

	private class ConversationAdapterListener implements ConversationListener
	{
		/**
		 * The adapter calls this when the selected conversation changes, so the action bar always
		 * matches the visible page.
		 */
		public void onChatThreadSelected(ChatThread chatThread)
		{
			/* here we must update the action bar info */
			updateActionBar();
		}
	}

	/* Text Events */
	/** Send Message Click Listener */
	private class OnSendPressed implements View.OnClickListener
	{
		public void onClick(View v)
		{
			sendTextMessage();
		}
	}

	/** Send Typing Notification while the person type the message */
	private class OnChangedText implements TextWatcher
	{
		/**
		 * Counts edits over the life of the listener and is never reset, even after a message is
		 * sent.
		 */
		int changeCount = 0;

		public void afterTextChanged(Editable s)
		{
			/* send typing only every 5 events */
			if (changeCount % 5 == 0)
			{
				ChatThread currentChatThread = getActiveChatThread();
				if ((currentChatThread != null) && (isMessengerConnected()))
				{
					currentChatThread.sendTyping();
				}
			}
			changeCount++;
		}

		public void beforeTextChanged(CharSequence s, int start, int count, int after)
		{
		}

		public void onTextChanged(CharSequence s, int start, int before, int count)
		{
		}
	}

	/** Show Emoticons to attach to chat */
	private class OnEmoticonPressed implements View.OnClickListener
	{
		public void onClick(View v)
		{
			showEmoticons();
		}
	}

	/** Send message by pressing enter */
	private class OnEnterKeyListener implements View.OnKeyListener
	{
		public boolean onKey(View v, int keyCode, KeyEvent event)
		{
			boolean handled = false;

			if (enterIsSend)
			{
				// Only the key-down event sends, so the matching key-up does not send the same
				// text twice.
				if (event.getAction() == KeyEvent.ACTION_DOWN)
				{
					if (keyCode == KeyEvent.KEYCODE_ENTER)
					{
						sendTextMessage();
						// Consuming the key keeps Enter from adding a newline; when enterIsSend is
						// false the key goes through and inserts one, which sendTextMessage later
						// turns into a carriage return.
						handled = true;
					}
				}
			}

			return handled;
		}
	}

	private Spanned parseEmoticonsFromString(String value)
	{
		// A null name becomes an empty string, so Html.fromHtml always gets text.
		String strValue = (value == null) ? "" : value;
		String html = getEmoticonGetter().replaceEmoticons(strValue);
		// The same emoticon getter both rewrites the codes into HTML and loads the images that
		// HTML refers to.
		return Html.fromHtml(html, getEmoticonGetter(), null);
	}

	@Override
	public void destroyContent(MessengerInterface messengerInterface)
	{
		// Unregisters the same two listener objects that initializeContent registered; the thread
		// listener is held by the adapter.
		messengerInterface.unRegisterContactListListener(contactListListener);
		messengerInterface.unRegisterMessengerListener(messengerListener);
	}

	@Override
	public void initializeContent(MessengerInterface messengerInterface)
	{
		// The adapter takes the pager and radio group found in onCreateView, so onCreateView must
		// have run before this.
		chatThreadsAdapter = new ConversationsAdapter(messengerInterface, getActivity(), chatAdapterListener, chatThreadListener, galleryChat, radioGroup);

		messengerInterface.registerContactListListener(contactListListener);
		messengerInterface.registerMessengerListener(messengerListener);

		// Check if there is a requested chatthread to show
		ChatThread chatThread = getRequestedChatThread(getActivity().getIntent());
		if (chatThread != null)
		{
			// The requested thread is passed to setInitialChatThread instead of selectChatThread,
			// and nothing is selected when the intent names no known contact.
			chatThreadsAdapter.setInitialChatThread(chatThread);
		}
	}
}
