/*
 * Builds and lays out a color panel: an OK button carrying a color swatch drawable, plus optional
 * hue, saturation, brightness and transparency sliders chosen by style bits in configure.
 * configure converts the starting color to hue, saturation and value, stores them in
 * saturationLevel and valueScale, and calls setHue. setHue recomputes rgbColor, argbColor and the
 * swatch color from those shared fields. onMeasure centers a fixed-width panel in bounds and
 * places the buttons. onLayout shifts the children into that panel and builds the slider gradient
 * shaders, so the gradient updates only work once layout has created each slider's linePaint.
 */
package com.ixrerel.picsayfree;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.util.FloatMath;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.ixrerel.DisplayUtil;

public final class ColorPicker extends DismissableLayout
{
    /**
     * The hue slider's gradient spreads these seven stops evenly, so each neighboring pair covers
     * 60 of the slider's 360 degrees; the first and last stops are equal, so both ends of the
     * ruler match.
     */
    static final int gradientColors[] = {0xFFFF0000, 0xFFFFFF00, 0xFF00FF00, 0xFF00FFFF, 0xFF0000FF, 0xFFFF00FF, 0xFFFF0000};

    // Computed color components
    int saturationLevel; // 0-255, 255 = full hue, 0 = white
    BitmapDrawable alphaDrawable; // faded by the alpha of the swatch color
    ScaleRulerView alphaSlider; // the alpha master slider
    ScaleRulerView brightnessSlider; // the brightness master slider
    int alphaBits; // remember alpha bits in the RGB color
    int red; // base color red component
    int blue; // base color component packed into the low byte
    int green; // base color component packed into the middle byte
    /**
     * Hue blended toward white by saturationLevel, at full value, with a zero top byte. The brightness
     * gradient runs from black to this color.
     */
    int rgbColor;
    int argbColor; // applied color with alpha
    Button mainButton;
    ScaleRulerView hueSlider; // the hue master slider
    Button secondaryButton;
    ScaleRulerView saturationSlider; // the saturation master slider
    /**
     * Shown as the main button's right compound drawable, with overlayColor as the color on
     * display; configure creates it only when the style has any of bits 1, 2 or 4.
     */
    MaskedBitmapDrawable swatch;
    int valueScale; // 0-256, 256 = full value, 0 = black
    
    public ColorPicker (Context context)
    {
        super (context);
        setFocusable (true);
        setFocusableInTouchMode (true);
        background = getResources ().getDrawable (R.drawable.slider_pad);
    }
        
    /**
     * Paints the saturation ruler from an opaque gray to opaque argbColor, that is from zero to
     * full saturation at the current brightness. The gray's level equals the brightest channel of
     * argbColor, so argbColor 0x7F0000 gives 0x7F7F7F on the left. Returns without a saturation
     * slider, and needs the linePaint that onLayout creates.
     */
    final void updateSaturationGradient ()
    {
        ScaleRulerView sat = saturationSlider;
        if (sat == null)
            return;
        Rect bnds = sat.rulerBounds;
        // Gray as bright as the brightest component
        int gray = argbColor >> 16 & 0xFF;
        int comp = argbColor >> 8 & 0xFF;
        if (comp > gray)
            gray = comp;
        comp = argbColor & 0xFF;
        if (comp > gray)
            gray = comp;
        // Both end points share bnds.top, so the gradient runs horizontally across the ruler, and
        // CLAMP holds the end colors beyond it.
        Shader shader = new LinearGradient (bnds.left, bnds.top, bnds.right, bnds.top, 
                0xFF000000 | gray << 16 | gray << 8 | gray, 0xFF000000 | argbColor, Shader.TileMode.CLAMP);
        sat.linePaint.setShader (shader);
        sat.invalidate (bnds);
    }

    /**
     * Maps hue in degrees onto six segments: h = round(4.25 * hue) runs 0..1530, 255 steps per 60
     * degrees, and anything past 1530 falls to plain red. Then applies saturationLevel and valueScale and
     * pushes the result to the swatch, so swatch and mainButton must already be set.
     */
    final void setHue (float hue)
    {
        // E.g. hue 90 gives h = round(382.5) = 383, which falls in the second segment, so r = 510
        // - 383 = 127.
        int h = Math.round (4.25F * hue);
        int r, g, b;
        if (h <= 0xFF)
        { // red max, green increasing
            r = 0xFF;
            b = 0;
            // Locals keep the field byte layout: g is packed into the middle byte and b into the
            // low byte. E.g. hue 60 gives h = 255, which packs to 0xFFFF00.
            g = h;
        } else
        if (h <= 0xFF * 2)
        { // green max, red decreasing
            r = 0xFF * 2 - h;
            b = 0;
            g = 0xFF;
        } else
        if (h <= 0xFF * 3)
        { // green max, blue increasing
            r = 0;
            b = h - 0xFF * 2;
            g = 0xFF;
        } else
        if (h <= 0xFF * 4)
        { // blue max, green decreasing
            r = 0;
            b = 0xFF;
            g = 0xFF * 4 - h;
        } else
        if (h <= 0xFF * 5)
        { // blue max, red increasing
            r = h - 0xFF * 4;
            b = 0xFF;
            g = 0;
        } else
        if (h <= 0xFF * 6)
        { // red max, blue decreasing
            r = 0xFF;
            b = 0xFF * 6 - h;
            g = 0;
        } else
        { // red max
            r = 0xFF;
            g = 0;
            b = 0;
        }
        // The fields keep the pure hue before the saturation blend; argbColor and, through it, the
        // saturation gradient are built from these.
        red = r;
        green = g;
        blue = b;
        // Blend toward white: each channel becomes (255 - saturationLevel) + c * saturationLevel / 255
        // and stays within 0..255. With saturationLevel 128, 0 becomes 127 and 255 stays 255.
        int add = 0xFF - saturationLevel;
        r = add + r * saturationLevel / 0xFF;
        g = add + g * saturationLevel / 0xFF;
        b = add + b * saturationLevel / 0xFF;
        rgbColor = (r << 16) | (g << 8) | b;
        // Each channel times valueScale, masked to its high byte, is c * valueScale / 256 rounded
        // down, shifted into the channel's own byte, so the top byte stays zero. E.g. red 255 with
        // valueScale 128 gives 32640 & 0xFF00 = 0x7F00, then 0x7F0000.
        argbColor = (red * valueScale & 0xFF00) << 8 | (green * valueScale & 0xFF00) | (blue * valueScale & 0xFF00) >> 8;
        // The blended color gets the same brightness scaling; with valueScale 256 a channel passes
        // unchanged, since 255 * 256 = 0xFF00. alphaBits supplies the swatch color's top byte.
        r *= valueScale;
        g *= valueScale;
        b *= valueScale;
        setSwatchColor ((r & 0xFF00) << 8 | (g & 0xFF00) | (b & 0xFF00) >> 8 | alphaBits);
    }
    
    /**
     * Sets the swatch color and redraws the main button, so swatch and mainButton must exist. With
     * a secondary button, alphaDrawable follows the alpha byte A: color >> 23 & 0x1FE equals 2 *
     * A, so its alpha is 64 + 2A/3, from 64 at A = 0 to 234 at A = 255. alphaDrawable must
     * therefore exist whenever secondaryButton does.
     */
    final void setSwatchColor (int color)
    {
        swatch.overlayColor = color;
        mainButton.invalidate ();
        Button sbutton = secondaryButton;
        if (sbutton != null)
        {
            alphaDrawable.setAlpha (64 + (color >> 23 & 0x1FE) / 3);
            sbutton.invalidate ();
        }
    }
    
    /**
     * Style bit 8 adds the transparency slider. Any of bits 1, 2 and 4 adds the swatch and hue
     * slider, with bit 2 adding saturation and bit 4 brightness. Sliders stack upward from the OK
     * button (id 100), each placed above the previous id, so from the bottom the order is button,
     * transparency, brightness, saturation, hue. Each call adds new views.
     */
    public final void configure (int style, int initColor)
    {
        // Keep the alpha bits of the initial color
        alphaBits = initColor & 0xFF000000;
        Context context = getContext ();
        Resources res = getResources ();
        float scale = DisplayUtil.getDensity (context);
        final int layoutMargin = Math.round (8F * scale);
        Button button;
        int id;
        RelativeLayout.LayoutParams params;
        
        // Main button
        id = 100;
        button = new Button (context);
        button.setId (id);
        button.setOnClickListener (new ColorPickerOkClickListener (this));
        button.setText (res.getString (R.string.ok));
        addView (button);
        mainButton = button;
        button.requestFocus ();

        float btScale = scale;

        // The slider text uses the button's text size, capped at 16dp.
        float textSize = Math.min (button.getTextSize (), 16F * btScale);
        int textSizeI = (int)FloatMath.ceil (textSize);
        // The ruler gets thinner as the text grows: 16dp minus (text - 14dp), never under 10dp.
        // E.g. at scale 1 with 16 px text, 16 - 2 = 14.
        int slWidth = (int)(16F * btScale);
        slWidth -= textSizeI - (int)(14F * btScale);
        slWidth = Math.max (slWidth, (int)(10F * btScale));
        ScaleRulerView slider;
        final boolean showAlpha = (style & 8) != 0;
        
        // Tweak spacing between sliders, make the seam
        final int sliderMargin = textSizeI + 2;
        final int sliderMargin2 = sliderMargin + 2;
        // Sliders not sitting directly on the button get this negative bottom margin, pulling each
        // one down by textSizeI + 2 over the slider below, while their bottom padding is 2 px
        // larger than that overlap.
        final int sliderVert = -sliderMargin;
        
        // Add sliders from bottom up
        final int panelMargin = Math.round (16F * scale) + Math.round (8F * scale);
        if (showAlpha)
        {
            final int marginB = (int)(12F * scale);
            slider = new ScaleRulerView (this, context);
            slider.textPaint.setTextSize (textSize);
            alphaSlider = slider;
            id = 106;
            slider.label = res.getString (R.string.transparency);
            slider.rulerHeight = -1;
            slider.setPadding (panelMargin, 0, panelMargin, marginB);
            params = new RelativeLayout.LayoutParams (LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            params.addRule (RelativeLayout.ABOVE, 100);
            slider.setId (id);
            // The range runs from 1 to 100 percent. The starting alpha byte becomes a percent,
            // e.g. 0x80 gives 128 / 2.55 = 50.2; & 0xFF drops the sign bits that >> 24 spreads
            // from a set top bit.
            slider.setRange (1, 100, (alphaBits >> 24 & 0xFF) / 2.55F, 1);
            slider.valueLabel = String.valueOf (DisplayUtil.round (slider.value)) +'%';
            slider.setListener (new AlphaSliderListener (this));
            addView (slider, params);
        }
        
        // Add sliders from bottom up
        final boolean advanced = (style & 7) != 0;
        if (advanced)
        {
            final int marginB;
            marginB = (int)(20F * scale);
            boolean hsv = (style & 2) != 0;
            boolean rgb = (style & 4) != 0;
            int swatchR, swatchG, swatchB;
            // Created before setHue, which writes its color.
            swatch = new MaskedBitmapDrawable (res, 
                    BitmapFactory.decodeResource (res, R.drawable.pattern_alpha), 
                    BitmapFactory.decodeResource (res, R.drawable.pattern_alpha_maskbig));
            swatchR = initColor >> 16 & 0xFF;
            swatchG = initColor >> 8 & 0xFF;
            swatchB = initColor & 0xFF;
            
            // RGB to HSV
            // Max = value, saturation = (value - min) / value
            int value, min;
            float hue, saturation;
            // value ends as the largest channel and min as the smallest. When green equals red
            // both start at red, and blue can then raise value or lower min, never both.
            if (swatchG > swatchR)
            {
                value = swatchG;
                min = swatchR;
            } else
            if (swatchG < swatchR)
            {
                value = swatchR;
                min = swatchG;
            } else
                min = value = swatchR;
            if (swatchB > value)
                value = swatchB;
            else
            if (swatchB < min)
                min = swatchB;
            final int range = value - min;
            // Black (value 0) reports 100 percent saturation, and since its range is 0 it gets hue
            // 0.
            saturation = value == 0 ? 100F : 100F * range / value;
            // Red wins ties, then green. E.g. (255, 128, 64): value 255, min 64, range 191,
            // saturation 74.9 percent, hue 360 + 60 * 64 / 191 = 380.1, wrapped to 20.1.
            if (range == 0)
                hue = 0F;
            else
            if (value == swatchR)
            {
                // Between yellow & magenta
                hue = 360F + 60F * (swatchG - (float)swatchB) / (float)range;
                // With red the largest, the unwrapped hue lies between 300 and 420; pure yellow
                // gives 420, stored as 60.
                if (hue >= 360F)
                    hue -= 360F;
            } else
            if (value == swatchG)
                hue = 120F + 60F * (swatchB - (float)swatchR) / (float)range;
            else
                hue = 240F + 60F * (swatchR - (float)swatchG) / (float)range;
            
            // Initial saturation
            saturationLevel = 0xFF;
            // Without the saturation slider the hue is shown fully saturated; with it, the percent
            // is mapped onto 0..255 by multiplying by 2.55.
            if (hsv)
                saturationLevel = DisplayUtil.round (2.55F * saturation);
            int scale2 = 0x100;
            // Maps value 0..255 onto valueScale 0..256, e.g. 128 gives 32768 / 255 = 128 and 255
            // gives 256; without the brightness slider the color stays at full value.
            if (rgb)
                scale2 = (0x100 * value) / 255;
            valueScale = scale2;
            setHue (hue);
            // Replaces the color setHue computed, so the swatch shows the initial color exactly,
            // alpha included, rather than one rebuilt from rounded HSV values.
            swatch.overlayColor = initColor;
            if (rgb)
            {
                slider = new ScaleRulerView (this, context);
                brightnessSlider = slider;
                slider.rulerHeight = slWidth;
                slider.textPaint.setTextSize (textSize);
                slider.label = res.getString (R.string.brightness);
                slider.setRange (0, 100, value / 2.55F, 1);
                slider.valueLabel = String.valueOf (DisplayUtil.round (slider.value)) +'%';
                slider.setListener (new BrightnessSliderListener (this));
                params = new RelativeLayout.LayoutParams (LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                // Only a slider placed straight above the button (id still 100) gets the larger
                // marginB padding; any later slider overlaps the one below it.
                if (id != 100)
                {
                    slider.setPadding (panelMargin, 0, panelMargin, sliderMargin2);
                    params.bottomMargin = sliderVert;
                } else
                    slider.setPadding (panelMargin, 0, panelMargin, marginB);
                params.addRule (RelativeLayout.ABOVE, id);
                id = 105;
                slider.setId (id);
                addView (slider, params);
            }
            if (hsv)
            {
                slider = new ScaleRulerView (this, context);
                saturationSlider = slider;
                slider.rulerHeight = slWidth;
                slider.textPaint.setTextSize (textSize);
                slider.label = res.getString (R.string.color_saturation);
                slider.setRange (0, 100, saturation, 1);
                slider.valueLabel = String.valueOf (DisplayUtil.round (slider.value)) +'%';
                slider.setListener (new SaturationSliderListener (this));
                params = new RelativeLayout.LayoutParams (LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                if (id != 100)
                {
                    slider.setPadding (panelMargin, 0, panelMargin, sliderMargin2);
                    params.bottomMargin = sliderVert;
                } else
                    slider.setPadding (panelMargin, 0, panelMargin, marginB);
                params.addRule (RelativeLayout.ABOVE, id);
                id = 104;
                slider.setId (id);
                addView (slider, params);
            }
            
            //
            // Master hue slider
            // 
            
            slider = new ScaleRulerView (this, context);
            hueSlider = slider;
            slider.rulerHeight = slWidth;
            slider.textPaint.setTextSize (textSize);
            slider.label = res.getString (R.string.color_hue);
            slider.setRange (0, 360, hue, 1);
            slider.valueLabel = String.valueOf (DisplayUtil.round (slider.value)) + (char)0xB0;
            slider.setListener (new HueSliderListener (this));
            params = new RelativeLayout.LayoutParams (LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            if (id != 100)
            {
                slider.setPadding (panelMargin, 0, panelMargin, sliderMargin2);
                params.bottomMargin = sliderVert;
            } else
                slider.setPadding (panelMargin, 0, panelMargin, marginB);
            params.addRule (RelativeLayout.ABOVE, id);
            id = 103;
            slider.setId (id);
            addView (slider, params);
        }

        // Swatch on the main button
        if (mainButton != null && swatch != null)
        {
            // setCompoundDrawables uses the drawable's existing bounds, so they are set to its
            // intrinsic size first. Without a swatch the button shows text only.
            swatch.setBounds (0, 0, swatch.getIntrinsicWidth (), swatch.getIntrinsicHeight ());
            button = mainButton;
            button.setCompoundDrawables (null, null, swatch, null);
            button.setCompoundDrawablePadding (layoutMargin);
        }
    }

    /**
     * Paints the brightness ruler from opaque black to rgbColor, the blended hue at full value.
     * rgbColor has a zero top byte, so 0xFF000000 is ORed in to make it opaque. Returns without a
     * brightness slider, and needs the linePaint from onLayout.
     */
    final void updateBrightnessGradient ()
    {
        ScaleRulerView bri = brightnessSlider;
        // gradient
        if (bri == null)
            return;
        Rect bnds = bri.rulerBounds;
        Shader shader = new LinearGradient (bnds.left, bnds.top, bnds.right, bnds.top, 
                0xFF000000, 0xFF000000 | rgbColor, Shader.TileMode.CLAMP);
        bri.linePaint.setShader (shader);
        bri.invalidate (bnds);
    }
    
    @Override
    protected final void onLayout (boolean changed, int left, int top, int right, int bottom)
    {
        super.onLayout (changed, left, top, right, bottom);
        // super.onMeasure was given only the panel's size, so each visible child is moved right by
        // bounds.left, the offset that centers the panel in the view.
        for (int cc = getChildCount (), ci = 0; ci < cc; ++ci)
        {
            View child = getChildAt (ci);
            if (child.getVisibility () != GONE)
                child.offsetLeftAndRight (bounds.left);
        }

        ScaleRulerView slider = hueSlider;
        if (slider != null)
        {
            // gradient
            if (slider.linePaint == null)
                slider.linePaint = new Paint (Paint.DITHER_FLAG);
            Rect bnds = slider.rulerBounds;
            // A null positions array spreads the stops evenly across the ruler width.
            Shader shader = new LinearGradient (bnds.left, bnds.top, bnds.right, bnds.top, 
                    gradientColors, null, Shader.TileMode.CLAMP);
            slider.linePaint.setShader (shader);
            
            // Cache the layer
            int w = bnds.width (), h = bnds.height ();
            // The gradient is drawn into cursorBitmap, sized to the ruler, and a new bitmap is
            // made only when that size changes. The canvas is shifted so the ruler's top-left
            // corner lands at the bitmap's origin.
            Bitmap cache = slider.cursorBitmap;
            if (cache == null || cache.getWidth () != w || cache.getHeight () != h)
                cache = slider.cursorBitmap = Bitmap.createBitmap (w, h, Bitmap.Config.ARGB_8888);
            if (cache != null)
            {
                Canvas canvas = new Canvas (cache);
                canvas.translate (-bnds.left, -bnds.top);
                canvas.drawPaint (slider.linePaint);
            }
        }
        
        // rulerBounds may move with each layout, so both gradients are rebuilt here, once their
        // paints exist.
        if (saturationSlider != null)
        {
            if (saturationSlider.linePaint == null)
                saturationSlider.linePaint = new Paint (Paint.DITHER_FLAG);
            updateSaturationGradient ();
        }
        if (brightnessSlider != null)
        {
            if (brightnessSlider.linePaint == null)
                brightnessSlider.linePaint = new Paint (Paint.DITHER_FLAG);
            updateBrightnessGradient ();
        }
    }

    /**
     * Centers a panel 300dp wide plus 8dp on each side in the given width and stores it in bounds.
     * Height is 290dp, less 60dp for each missing hue, saturation or brightness slider and 35dp
     * without transparency, then scaled with 8dp added. E.g. hue only at scale 2: 290 - 120 - 35 =
     * 135, giving 270 + 16 = 286 px.
     */
    @Override
    protected final void onMeasure (int widthD, int heightD)
    {
        int specW = MeasureSpec.getMode (widthD);
        int specH = MeasureSpec.getMode (heightD);
        widthD = MeasureSpec.getSize (widthD);
        heightD = MeasureSpec.getSize (heightD);
        float scale = DisplayUtil.getDensity (getContext ());
        final int layoutMargin = Math.round (8F * scale);
        final int innerMargin = Math.round (16F * scale);
        final int panelWidth = Math.round (300F * scale);
        int master = layoutMargin + panelWidth + layoutMargin;
        int height = 290;
        RelativeLayout.LayoutParams params;
        if (hueSlider == null)
            height -= 60;
        if (saturationSlider == null)
            height -= 60;
        if (brightnessSlider == null)
            height -= 60;
        if (alphaSlider == null)
            height -= 35;
        height = (int)FloatMath.ceil (height * scale) + layoutMargin;
        Rect bnd = bounds;
        bnd.left = (widthD - master) / 2;
        bnd.right = bnd.left + master;
        bnd.top = 0;
        bnd.bottom = bnd.top + height;
        // Button width is the panel less three inner margins, halved; at scale 1, (300 - 48) / 2 =
        // 126 px.
        master = (panelWidth - innerMargin - innerMargin - innerMargin) / 2;
        height = layoutMargin + (int)(4 * scale);
        // With two buttons the secondary sits right and the main left, while a lone button is
        // centered; each sits layoutMargin + 4dp above the bottom.
        if (secondaryButton != null)
        {
            params = new RelativeLayout.LayoutParams (master, LayoutParams.WRAP_CONTENT);
            if (mainButton == null)
                params.addRule (RelativeLayout.CENTER_HORIZONTAL);
            else
            {
                params.addRule (RelativeLayout.ALIGN_PARENT_RIGHT);
                params.rightMargin = layoutMargin + innerMargin;
            }
            params.addRule (RelativeLayout.ALIGN_PARENT_BOTTOM);
            params.bottomMargin = height;
            secondaryButton.setLayoutParams (params);
            params = new RelativeLayout.LayoutParams (master, LayoutParams.WRAP_CONTENT);
            params.addRule (RelativeLayout.ALIGN_PARENT_LEFT);
            params.leftMargin = layoutMargin + innerMargin;
        } else
        {
            params = new RelativeLayout.LayoutParams (LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            params.addRule (RelativeLayout.CENTER_HORIZONTAL);
        }
        if (mainButton != null)
        {
            params.addRule (RelativeLayout.ALIGN_PARENT_BOTTOM);
            params.bottomMargin = height;
            mainButton.setLayoutParams (params);
            mainButton.setMinWidth (master);
        }
        // Children are measured against the panel size, but the view itself then takes the full
        // sizes from the parent's specs.
        super.onMeasure (MeasureSpec.makeMeasureSpec (bnd.width (), specW), 
                MeasureSpec.makeMeasureSpec (bnd.height (), specH));
        setMeasuredDimension (widthD, heightD);
    }

    @Override
    protected final void onSizeChanged (int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged (w, h, oldw, oldh);
        // bounds is filled in onMeasure, so the background covers just the panel.
        background.setBounds (bounds);
    }
}
