/*
 * Shows a fixed list of four selectable presence states (online, busy, away, hidden) as text rows,
 * each with a presence icon and an optional check mark. The list order matches the numeric codes
 * in Status, so a row's position is used directly as its Status code for its label and icon.
 */
package adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.actionbarsherlock.R;

import constants.Status;

import java.util.Arrays;

import messenger.core.addressbook.MsnUserStatus;

/**
 * The list order ONLINE, BUSY, AWAY, HIDE must stay aligned with Status codes 0 to 3, because
 * getView passes the position as a Status code.
 */
public class StatusAdapter extends ArrayAdapter<MsnUserStatus> {

	private final LayoutInflater inflater;
	/**
	 * Position of the highlighted row; -1 matches no position, so no row is highlighted until
	 * setSeletect is called.
	 */
	private int selected = -1;
	
	public StatusAdapter(Context context) {
		super(
				context,
				R.layout.row_status_small,
				Arrays.asList(MsnUserStatus.ONLINE, MsnUserStatus.BUSY,
						MsnUserStatus.AWAY, MsnUserStatus.HIDE));
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	public void setSeletect(int select){
		selected = select;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View status;

		if (convertView == null) {
			status = inflater.inflate(R.layout.row_status_small, null);
		} else {
			status = convertView;
		}

		// The cast requires the root of row_status_small to be a TextView.
		TextView statusText = (TextView) status;

		// The tag carries the MsnUserStatus for the row, so a click handler can read it without
		// knowing the list order.
		statusText.setTag(getItem(position));
		statusText.setText(Status.getStatusResourceString(position));
		// The selected row gets a blue label and a check mark on the right. Every other row resets
		// to black with no check, because recycled views may still carry the highlight.
		if(position == selected){
			statusText.setTextColor(Color.rgb(12, 125, 182));
			statusText.setCompoundDrawablesWithIntrinsicBounds(Status.getStatusResourceImage(position), 0, R.drawable.ic_check, 0);			
		}else{
			statusText.setTextColor(Color.BLACK);
			statusText.setCompoundDrawablesWithIntrinsicBounds(Status.getStatusResourceImage(position), 0, 0, 0);
		}
		return status;
	}

}
