package com.ixrerel.picsayfree;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import com.ixrerel.provider.PhrasesContract;

/**
 * Lists stored phrases. Tapping one returns its text to the caller as a text/plain result and
 * closes. A long press offers edit or delete.
 */
public class PhraseList extends ListActivity {
	/** The columns we are interested in from the database */
    private static final String[] PROJECTION = new String[] {
    	"_id", "phrase"
    };
    
	/**
	 * Row id of the latest context-menu target. It is stored before the chosen action runs.
	 */
	long selectedId;

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterContextMenuInfo info;
        try {
             // Casts the incoming data object into the type for AdapterView objects.
			info = (AdapterContextMenuInfo) item.getMenuInfo();
        } catch (ClassCastException e) {
            // If the menu object can't be cast, the item is not handled.
            return false;
        }
		
		selectedId = info.id;
        // Ids 1 and 2 must match those added in onCreateContextMenu. Unknown ids still return
        // true, so the menu counts them as handled.
        switch (item.getItemId()) {
        case 1: {
        	Intent intent = new Intent(Intent.ACTION_EDIT,
        			ContentUris.withAppendedId(getIntent().getData(), info.id));
            intent.setClass(this, PhraseEditor.class);
            startActivity(intent);
        	break;
        }
        case 2: {
        	Cursor c = (Cursor) getListAdapter().getItem(info.position);
        	if (c == null) {
                // For some reason the requested item isn't available, do nothing
        		break;
        	}
        	new AlertDialog.Builder(this)
            	.setIcon(android.R.drawable.ic_dialog_alert)
            	.setTitle(R.string.delete_confirm_title)
            	.setMessage(getString(R.string.delete_confirm_message, c.getString(1)))
            	.setPositiveButton(R.string.yes, new PhraseDeleteListener(this))
            	.setNegativeButton(R.string.no, null)
            	.create().show();
        	break;
        }
        }
        
        return true;
	}

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setDefaultKeyMode(DEFAULT_KEYS_SHORTCUT);

        // If no data was given in the intent, then use our default content provider.
        Intent intent = getIntent();
        Uri data = intent.getData();
        // The fallback is written back into the intent so that later edit and insert actions can
        // build their URIs from getIntent().getData().
        if (data == null) {
        	data = PhrasesContract.CONTENT_URI;
        	intent.setData(data);
        }
        
        // Perform a managed query. The Activity will handle closing and requerying the cursor
        // when needed.
        Cursor cursor = managedQuery(data, PROJECTION, null, null, null);

        // If we don't have any data, populate the database with the default quotes.
        if (cursor == null || cursor.getCount() == 0) {
        	// One ContentValues is reused; each pass overwrites its "phrase" key before inserting.
        	// The rows always go to PhrasesContract.CONTENT_URI, whatever data is.
        	ContentValues values = new ContentValues(1);
        	ContentResolver resolver = getContentResolver();
        	String[] defaults = getResources().getStringArray(R.array.quotes);
        	if (defaults != null) {
        		for (String phrase : defaults) {
        			values.put("phrase", phrase);
        			resolver.insert(PhrasesContract.CONTENT_URI, values);
        		}
        		
        		// refresh cursor
                cursor = managedQuery(data, PROJECTION, null, null, null);
        	}
        }

        // Build the adapter
        SimpleCursorAdapter adapter = new SimpleCursorAdapter(this,
        		android.R.layout.simple_list_item_1, cursor,
                new String[] { "phrase" }, new int[] { android.R.id.text1 });
        setListAdapter(adapter);
        
        registerForContextMenu(getListView());
    }


	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenuInfo menuInfo) {
		AdapterContextMenuInfo info;
        try {
             // Casts the incoming data object into the type for AdapterView objects.
			info = (AdapterContextMenuInfo) menuInfo;
        } catch (ClassCastException e) {
            // If the menu object can't be cast, no menu is shown.
            return;
        }

        // Retrieve the cursor for the row that was long-clicked
        Cursor c = (Cursor) getListAdapter().getItem(info.position);
        if (c == null) return;

        // Setup the menu header
        menu.setHeaderTitle(c.getString(1));

        // Add menu items to edit and delete the phrase
        menu.add(0, 1, 0, R.string.phraselist_context_edit);
        // Item 1 edits and item 2 deletes; onContextItemSelected dispatches on these ids.
        menu.add(0, 2, 0, R.string.phraselist_context_delete);
	}
	
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        
        // add our menu options
        menu.add(0, 1, 0, R.string.phraselist_menu_insert)
        	.setIcon(android.R.drawable.ic_menu_add);
        
        return true;
    }


	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		  // Retrieve an item from the selected list item
		Cursor c = (Cursor) getListAdapter().getItem(position);
        if (c == null) return;

		// Return the phrase text to the caller
		Intent i = new Intent();
		i.setType("text/plain");
		// The caller gets the phrase as EXTRA_TEXT.
		i.putExtra(Intent.EXTRA_TEXT, c.getString(1));
		setResult(RESULT_OK, i);
		
		// close this activity
		finish();
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case 1:
			// Opens the editor in insert mode against the same list URI set up in onCreate.
			Intent intent = new Intent(Intent.ACTION_INSERT, getIntent().getData());
	        intent.setClass(this, PhraseEditor.class);
	        startActivity(intent);
			return true;
		}
		
		// call our parent
		return super.onOptionsItemSelected(item);
	}
}
