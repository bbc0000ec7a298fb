/*
 * Holds the colors, stroke, glow, gradient, shadow and font settings for drawing text, with
 * defaults set by reset. writeTo and readFrom serialize the fields in one fixed order that differs
 * from declaration order, with the font written last by the shared font manager, so both must
 * change together. readList reads a counted list of styles after a header check; each record
 * carries its length so that unread trailing bytes can be skipped.
 */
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
	/** Text color */
	public int textColor;
	/** If the outline stroke is drawn */
	public boolean strokeEnabled;
	/** Outline stroke color */
	public int strokeColor;
	/** Line stroke width, limited to 5 when read */
	public float strokeWidth;
	/** If glow is applied */
	public boolean glowEnabled;
	/** Glow color */
	public int glowColor;
	/** Glow radius, limited to 5 when read */
	public float glowRadius;
	/** If the fill is a gradient */
	public boolean gradientEnabled;
	/** End color of the fill gradient */
	public int gradientColor;
	/** Font ID */
	public int fontId;
	/** If shadow is applied */
	public boolean shadowEnabled;
	/** Shadow color */
	public int shadowColor;
	/** Shadow blur radius, limited to 5 when read */
	public float shadowBlur;
	/**
	 * Written and read right after shadowBlur; reset sets both to zero.
	 */
	public float offsetX;
	public float offsetY;

	public final void reset() {
		this.fillColor = Color.WHITE;
		this.textColor = Color.BLACK;
		this.strokeEnabled = true;
		this.strokeColor = Color.BLACK;
		this.strokeWidth = 2;
		this.glowEnabled = false;
		this.glowColor = Color.BLACK;
		this.glowRadius = 2;
		this.gradientEnabled = false;
		this.gradientColor = 0xff808080;
		this.fontId = -1;
		this.shadowEnabled = false;
		this.offsetX = this.offsetY = 0;
		this.shadowBlur = 1;
		this.shadowColor = Integer.MIN_VALUE;
	}

	/**
	 * Field order here must match readFrom exactly, since nothing in the stream marks which value
	 * is which.
	 */
	public final void writeTo(DataOutputStream outputStream) throws IOException {
		outputStream.writeInt(fillColor);
		outputStream.writeInt(textColor);
		outputStream.writeInt(gradientColor);
		outputStream.writeBoolean(gradientEnabled);
		outputStream.writeBoolean(strokeEnabled);
		outputStream.writeInt(strokeColor);
		outputStream.writeFloat(strokeWidth);
		outputStream.writeBoolean(glowEnabled);
		outputStream.writeInt(glowColor);
		outputStream.writeFloat(glowRadius);
		outputStream.writeBoolean(shadowEnabled);
		outputStream.writeInt(shadowColor);
		outputStream.writeFloat(shadowBlur);
		outputStream.writeFloat(offsetX);
		outputStream.writeFloat(offsetY);
		Element.sFontManager.writeFontInfo(outputStream, fontId);
	}

	/**
	 * Only upper limits are enforced: a stored stroke width of 7.5 reads back as 5, while negative
	 * values pass unchanged.
	 */
	public final void readFrom(DataInputStream inputStream) throws IOException {
		fillColor = inputStream.readInt();
		textColor = inputStream.readInt();
		gradientColor = inputStream.readInt();
		gradientEnabled = inputStream.readBoolean();
		strokeEnabled = inputStream.readBoolean();
		strokeColor = inputStream.readInt();
		strokeWidth = inputStream.readFloat();
		if (strokeWidth > 5) {
			strokeWidth = 5;
		}
		glowEnabled = inputStream.readBoolean();
		glowColor = inputStream.readInt();
		glowRadius = inputStream.readFloat();
		if (glowRadius > 5) {
			glowRadius = 5;
		}
		shadowEnabled = inputStream.readBoolean();
		shadowColor = inputStream.readInt();
		shadowBlur = inputStream.readFloat();
		if (shadowBlur > 5) {
			shadowBlur = 5;
		}
		offsetX = inputStream.readFloat();
		offsetY = inputStream.readFloat();
		fontId = Element.sFontManager.restoreFontKey(inputStream);
	}

	/**
	 * Expects an identifier int, a version int of at least 0x100, a count, then length-prefixed
	 * records. Returns 0 on a bad header, k if the list refuses the k-th element, and otherwise
	 * the count.
	 */
	public static int readList(ArrayList elements, InputStream inputStream) throws IOException {
		DataInputStream i = new DataInputStream(inputStream);
		final int identifier = i.readInt();
		// Any other leading value returns 0 without reading further.
		if (identifier != 1885565811) {
			return 0;
		}
		if (i.readInt() < 0x100) {
			return 0;
		}

		int total = i.readInt();
		for (int k = 0; k < total; ++k) {
			int dataLen = i.readInt();
			// Bytes consumed by readFrom are measured through available(); for a record of 80
			// bytes where 60 are read, the remaining 20 are skipped.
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
