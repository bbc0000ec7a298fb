package com.ixrerel.picsayfree;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixrerel.DisplayUtil;

public final class FontPickerPanel {
    ViewGroup container;
    ViewGroup panel;
    OnSelectListener listener;

    public FontPickerPanel(OnSelectListener select) {
        super();
        listener = select;
    }

    /**
     * The start and end values are vertical offsets in panel heights. Sliding in goes
     * from one height below to 0, and sliding out goes the reverse.
     */
    private void animateSlide(boolean slideIn) {
        final ViewGroup panel = this.panel;
        final float startY, endY;
        final TranslateAnimation animation;

        startY = (slideIn) ? 1.0f : 0.0f;
        endY = 1.0f - startY;

        // Caching is turned off for the panel before the animation is attached.
        panel.setAnimationCacheEnabled(false);
        animation = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.RELATIVE_TO_SELF, 0,
                                           TranslateAnimation.RELATIVE_TO_SELF, startY, TranslateAnimation.RELATIVE_TO_SELF, endY);
        animation.setDuration(250);

        ((Editor)container.getContext()).setAnimationState(animation, 11);

        panel.setAnimation(animation);
        panel.invalidate();
    }

    public void show(ViewGroup container, boolean useExtra) {
        final LayoutInflater layoutInflater;
        final Context context;
        final ListView fontList;
        this.container = container;

        context = this.container.getContext();
        layoutInflater = ((Activity)context).getLayoutInflater();
        // showBuiltIn controls the list of external font sources and its header. It starts true
        // only when useExtra is false.
        boolean showBuiltIn = !useExtra;

        // Instate the layout.
        layoutInflater.inflate(R.layout.fontpicker, container);
        panel = (ViewGroup)container.findViewById(R.id.fontpicker_container);

        // Picking fonts from other applications needs API level 4.
        if (showBuiltIn && Integer.parseInt(Build.VERSION.SDK) < 4) {
            showBuiltIn = false;
        }

        if (showBuiltIn) {
            final AppListAdapter sourceAdapter = new ColoredTextItemView(context);
            final Intent intent = new Intent();

            intent.setType("application/x-font");
            intent.setAction(Intent.ACTION_PICK);

            // Query the activities that can pick fonts.
            sourceAdapter.queryIntents(null, "com.ixrerel.", intent, 1, -1);

            // Entries of type 2 are started with a plain intent, the others with the pick intent.
            final Intent internalIntent = new Intent();
            final Intent addonIntent = intent;

            // With no matching activities, the header and source list are not shown.
            if (sourceAdapter.getCount() > 0) {
                final ListView sourceList = (ListView)panel.findViewById(R.id.search_results);

                // Disable caching and fading on the list.
                sourceList.setBackgroundColor(sourceList.getCacheColorHint());
                sourceList.setVerticalFadingEdgeEnabled(false);
                sourceList.setAnimationCacheEnabled(false);
                sourceList.setScrollingCacheEnabled(false);
                sourceList.setAdapter(sourceAdapter);
                sourceList.setOnItemClickListener(new FontPickerItemClickListener(this, internalIntent, addonIntent));
            } else {
                showBuiltIn = false;
            }
        }

        fontList = (ListView)panel.findViewById(R.id.fontpicker_list);
        fontList.setBackgroundColor(fontList.getCacheColorHint());
        fontList.setVerticalFadingEdgeEnabled(false);
        fontList.setAnimationCacheEnabled(false);
        fontList.setScrollingCacheEnabled(false);
        fontList.setOnItemClickListener(new FontListItemClickListener(this));

        final float density = DisplayUtil.getDensity(this.container.getContext());

        // If there are applications providing fonts, then we need to
        // present a header view that can be clicked on.
        if (showBuiltIn) {
            // The list holding the header.
            final ListView headerList = (ListView)panel.findViewById(R.id.fontpicker_header_list);

            headerList.setBackgroundColor(headerList.getCacheColorHint());
            headerList.setVerticalFadingEdgeEnabled(false);
            headerList.setAnimationCacheEnabled(false);
            headerList.setScrollingCacheEnabled(false);
            // The header shares the font list's listener. A header click arrives with id -1, which
            // FontListItemClickListener treats as a switch request.
            headerList.setOnItemClickListener(fontList.getOnItemClickListener());

            final View sourceHeader = layoutInflater.inflate(R.layout.fontpicker_header, headerList, false);
            headerList.setVisibility(ListView.VISIBLE);

            // Extract text-view and assign it the name of the action, show title.
            ((TextView)sourceHeader.findViewById(R.id.fontpicker_header_text)).setText(R.string.font_picker_title_external);

            // Draw an arrow marker on the header.
            Bitmap bitmap = null;

            try {
                // The marker is 9 by 14 dp. At density 1.5 that is 14 by 21 pixels.
                bitmap = Bitmap.createBitmap(Math.round(9.f * density),
                                             Math.round(14.f * density),
                                             Bitmap.Config.ARGB_8888);

                Canvas canvas = new Canvas(bitmap);
                Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                Path path = new Path();

                // Starts fully transparent so only the chevron is drawn.
                bitmap.eraseColor(0);
                paint.setStyle(Paint.Style.STROKE);
                paint.setColor(0xFF808080);
                paint.setStrokeWidth(2.f * density);
                paint.setStrokeCap(Paint.Cap.ROUND);
                paint.setStrokeJoin(Paint.Join.ROUND);

                // Chevron coordinates are in dp. The canvas scale below converts them to pixels.
                path.moveTo(2.f, 2.f);
                path.lineTo(7.f, 7.f);
                path.lineTo(2.f, 12.f);

                canvas.scale(density, density);
                canvas.drawPath(path, paint);
            } catch (Throwable th) {
                // Use whatever bitmap was created so far.
            }

            final ImageView image = (ImageView)sourceHeader.findViewById(R.id.fontpicker_image);
            image.setScaleType(ImageView.ScaleType.CENTER);
            if (bitmap != null) {
                image.setImageBitmap(bitmap);
            }
            image.setVisibility(View.VISIBLE);

            // Add the header and assign the adapter.
            headerList.addHeaderView(sourceHeader, null, true);
            // The header is added before the adapter is set, so the list holds only the header.
            headerList.setAdapter(null);
        }

        fontList.setAdapter(new FontListAdapter(context, showBuiltIn, useExtra));

        final View closeButton, switchButton;
        if ((closeButton = panel.findViewById(R.id.fontpicker_utility_close)) != null) {
            closeButton.setOnClickListener(new FontPickerCloseClickListener(this));
        }

        if ((switchButton = panel.findViewById(R.id.fontpicker_utility_switch)) != null) {
            switchButton.setOnClickListener(new FontSwitchClickListener(this));
        }

        // Update property name.
        ((TextView)panel.findViewById(R.id.fontpicker_utility_title)).setText(R.string.font_picker_title);

        // Assign name of switched item in utility-section.
        final TextView utilityTextView = (TextView)panel.findViewById(R.id.fontpicker_utility_name);
        utilityTextView.setText(R.string.font_picker_title_external);

        // Run the slide on the panel.
        animateSlide(true);
    }

    /**
     * Does nothing once the panel has been removed, so repeated calls are harmless.
     */
    public void hide(boolean slideOut) {
        // Request that the panel slides out.
        if (panel != null) {
            if (slideOut) {
                animateSlide(false);
            }

            container.removeView(panel);
            panel = null;
        }
    }
}
