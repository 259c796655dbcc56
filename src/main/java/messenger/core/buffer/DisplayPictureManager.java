package messenger.core.buffer;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.ContactsContract;
import android.widget.ImageView;

import com.actionbarsherlock.R;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.util.Collections;
import java.util.LinkedList;
import java.util.Map;
import java.util.WeakHashMap;

import messenger.core.MsnObject;
import messenger.core.addressbook.MsnUser;
import messenger.core.addressbook.members.Member;
import messenger.core.impl.MsnMessenger;
import messenger.core.util.BitmapProcessor;
import messenger.core.util.HttpUtils;

/**
 * Display Picture Manager
 * 
 * Loads contact display pictures asynchronously and receives
 * retrieved pictures on notification from the MsnMessenger.
 */
public class DisplayPictureManager {

	public static final int DP_HEIGHT = 96;
	public static final int DP_WIDTH = 96;
	private static DisplayPictureManager manager = null;

	private MsnMessenger messenger;

	/**
	 * When a download is requested an ImageStore is put into this map,
	 * so the same picture is not queued again while it is loading.
	 * 
	 * The map itself is never null; the ImageStore bitmap may be.
	 */
	private Map<String, ImageStore> imageStores;

	private DPRetrieveWorker dpWorker;
	private final ContentResolver cr;
	
	public static DisplayPictureManager getInstance() {
		return manager;
	}
	
	public void clearPictures() {
		this.imageStores.clear();
	}
	
	public static DisplayPictureManager getInstance(Context ctx, MsnMessenger messenger) {
		manager = new DisplayPictureManager(ctx, messenger);
		return manager;
	}

	/**
	 * @param ctx the context used
	 * @param messenger MsnMessenger
	 */
	private DisplayPictureManager(Context ctx, MsnMessenger messenger) {
		this.messenger = messenger;
		this.imageStores = Collections.synchronizedMap(new WeakHashMap<String, DisplayPictureManager.ImageStore>());
		this.dpWorker = new DPRetrieveWorker();
		this.cr = ctx.getContentResolver();
		this.dpWorker.start();
	}

	public static synchronized void createInstance(Context ctx, MsnMessenger messenger) {
		if (manager == null) {
			manager = new DisplayPictureManager(ctx, messenger);
		}
	}

	/**
	 * Checks the Display Picture cache for a display picture
	 * which matches the hash
	 * 
	 * @param imageHash the image hash
	 * @return True if it could find a result, false otherwise
	 */
	private boolean loadImageFromCache(String imageHash) {
		if (this.messenger.getCache() != null) {
			byte[] image = this.messenger.getCache().loadTile(imageHash);
			if (image != null) {
				processImage(image, imageHash);
				return true;
			}
		}
		return false;
	}

	/**
	 * When a URL is added to the contact URL database,
	 * this function will be used to resolve the URL and resize
	 * the image.
	 * 
 	 * @param imageHash the image hash
	 * @return true if the image could be downloaded from the url stored
	 * in the database for this hash
	 */
	private boolean loadImageFromUrl(String imageHash) {
		String displayPictureUrl = this.messenger.getAddressBook()
		.getDatabaseHelper().getContactImageUrl(imageHash);
		if (displayPictureUrl != null && !"".equals(displayPictureUrl)) {
			byte[] fileData = null;
			try {
				fileData = HttpUtils.downloadFromURL(displayPictureUrl);
			} catch (FileNotFoundException e) {
				// Kill the url, doesn't work.
				this.messenger.getAddressBook().getDatabaseHelper()
				.removeContactImageUrl(imageHash);
			}
			if (fileData != null && fileData.length > 0) {
				Bitmap bm = BitmapProcessor.decodeResizedImage(fileData, DP_WIDTH, DP_HEIGHT);
				if (bm != null) {
					// Crop to the centre.
					bm = BitmapProcessor.getCenteredCropImage(bm, DP_WIDTH, DP_HEIGHT);
					ByteArrayOutputStream bout = new ByteArrayOutputStream();
					bm.compress(Bitmap.CompressFormat.JPEG, 80, bout);
					byte[] tileData = bout.toByteArray();
					this.messenger.getCache().saveTile(imageHash, tileData);
					this.addBitmap(imageHash, bm);
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * This method should return as fast as possible
	 * 
	 * @param email the contact email
	 * @return the contact's photo from the phone's contacts, or null
	 */
	private Bitmap getImageFromAddressbook(String email) {
		Bitmap bm = null;
		if(email == null) return bm;
		
		String[] selection = {ContactsContract.Data.CONTACT_ID};
		String query = ContactsContract.Data.DATA1 + "=?" + " AND (" + ContactsContract.Data.MIMETYPE + "='" + ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE + "' OR " + ContactsContract.Data.MIMETYPE + "='" + ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE + "')";
		String[] queryArgs = { email };
		Cursor cur = this.cr.query(ContactsContract.Data.CONTENT_URI, selection, query, queryArgs, null);
		
		// The email found in the contacts?
		if(cur != null)
		{
			if(cur.getCount() > 0)
			{
				if(cur.moveToFirst())
				{
					// Get the contact id.
					String contactID = cur.getString(cur.getColumnIndex(ContactsContract.Data.CONTACT_ID));
					if(contactID != null)
					{
						String[] photoSelection = {ContactsContract.CommonDataKinds.Photo.PHOTO};
						query = ContactsContract.Data.CONTACT_ID + "=? AND " + ContactsContract.Data.MIMETYPE + "='" + ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE + "'";
						String[] photoQueryArgs = { contactID };
						
						Cursor curPhoto = this.cr.query(ContactsContract.Data.CONTENT_URI, photoSelection, query, photoQueryArgs, null);
						
						// Any data?
						if(curPhoto != null)
						{
							if(curPhoto.getCount() > 0)
							{
								curPhoto.moveToFirst();
								do
								{
									// Yes = decode image.
									byte[] imageData = curPhoto.getBlob(curPhoto.getColumnIndex(ContactsContract.CommonDataKinds.Photo.PHOTO));
									if(imageData != null)
									{
										bm = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
										if(bm != null)
										{
											bm = BitmapProcessor.resizeBitmap(bm, DP_WIDTH, DP_HEIGHT);
										}
									}
								}
								while(bm == null && curPhoto.moveToNext());
							}
							
							curPhoto.close();
						}
					}
				}
			}
			
			cur.close();
		}
		
		return bm;
	}

	public void loadImage(MsnUser contact, ImageView view) {
		if(contact != null) {
			String imageId = getImageId(contact);
			ImageStore image = this.imageStores.get(imageId);
			if (image == null)
			{
				image = new ImageStore();
				this.imageStores.put(imageId, image);
				dpWorker.addWork(new ImageWork(contact));
			}
			if (image.bitmap == null) {
				if(contact.getMemberType() != Member.MemberType.EmailMember) {
					view.setImageResource(R.drawable.ic_contact_picture);
				}
				else{
					view.setImageResource(R.drawable.ic_yahoo_avatar);
				}
			} else {
				view.setImageBitmap(image.bitmap);
			}
		}
	}
	
	/**
	 * Gets the image for a specific contact.
	 * @param contact the contact
	 * @return The contact's picture, or null.
	 */
	public Bitmap getImage(MsnUser contact) {
		Bitmap bitmap = null; 
		if (contact != null) {
			String imageId = getImageId(contact);
			ImageStore image = this.imageStores.get(imageId);
			if (image == null) {
				image = new ImageStore();
				this.imageStores.put(imageId, image);
				dpWorker.addWork(new ImageWork(contact));
			}
			if (image.bitmap != null) {
				bitmap = image.bitmap;
			}
		}
		
		return bitmap;
	}
	
	private Bitmap getBitmap(MsnUser user) {
		ImageStore image = this.imageStores.get(getImageId(user));
		return image != null ? image.bitmap : null;
	}

	private String getImageId(MsnUser contact) {
		return contact.getDisplayPicture() != null ? contact
				.getDisplayPicture().getImageHash() : contact.getId();
	}

	private void addBitmap(String imageHash, Bitmap image) {
		ImageStore store = this.imageStores.get(imageHash);
		if (store != null) {
			store.setBitmap(image);
		} else {
			store = new ImageStore(image);
			this.imageStores.put(imageHash, store);
		}
	}
	
	private void processImage(Bitmap bitmap, String imageHash) {
		if (bitmap != null) {
			bitmap = BitmapProcessor.resizeBitmap(bitmap, DP_WIDTH, DP_HEIGHT);
			addBitmap(imageHash, bitmap);
		}
	}
	
	private void processImage(byte[] resultBytes, String imageHash) {
		Bitmap bitmap = BitmapFactory.decodeByteArray(resultBytes, 0, resultBytes.length);
		if (bitmap != null) {
			bitmap = BitmapProcessor.resizeBitmap(bitmap, DP_WIDTH, DP_HEIGHT);
			addBitmap(imageHash, bitmap);
		}
	}

	/**
	 * Notification for a MsnObject
	 * @param user User sending the MsnObject
	 * @param msnObject MsnObject
	 * @param resultBytes byte array for the corresponding image
	 */
	public void onImageReceived(MsnUser user, MsnObject msnObject, byte[] resultBytes) {
		
		processImage(resultBytes, msnObject.getSha1d());
		
		if (this.messenger.getCache() != null) {
			this.messenger.getCache().saveTile(msnObject.getSha1d(), resultBytes);
			this.messenger.getEventDispatcher().fireContactDisplayPictureRetrieved(user, msnObject);
		}
	}

	private class ImageStore {

		private Bitmap bitmap = null;

		public ImageStore() {
		}

		public ImageStore(Bitmap bitmap) {
			this.bitmap = bitmap;
		}

		public Bitmap getBitmap() {
			return this.bitmap;
		}

		public void setBitmap(Bitmap bitmap) {
			this.bitmap = bitmap;
		}
	}

	private class ImageWork {

		private MsnUser user;

		public ImageWork(MsnUser user) {
			this.user = user;
		}

		public MsnUser getUser() {
			return this.user;
		}
	}

	private class DPRetrieveWorker extends Thread {

		/**
		 * A linked list, since work is only appended at the end
		 * of the queue and removed from the front.
		 */
		LinkedList<ImageWork> queue = new LinkedList<ImageWork>();

		public DPRetrieveWorker() {

		}

		public synchronized void addWork(ImageWork work) {
			this.queue.addLast(work);
			this.notify();
		}

		public synchronized ImageWork getWork() throws InterruptedException {
			while(this.queue.isEmpty()) {
				this.wait();
			}
			return this.queue.removeFirst();
		}

		private boolean retrieveImage(MsnUser user)
		{
			// Do they have a Msn display picture?
			if (user.getDisplayPicture() != null)
			{
				String imageHash = user.getDisplayPicture().getImageHash();
				if (loadImageFromCache(imageHash))
					return true;
				if (loadImageFromUrl(imageHash))
					return true;
				if (user.getDisplayPicture().isMsnObject())
				{
					MsnObject object = user.getDisplayPicture().getMsnObject();
					messenger.retrieveMsnObject(user, null, object);
				}
			}
			
			// No MSN DP, let's see if it exists in the Android contacts.
			if(user.getEmail() != null)
			{
				Bitmap bm = getImageFromAddressbook(user.getEmail());
				if(bm != null)
				{
					processImage(bm, getImageId(user));
					return true;
				}
			}

			// This will fall back to their relationship OBJECT.
			MsnUser related = messenger.getAddressBook()
					.getContactList().getRelationship(user.getId());
			if (related != null)
			{
				if (retrieveImage(related))
				{
					// add this to our cache
					ImageStore store = imageStores
							.get(getImageId(related));
					if (store != null)
					{
						addBitmap(user.getId(), store.getBitmap());
						return true;
					}
				}
			}
			
			return false;
		}

		@Override
		public void run() {
			try {
				while (true) {
					ImageWork work = this.getWork();
					// An error with one picture is printed, and the worker goes on with the next.
					try {
						if (retrieveImage(work.getUser()))
						{
							messenger.getEventDispatcher().fireContactDisplayPictureRetrieved(
									work.getUser(), getBitmap(work.getUser()));
						}
					} catch (Exception exception) {
						exception.printStackTrace();
					}
				}
			} catch (InterruptedException interruptedException) {
				// Interrupted: stop the worker.
			}
		}

	}
}
