/*
 * Binds chat items to bubble-style rows in a ListView, with separate left and right layouts for
 * the owner's own text, voice and file messages and shared layouts for info, date and load-more
 * rows. getItemViewType sorts each position into one of nine recycling types. getView inflates a
 * layout only when no recycled view is passed, then fills the view for the current item on every
 * call. Because a recycled view is never re-inflated, it is assumed to already carry the layout
 * for the item's kind and side, so the two methods must agree. The inflater, formatters, emoticon
 * getter, audio playback, file filling and loading of older messages come from the parent adapter.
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
import android.widget.TextView;

import com.actionbarsherlock.R;

import java.util.Date;

import messenger.core.chat.ChatFile;
import messenger.core.chat.ChatItem;
import messenger.core.chat.ChatThread;
import messenger.core.chat.ChatVoiceClip;

public class MessagesThreadAdapterBubble extends MessagesThreadAdapter {

    public MessagesThreadAdapterBubble(Context ctx, ListView listview,
                                       ChatThread chatThread) {
        super(ctx, listview, chatThread);
    }

    /**
     * Returns a recycling type from 0 to 8, chosen by the item's kind and, for text, nudge, voice
     * and file rows, by whether the sender is the owner. The list hands a row view back only to
     * positions of the same type. For example, an incoming voice clip gives 5 and a text sent by
     * the owner gives 0. Kinds not listed fall back to 0, the owner text type.
     */
    @Override
    public int getItemViewType(int position) {
        final int viewType;

        ChatItem item = getItem(position);
        int itemType = item.getType();
        if (item.getType() == ChatItem.TEXT || item.getType() == ChatItem.NUDGE) {
            // A null sender counts as not the owner, as in getView.
            if (item.getSender() == null || !item.getSender().isMessengerOwner()) {
                viewType = 1;
            } else {
                viewType = 0;
            }
        } else if (itemType == ChatItem.CONTACT_JOIN || itemType == ChatItem.CONTACT_LEFT || itemType == ChatItem.INVITE_REQUEST) {
            // Join, leave and invite rows share one info layout whoever sent them.
            viewType = 2;
        } else if (itemType == ChatItem.LOAD_MESSAGES) {
            viewType = 3;
        } else if (itemType == ChatItem.VOICELIP) {
            // Voice and file rows test the sender the other way round, but a null sender still
            // lands on the incoming type, 5 or 7.
            if (item.getSender() != null && item.getSender().isMessengerOwner()) {
                viewType = 4;
            } else {
                viewType = 5;
            }
        } else if (itemType == ChatItem.DATE) {
            // date rows need their own view type so they never reuse a voice row
            viewType = 8;
        } else if (itemType == ChatItem.FILE) {
            if (item.getSender() != null && item.getSender().isMessengerOwner()) {
                viewType = 6;
            } else {
                viewType = 7;
            }
        } else {
            viewType = 0;
        }

        return viewType;
    }

    @Override
    public int getViewTypeCount() {
        // Must stay one above the highest type returned (8), because ListView needs every type to
        // lie between 0 and this count minus one.
        return 9;
    }

    /**
     * Builds a view only for a new row, choosing the layout by kind and sender side, and then
     * binds the item into it on every call, whether the view is new or recycled.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ChatItem item = getItem(position);

        final int itemType = item.getItemType();
        // A null sender leaves isOwner false, which matches the incoming types that
        // getItemViewType picks for it.
        boolean isOwner = false;
        if (item.getSender() != null && item.getSender().isMessengerOwner()) {
            isOwner = true;
        }

        // Skipped for recycled views, which keep the layout and any listener from their first
        // inflation.
        if (convertView == null) {
            if (itemType == ChatItem.TEXT || itemType == ChatItem.NUDGE) {
                if (isOwner) {
                    convertView = mInflater.inflate(
                            R.layout.listitem_discuss_right, null);
                } else {
                    convertView = mInflater.inflate(
                            R.layout.listitem_discuss_left, null);
                }
            } else if (itemType == ChatItem.CONTACT_JOIN || itemType == ChatItem.CONTACT_LEFT || itemType == ChatItem.INVITE_REQUEST) {
                convertView = mInflater.inflate(R.layout.row_chat_info_bubble,
                        null);
            } else if (itemType == ChatItem.VOICELIP) {
                if (isOwner) {
                    convertView = mInflater
                            .inflate(R.layout.row_chat_voice_bubble_right,
                                    null);
                } else {
                    convertView = mInflater
                            .inflate(R.layout.row_chat_voice_bubble_left, null);
                }
            } else if (itemType == ChatItem.FILE) {
                if (isOwner) {
                    convertView = mInflater.inflate(
                            R.layout.row_chat_file_bubble_right, null);
                } else {
                    convertView = mInflater.inflate(
                            R.layout.row_chat_file_bubble_left, null);
                }
            } else if (itemType == ChatItem.LOAD_MESSAGES) {
                Button buttonLoadMessages = (Button) mInflater.inflate(
                        R.layout.button_load_messages, null);
                // Attached once, when the button is first inflated, and not on each bind; the tag
                // set in the bind step below is what ties it to a row.
                buttonLoadMessages.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The item comes from the view tag, which is set on every bind, so a
                        // recycled button loads from and removes the row now shown.
                        ChatItem shown = (ChatItem) v.getTag();
                        loadMessages(shown.getTimeStamp(), shown);
                    }
                });
                convertView = buttonLoadMessages;
            } else if (itemType == ChatItem.DATE) {
                convertView = mInflater.inflate(R.layout.row_chat_date_bubble,
                        null);
            }
        }

        if (itemType == ChatItem.TEXT || itemType == ChatItem.NUDGE) {
            TextView rowComment = (TextView) convertView
                    .findViewById(R.id.comment);
            TextView rowDate = (TextView) convertView
                    .findViewById(R.id.comment_time);
            // The time stamp is handed to Date as milliseconds since the epoch and shown with
            // timeFormatter; date rows below use formatter instead.
            rowDate.setText(timeFormatter.format(new Date(item.getTimeStamp())));

            // Owner bubbles have no author handling here; only incoming rows look up the author
            // and separator views.
            if(!isOwner) {
                TextView contactName = (TextView) convertView.findViewById(R.id.author);
                View separator = convertView.findViewById(R.id.separator);
                if (chatThread.isMultiParty()) {
                    contactName.setVisibility(View.VISIBLE);
                    separator.setVisibility(View.VISIBLE);
                    // Color.parseColor throws IllegalArgumentException for a string it cannot
                    // read; a null color falls back to black.
                    String userColor = chatThread.getUserColor(item.getSender());
                    if (userColor != null) {
                        contactName.setTextColor(Color.parseColor(userColor));
                    } else {
                        contactName.setTextColor(Color.parseColor("#000000")); // set
                        // to
                        // black
                    }
                    // replaceEmoticons HTML-encodes the name around the emoticons. Markup in a name
                    // then shows as text, and only the emoticon images it adds are parsed by
                    // fromHtml.
                    contactName.setText(Html.fromHtml(
                            emoticonGetter.replaceEmoticons(item.getSender()
                                    .getDisplayName()), emoticonGetter, null));
                } else {
                    // Set to GONE on every bind in one-to-one threads, so a recycled view that
                    // showed a name in a group thread drops it and keeps no empty space.
                    contactName.setVisibility(View.GONE);
                    separator.setVisibility(View.GONE);
                }
            }

            // TEXT is HTML-encoded by the emoticon replacement. The NUDGE text below is
            // not encoded, and its inline image is resolved by this adapter as the image getter.
            if (itemType == ChatItem.TEXT) {
                String messageString = item
                        .getString(getContext());
                rowComment.setText(Html.fromHtml(emoticonGetter
                        .replaceEmoticons(messageString), emoticonGetter, null));
            } else {
                // The img src is the nudge drawable's resource id written as a number, and this
                // adapter is passed as the image getter that resolves it.
                CharSequence nudge = Html.fromHtml(
                        "<img src=\"" + R.drawable.ic_info_nudge + "\"/> "
                                + item.getString(this.getContext()), this, null);
                rowComment.setText(nudge);
            }
        } else if (itemType == ChatItem.VOICELIP) {
            TextView comment_date = (TextView) convertView
                    .findViewById(R.id.textViewDate);
            ImageButton voicePlayButton = (ImageButton) convertView
                    .findViewById(R.id.imageButtonVoice);

            comment_date.setText(timeFormatter
                    .format(new Date(item.getTimeStamp())));

            // Same author handling as text rows: only incoming rows in multi-party threads show a
            // colored, emoticon-parsed name.
            if(!isOwner) {
                TextView author = (TextView) convertView.findViewById(R.id.author);
                View separator = convertView.findViewById(R.id.separator);
                if (chatThread.isMultiParty()) {
                    author.setVisibility(View.VISIBLE);
                    separator.setVisibility(View.VISIBLE);
                    String userColor = chatThread.getUserColor(item.getSender());
                    if (userColor != null) {
                        author.setTextColor(Color.parseColor(userColor));
                    } else {
                        author.setTextColor(Color.parseColor("#000000"));
                    }
                    author.setText(Html.fromHtml(
                            emoticonGetter.replaceEmoticons(item.getSender()
                                    .getDisplayName()), emoticonGetter, null));
                } else {
                    author.setVisibility(View.GONE);
                    separator.setVisibility(View.GONE);
                }
            }



            // The listener is replaced on every bind, so a recycled button plays the clip of the
            // current item. The cast assumes VOICELIP items are ChatVoiceClip.
            voicePlayButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String filePath = ((ChatVoiceClip) item).getPath();
                    playAudio(filePath);
                }
            });
        } else if (itemType == ChatItem.CONTACT_JOIN || itemType == ChatItem.CONTACT_LEFT || itemType == ChatItem.INVITE_REQUEST) {
            TextView rowText = (TextView) convertView
                    .findViewById(R.id.textview_row_chat_info);
            // The info icon is set on every bind, so join, leave and invite rows all show the same
            // drawable on the left.
            rowText.setCompoundDrawablesWithIntrinsicBounds(getContext()
                    .getResources().getDrawable(R.drawable.ic_info_chat), null,
                    null, null);
            rowText.setText(Html.fromHtml(emoticonGetter.replaceEmoticons(item
                    .getString(getContext())), emoticonGetter, null));
        } else if (itemType == ChatItem.LOAD_MESSAGES) {
            // The tag is the only link between the button and its row; the listener attached at
            // inflation reads it on click.
            convertView.setTag(item);
        } else if (itemType == ChatItem.DATE) {
            TextView rowText = (TextView) convertView
                    .findViewById(R.id.textview_row_chat_date);
            // Date rows are formatted with formatter, not with the timeFormatter that the message
            // rows use.
            rowText.setText(formatter.format(new Date(item.getTimeStamp())));
        } else if (itemType == ChatItem.FILE) {
            // Assumes every FILE item is a ChatFile.
            ChatFile fileItem = (ChatFile) item;
            TextView comment_date = (TextView) convertView
                    .findViewById(R.id.comment_time);
            comment_date.setText(timeFormatter
                    .format(new Date(item.getTimeStamp())));
            // The parent fills the file details into this row; only the time is set here.
            fillFileTransferView(fileItem, convertView);
        }

        return convertView;
    }

}
