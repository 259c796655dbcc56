package activities;

import adapters.FileListAdapter;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.actionbarsherlock.R;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Stack;

/**
 * The Class FileChooserActivity.
 * Provides a File Chooser that creates a file/folder browsing window
 */
public class FileChooserActivity extends SherlockActivity{	

	/** The Constant TAG. */
	private static final String TAG = "ChooserActivity";
    
    /** The Constant mLogging. */
    private static final boolean mLogging = true;
    
    /** The MIME type for all types of data. */
    public static final String MIME_TYPE_ALL = "*/*";
    
    /** The request code used for this Activity. */
    public final static int REQUEST_CODE = 6384;
    
    /** The list view used to display files. */
    private ListView filesListView;
    
    /** The history stack. */
    private Stack<FileHistory> history = new Stack<FileHistory>();
	   
    /** The adapter for the ListView. */
    private FileListAdapter mAdapter;
    
    /** Boolean controlling if the External storage readable. */
    private boolean mExternalStorageAvailable = false;
    
    /** Boolean controlling if the External Storage is writeable. */
    private boolean mExternalStorageWriteable = false;
    
    /** The external storage directory. */
    private File mExternalDir;

    /** The file Filter used to hide hidden files and directories. */
    private FileFilter mFileFilter = new FileFilter() {
		// Names starting with "." are left out of every listing.
		public boolean accept(File file) {
			return !file.getName().startsWith(HIDDEN_PREFIX);
		}
	};

    /** The file comparator used to sort the files and directories. */
    private Comparator<File> fileComparator = new Comparator<File>() {
		
        // Directories come first, then files. Inside each group names are compared
        // case-insensitively, e.g. dir "b", "A.txt", "c.txt" sorts as b, A.txt, c.txt.
        public int compare(File f1, File f2) {
            return f1.isDirectory() && f2.isFile() ? -1 : f1.isFile() && f2.isDirectory() ? 1 :
                    f1.getName().toLowerCase().compareTo(f2.getName().toLowerCase());
        }
    };
   
    private static final String HIDDEN_PREFIX = ".";
    private static final String BREADCRUMB = "breadcrumb";
    private static final String PATH = "path";
    
    /* (non-Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    protected void onCreate(Bundle savedInstanceState){
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.activity_file_chooser);
	    
	    mExternalDir = Environment.getExternalStorageDirectory();
	    mAdapter = new FileListAdapter(this);
	    
	    filesListView = (ListView)findViewById(R.id.fileListView);		
	    filesListView.setAdapter(mAdapter);
	    filesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	    	public void onItemClick(AdapterView<?> l, View v, int position, long id) {
	    		setPath(mAdapter.getItem(position), true);
	        }
	    });	   
	    // Browsing starts at the filesystem root, not at mExternalDir.
	    setPath(new File("/"), true);
	}

    /* (non-Javadoc)
     * @see android.app.Activity#onBackPressed()
     */
    public void onBackPressed(){
    	// One history entry left means the start folder is shown, so back closes the chooser. No
    	// result is set, which Android reports as RESULT_CANCELED.
    	if (history.size()== 1){
    		finish();
    	}
    	else{
			// The current folder is popped and the parent peeked. It is shown with addHistory
			// false so it is not pushed a second time, then scrolled back to where it was left.
			history.pop();
			
			FileHistory historyFile = history.peek();
    		setPath(historyFile.getFile(), false);
    		filesListView.setSelectionFromTop(historyFile.getIndex(), historyFile.getTop());
    	}
	}
    
    /**
     * Sets the path.
     *
     * @param file the new path
     * @param addHistory the boolean to add the file to history
     */
    private void setPath(File file, boolean addHistory) {
        if (file != null) {
            if (file.isDirectory()) {
                // An unreadable directory is ignored: the title, history and list all stay
                // unchanged.
                if (file.canRead()) {
                    setTitle(file.getAbsolutePath());
                    
                   
                    if (addHistory){
                    	
                    	// Before a new folder is pushed, the scroll position of the current one is
                    	// saved into its entry. index is the first visible row and top is that
                    	// row's pixel offset, e.g. row 12 scrolled 30px up gives (12, -30).
                    	if (!history.isEmpty()){
                    		int index = 0, top = 0;
                    	    if (filesListView.getChildCount() > 0) {
                    	         index = filesListView.getFirstVisiblePosition();
                    	        View v = filesListView.getChildAt(0);
                    	         top = (v == null) ? 0 : v.getTop();
                    	    }
                    	    
                    		history.peek().setIndex(index);
                    		history.peek().setTop(top);
                    	}  
                    	
                    	// A newly opened folder starts at row 0 with offset 0.
                    	history.push(new FileHistory(file, 0, 0));
                    }
                    
                    fillList(file);
                }
            }
            else {
                // Picking anything that is not a directory ends the chooser with that file's URI
                // as the result.
                Intent data = new Intent();
                data.setData(Uri.fromFile(file));
                setResult(RESULT_OK, data);
                finish();
            }
        }
    }

    /**
     * Fill the file ListView with contents of the directory specified by the path
     * Apply the Filters using the filter and sort methods.
     *
     * @param pathDir the path dir
     */
    private void fillList(File pathDir){
        // Skip hidden files
        File[] files = pathDir.listFiles(mFileFilter);
        // listFiles returns null on an I/O error, and the current list is then left as it is.
        if (files != null) {
            Arrays.sort(files, fileComparator);
            

            ArrayList<File> fileList = new ArrayList<File>(Arrays.asList(files));
            // The adapter is detached while it is cleared and refilled, then attached again.
            filesListView.setAdapter(null);

            mAdapter.clear();
            for (File file : fileList) 
                mAdapter.add(file);
            

            filesListView.setAdapter(mAdapter);
        }
    }
    
    /* (non-Javadoc)
     * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(R.string.cancel).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT );
    	
        return true;
    }
    
    /* (non-Javadoc)
     * @see android.app.Activity#onMenuItemSelected(int, android.view.MenuItem)
     */
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
    	// Cancel is the only menu item, so any selection ends the chooser with RESULT_CANCELED.
    	setResult(RESULT_CANCELED);
        finish();
    	
    	return true;
    }

  
    /**
     * The Class FileHistory keeps track of a the last folder visited and
     * file scrolled position relative to the top of the window, so when we go back
     * to it, we know where to scroll at too.
     */
    private class FileHistory{
    	
    	/** The file. */
    	private final File file;
    	
    	/** The index. */
    	private int index = 0;
    	
    	/** The top. */
    	private int top = 0;
    	
    	/**
	     * Instantiates a new file history.
	     *
	     * @param file the file
	     * @param index the index
	     * @param top the top
	     */
	    public FileHistory(File file, int index, int top) { 
    		 this.file = file;
    		 this.index = index;
    		 this.top = top;
    	}
	    
	    /**
	     * Gets the top.
	     *
	     * @return the top
	     */
	    public int getTop() {
			return top;
		}

	    /**
	     * Gets the file.
	     *
	     * @return the file
	     */
	    public File getFile() {
			return file;
		}

	    /**
	     * Gets the index.
	     *
	     * @return the index
	     */
	    public int getIndex() {
			return index;
		}

	    /**
	     * Sets the top.
	     *
	     * @param top the new top
	     */
	    public void setTop(int top) {
			this.top = top;
		}

	    /**
	     * Sets the current index.
	     *
	     * @param index the new index
	     */
	    public void setIndex(int index) {
			this.index = index;
		}
    } 
}
