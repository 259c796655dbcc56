/*
 * Single list adapter that stacks two row sets: the four selectable user statuses first, then one
 * row per private endpoint of the signed-in owner. Every position-based call splits at 4.
 * Positions 0 to 3 go to the status adapter, and later positions are shifted down by 4 for the
 * session adapter. Two view types keep recycled rows from crossing between the sets, and
 * setSeletect and refreshEndpoints each change their part and then notify the list.
 */
package adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.actionbarsherlock.R;

import constants.Status;

import java.util.Arrays;
import java.util.List;

import messenger.core.addressbook.MsnUserStatus;
import messenger.core.addressbook.owner.MsnPrivateEndpointData;
import messenger.core.impl.MsnMessenger;

/**
 * This adapter is composed of {@link SessionAdapter} with {@link StatusAdapter}
 *
 */
public class SessionAdapterMix extends BaseAdapter {
    private final StatusAdapter statusAdapter;
    /**
     * Not final, because refreshEndpoints replaces it with an adapter built from the current
     * endpoint data.
     */
    private SessionAdapter sessionAdapter;
    private final MsnMessenger messenger;
    
    public SessionAdapterMix(Context ctx, MsnMessenger messenger) {
        this.statusAdapter = new StatusAdapter(ctx);
        this.sessionAdapter = new SessionAdapter(ctx, R.layout.row_session, Arrays.asList(messenger.getOwner().getAllPrivateEndpointData()));
        this.messenger = messenger;
    }
    
    public StatusAdapter getStatusAdapter() {
        return this.statusAdapter;
    }
    
    /**
     * Highlights the status row at this position (0 to 3) with a colour and a check mark. The
     * initial value, -1, highlights none.
     */
    public void setSeletect(int position) {
        statusAdapter.setSeletect(position);
        notifyDataSetChanged();
    }
    
    public void refreshEndpoints() {
        // Reads the endpoints from the owner again. This class keeps no context of its own, so the
        // status adapter's context is reused.
        this.sessionAdapter = new SessionAdapter(this.statusAdapter.getContext(), R.layout.row_session, Arrays.asList(messenger.getOwner().getAllPrivateEndpointData()));
        notifyDataSetChanged();
    }
    
    @Override
    public int getCount() {
        return this.statusAdapter.getCount()+this.sessionAdapter.getCount();
    }

    @Override
    public Object getItem(int position) {
        // The split value 4 must equal the number of statuses in StatusAdapter. For example,
        // position 5 returns session entry 1.
        return position < 4 ?
        statusAdapter.getItem(position) : sessionAdapter.getItem(position-4);
    }

    @Override
    public long getItemId(int position) {
        return position < 4 ?
        statusAdapter.getItemId(position) : sessionAdapter.getItemId(position- 4);
    }

    @Override
    public int getItemViewType(int position) {
        // Type 0 marks status rows and type 1 marks session rows, matching the count of 2 below.
        // This way a status row's view is never handed to the session adapter as convertView.
        return position < 4 ? 0 : 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return position < 4 ? statusAdapter.getView(position, convertView, parent) : sessionAdapter.getView(position- 4, convertView, parent);
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isEmpty() {
        // Always reports non-empty, because the four status rows are present even when there are
        // no endpoints.
        return false;
    }
    
    @Override
    public  boolean areAllItemsEnabled() {
        return true;
    }
    
    @Override
    public  boolean isEnabled(int position) {
        return true;
    }
    
    private class StatusAdapter extends ArrayAdapter<MsnUserStatus> {
        private int selected = -1;
        private final LayoutInflater inflater;
        
        public StatusAdapter(Context context) {
            // This order fixes positions 0 to 3. Row text and icons come from Status indexed by
            // the same position, so this order and Status must agree.
            super(context, R.layout.row_status_small, Arrays.asList(new MsnUserStatus[]{MsnUserStatus.ONLINE,MsnUserStatus.BUSY,MsnUserStatus.AWAY,MsnUserStatus.HIDE}));
            this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
        
        public void setSeletect(int position) {
            this.selected = position;
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if(convertView == null) {
                convertView = inflater.inflate(R.layout.row_status_small, null);
            }
            
            TextView statusText = (TextView) convertView;
            statusText.setTag(getItem(position));
            statusText.setText(Status.getStatusResourceString(position));
            
            if(position == selected) {
                statusText.setTextColor(Color.rgb(12, 125, 182));
                statusText.setCompoundDrawablesWithIntrinsicBounds(Status.getStatusResourceImage(position), 0, R.drawable.ic_check, 0);
            } else {
                statusText.setTextColor(Color.BLACK);
                statusText.setCompoundDrawablesWithIntrinsicBounds(Status.getStatusResourceImage(position), 0, 0, 0);
            }
            return convertView;
        }
    }
    
    private class SessionAdapter extends ArrayAdapter<MsnPrivateEndpointData> {
        private final LayoutInflater inflater;
        
        public SessionAdapter(Context context, int textViewResourceId,
                List<MsnPrivateEndpointData> objects) {
            super(context, textViewResourceId, objects);
            this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if(convertView == null) {
                convertView = inflater.inflate(R.layout.row_session, null);
            }
            
            MsnPrivateEndpointData endpointData =  getItem(position);
            TextView statusText = (TextView) convertView;
            statusText.setTag(endpointData);
            
            // The endpoint whose GUID equals this machine's is the current session. Its row
            // becomes a centred "close this session" action with no icons. Every other session
            // shows its name, a device icon on the left and a cancel icon on the right.
            if(endpointData.getGUID().equals(messenger.getMachineGUID())) {
                statusText.setText(R.string.close_this_session);
                statusText.setGravity(Gravity.CENTER);
                statusText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            } else {
                statusText.setText(endpointData.getName());
                statusText.setGravity(Gravity.LEFT);
                
                // Mobile is checked before web, so an endpoint that reports both gets the phone
                // icon. An endpoint reporting neither gets the computer icon.
                if(endpointData.containsMobileEndpoint()) {
                    statusText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_phone, 0, R.drawable.ic_cancel, 0);
                } else if(endpointData.containsWebEndpoint()) {
                    statusText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_web, 0, R.drawable.ic_cancel, 0);
                } else {
                    
                    statusText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_computer, 0, R.drawable.ic_cancel, 0);
                }
            }
            
            return convertView;
        }
    }
}
