package com.ixrerel.picsayfree;

import android.graphics.Typeface;

/**
 * One cached font. Its source is what getContentFontKey and restoreFontKey compare, ignoring case,
 * to find it again.
 */
public final class FontEntry {
    /**
     * The actual Typeface associated with the entry.
     */
    public Typeface typeface;

    /**
     * The font name.
     */
    public String name;

    /**
     * The typeface family of the entry.
     */
    public String family;

    /**
     * The source of the font. This is what it is loaded from.
     */
    public String source;

    /**
     * The typeface style.
     */
    public int style;

    /**
     * Flags of the font. Content fonts take them from their provider,
     * other fonts have bit 1 set.
     */
    public int flags;

    // The manager that created this entry.
    final FontManager owner;

    /**
     * The owner is fixed at creation.
     */
    public FontEntry(FontManager owner) {
        this.owner = owner;
    }
}
