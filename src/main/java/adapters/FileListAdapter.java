/*
 * List adapter for a file browser that starts empty and renders each File as a row of name, icon
 * and info line, reusing rows through a ViewHolder stored as the view tag. A directory shows the
 * storage icon when it is the external storage root, a lock when it cannot be read, or otherwise a
 * folder icon with its entry count. A plain file shows an icon chosen from its MIME type, plus its
 * size.
 */
package adapters;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import util.ui.TextUtils;

public class FileListAdapter extends ArrayAdapter<File> {
    /**
     * Captured when the adapter is created. Folders are compared with it by canonical path, so
     * other spellings of the same folder also match.
     */
    private File externalFolder = Environment.getExternalStorageDirectory();

    /**
     * The MIME type comes only from the file extension, not the file's content. "photo.jpg" gives
     * image/jpeg and the image icon, while an unknown or missing extension gives null and the
     * generic file icon.
     */
    private static int getFileIconResource(File file) {
        Uri selectedUri = Uri.fromFile(file);
        String fileExtension = MimeTypeMap.getFileExtensionFromUrl(selectedUri.toString());
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension);
        
        if(mimeType != null) {
            if(mimeType.startsWith("image")) {
                return R.drawable.ic_fs_image;
            } else if(mimeType.startsWith("text")) {
                return R.drawable.ic_fs_text;
            } else if(mimeType.startsWith("audio")) {
                return R.drawable.ic_fs_audio;
            } else if(mimeType.startsWith("video")) {
                return R.drawable.ic_fs_video;
            }
        }
         
        return R.drawable.ic_fs_file;
    }
    
    public FileListAdapter(Context context) {
        super(context, R.layout.file, new ArrayList<File>());
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        
        // Only a newly inflated row looks up its child views; a recycled row reuses the holder
        // from its tag.
        if(convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.file ,parent ,false);
            holder = new ViewHolder();
            holder.nameView = (TextView) convertView.findViewById(R.id.folder_name);
            holder.infoView = (TextView) convertView.findViewById(R.id.file_info);
            holder.iconView = (ImageView) convertView.findViewById(R.id.folder_icon);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        
        File file = getItem(position);
        holder.nameView.setText(file.getName());
        
        if(file.isDirectory()) {
            if(file.canRead()) {
                try {
                    // Rows are recycled, so each branch sets both the icon and the info
                    // visibility. A branch that left either unset would show the previous file's
                    // value.
                    if(file.getCanonicalPath().equals(externalFolder.getCanonicalPath())) {
                        holder.iconView.setBackgroundResource(R.drawable.ic_sd);
                        holder.infoView.setVisibility(View.GONE);
                    } else {
                        holder.iconView.setBackgroundResource(R.drawable.ic_fs_folder);
                        // Counts every entry the folder lists, files and subfolders alike. The
                        // "%d" in files_number is replaced by hand, so 3 entries put "3" in its
                        // place.
                        int fileLenght = file.list().length;
                        
                        if(fileLenght > 0) {
                            holder.infoView.setText(getContext().getString(R.string.files_number).replace("%d",String.valueOf(fileLenght)));
                            holder.infoView.setVisibility(View.VISIBLE);
                        } else {
                            holder.infoView.setVisibility(View.GONE);
                        }
                    }
                } catch (IOException e) {
                    // On failure the row keeps whatever icon and info line the recycled view
                    // showed before.
                    e.printStackTrace();
                }
            } else {
                holder.iconView.setBackgroundResource(R.drawable.ic_fs_folder_lock);
                holder.infoView.setVisibility(View.GONE);
            }
        } else {
            holder.iconView.setBackgroundResource(getFileIconResource(file));
            holder.infoView.setText(TextUtils.humanReadableByteCount(file.length(),true));
            holder.infoView.setVisibility(View.VISIBLE);
        }

        return convertView;
    }
    
    static class ViewHolder {
        TextView nameView;
        TextView infoView;
        ImageView iconView;
    }
}
