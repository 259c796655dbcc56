/*
 * A dialog for editing the owner's display name and personal message. initializeContent copies
 * both current values into the text fields. Accept sends both back to the owner and closes the
 * dialog; Cancel only closes it.
 */
package views;

import activities.MessengerInterface;

import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.actionbarsherlock.R;

import fragments.MessengerDialogFragment;

public class ChangeNameFragment extends MessengerDialogFragment{

	private EditText displayName, personalMessage;
	private Button accept, cancel;

	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		// Below API level 11 the dialog gets an explicit titled light theme.
		if(Build.VERSION.SDK_INT < 11){
			this.setStyle(STYLE_NORMAL, R.style.Theme_Light_Title_Dialog);
		}
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		getDialog().setTitle(R.string.change_status);

		View mainView = inflater.inflate(R.layout.dialog_status, null);
		displayName = (EditText) mainView.findViewById(R.id.edittext_user_display_name);
		personalMessage = (EditText) mainView.findViewById(R.id.edittext_user_personal_message);
		accept = (Button) mainView.findViewById(R.id.button_name_accept);
		cancel = (Button) mainView.findViewById(R.id.button_name_cancel);

		/* Add the listeners*/
		accept.setOnClickListener(new View.OnClickListener() {


			public void onClick(View v) {
				// The dialog closes only after both changes return. If either throws, the error is
				// printed and the dialog stays open.
				try{
					
					getMessenger().getOwner().changeDisplayName(
							displayName.getText().toString());
					getMessenger().getOwner().changePersonalMessage(
							personalMessage.getText().toString());
					dismiss();
					
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		});

		cancel.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				dismiss();
			}
		});
		return mainView;
	}

	public void initializeContent(MessengerInterface messengerInterface){
		// Writes into fields set by onCreateView, so it must run after the view is created.
		this.displayName.setText(getMessenger().getOwner().getDisplayName());
		this.personalMessage.setText(getMessenger().getOwner().getPersonalMessage());
	}

	/**
	 * No listeners are registered, so there is nothing to undo.
	 */
	@Override
	public void destroyContent(MessengerInterface messengerInterface){
	}

}
