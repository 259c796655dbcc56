/*
 * Adapter that shows one ImageView per emoticon. It reads the shared EmoticonGetter's
 * position-indexed array for the item count, the item string and the image resource.
 */
package adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.actionbarsherlock.R;

public class EmoticonAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private EmoticonGetter emoticonGetter;
    
    public EmoticonAdapter(Context ctx) {
        inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Takes the singleton as it is at construction time. EmoticonGetter.initializeInstance
        // must have run before this, or the field is null and getCount throws.
        emoticonGetter = EmoticonGetter.getInstance();
    }

    @Override
    public int getCount() {
        return emoticonGetter.getEmoticonSize();
    }

    @Override
    public Object getItem(int position) {
        return emoticonGetter.getEmoticonString(position);
    }

    @Override
    public long getItemId(int postisition) {
        return 0L;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if(convertView == null) {
            // The layout's root must be an ImageView, because the row view is cast to one below.
            convertView = inflater.inflate(R.layout.imageview_emoticon, null);
        }
        
        ((ImageView) convertView).setImageResource(emoticonGetter.getEmoticonResource(position));
        return convertView;
    }
}
