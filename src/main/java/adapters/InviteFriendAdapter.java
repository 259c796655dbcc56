/*
 * Fills each row_invite_friend row with a user's status icon and display name, reusing a recycled
 * row when the list offers one.
 */
package adapters;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.R;

import constants.Status;

import java.util.List;

import messenger.core.addressbook.MsnUser;

/**
 * Lists users by status icon and display name, for the invite and group-members dialogs.
 */
public class InviteFriendAdapter extends ArrayAdapter<MsnUser> {

	public InviteFriendAdapter(Context context, List<MsnUser> users) {
		super(context, R.layout.row_invite_friend, users);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row is reused as it is; only a new row is inflated, with no parent, because
		// the list attaches it itself.
		if (convertView == null)
			convertView = LayoutInflater.from(getContext()).inflate(R.layout.row_invite_friend, null);

		MsnUser user = getItem(position);
		ImageView status = (ImageView) convertView.findViewById(R.id.row_invite_friend_status);
		// The user's status is first mapped to a Status value and then to that value's drawable.
		status.setImageResource(Status.getStatusResourceImage(Status.getStatus(user.getStatus())));

		TextView name = (TextView) convertView.findViewById(R.id.row_invite_friend_name);
		EmoticonGetter emoticons = EmoticonGetter.getInstance();
		// replaceEmoticons rewrites the name as HTML, which Html.fromHtml renders while asking the
		// same EmoticonGetter for the images.
		name.setText(Html.fromHtml(emoticons.replaceEmoticons(user.getDisplayName()), emoticons, null));
		return convertView;
	}
}
