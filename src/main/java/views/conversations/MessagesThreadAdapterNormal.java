/*
 * Binds chat items to list-style rows in which each kind of item uses one layout whatever its
 * sender, with name, contact badge and time on text, voice and file rows. getItemViewType maps
 * each kind to one of six recycling types. getView inflates only when no view is recycled and
 * binds on every call, so both methods must group kinds the same way. Sender pictures are loaded
 * through the parent's display picture manager.
 */
package views.conversations;

import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.QuickContactBadge;
import android.widget.TextView;

import com.actionbarsherlock.R;

import java.util.Date;

import messenger.core.addressbook.MsnUser;
import messenger.core.addressbook.members.Member;
import messenger.core.chat.ChatFile;
import messenger.core.chat.ChatItem;
import messenger.core.chat.ChatThread;
import messenger.core.chat.ChatVoiceClip;

/**
 * Chat adapter with one list-style layout per kind of row. Nudges share the info layout with
 * INVITE_REQUEST, CONTACT_JOIN and CONTACT_LEFT.
 */
public class MessagesThreadAdapterNormal extends MessagesThreadAdapter {

	public MessagesThreadAdapterNormal(Context ctx, ListView listview,
			ChatThread chatThread) {
		super(ctx, listview, chatThread);
	}

	/**
	 * Returns 0 to 5, and unlike the bubble adapter the sender never changes the type. For
	 * example, a nudge and a contact-join row both give 1 and can reuse each other's view. Unknown
	 * kinds fall back to the text type.
	 */
	@Override
	public int getItemViewType(int position) {
		final int viewType;

		ChatItem item = getItem(position);
		int itemType = item.getType();
		if (item.getType() == ChatItem.TEXT) {
			viewType = 0;
		} else if (itemType == ChatItem.NUDGE || itemType == ChatItem.CONTACT_JOIN || itemType == ChatItem.CONTACT_LEFT
				|| itemType == ChatItem.INVITE_REQUEST) {
			viewType = 1;
		} else if (itemType == ChatItem.LOAD_MESSAGES) {
			viewType = 2;
		} else if (itemType == ChatItem.VOICELIP) {
			viewType = 3;
		} else if (itemType == ChatItem.DATE) {
			viewType = 4;
		} else if (itemType == ChatItem.FILE) {
			viewType = 5;
		} else {
			viewType = 0;
		}

		return viewType;
	}

	@Override
	public int getViewTypeCount() {
		// One above the highest type returned (5).
		return 6;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final ChatItem item = getItem(position);

		final int itemType = item.getItemType();

		// Runs only for new rows; recycled rows keep their layout and, for the load button, the
		// listener attached here.
		if (convertView == null) {
			if (itemType == ChatItem.TEXT) {
				convertView = mInflater.inflate(R.layout.row_chat_item, null);
			} else if (itemType == ChatItem.NUDGE || itemType == ChatItem.CONTACT_JOIN || itemType == ChatItem.CONTACT_LEFT
					|| itemType == ChatItem.INVITE_REQUEST) {
				convertView = mInflater.inflate(R.layout.row_chat_info, null);
			} else if (itemType == ChatItem.VOICELIP) {
				convertView = mInflater
						.inflate(R.layout.row_chat_voice, null);
			} else if (itemType == ChatItem.LOAD_MESSAGES) {
				Button buttonLoadMessages = (Button) mInflater.inflate(
						R.layout.button_load_messages, null);
				buttonLoadMessages.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Reads the item from the tag set on every bind, so a recycled button
						// loads from and removes the current row.
						ChatItem shown = (ChatItem) v.getTag();
						loadMessages(shown.getTimeStamp(), shown);
					}
				});
				convertView = buttonLoadMessages;
			} else if (itemType == ChatItem.DATE) {
				convertView = mInflater.inflate(R.layout.row_chat_date, null);
			} else if (itemType == ChatItem.FILE) {
				convertView = mInflater.inflate(R.layout.row_chat_file, null);
			}
		}

		if (itemType == ChatItem.TEXT) {
			TextView rowText = (TextView) convertView
					.findViewById(R.id.row_chat_name);
			TextView rowComment = (TextView) convertView
					.findViewById(R.id.row_chat_message);
			TextView rowDate = (TextView) convertView
					.findViewById(R.id.row_chat_messagedate);
			QuickContactBadge rowImage = (QuickContactBadge) convertView
					.findViewById(R.id.row_chat_quickContact);

			// Emoticon replacement encodes the rest, so that only the emoticon images become
			// markup.
			String name = item.getSender().getDisplayName();

			// In one-to-one threads, or when no color is found, black is set on every bind, so a
			// recycled row loses any earlier user color.
			if (chatThread.isMultiParty()) {
				String userColor = chatThread.getUserColor(item.getSender());
				if (userColor != null) {
					rowText.setTextColor(Color.parseColor(userColor));
				} else {
					rowText.setTextColor(Color.parseColor("#000000")); // set
																		// to
																		// black
				}
			} else {
				rowText.setTextColor(Color.parseColor("#000000"));
			}

			rowText.setText(Html.fromHtml(
					emoticonGetter.replaceEmoticons(name), emoticonGetter, null));
			String messageString = item
					.getString(getContext());
			rowComment.setText(Html.fromHtml(emoticonGetter
					.replaceEmoticons(messageString), emoticonGetter, null));
			// The sender's picture is loaded into the badge through the parent's manager.
			displayPictureManager.loadImage(item.getSender(), rowImage);

			rowDate.setText(timeFormatter
					.format(new Date(item.getTimeStamp())));
		} else if (itemType == ChatItem.VOICELIP) {
			TextView rowText = (TextView) convertView
					.findViewById(R.id.row_chat_name);
			ImageButton voicePlayButton = (ImageButton) convertView
					.findViewById(R.id.row_chat_voice);
			TextView rowDate = (TextView) convertView
					.findViewById(R.id.row_chat_messagedate);
			QuickContactBadge rowImage = (QuickContactBadge) convertView
					.findViewById(R.id.row_chat_quickContact);

			String name = item.getSender().getDisplayName();
			rowText.setText(Html.fromHtml(
					emoticonGetter.replaceEmoticons(name), emoticonGetter, null));

			displayPictureManager.loadImage(item.getSender(), rowImage);
			final MsnUser contact = item.getSender();
			// Contacts other than FaceBookMember are bound by email, falling back to the id when
			// the email is null; FaceBookMember contacts are bound by email even when it is null.
			// Passing true defers the contact lookup until the badge is tapped.
			if (contact.getMemberType() != Member.MemberType.FaceBookMember)
				rowImage.assignContactFromEmail(
						contact.getEmail() == null ? contact.getId() : contact
								.getEmail(), true);
			else
				rowImage.assignContactFromEmail(contact.getEmail(), true);

			rowDate.setText(timeFormatter
					.format(new Date(item.getTimeStamp())));

			// Replaced on every bind and capturing this call's item, so a recycled play button
			// plays the current clip; the cast assumes voice items are ChatVoiceClip.
			voicePlayButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String filePath = ((ChatVoiceClip) item).getPath();
					playAudio(filePath);
				}
			});
		} else if (itemType == ChatItem.NUDGE || itemType == ChatItem.CONTACT_JOIN || itemType == ChatItem.CONTACT_LEFT
				|| itemType == ChatItem.INVITE_REQUEST) {
			// Cast directly, so the root of the info layout must be a TextView.
			TextView rowComment = (TextView) convertView;

			// The icon is set on every bind, so a recycled info row shows the nudge icon only for
			// nudges.
			if (item.getType() == ChatItem.NUDGE) {
				rowComment.setCompoundDrawablesWithIntrinsicBounds(
						getContext().getResources().getDrawable(
								R.drawable.ic_info_nudge), null, null, null);
			} else {
				rowComment.setCompoundDrawablesWithIntrinsicBounds(
						getContext().getResources().getDrawable(
								R.drawable.ic_info_chat), null, null, null);
			}

			rowComment.setText(Html.fromHtml(emoticonGetter
					.replaceEmoticons(item.getString(getContext())),
					emoticonGetter, null));
		} else if (itemType == ChatItem.LOAD_MESSAGES) {
			// Links the button to the current row for the listener attached at inflation.
			convertView.setTag(item);
		} else if (itemType == ChatItem.DATE) {
			// Cast directly, so the root of the date layout must be a TextView; it is filled with
			// formatter.
			TextView rowText = (TextView) convertView;
			rowText.setText(formatter.format(new Date(item.getTimeStamp())));
		} else if (itemType == ChatItem.FILE) {
			// Throws ClassCastException if a FILE item is not a ChatFile.
			ChatFile fileItem = (ChatFile) item;
			TextView rowText = (TextView) convertView
					.findViewById(R.id.row_chat_name);
			TextView rowDate = (TextView) convertView
					.findViewById(R.id.row_chat_messagedate);
			QuickContactBadge rowImage = (QuickContactBadge) convertView
					.findViewById(R.id.row_chat_quickContact);

			String name = item.getSender().getDisplayName();
			rowText.setText(Html.fromHtml(
					emoticonGetter.replaceEmoticons(name), emoticonGetter, null));

			displayPictureManager.loadImage(item.getSender(), rowImage);

			rowDate.setText(timeFormatter
					.format(new Date(item.getTimeStamp())));

			// The parent adds the transfer details to the row after the name, picture and time are
			// set.
			fillFileTransferView(fileItem, convertView);
		}

		return convertView;
	}

}
