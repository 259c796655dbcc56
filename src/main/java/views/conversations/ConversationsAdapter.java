/*
 * Shows one page per chat thread in a ViewPager and mirrors the pages as radio buttons in a
 * RadioGroup, where each button id is its thread's list position. Threads are loaded from the
 * messenger on the first getCount call. After that, addChatThread and removeChatThread add or
 * remove threads and keep the button row and the pager in step. Each page is a chat view tagged
 * with its thread, so later lookups find its message list by that tag. Selecting a page marks that
 * thread active, clears its unread state and informs the ConversationListener, and a Timer hides
 * the button row three seconds after the last change; removeContent tears all of this down.
 */
package views.conversations;

import activities.MessengerInterface;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.ClipboardManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.actionbarsherlock.R;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

import messenger.core.chat.ChatDate;
import messenger.core.chat.ChatItem;
import messenger.core.chat.ChatThread;
import messenger.core.event.MsnChatListener;

import util.DateUtils;

public class ConversationsAdapter extends PagerAdapter implements ViewPager.OnPageChangeListener, RadioGroup.OnCheckedChangeListener {

	private MessengerInterface msgrInterface;
	
	private Context mContext;
	private final MsnChatListener chatThreadListener;
	private final MessageListLongClickListener messageLongClickListener;
	/**
	 * Copy-on-write list, so loops over it, such as in onPageSelected and removeContent, walk a
	 * fixed snapshot. A thread's index here is both its page position and its button id.
	 */
	private final List<ChatThread> chatThreads;
	private final LayoutInflater mInflater;
	private ConversationListener conversationListener;
	/**
	 * Set once getCount has pulled the messenger's active threads, so that loading happens only on
	 * the first call.
	 */
	private boolean initialized;
	private ViewPager viewPager;
	private RadioGroup radioGroup;
	/**
	 * Pending hide of the button row; null when no hide is scheduled or after it has run.
	 */
	private Timer timer;
	/**
	 * True while onPageSelected checks a button itself, so onCheckedChanged does not move the
	 * pager a second time.
	 */
	private boolean changingPage = false;
	/**
	 * Thread to show once the first load finishes; read by the runnable posted from getCount and
	 * then cleared.
	 */
	private ChatThread initialChatThread;
	
	/**
	 * Registers itself as listener of both the radio group and the pager before attaching to the
	 * pager, then sets the button row's initial visibility.
	 */
	public ConversationsAdapter(MessengerInterface msgrInterface, Context context, ConversationListener conversationListener, 
			MsnChatListener chatThreadListener, ViewPager vPager, RadioGroup rGroup) {
		this.msgrInterface = msgrInterface;
		this.mContext = context;
		this.chatThreadListener = chatThreadListener;
		this.viewPager = vPager;
		this.radioGroup = rGroup;
		this.conversationListener = conversationListener;
		this.messageLongClickListener = new MessageListLongClickListener();
		this.mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.initialized = false;
		this.chatThreads = new CopyOnWriteArrayList<ChatThread>();
		
		this.radioGroup.setOnCheckedChangeListener(this);
		this.viewPager.setOnPageChangeListener(this);
		this.viewPager.setAdapter(this);
		
		controlButtons();
	}
	
	/**
	 * Finds the page view tagged with the thread and returns its list's adapter, or null when the
	 * pager currently holds no view for that thread.
	 */
	private MessagesThreadAdapter getMessagesListViewAdapter(ChatThread chatThread) {
    	View chatView = viewPager.findViewWithTag(chatThread);
		MessagesThreadAdapter messagesArrayAdapter = null;
		if (chatView != null) {
			ListView messagesListview = (ListView) chatView.findViewById(R.id.listview_chat);
			messagesArrayAdapter = (MessagesThreadAdapter) messagesListview.getAdapter();
		}	
		return messagesArrayAdapter;
	}
	
	/**
	 * The button id is the thread's index, which onCheckedChanged later hands to the pager as a
	 * page. An active thread gets the selected icon; otherwise a thread with unread messages gets
	 * the new-message icon.
	 */
	private void addButton(ChatThread chatThread, int chatThreadIndex) {
		RadioButton button = (RadioButton) mInflater.inflate(R.layout.thread_radio_button, null);
		button.setId(chatThreadIndex);
		if (chatThread.isActiveChatThread()) {
			button.setButtonDrawable(R.drawable.thread_selected);
		}
		else if (chatThread.getUnreadMessages() > 0) {
			button.setButtonDrawable(R.drawable.thread_new_message);
		}
		radioGroup.addView(button);
		controlButtons();
	}
	
	/**
	 * Removes the button at the given index; the thread argument is not used.
	 */
	private void deleteButton(ChatThread chatThread, int chatThreadIndex) {
		radioGroup.removeViewAt(chatThreadIndex);
		controlButtons();
	}
	
	/**
	 * Threads already in the list are ignored. A new thread is appended, so its index is size
	 * minus one, e.g. 2 when two threads were present before.
	 */
	public void addChatThread(ChatThread chatThread) {
		if (!chatThreads.contains(chatThread)) {
			if (chatThreads.add(chatThread)) {
				int chatThreadIndex = chatThreads.size() - 1; 
				addButton(chatThread, chatThreadIndex);				
				notifyDataSetChanged();
			}
		}
	}
	
	public void removeChatThread(ChatThread chatThread) {
		if (chatThreads.contains(chatThread)) {
			int previousPosition = chatThreads.indexOf(chatThread);
			if (chatThreads.remove(chatThread)) {
				// Passing the new size removes the last button, so the remaining buttons keep ids
				// 0 to size-1, matching the list positions after the shift.
				deleteButton(chatThread, chatThreads.size());				
				notifyDataSetChanged();				
				int currentPosition = viewPager.getCurrentItem();
				// the removed chat was the visible one: refresh the selection
				if (previousPosition == currentPosition) {
					onPageSelected(currentPosition);
				}
			}
		}
	}

	/**
	 * Redraws the thread's message list when its page exists; otherwise nothing is done.
	 */
	public void updateMessagesListView(ChatThread chatThread) {
		MessagesThreadAdapter messagesArrayAdapter = getMessagesListViewAdapter(chatThread);
		if (messagesArrayAdapter != null) {
			messagesArrayAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Threads not in the list (index -1) and the visible page are skipped, so only background
	 * threads get the new-message icon; the button row is then shown again briefly.
	 */
	public void onNewMessage(ChatThread chatThread, ChatItem chatItem) {
    	int chatPosition = chatThreads.indexOf(chatThread);
    	// new content message on other threads
    	if (chatPosition >= 0 && chatPosition != viewPager.getCurrentItem()) {
    		((RadioButton) radioGroup.getChildAt(chatPosition)).setButtonDrawable(R.drawable.thread_new_message);
    		controlButtons();
    	}
	}
	
	/**
	 * When the last item falls on another day, a ChatDate row with the new message's timestamp is
	 * added first. For example, a last item at 23:50 and a message at 00:05 the next day give a
	 * date row and then the message. An empty list gets no date row, and the button is marked even
	 * when the page has no view.
	 */
	public void addMessage(ChatThread chatThread, ChatItem message) {
		MessagesThreadAdapter messagesArrayAdapter = getMessagesListViewAdapter(chatThread);
		if (messagesArrayAdapter != null) {
			ChatItem last = messagesArrayAdapter.getLastItem();
			if (last != null && !DateUtils.sameDay(last.getTimeStamp(), message.getTimeStamp())) {
				ChatDate chatToday = new ChatDate(0L, message.getTimeStamp());
				messagesArrayAdapter.add(chatToday);
			}
			messagesArrayAdapter.add(message);
		}
		onNewMessage(chatThread, message);
	}

	private void setVisibleButtons(boolean visible) {
		if (visible) {
			radioGroup.setVisibility(RadioGroup.VISIBLE);
		}
		else {
			radioGroup.setVisibility(RadioGroup.INVISIBLE);
		}
	}

	/**
	 * Shows the row when it has two or more buttons and schedules HiderSwitcher three seconds
	 * later. Each call restarts that countdown, so the row hides three seconds after the last
	 * change.
	 */
	private void controlButtons() {
		// too much threads - show tabs for a few seconds
		if (radioGroup.getChildCount() > 1) {
			if (timer != null) {
				// in case it was already counting to hide... reset timer
				timer.cancel();
			}
			else {
				// first time
				setVisibleButtons(true);
			}
			// A cancelled Timer cannot take new tasks, so a fresh one is made each time.
			timer = new Timer();
			timer.schedule(new HiderSwitcher(), 3000L);
		}
		// a single thread needs no tabs - keep them hidden
		else {
			setVisibleButtons(false);
		}
	}

	private Context getContext() {
		return mContext;
	}

	/**
	 * The first call also loads the messenger's active threads, each through addChatThread. It
	 * posts the initial selection to the pager's queue, so the selection runs after this call
	 * returns. Later calls just return the list size.
	 */
	@Override
	public int getCount() {
		if (!initialized) {
			List<ChatThread> messengerChatThreads = msgrInterface.getMessenger().getActiveChatThreads();
			if (messengerChatThreads != null) {
				for (ChatThread chatThread : messengerChatThreads) {
					addChatThread(chatThread);
				}
			}
			viewPager.post(new Runnable() {
				@Override
				public void run() {
					if (initialChatThread != null) {
						selectChatThread(initialChatThread);
						initialChatThread = null;
					}
				}
			});
			initialized = true;
		}
		return chatThreads.size();
	}
	
	/**
	 * Deactivates the visible thread and returns it, or returns null when there is none.
	 */
	public ChatThread clearActiveChatThread() {
		ChatThread thread = getActiveChatThread();
		if (thread != null) {
			thread.setActiveChatThread(false);
		}
		return thread;
	}
	
	/**
	 * msgrInterface is still needed to close threads that have no detected activity, so it is
	 * nulled only after the loop. Once it is null, a HiderSwitcher that was already running skips
	 * its hide.
	 */
	public void removeContent() {
		if (timer != null) {
			timer.cancel();
		}
		for (ChatThread thread: chatThreads) {
			thread.setActiveChatThread(false);
			thread.removeChatThreadListener(chatThreadListener);
			if (!thread.isDetectedActivity()) {
				msgrInterface.getMessenger().closeChatThread(thread.getThreadContact());
			}
		}
		viewPager.removeAllViews();
		radioGroup.removeAllViews();
		chatThreads.clear();
		conversationListener = null;
		msgrInterface = null;
		System.gc();		
	}

	/**
	 * Jumps without animation. When the thread is already the current page, onPageSelected is
	 * called directly so activation and listener notification still run. An unknown thread falls
	 * back to page 0 if the pager has any child views.
	 */
	public void selectChatThread(ChatThread thread) {
		int position = chatThreads.indexOf(thread);
		if (position >= 0) {
			int currentItem = viewPager.getCurrentItem();
			viewPager.setCurrentItem(position, false);
			if (currentItem == position) {
				onPageSelected(currentItem);
			}
		}
		else if (viewPager.getChildCount() > 0) {	
			viewPager.setCurrentItem(0, false);
		}
	}
	
	/**
	 * Uses the pager position as a list index and returns null when it is out of range, e.g.
	 * position 0 with an empty list.
	 */
	public ChatThread getActiveChatThread() {
		int index = viewPager.getCurrentItem();
		return chatThreads != null && index >= 0 && index < chatThreads.size() ? chatThreads.get(index) : null;
	}

	/**
	 * Empties only the shown adapter; the thread's own messages are left alone here.
	 */
	public void clearChatThreadMessages(ChatThread thread) {
		if (thread != null) {
			View chatView = viewPager.findViewWithTag(thread);			
			if (chatView != null) {
				ListView messages = (ListView) chatView.findViewById(R.id.listview_chat);
				((ArrayAdapter<?>) messages.getAdapter()).clear();
			}
		}		
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		if (!changingPage) {
			viewPager.setCurrentItem(checkedId, false);
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}
	
	@Override
	public void onPageSelected(int position) {
		RadioButton button = (RadioButton) radioGroup.getChildAt(position);
		if (button != null) {
			changingPage = true;
			button.setChecked(true);
			changingPage = false;
		}
		for (ChatThread thread: chatThreads) {
			// The for-each loop has no counter, and threads are unique, so indexOf yields the loop
			// position.
			int i = chatThreads.indexOf(thread);
			boolean active = position == i; 
			thread.setActiveChatThread(active);
			if (active) {
				if (thread.getUnreadMessages() > 0) {
					thread.clearUnreadMessages();
					button.setButtonDrawable(R.drawable.thread_radio_button);
				}
				if (conversationListener != null) {
					conversationListener.onChatThreadSelected(thread);
				}
			}
		}
		controlButtons();		
	}

	@Override
	public void destroyItem(View collection, int position, Object view) {
    	ChatThread chatThread = (ChatThread) ((View) view).getTag();
    	chatThread.removeChatThreadListener(chatThreadListener);
    	((ViewPager) collection).removeView((View) view);
	}

	@Override
	public Object instantiateItem(View collection, int position) {
		ChatThread chatThread = chatThreads.get(position);
		chatThread.addChatThreadListener(chatThreadListener);
		
		View chatView = mInflater.inflate(R.layout.chat_view, null);
		chatView.setTag(chatThread);

        ListView messagesListview = ((ListView) chatView.findViewById(R.id.listview_chat));
		messagesListview.setOnItemLongClickListener(messageLongClickListener);
		
		String chatStyle = PreferenceManager.getDefaultSharedPreferences(getContext()).getString("chat_style", "linear");
		if ("bubble".equals(chatStyle)) {
			messagesListview.setDivider(null);
	        messagesListview.setDividerHeight(0);
			ArrayAdapter<ChatItem> chatThreadAdapter = new MessagesThreadAdapterBubble(getContext(), messagesListview, chatThread);
			messagesListview.setAdapter(chatThreadAdapter);
		}
		else if ("linear".equals(chatStyle)) {
			ArrayAdapter<ChatItem> chatThreadAdapter = new MessagesThreadAdapterNormal(getContext(), messagesListview, chatThread);
			messagesListview.setAdapter(chatThreadAdapter);
		}
		
		((ViewPager) collection).addView(chatView, 0);
        return chatView;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public void restoreState(Parcelable state, ClassLoader loader) {
	}

	@Override
	public int getItemPosition(Object object) {
        int index = chatThreads.indexOf(((View) object).getTag());
        return (index < 0) ? POSITION_NONE : index;
	}

	@Override
	public Parcelable saveState() {
		return null;
	}

	@Override
	public void startUpdate(View view) {
	}
	
    /**
     * Runs on the Timer's thread and posts the hide to the radio group's UI thread. It clears
     * timer there, so the next controlButtons call shows the row again.
     */
    private class HiderSwitcher extends TimerTask {
		@Override
		public void run() {
			if (msgrInterface != null) {
				radioGroup.post(new Runnable() {
					@Override
					public void run() {
						timer = null;
						setVisibleButtons(false);
					}
				});
			}
		}
    }

	/**
	 * Must be set before the runnable posted by the first getCount call runs; that runnable
	 * selects it once.
	 */
	public void setInitialChatThread(ChatThread chatThread) {
		this.initialChatThread = chatThread;
	}

	@Override
	public void finishUpdate(View view) {
	}

    /**
     * Offers copy and delete for a long-pressed row, capturing the visible thread and the row
     * position at press time. Returning false leaves the event unconsumed.
     */
    private class MessageListLongClickListener implements AdapterView.OnItemLongClickListener
    {
    	@Override
        public boolean onItemLongClick(AdapterView<?> av, View v, int pos,long id) {
    		CharSequence actions[] = new CharSequence[]{getContext().getString(R.string.copy),
    				getContext().getString(R.string.delete)};
    		
    		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
    		builder.setTitle(getContext().getString(R.string.action));
    		builder.setItems(actions, new onChatItemClick(getActiveChatThread(), pos));
    		builder.show();
    		return false;
        }
    }
    
    /**
     * Handles the dialog choice for one row, finding that thread's page by tag at click time to
     * read the item at the saved index.
     */
    private class onChatItemClick implements DialogInterface.OnClickListener {

    	private ChatThread thread;
		private int index;

		public onChatItemClick(ChatThread chatThread, int pos) {
			this.thread = chatThread;
			this.index = pos;
		}
    	
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// which is the index into actions: 0 is copy and 1 is delete.
			switch(which) {
			// copy text
				case 0 :
					View chatView = viewPager.findViewWithTag(thread);
					ListView messages = (ListView) chatView.findViewById(R.id.listview_chat);
					ChatItem selectedItem = (ChatItem) ((ArrayAdapter<?>) messages.getAdapter()).getItem(index);
					@SuppressWarnings("deprecation")
					ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
					clipboard.setText(selectedItem.getString(getContext()));
					break;
					
				// delete message
				case 1 :
					View view = viewPager.findViewWithTag(thread);
					ListView messageList = (ListView) view.findViewById(R.id.listview_chat);
					ChatItem selected = (ChatItem) ((ArrayAdapter<?>) messageList.getAdapter()).getItem(index);
					// The row leaves the list only if the thread reports the message deleted.
					if (thread.deleteMessage(selected)) {
						((ArrayAdapter<ChatItem>) messageList.getAdapter()).remove(selected);
					}
					break;
			}
		}
		
	}		

}
