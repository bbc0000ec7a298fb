/*
 * Runs the app's start screen. onCreate inflates a small- or large-screen layout into a frame,
 * overlays an arrow-shaped button for the recent picture, records a vector logo into a Picture,
 * and adds a tip strip along the bottom of the content. onResume reads preferences and
 * FrameManager to show or hide the recent button, and may turn the tip strip into a promotion
 * built from a cached JSON "splash" object, counting views in preferences. The recent button's
 * context menu opens or deletes that picture, optionally through confirmation dialog 1. The
 * options menu can open SessionGallery for a result, which is then opened in Editor.
 */
package com.ixrerel.picsayfree;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Paint.Join;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.Picture;
import android.graphics.Shader.TileMode;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PictureDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.PathShape;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.ixrerel.DeviceCompat;
import com.ixrerel.DisplayUtil;
import com.ixrerel.ui.ImageButton;
import com.ixrerel.ui.LabelLayout;

import org.json.JSONObject;

/**
 * <code>PicSay</code> is the application main window.
 */
public class PicSay extends Activity {

	/**
	 * Hosts the inflated layout and, added after it, the recent-picture button, which therefore
	 * sits on top.
	 */
	FrameLayout rootLayout;
	ImageButton recentButton;
	/**
	 * Strip shared by onCreate, onResume and onCreateOptionsMenu; its state and mode fields record
	 * whether it holds the install tip or a splash.
	 */
	LabelLayout tipView;

	/**
	 * Each listener is built with this activity; the about and recent listeners are also called
	 * directly with a null view from the menus below.
	 */
	private OnClickListener aboutClickListener = new AboutClickListener(this);
	private OnClickListener buttonClickListener = new ButtonClickListener(this);
	private OnClickListener recentClickListener = new OpenEditorClickListener(this);
	private OnClickListener tipClickListener = new SplashClickListener(this);
	
	
	/**
	 * Does nothing when FrameManager reports no recent file; otherwise it deletes that session and
	 * hides the button.
	 */
	final void clearRecent() {
		String id = FrameManager.getRecentFile();
		if (id != null) {
			FrameManager.deleteSession(id);
			recentButton.setBitmap(null);
			recentButton.setVisibility(View.INVISIBLE);
			
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			SharedPreferences.Editor editor = prefs.edit();
			// With pref_showrecent false, onResume takes its else branch and keeps the button
			// hidden on later resumes.
			editor.putBoolean("pref_showrecent", false);
			editor.commit();
		}
	}
	
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request 100 goes to MainApp. Request 1 is the SessionGallery pick from the options menu or the
		// picture picked with the main button,
		// and the picked URI is opened in Editor.
		if (requestCode == 100) {
			MainApp.handleActivityResult(this, requestCode, resultCode);
			
		} else if (resultCode == RESULT_OK && requestCode == 1) {
			// The picked content URI becomes the intent data, and Editor is started with the
			// custom OPEN action.
			Intent intent = new Intent("ixrerel.intent.action.OPEN", data.getData(), this, Editor.class);
			startActivity(intent);
		}
    }
    
    @Override
	public boolean onContextItemSelected(MenuItem item) {
		// Ids 3 and 4 match the items added in onCreateContextMenu.
		switch (item.getItemId()) {
		case 3: // open recent frame
			recentClickListener.onClick(null);
			return true;
			
		case 4: { // delete recent frame
			// With no recent file the break reaches the final return, so the item counts as
			// handled but nothing happens.
			if (FrameManager.getRecentFile() == null) break;
			
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			// Confirmation is on unless the user turned it off; dialog 1 is built in
			// onCreateDialog.
			if (prefs.getBoolean("pref_confirmdelete", true)) {
				showDialog(1);
			} else {
				clearRecent();
			}
			return true;
		}
		}
		// Every item, known or not, is reported as handled.
		return true;
	}

	@Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        // Detection runs before the isLargeScreen calls that choose the layout, the arrow scale
        // and the logo scale.
        DeviceCompat.detectLargeScreen(this);
        
        boolean large = DeviceCompat.isLargeScreen();
        float density = DisplayUtil.getDensity(this);

        // we programatically add our views to the frame
        rootLayout = new FrameLayout(this);
        setContentView(rootLayout);
        
        LayoutInflater inflater = getLayoutInflater();
        // Inflating into rootLayout lets the findViewById calls below reach the layout's views.
        inflater.inflate(large ? R.layout.picsay_lg : R.layout.picsay_sm, rootLayout);
        
        // construct recent activity open button
        ImageButton button = new ImageButton(this, null);
        // This id is what the later findViewById for the recent button looks up, so that lookup
        // returns this button once it is added.
        button.setId(R.id.editor_button_recent);
        
        float d = DisplayUtil.getDensity(button.getContext());
        // Only the arrow uses the doubled factor; margins and the logo use density.
        if (DeviceCompat.isLargeScreen()) d *= 2.0f;

        // Worked sizes for d = 1: border 2, notch 10, height 48 + 4 = 52, width 62; for d = 1.5:
        // border 3, notch 15, height 72 + 6 = 78, width 93.
        final int arrowBorder = Math.round(2.0f * d);
        final int arrowNotchWidth = arrowBorder * 5;
        final int arrowHeight = (int)(48.0f * d) + arrowBorder * 2;
        final float arrowWidth = arrowHeight + arrowNotchWidth;
        
        // Traces a square of side arrowHeight from its bottom-right corner counterclockwise, then
        // runs to a tip at (arrowWidth, arrowHeight/2), giving a right-pointing arrow.
        Path arrow = new Path();
        arrow.moveTo(arrowHeight, arrowHeight);
        arrow.lineTo(0, arrowHeight);
        arrow.lineTo(0, 0);
        arrow.lineTo(arrowHeight, 0);
        arrow.lineTo(arrowWidth, arrowHeight/2f);
        arrow.close();
        
        // The shape's standard size equals the path's extent, so the arrow scales to whatever
        // bounds the button gives it.
        ShapeDrawable arrowDrawable = new ShapeDrawable(new PathShape(arrow, arrowWidth, arrowHeight));
        arrowDrawable.setIntrinsicWidth((int)arrowWidth);
        arrowDrawable.setIntrinsicHeight(arrowHeight);
        // The extra right padding keeps the button's content inside the square part, clear of the
        // tip.
        arrowDrawable.setPadding(arrowBorder, arrowBorder, arrowBorder + arrowNotchWidth, arrowBorder);
        arrowDrawable.getPaint().setColor(Color.WHITE);
        button.setBackgroundDrawable(arrowDrawable);
        // Stays hidden until onResume finds a recent picture.
        button.setVisibility(View.INVISIBLE);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
        		ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // A 12 dp top margin, converted to pixels with the screen density.
        params.topMargin = (int)(12.0f * density);
        params.gravity = Gravity.RIGHT;
        rootLayout.addView(button, params);

        // construct the logo drawable
        ImageView logoView = (ImageView)findViewById(R.id.editor_logo);

        // On large screens the logo is drawn 1.5 times bigger.
        final float logoFactor = large ? 1.500f : 1.000f;
        final float logoDensity = density * logoFactor;
        
        Resources resources = getResources();
        Picture picture = new Picture();
        // The logo is drawn in a 192 by 244 unit space; the recording size and the canvas scale
        // both use logoDensity, so for density 2 on a small screen the picture is 384 by 488
        // pixels.
        final int PIC_WIDTH = 192;
        final int PIC_HEIGHT = 244;
        Canvas canvas = picture.beginRecording(
                		(int)(PIC_WIDTH * logoDensity), (int)(PIC_HEIGHT * logoDensity));
        canvas.scale(logoDensity, logoDensity);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG|Paint.DITHER_FLAG);
        paint.setColor(Color.WHITE);
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        paint.setTextSize(16.0f);
        
        String title = "Say it within a picture";
        // m1 and m2 split the title into three runs, "Say it with", "in" and " a picture", so the
        // middle run can be drawn in its own color.
        final int m1 = 11, m2 = 13, m3 = title.length();

        // The start is chosen so the whole title is centered; after each run, edx moves by that
        // run's measured width so the runs join seamlessly.
        float edx = (PIC_WIDTH-paint.measureText(title, 0, m3))/2.0f;
        // Baseline sits 13 units above the bottom edge.
        final float edy = PIC_HEIGHT-13.0f;
        canvas.drawText(title, 0, m1, edx, edy, paint);
        edx += paint.measureText(title, 0, m1);
        
        paint.setColor(0xff91cc26);
        canvas.drawText(title, m1, m2, edx, edy, paint);
        edx += paint.measureText(title, m1, m2);
        
        paint.setColor(Color.WHITE);
        canvas.drawText(title, m2, m3, edx, edy, paint);

        // The inner rectangle is inset 8 units on the left, right and bottom, leaving a white
        // border there and none on top.
        canvas.drawRect(32, 80, 160, PIC_HEIGHT-34, paint);
        
        paint.setColor(0xffeeeeee);
        canvas.drawRect(40, 80, 160-8, PIC_HEIGHT-42, paint);

        paint.setColor(0xff91cc26);
        // The clip keeps the mountains inside the inner rectangle; restore drops it before the sun
        // is drawn.
        canvas.save(Canvas.CLIP_SAVE_FLAG);
        canvas.clipRect(40, 80, 160-8, PIC_HEIGHT-42);
        canvas.drawPath(DisplayUtil.loadPath(resources, R.drawable.editor_mountains_0), paint);
        canvas.restore();

        Path path = DisplayUtil.loadPath(resources, R.drawable.editor_sun);

        // The blurred translucent copy is drawn 4 units lower as a shadow; the second translate
        // restores the origin, and the braces only group the shadow steps.
        canvas.translate(0, 4); {
	        paint.setMaskFilter(new BlurMaskFilter(8.0f, BlurMaskFilter.Blur.NORMAL));
	        paint.setColor(0x3b000000);
	        paint.setStyle(Style.FILL_AND_STROKE);
	        paint.setStrokeJoin(Join.ROUND);
	        paint.setStrokeWidth(6.0f);
	        canvas.drawPath(path, paint);
        } canvas.translate(0, -4);
        
        // The blur must be cleared first, or the outline and fill would also be blurred.
        paint.setMaskFilter(null);
        paint.setStyle(Style.STROKE);
        paint.setStrokeJoin(Join.ROUND);
        paint.setColor(Color.BLACK);
        paint.setStrokeWidth(6.0f);
        canvas.drawPath(path, paint);
        
        paint.setStyle(Style.FILL);
        // Vertical gradient from y = 3 to y = 127, clamped outside that range.
        paint.setShader(new LinearGradient(0, 3, 0, 127, Color.WHITE, 0xffc5c5c5, TileMode.CLAMP));
        canvas.drawPath(path, paint);
        // Cleared so the later solid colors are not replaced by the gradient.
        paint.setShader(null);
        
        // draw the speech bubble
        Path bubble = DisplayUtil.loadPath(resources, R.drawable.editor_speech);
        Path text = DisplayUtil.loadPath(resources, R.drawable.editor_speech_text);

        // Combining bubble and text lets one path get the outlines; strokes of width 10, 8 and 4
        // are layered, widest first, and then each part is filled in its own color.
        Path all = new Path(bubble);
        all.addPath(text);

        paint.setStyle(Style.STROKE);
        paint.setStrokeJoin(Join.ROUND);
        paint.setColor(0xff3a3a3a);
        paint.setStrokeWidth(10.0f);
        canvas.drawPath(all, paint);

        paint.setColor(Color.BLACK);
        paint.setStrokeWidth(8.0f);
        canvas.drawPath(all, paint);

        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(4.0f);
        canvas.drawPath(all, paint);

        paint.setStyle(Style.FILL);        
        paint.setColor(0xff91cc26);
        canvas.drawPath(bubble, paint);
        paint.setColor(0xffff6600);
        canvas.drawPath(text, paint);

        // Recording must end before the Picture is wrapped and drawn.
        picture.endRecording();
        logoView.setImageDrawable(new PictureDrawable(picture));
        
        // setup button's callback
        Button takePictureButton = (Button)findViewById(R.id.editor_button);
        takePictureButton.setOnClickListener(buttonClickListener);
        
        // last edited picture button
        recentButton = (ImageButton)findViewById(R.id.editor_button_recent);
        recentButton.setOnClickListener(recentClickListener);
        // Long-pressing the recent button opens the menu with items 3 and 4.
        registerForContextMenu(recentButton);
        
        // install splash panel
        final int buttonHeight = (int)(60.0f * density);

        // The strip is 60 dp high and aligned to the bottom of the content RelativeLayout.
        tipView = new LabelLayout(this);
        RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(
        		ViewGroup.LayoutParams.FILL_PARENT, buttonHeight);
        params2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

        RelativeLayout content = (RelativeLayout)findViewById(R.id.editor_content);
        content.addView(tipView, params2);
        
        tipView.setOnClickListener(tipClickListener);
        
        Editor.showFreeSpaceToast(getApplicationContext(), false);
        new ClearCacheTask().execute();
    }
    
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
        // Setup the menu header
        menu.setHeaderTitle(R.string.select_recent);

        // Add menu items to open or delete the recent picture
        menu.add(0, 3, 0, R.string.picsay_context_recent);
        // Ids 3 and 4 are handled in onContextItemSelected.
        menu.add(0, 4, 0, R.string.picsay_context_delete);
    }


    @Override
    protected Dialog onCreateDialog(int id) {
    	// Dialog 1 confirms deleting the recent picture; its checkbox lets the user stop being
    	// asked.
    	if (id == 1) {
    		// deleting clip from recent preference
    		
    		LayoutInflater inflater = LayoutInflater.from(this);
    		View dialogView = inflater.inflate(R.layout.deletefile_dialog, null);
    		
    		CheckBox box = (CheckBox)dialogView.findViewById(R.id.confirmdelete_confirm);
    		box.setText(R.string.stop_asking_text);
    		
    		AlertDialog.Builder builder = new AlertDialog.Builder(this);
    		builder.setTitle(R.string.confirm_delete_title);
    		builder.setIcon(android.R.drawable.ic_dialog_alert);
    		builder.setMessage(R.string.recent_delete);
    		builder.setView(dialogView);
    		
    		builder.setPositiveButton(R.string.yes, new ClearRecentClickListener(this));
    		builder.setNegativeButton(R.string.no, null);
    		
    		final Dialog dialog = builder.create();
    		// The dismiss listener gets the checkbox, and it runs however the dialog closes, yes
    		// or no.
    		dialog.setOnDismissListener(new ConfirmDeleteDismissListener(this, box));
    		return dialog;
    	}
    	// Dialog 5 is shown on first run from onResume and removed in onPause.
    	if (id == 5) {
    		return MainApp.createEulaDialog(this);
    	}
    	// Any other id yields no dialog.
    	return null;
    }
            
    
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
    	// call our parent
		super.onCreateOptionsMenu(menu);

        // add our menu options
        menu.add(0, 4, 0, R.string.app_menu_help).setIcon(android.R.drawable.ic_menu_help);
        // Item ids 1 to 4 map to the cases in onOptionsItemSelected.
        menu.add(0, 2, 0, R.string.pref_features).setIcon(android.R.drawable.ic_menu_info_details);
        menu.add(0, 1, 0, R.string.app_menu_open).setIcon(R.drawable.ic_menu_open);
        menu.add(0, 3, 0, R.string.app_menu_settings).setIcon(android.R.drawable.ic_menu_preferences);
        
        // mark the menu tip as seen
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // pref_tip is a bit set; bit 0 marks the menu tip as seen, and onResume offers the install
        // tip only while that bit is clear.
        int tipTotal = prefs.getInt("pref_tip", 0);
        if ((tipTotal & 0x01) == 0x00) {
        	tipTotal |= 0x01;
        	SharedPreferences.Editor editor = prefs.edit();
        	editor.putInt("pref_tip", tipTotal);
			editor.commit();
			
			// If the strip is currently showing the install tip, it is cleared at once.
			if (tipView.state == R.string.tip_install) tipView.reset();
        }
        
        return true;
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
        case 1: { // open a file
        	Intent intent = new Intent(this, SessionGallery.class);
        	intent.setAction(Intent.ACTION_GET_CONTENT);
            // Request code 1 routes the picked picture through onActivityResult to Editor.
            startActivityForResult(intent, 1);
        	break;
        }
        case 2: // display information
        	aboutClickListener.onClick(null);
        	break;
        case 3: // open settings
        	startActivity(new Intent().setClass(this, PicSayPreferences.class));
        	break;
        case 4: // start help browser
        	MainApp.openHelpPage(this);
        	break;
        default:
            return super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override
	protected void onPause() {
		// While firstRun stays true, the EULA dialog is removed on each pause and shown again on
		// the next resume; failures are ignored.
		if (MainApp.firstRun) {
			try {
				removeDialog(5);
			} catch (Exception e) {}
		}
		
		super.onPause();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// refresh the recent picture button
		Context context = getApplicationContext();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

		// Both preferences default to true; refreshRecent runs before hasRecent and the thumbnail
		// are read.
		if (prefs.getBoolean("pref_showrecentonstartup", true) &&
			prefs.getBoolean("pref_showrecent", true)) {
			// updated recent
			FrameManager.refreshRecent();
			boolean found = FrameManager.hasRecent();
			
			Bitmap thumb = found ? FrameManager.getRecentBitmap() : null;
			recentButton.setBitmap(thumb);
			recentButton.setVisibility(found ? View.VISIBLE : View.INVISIBLE);
		} else {
			// remove bitmap
			recentButton.setBitmap(null);
			recentButton.setVisibility(View.INVISIBLE);
		}
		
		// check if we should display a splash ad
		int splashStatus = prefs.getInt("splashStatus", -1);
		
		// Skips when splashStatus is unset (-1) or zero, or when the strip already carries the
		// splash with the stored id, so the same splash is not rebuilt or counted again.
		if (splashStatus <= 0 || prefs.getInt("splashId", 0) == tipView.mode) {
			// skip
			
		} else {
			String text = UpdateChecker.readCache(this);
			if (text == null) {
				// no cached data

			} else {
				// Set only when view stats are written, so a single commit below stores both stats
				// and status.
				SharedPreferences.Editor edit = null;
				
				// Stays 0 if parsing throws before the next assignment or if there is no "splash"
				// object; either way status becomes 0 below and the splash is turned off.
				int newStatus = 0;
				try {
					JSONObject json = new JSONObject(text);
					JSONObject object = json.optJSONObject("splash");
					
					if (object != null) {
						newStatus = splashStatus;
						if (UpdateChecker.isExcluded(object, this)) newStatus = 0;
						
						// When the dates are inactive, the status is kept but nothing is shown,
						// and since splashStatus stays positive the reset below is skipped too.
						if (newStatus > 0 && UpdateChecker.isDateActive(object)) {
							LabelLayout splash = tipView;
							splash.reset();

							// build the intent launched on click
							Intent launch = UpdateChecker.createLaunchIntent(object, context);
							// Only a splash with a launch intent is shown and counted.
							boolean launchSplash = launch != null;
							if (launchSplash) {
								// State -1 is never the install-tip id, so onCreateOptionsMenu
								// leaves a splash alone; mode holds the id compared on the next
								// resume.
								splash.state = -1;
								splash.intent = launch;
								splash.mode = object.optInt("id", 0);
								splash.index = object.optInt("maxClicks", 0);
								
								String textValue = object.optString("text", null);
								if (textValue != null) splash.setText(Html.fromHtml(textValue));
		
								// Each style key overrides the strip only when present in the
								// JSON.
								if (object.has("backgroundColor")) splash.setBackgroundColor(object.optInt("backgroundColor", 0));
								if (object.has("textSize")) splash.setTextSize(object.optInt("textSize", 14));
								if (object.has("textColor")) splash.setTextColor(object.optInt("textColor", Color.WHITE));
								if (object.has("linkColor")) splash.setLinkTextColor(object.optInt("linkColor", Color.WHITE));
		
								if (object.has("textGravity")) splash.setLabelGravity(object.optInt("textGravity", Gravity.CENTER));
		
								Resources res = context.getResources();
								Drawable d = null;

								int iconId = object.optInt("icon", 0);
								// Icon 2 picks one bundled drawable and any other positive value
								// the other; otherwise a bitmap is loaded.
								if (iconId > 0) d = res.getDrawable(iconId == 2 ? R.drawable.lft_promo_button_free : R.drawable.lft_promo_button);
								
								if (d == null) {
									Bitmap iconBitmap = UpdateChecker.loadBitmap(object, context);
									if (iconBitmap != null) {
										BitmapDrawable bd = new BitmapDrawable(iconBitmap);
										DeviceCompat.IMPL.applyDensity(res, bd);
										d = bd;
									}
								}
		
								if (d != null) {
									// Padding is in dp; with the default 2 and density 1.5 it is
									// round(3.0) = 3 pixels.
									int imgPadding = Math.round(object.optInt("imgPadding", 2)*
											DisplayUtil.getDensity(context));
		
									String imgPosition = object.optString("imgPosition", null);
									boolean imgHideText = object.optBoolean("imgHideText", false);
									splash.setDrawable(d, imgPadding, imgPosition, imgHideText);
								}
							}
							
							if (launchSplash) {
								// update stats
								int total = prefs.getInt("splashViewsTotal", 0)+1;
								
								SharedPreferences.Editor editor = prefs.edit();
								edit = editor;
								editor.putInt("splashViewsTotal", total);							
								editor.putInt("splashViews",
										prefs.getInt("splashViews", 0)+1);
								int maxViews = object.optInt("maxViews", 0);
								// The view that reaches maxViews still shows; the strip is off from the next one.
								if (maxViews > 0 && total >= maxViews) editor.putInt("splashStatus", 0);
							}
						}
					}
				} catch (Exception e) {
					// ignore
				}
				
				// Example: stored status 3, splash excluded, so newStatus 0 is written and the
				// strip is reset below.
				if (newStatus != splashStatus) {
					// disable the splash
					if (edit == null) edit = prefs.edit();
					edit.putInt("splashStatus", newStatus);
				}
				
				if (edit != null) edit.commit();
				splashStatus = newStatus;
			}
		}

		// With the splash inactive, the strip is cleared and, on small screens only, shows the
		// install tip until the options menu is first opened.
		if (splashStatus <= 0) {
			// reset widget
			LabelLayout splash = tipView;
			splash.reset();

			if (!DeviceCompat.isLargeScreen() && (PreferenceManager.getDefaultSharedPreferences(
					this).getInt("pref_tip", 0) & 0x1) == 0x0) {
				splash.setText(getText(R.string.tip_install));
				splash.state = R.string.tip_install;
			}
		}
		
		// check if first-run and display eula
		if (MainApp.firstRun) {
			try {
				// Errors from showing the dialog are ignored.
				showDialog(5);
			} catch (Exception e) {
				// ignore
			}
		}
	}
}
