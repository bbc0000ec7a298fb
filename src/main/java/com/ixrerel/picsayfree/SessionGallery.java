/*
 * Shows a "recent" and a "starred" tab of image grids inflated from one layout, and lets the user
 * return a picture, jump to the starred tab or delete a file from the recent grid's context menu.
 * onTabChanged creates the recent adapter on first selection and records it in currentAdapter. The
 * menu actions index that adapter's files array by the clicked position. Deleting checks the
 * "pref_confirmdelete" preference: with it on, the file is parked in pendingDeleteFile and a
 * confirmation dialog takes over; otherwise the file is deleted at once. onResume refreshes the
 * visible tab's adapter.
 */
package com.ixrerel.picsayfree;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TabActivity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.TabHost;
import android.widget.TextView;

import java.io.File;

public class SessionGallery extends TabActivity implements TabHost.OnTabChangeListener {
    private static final int MENUITEM_STARFILE = 1;
    private static final int MENUITEM_STARTPICSAY_CONTEXT = 3;
    private static final int MENUITEM_DELETEFILE = 4;

    private static final int DIALOG_CONFIRMDELETE = 1;

    ImageFileAdapter recentAdapter;
    ImageFileAdapter currentAdapter;

    HandlerThread handlerThread;
    Handler threadHandler;

    File pendingDeleteFile;
    File pendingSelectFile;
    

    Handler thumbnailHandler = new GalleryThumbnailHandler(this);

    /**
    * Context menu item selected handler
    */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo menuInfo;
        
        try {
            menuInfo = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
        } catch (ClassCastException e) {
            return false;
        }
        
        // Only the recent grid is registered for context menus, and currentAdapter is only ever
        // assigned recentAdapter, so positions index that adapter's files. A negative position is
        // rejected before it can index the array.
        if (menuInfo.position < 0)
            return false;
        
        switch(item.getItemId()) {
            case MENUITEM_STARTPICSAY_CONTEXT:
                // The chosen file goes back to the caller as a file URI in the result, and the
                // gallery closes.
                setResult(Activity.RESULT_OK, new Intent().setData(Uri.fromFile(currentAdapter.files[menuInfo.position])));
                finish();
                break;

            case MENUITEM_STARFILE:
                getTabHost().setCurrentTabByTag("starred");
                break;

            case MENUITEM_DELETEFILE:
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                // The preference defaults to true, so deletion is confirmed unless the user turned
                // it off. Without confirmation, removeAt keeps the grid in step with the deleted
                // file.
                if (prefs.getBoolean("pref_confirmdelete", true)) {
                    pendingDeleteFile = currentAdapter.files[menuInfo.position];
                    showDialog(DIALOG_CONFIRMDELETE);
                } else {
                    FrameManager.delete(currentAdapter.files[menuInfo.position]);
                    currentAdapter.removeAt(menuInfo.position);                        
                }
                break;
        }
        
        // Any item id, even an unknown one, is reported as handled.
        return true;
    }    
        
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        Resources res = getResources();
        // Build.VERSION.SDK is a string. Level 5 and above get the ic_tab_* icons, and older
        // levels get the "_1" variants.
        int sdkVersion = Integer.parseInt(Build.VERSION.SDK); 
        
        TabHost host = getTabHost();
        host.setPadding(host.getPaddingLeft(), 8, host.getPaddingRight(), host.getPaddingBottom());         
        // The listener is set before the tabs are added, so TabHost's selection of the first added
        // tab reaches onTabChanged("recent") and creates the recent adapter.
        host.setOnTabChangedListener(this);

        LayoutInflater.from(this).inflate(R.layout.picsay_review, host.getTabContentView(), true);
               
        host.addTab(host.newTabSpec("recent")
                .setIndicator(res.getText(R.string.session_tablabel_recent),
                		      res.getDrawable(sdkVersion >= 5 ? R.drawable.ic_tab_recent : R.drawable.ic_tab_recent_1))
                .setContent(R.id.session_grid_recent));       
        
        host.addTab(host.newTabSpec("starred")
                .setIndicator(res.getText(R.string.session_tablabel_starred),
                		      res.getDrawable(sdkVersion >= 5 ? R.drawable.ic_tab_star : R.drawable.ic_tab_star_1))
                .setContent(R.id.session_grid_starred));
        
        GridView gridView = (GridView)findViewById(R.id.session_grid_recent);
        // A fully transparent selector hides the default highlight on the grid.
        gridView.setSelector(new ColorDrawable(0));
        gridView.setOnItemClickListener(new GalleryItemClickListener(this));
        
        // register the context menu
        registerForContextMenu(gridView);
    }
   
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        AdapterView.AdapterContextMenuInfo adapterMenuInfo;
        
        try {
            adapterMenuInfo = (AdapterView.AdapterContextMenuInfo)menuInfo;
        } catch (ClassCastException e) {
            return;
        }
        
        if (adapterMenuInfo.position < 0)
            return;
        
        AdapterView adapterView = (AdapterView)v;
        adapterView.getAdapter();
         
        menu.setHeaderTitle(R.string.item_context);
        menu.add(0, MENUITEM_STARFILE, 0, R.string.menu_starfile);
        menu.add(0, MENUITEM_STARTPICSAY_CONTEXT, 0, R.string.menu_startpicsay);
        menu.add(0, MENUITEM_DELETEFILE, 0, R.string.menu_deletefile);
    }

    /**
     * showDialog calls this once per id and reuses the dialog, so the same check box persists
     * across showings. The OK button goes to GalleryDeleteListener, and dismissal goes to
     * GalleryConfirmDeleteDismissListener, which gets the check box.
     */
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_CONFIRMDELETE:
                LayoutInflater inflater = LayoutInflater.from(this);
                    View checkView = inflater.inflate(R.layout.confirm_delete, null);
                    CheckBox checkBox = (CheckBox)checkView.findViewById(R.id.confirmdelete_check);
                    checkBox.setText(R.string.confirmdelete_never);
                
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(R.string.dialog_alert_title);
                    builder.setIcon(android.R.drawable.ic_dialog_alert);
                    builder.setMessage(R.string.dialog_session_confirmdeletemessage);
                    builder.setView(checkView);
                    builder.setPositiveButton(R.string.action_ok, new GalleryDeleteListener(this));
                    builder.setNegativeButton(R.string.action_cancel, null);
                    AlertDialog dialog = builder.create();
                    dialog.setOnDismissListener(new GalleryConfirmDeleteDismissListener(this, checkBox));
                    
                    return dialog;
        }
        
        return null;
    }    
   
    /**
    * Options menu creation handler; the gallery shows no options menu
    */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        
        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        
        View v = getTabHost().getCurrentView();
        // The current tab content may not be a grid, and no adapter is set on the starred grid in
        // this class, hence the type check and the null check.
        if (v instanceof AdapterView) {
        	ImageFileAdapter adapter = (ImageFileAdapter)((AdapterView)v).getAdapter();
        	if (adapter != null)
        		adapter.refresh();
        }
    }

    @Override
    protected void onStop() {
        // Clearing the field after quitting keeps a later onStop from quitting the same looper
        // twice.
        if (handlerThread != null) {
            handlerThread.getLooper().quit();
            handlerThread = null;
        }
        
        super.onStop();
    }
    
    /**
    * Tab item changed/selected; update the current view's adapter
    * if that adapter hasn't been set yet. 
    */
    public void onTabChanged(String tag) {
        GridView gridView = null;
        
        // One empty-state view serves both grids. It is hidden first and then attached to the
        // selected grid with the matching text.
        TextView emptyView = (TextView)findViewById(R.id.list_empty);
        emptyView.setVisibility(View.GONE);
        
        if ("recent".equals(tag)) {
        	gridView = (GridView)findViewById(R.id.session_grid_recent);
            if (recentAdapter == null) {
                recentAdapter = new ImageFileAdapter(this, this, "recent");
                gridView.setAdapter(recentAdapter);
            }
            // The recent list is refreshed on every selection, not only when its adapter is first
            // made.
            recentAdapter.refresh();
            currentAdapter = recentAdapter;

            emptyView.setText(R.string.session_emptyrecent);
            gridView.setEmptyView(emptyView);
        } else if ("starred".equals(tag)) {
        	gridView = (GridView)findViewById(R.id.session_grid_starred);
            emptyView.setText(R.string.session_emptystarred);
            gridView.setEmptyView(emptyView);
        }

        if (pendingSelectFile != null) {
            if (gridView != null && currentAdapter != null) {
                ImageFileAdapter adapter = currentAdapter;
                File file = pendingSelectFile;
                File[] files = adapter.files;
                // find the position of the pending file among the adapter's files
                int index = -1;
                // Only the first count entries are searched. The pending file is cleared whether
                // or not it was found, so selection is tried once.
                for (int i = 0; i < adapter.count; i++) {
                    if (file.equals(files[i])) {
                        index = i;
                        break;
                    }
                }
                if (index >= 0)
                    gridView.setSelection(index);
            }
            pendingSelectFile = null;
        }
    }
}
