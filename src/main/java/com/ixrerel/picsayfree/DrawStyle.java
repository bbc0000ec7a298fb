package com.ixrerel.picsayfree;

import android.graphics.Color;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Stores text and drawing styles.
 */
public final class DrawStyle {

	/** Filling color */
	public int fillColor;
	/** Stroke color */
	public int strokeColor;
	/** If anti-aliasing is enabled */
	public boolean antiAlias;
	/** Shadow color */
	public int shadowColor;
	/** Line stroke width, limited to 5 when read */
	public float strokeWidth;
	/** If shadow is applied */
	public boolean shadow;
	/** Glow color */
	public int glowColor;
	/** Glow radius, limited to 5 when read */
	public float glowRadius;
	/** If glow is applied */
	public boolean glow;
	/** Outline color */
	public int outlineColor;
	/** Font ID */
	public int fontId;
	/** If bold text is enabled */
	public boolean bold;
	/** Highlight color */
	public int highlightColor;
	/** Scales text drawing, limited to 5 when read */
	public float scale;
	public float offsetX;
	public float offsetY;

	/**
	 * Every field set here must also be covered by writeTo and readFrom.
	 */
	public final void reset() {
		this.fillColor = Color.WHITE;
		this.strokeColor = Color.BLACK;
		this.antiAlias = true;
		this.shadowColor = Color.BLACK;
		this.strokeWidth = 2;
		this.shadow = false;
		this.glowColor = Color.BLACK;
		this.glowRadius = 2;
		this.glow = false;
		this.outlineColor = 0xff808080;
		this.fontId = -1;
		this.bold = false;
		this.offsetX = this.offsetY = 0;
		this.scale = 1;
		this.highlightColor = Integer.MIN_VALUE;
	}

	/**
	 * The write order must match readFrom exactly. Fields carry no tags, so reordering either side
	 * corrupts stored styles.
	 */
	public final void writeTo(DataOutputStream outputStream) throws IOException {
		outputStream.writeInt(fillColor);
		outputStream.writeInt(strokeColor);
		outputStream.writeInt(outlineColor);
		outputStream.writeBoolean(glow);
		outputStream.writeBoolean(antiAlias);
		outputStream.writeInt(shadowColor);
		outputStream.writeFloat(strokeWidth);
		outputStream.writeBoolean(shadow);
		outputStream.writeInt(glowColor);
		outputStream.writeFloat(glowRadius);
		outputStream.writeBoolean(bold);
		outputStream.writeInt(highlightColor);
		outputStream.writeFloat(scale);
		outputStream.writeFloat(offsetX);
		outputStream.writeFloat(offsetY);
		Element.sFontManager.writeFontInfo(outputStream, fontId);
	}

	public final void readFrom(DataInputStream inputStream) throws IOException {
		fillColor = inputStream.readInt();
		strokeColor = inputStream.readInt();
		outlineColor = inputStream.readInt();
		glow = inputStream.readBoolean();
		antiAlias = inputStream.readBoolean();
		shadowColor = inputStream.readInt();
		strokeWidth = inputStream.readFloat();
		// Only an upper bound is applied. Negative and NaN values pass through unchanged.
		if (strokeWidth > 5) {
			strokeWidth = 5;
		}
		shadow = inputStream.readBoolean();
		glowColor = inputStream.readInt();
		glowRadius = inputStream.readFloat();
		if (glowRadius > 5) {
			glowRadius = 5;
		}
		bold = inputStream.readBoolean();
		highlightColor = inputStream.readInt();
		scale = inputStream.readFloat();
		if (scale > 5) {
			scale = 5;
		}
		offsetX = inputStream.readFloat();
		offsetY = inputStream.readFloat();
		fontId = Element.sFontManager.restoreFontKey(inputStream);
	}

	/**
	 * Returns the number of styles read. It returns 0 if the first header int differs or the
	 * second is below 0x100, and returns k early if add rejects an element.
	 */
	public static int readList(ArrayList elements, InputStream inputStream) throws IOException {
		DataInputStream i = new DataInputStream(inputStream);
		final int identifier = i.readInt();
		if (identifier != 1885565811) {
			return 0;
		}
		if (i.readInt() < 0x100) {
			return 0;
		}

		int total = i.readInt();
		for (int k = 0; k < total; ++k) {
			// Each record is length-prefixed. Bytes beyond what readFrom consumes are skipped, so
			// longer records still load. This relies on available() reporting the remaining bytes.
			int dataLen = i.readInt();
			int avail = i.available();

			DrawStyle element = new DrawStyle();
			element.readFrom(i);
			if (!elements.add(element)) {
				return k;
			}
			int readLen = avail - i.available();
			dataLen -= readLen;
			if (dataLen > 0) {
				i.skipBytes(dataLen);
			}
		}
		return total;
	}
}
