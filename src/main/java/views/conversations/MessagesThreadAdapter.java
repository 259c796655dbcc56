/*
 * Base list adapter for one chat thread's messages; subclasses supply the row views. Items live in
 * a synchronized list filled by ThreadsMessagesLoader, once from timestamp 0 when the adapter is
 * built and again through loadMessages. The callback from loadMessages removes a placeholder item
 * and restores the scroll position. The class also resolves resource ids as an Html.ImageGetter
 * and plays audio files through one reused MediaPlayer. It fills the shared file transfer row,
 * whose buttons ask the thread to accept or close a transfer, or open the finished file.
 */
package views.conversations;

import adapters.EmoticonGetter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.R;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;

import messenger.core.buffer.DisplayPictureManager;
import messenger.core.chat.ChatFile;
import messenger.core.chat.ChatItem;
import messenger.core.chat.ChatThread;
import messenger.core.chat.TransferInfo;

import util.ui.TextUtils;

public abstract class MessagesThreadAdapter extends ArrayAdapter<ChatItem> implements ThreadsMessagesLoaderListener, Html.ImageGetter {

	protected long lastTimestamp = 0;
	protected final LayoutInflater mInflater;
	protected final DisplayPictureManager displayPictureManager;
	protected final EmoticonGetter emoticonGetter;
	/**
	 * Formats times as hour and minute, e.g. 14:05.
	 */
	protected final DateFormat timeFormatter;
	/**
	 * Formats dates as day, short month name and year, e.g. 03 Mar 2014.
	 */
	protected final DateFormat formatter;
	protected final ListView listview;
	protected final ChatThread chatThread;
	/**
	 * Pixel offset of the list's second child, saved by loadMessages and reapplied after loading.
	 */
	private int top;
	private MediaPlayer mp = null;
	/**
	 * Item loadMessages was asked to replace; non-null only while such a load is pending.
	 */
	private ChatItem chatItem = null;
	
	public MessagesThreadAdapter(Context ctx, ListView listview, ChatThread chatThread) {
		super(ctx, R.layout.row_chat_item, Collections.synchronizedList(new ArrayList<ChatItem>()));
		this.mInflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.displayPictureManager = DisplayPictureManager.getInstance();
		this.emoticonGetter = EmoticonGetter.getInstance();
		this.timeFormatter = new SimpleDateFormat("HH:mm");
		this.formatter = new SimpleDateFormat("dd MMM yyyy");
		this.listview = listview;
		this.chatThread = chatThread;	
		
		// This first load passes null as its listener, unlike loadMessages, which passes this
		// adapter.
		new ThreadsMessagesLoader(this, chatThread, null).execute(0L);
	}
	
	/**
	 * Keeps one MediaPlayer: a later call stops and resets it before loading the new path, so one
	 * clip plays at a time. Any failure is printed and playback is skipped.
	 */
	public void playAudio(String filePath) {
		try {
			// Resets media player if already playing something
			if (mp == null) {
				mp = new MediaPlayer();
			}
			else {
				mp.stop();
				mp.reset();
			}
			mp.setDataSource(filePath);
			mp.prepare();
			mp.start();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public abstract View getView(int position, View convertView, ViewGroup viewGroup);
	
	@Override
	public abstract int getItemViewType(int position);
	
	@Override
	public abstract int getViewTypeCount();
	
	/**
	 * Saves the top of child 1 (0 when there is none) and the item to drop, then loads from
	 * startingTimestamp with this adapter as listener.
	 */
	public void loadMessages(long startingTimestamp, ChatItem item) {
		View v = listview.getChildAt(1);
		top = v == null ? 0 : v.getTop();
		chatItem = item;
		new ThreadsMessagesLoader(this, chatThread, this).execute(startingTimestamp);
	}

	@Override
	public void onThreadsMessagesLoaded(int items) {
		if (chatItem != null) {
			remove(chatItem);
			listview.setSelectionFromTop(items, top);
			chatItem = null;
		}
	}

	/**
	 * Returns null for an empty list; ConversationsAdapter.addMessage relies on this to skip the
	 * date row.
	 */
	public ChatItem getLastItem() {
		int count = getCount();
		return count > 0 ? getItem(count - 1) : null;
	}

	@Override
	public Drawable getDrawable(String source) {
		int sourceId = Integer.parseInt(source);
		
		Bitmap bitmap = BitmapFactory.decodeResource(getContext().getResources(), sourceId);
        BitmapDrawable bitmapDrawable = new BitmapDrawable(bitmap);
        bitmapDrawable.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());

        return bitmapDrawable;
	}
	
	/**
	 * Sets the row from the transfer status: first the accept or open button, then the decline or
	 * cancel button, then the status text with progress, and finally the name, size and preview.
	 */
	protected void fillFileTransferView(final ChatFile chatFile, View convertView) {
		
		ImageView imageViewPreview = (ImageView) convertView.findViewById(R.id.imageViewPreview);
		Button buttonAccept = (Button) convertView.findViewById(R.id.buttonAccept);
		Button buttonDeny = (Button) convertView.findViewById(R.id.buttonDeny);
		TextView textViewDownload = (TextView) convertView.findViewById(R.id.textViewDownload);
		ProgressBar progressBarDownload = (ProgressBar) convertView.findViewById(R.id.progressBarDownload);
		
		int transferStatus = chatFile.getInfo().getStatus();
		// Invited row
		if (transferStatus == TransferInfo.INVITE_RECEIVED) {
			buttonAccept.setText(R.string.accept);
			buttonAccept.setVisibility(View.VISIBLE);
			buttonAccept.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// event to accept application
					chatThread.acceptApplication(chatFile.getInfo().getCallId());
				}
			});
		}
		// Tries to open file
		else if (transferStatus == TransferInfo.END_OK) {
			buttonAccept.setText(R.string.open);
			buttonAccept.setVisibility(View.VISIBLE);
			buttonAccept.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Opens the file with a view intent whose MIME type comes from its extension;
					// any exception is caught and the click does nothing more.
					File file = chatFile.getInfo().getFile();
					try {
						Intent myIntent = new Intent(Intent.ACTION_VIEW);
						String extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(file).toString());
						String mimetype = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);								
						myIntent.setDataAndType(Uri.fromFile(file), mimetype);
						getContext().startActivity(myIntent);
					}
					catch (Exception e) {
						e.getMessage();
					}								
				}
			});
		}
		else {
			buttonAccept.setVisibility(View.GONE);
		}
		
		if (transferStatus == TransferInfo.INVITE_SENT || 
			transferStatus == TransferInfo.INVITE_RECEIVED ||
			transferStatus == TransferInfo.TRANSFER) {
			
			// INVITE_RECEIVED is an incoming invite, so it is declined. Waiting and downloading
			// transfers are cancelled.
			buttonDeny.setText(transferStatus == TransferInfo.INVITE_RECEIVED ? R.string.decline : R.string.cancel);
			buttonDeny.setVisibility(View.VISIBLE);
			buttonDeny.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// If closing fails, the row is marked END_CANCELLED locally and pushed back to
					// the thread so it redraws.
					if (!chatThread.closeApplication(chatFile.getInfo().getCallId())) {
						chatFile.getInfo().setStatus(TransferInfo.END_CANCELLED);
						chatThread.updateChatItem(chatFile);
					}
				}
			});
		}
		else {
			buttonDeny.setVisibility(View.GONE);
		}
		
		// ON DOWNLOAD mode							
		if (transferStatus == TransferInfo.TRANSFER) {
			textViewDownload.setText(R.string.transfer_cancelled);
			textViewDownload.setVisibility(View.VISIBLE);
			progressBarDownload.setVisibility(View.VISIBLE);							
			
			// Progress counts bytes done: a 1000-byte file with 250 remaining shows 750 of 1000.
			// The readable remaining size replaces the first %d in the string.
			long remaining = chatThread.getFileTransferRemaining(chatFile.getInfo().getCallId());
			textViewDownload.setText(getContext().getString(R.string.remaining).replaceFirst("%d", TextUtils.humanReadableByteCount(remaining, false)));									
			progressBarDownload.setMax((int) chatFile.getInfo().getFileSize());
			progressBarDownload.setProgress((int) (chatFile.getInfo().getFileSize() - remaining));								
		}
		// WAITING mode
		else if (transferStatus == TransferInfo.INVITE_SENT) {
			textViewDownload.setText(R.string.waiting_response);
			textViewDownload.setVisibility(View.VISIBLE);
			progressBarDownload.setVisibility(View.GONE);
		}
		// CANCELED mode
		else if (transferStatus == TransferInfo.END_CANCELLED) {								
			textViewDownload.setText(R.string.transfer_cancelled);
			textViewDownload.setVisibility(View.VISIBLE);
			progressBarDownload.setVisibility(View.GONE);
		}
		// COMPLETED mode							
		else if (transferStatus == TransferInfo.END_OK) {
			textViewDownload.setText(R.string.transfer_completed);
			textViewDownload.setVisibility(View.VISIBLE);
			progressBarDownload.setVisibility(View.GONE);
		}
		// ERROR mode
		else if (transferStatus == TransferInfo.END_FAILED) {
			textViewDownload.setText(R.string.transfer_error);
			textViewDownload.setVisibility(View.VISIBLE);
			progressBarDownload.setVisibility(View.GONE);
		}
		else {
			textViewDownload.setVisibility(View.GONE);
			progressBarDownload.setVisibility(View.GONE);
		}
						
		// Name and size are filled for every status.
		TextView textViewFileName = (TextView) convertView.findViewById(R.id.textViewFileName);
		TextView textViewFileSize = (TextView) convertView.findViewById(R.id.textViewFileSize);
		textViewFileName.setText(chatFile.getInfo().getFileName());
		textViewFileSize.setText(TextUtils.humanReadableByteCount(chatFile.getInfo().getFileSize(), false));
	
		// A missing or empty preview hides the image view.
		byte[] filePreview = chatFile.getInfo().getPreview();
		if (filePreview != null && filePreview.length > 0) {
			Bitmap bitmap = BitmapFactory.decodeByteArray(filePreview, 0, filePreview.length);
			imageViewPreview.setImageBitmap(bitmap);
			imageViewPreview.setVisibility(View.VISIBLE);
		}
		else {
			imageViewPreview.setVisibility(View.GONE);
		}		
	}

}
