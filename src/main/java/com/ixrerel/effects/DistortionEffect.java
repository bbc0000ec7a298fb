/*
 * Warps the effect bitmap by moving the vertices of a triangle grid and drawing that grid with
 * Canvas.drawVertices. A BitmapShader supplies the texture, so each vertex keeps its undistorted
 * texture coordinate. setActive picks the grid size, setBlendMode then allocates a full grid and a
 * half-size preview grid, and applyEffect moves vertices around the center according to
 * distortionType. While animating, draw renders the preview grid directly; otherwise applyEffect
 * renders the full grid into a FrameManager buffer, which draw copies and commit replaces with a
 * full-grid draw. meshPositions is shared by both grids and laid out by the current activeCols.
 */
package com.ixrerel.effects;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.util.FloatMath;

import com.ixrerel.DisplayUtil;
import com.ixrerel.picsayfree.FrameManager;
import com.ixrerel.picsayfree.R;

public final class DistortionEffect extends PointerEffect {
	/**
	 * Selects the displacement formula in applyEffect; loadSettings keeps it within 0..3.
	 */
	int distortionType;
	/**
	 * Triangle indices for the full grid, six per cell; built only when setBlendMode is not
	 * preview-only.
	 */
	short[] meshIndices;
	int maxCol;
	float rowScale;
	int gridCols;
	/**
	 * activeCols and activeRows are the grid size applyEffect works on: half of gridCols and
	 * gridRows while animating, the full size otherwise.
	 */
	int activeCols;
	short[] previewIndices;
	/**
	 * Current, displaced vertex positions, sized for the full grid; while animating only the
	 * leading vertices are used, with rows activeCols+1 vertices apart.
	 */
	float[] meshPositions;
	/**
	 * minCol, maxCol, minRow and maxRow bound the vertices applyEffect moved last time; it resets
	 * exactly this rectangle and relies on every vertex outside it still lying on the plain grid.
	 */
	int maxRow;
	int minRow;
	Paint meshPaint;
	/**
	 * Cells per pixel horizontally (activeCols / width), used to turn the effect bounds into grid
	 * columns.
	 */
	float colScale;
	int gridRows;
	int minCol;
	float[] previewPositions;
	/**
	 * Undistorted full-grid positions, passed to drawVertices as texture coordinates so each
	 * vertex samples the bitmap where it originally lay.
	 */
	float[] originalPositions;
	int activeRows;
	/**
	 * FrameManager buffer slot holding the rendered full-resolution result; -1 when none is held.
	 */
	int bitmapIndex;

	/**
	 * Starts centered with radius 0.4, angle 0 and strength 75 in mode 1, holding no buffer.
	 */
	DistortionEffect() {
		super(1684632436, 0);
		this.bitmapIndex = -1;
		this.distortionType = 1;
		this.centerX = 0.5F;
		this.centerY = 0.5F;
		this.radius = 0.4F;
		this.angle = 0.0F;
		this.value = 75.0F;
	}

	/**
	 * Fills vertices with rows+1 lines of cols+1 x,y pairs spanning the bitmap, and indices with
	 * two triangles per cell. vertices needs 2*(cols+1)*(rows+1) entries and indices 6*cols*rows.
	 */
	private void buildMesh(float[] vertices, short[] indices, int cols, int rows) {
		float width = (float) this.bitmap.getWidth();
		float height = (float) this.bitmap.getHeight();
		float stepX = width / (float) cols;
		float stepY = height / (float) rows;
		float y = 0.0F;
		int pos = 0;
		for (int row = 0; row <= rows; row++) {
			// the last row lies exactly on the bottom edge
			if (row == rows) {
				y = height;
			}
			float x = 0.0F;
			for (int col = 0; col < cols; col++) {
				vertices[pos++] = x;
				vertices[pos++] = y;
				x += stepX;
			}
			// The last column is written as width directly rather than the accumulated x, so step
			// rounding never leaves a gap at the right edge.
			vertices[pos++] = width;
			vertices[pos++] = y;
			y += stepY;
		}

		// two triangles per grid cell
		int vertex = 0;
		int index = 0;
		for (int row = 0; row < rows; row++) {
			for (int col = 0; col < cols; col++) {
				// With lines of cols+1 vertices, vertex is the cell's top-left, vertex+cols+1 the
				// one below, vertex+cols+2 below-right and vertex+1 to the right; for cols=2 the
				// first cell gives triangles (0,3,4) and (0,4,1).
				indices[index++] = (short) vertex;
				indices[index++] = (short) (1 + (vertex + cols));
				indices[index++] = (short) (2 + (vertex + cols));
				indices[index++] = (short) vertex;
				indices[index++] = (short) (2 + (vertex + cols));
				indices[index++] = (short) (vertex + 1);
				vertex++;
			}
			// Skips the last vertex of each line, which starts no cell.
			vertex++;
		}
	}

	@Override
	public final void commit() {
		// Draws the full grid with its original texture coordinates into the canvas from
		// beginDraw, then calls recycle; vertexCount counts floats, two per vertex, and the arrays
		// come from a non-preview setBlendMode.
		Canvas canvas = this.beginDraw(false, false, true);
		canvas.drawVertices(Canvas.VertexMode.TRIANGLES, this.meshPositions.length, this.meshPositions, 0, this.originalPositions, 0, null, 0, this.meshIndices, 0, this.meshIndices.length, this.meshPaint);
		this.recycle();
	}

	@Override
	public final void draw(Canvas canvas) {
		canvas.save();
		canvas.concat(this.matrix);
		// Zero strength leaves the bitmap untouched, so it is drawn as is.
		if (this.value != 0.0F) {
			if (!this.animating) {
				// applyEffect rendered into the buffer scaled by 1/offsetX and 1/offsetY; scaling
				// back here restores the size when the cached rect is drawn into srcRect.
				canvas.scale(this.offsetX, this.offsetY);
				Bitmap cached = FrameManager.bitmaps[this.bitmapIndex];
				Rect cachedRect = FrameManager.rects[this.bitmapIndex];
				canvas.drawBitmap(cached, cachedRect, this.srcRect, this.overlayPaint);
			} else {
				canvas.clipRect(0.0F, 0.0F, this.width, this.height);
				// previewPositions act as texture coordinates for the leading vertices of
				// meshPositions, which applyEffect lays out at preview stride while animating.
				canvas.drawVertices(Canvas.VertexMode.TRIANGLES, this.previewPositions.length, this.meshPositions, 0, this.previewPositions, 0, null, 0, this.previewIndices, 0, this.previewIndices.length, this.meshPaint);
			}
		} else {
			canvas.drawBitmap(this.bitmap, 0.0F, 0.0F, this.overlayPaint);
		}

		super.draw(canvas);
	}

	@Override
	public final int getLabelResId() {
		return R.string.effect_dist;
	}

	@Override
	public final int getSelectedOption() {
		return this.distortionType;
	}

	@Override
	public final int getOptionsArrayId() {
		return R.array.distortion_types;
	}

	@Override
	public final void onReset() {
		this.reset();
	}

	@Override
	public final void reset() {
		// Releases the buffer at most once; -1 marks that none is held.
		if (bitmapIndex >= 0) {
			FrameManager.releaseBuffer(bitmapIndex);
			bitmapIndex = -1;
		}
	}

	@Override
	public final void setActive(boolean active) {
		super.setActive(active);
		// Landscape images get more columns and portrait or square ones more rows; setBlendMode
		// sizes its arrays from these, so this must run before it.
		if (this.height < this.width) {
			this.gridCols = 44;
			this.gridRows = 32;
		} else {
			this.gridCols = 32;
			this.gridRows = 44;
		}
	}

	@Override
	protected final void setAnimating() {
		// use the coarse preview mesh while animating
		this.activeCols = this.gridCols / 2;
		this.activeRows = this.gridRows / 2;
		this.colScale = (float) this.activeCols / this.width;
		this.rowScale = (float) this.activeRows / this.height;
		// Marking the whole active grid dirty makes the next applyEffect rewrite every vertex at
		// the new stride, since positions from the full-grid layout no longer line up.
		this.minCol = 0;
		this.maxCol = this.activeCols;
		this.minRow = 0;
		this.maxRow = this.activeRows;
		this.animating = true;
		this.meshPaint.setFilterBitmap(false);
	}

	@Override
	protected final void stopAnimating() {
		this.animating = false;
		// From here on, activeCols and activeRows hold the full grid size.
		this.activeCols = this.gridCols;
		this.activeRows = this.gridRows;
		this.colScale = (float) this.activeCols / this.width;
		this.rowScale = (float) this.activeRows / this.height;
		// The whole grid is marked dirty again so applyEffect rebuilds it at full-grid stride.
		this.minCol = 0;
		this.maxCol = this.activeCols;
		this.minRow = 0;
		this.maxRow = this.activeRows;
		this.meshPaint.setFilterBitmap(true);
	}

	@Override
	public final void loadSettings(SharedPreferences preferences) {
		// A missing key gives 1, and stored values outside 0..3 are clamped.
		int type = preferences.getInt("filter_dist_type", 1);
		if (type < 0) {
			type = 0;
		} else if (type > 3) {
			type = 3;
		}
		this.distortionType = type;
	}

	@Override
	public final void saveSettings(SharedPreferences preferences) {
		SharedPreferences.Editor editor = preferences.edit();
		editor.putInt("filter_dist_type", this.distortionType);
		editor.commit();
	}

	@Override
	public final void setBlendMode(boolean previewOnly) {
		// For the landscape 44x32 grid this is 2*45*33 = 2970 floats and 6*44*32 = 8448 indices;
		// the largest vertex index, 1484, fits in a short.
		int vertexCount = 2 * ((1 + this.gridCols) * (1 + this.gridRows));
		int indexCount = 6 * (this.gridCols * this.gridRows);
		this.meshPositions = new float[vertexCount];
		// Preview-only mode skips the full-grid texture coordinates, the indices and the buffer,
		// which commit and the non-animating path of applyEffect use.
		if (!previewOnly) {
			this.originalPositions = new float[vertexCount];
			this.meshIndices = new short[indexCount];
			this.buildMesh(this.originalPositions, this.meshIndices, this.gridCols, this.gridRows);
			this.bitmapIndex = FrameManager.obtainBuffer(false);
		}

		// Half-size grid, e.g. 22x16, drawn while animating.
		int previewCols = this.gridCols / 2;
		int previewRows = this.gridRows / 2;
		this.previewPositions = new float[2 * ((previewCols + 1) * (previewRows + 1))];
		this.previewIndices = new short[6 * (previewCols * previewRows)];
		this.buildMesh(this.previewPositions, this.previewIndices, previewCols, previewRows);
		this.meshPaint = new Paint();
		// CLAMP repeats edge pixels for texture coordinates outside the bitmap.
		this.meshPaint.setShader(new BitmapShader(this.bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
		super.setBlendMode(previewOnly);
	}

	@Override
	public final void selectOption(int type) {
		// Mode 3 allows only ±90, so strength is multiplied by 0.9 on entering it and divided by
		// 0.9 on leaving: 100 becomes 90, then 100 again.
		if (type != this.distortionType) {
			if (this.distortionType == 3) {
				this.value /= 0.9F;
			} else if (type == 3) {
				this.value = 0.9F * this.value;
			}

			this.distortionType = type;
			this.applyEffect();
		}
	}

	@Override
	protected final void applyEffect() {
		// Works in three steps: reset the previous dirty rectangle, derive a new one from center
		// and radius, then displace each vertex in it that lies inside the radius. Cell size and
		// row stride come from activeCols and activeRows, so the same code serves the full and
		// preview grids.
		float centerX = this.centerX;
		float centerY = this.centerY;
		int prevMinCol = this.minCol;
		int prevMinRow = this.minRow;
		int prevMaxCol = this.maxCol;
		int prevMaxRow = this.maxRow;
		float[] positions = this.meshPositions;
		float cellHeight = this.height / (float) this.activeRows;
		float cellWidth = this.width / (float) this.activeCols;
		int rowStride = 2 * (1 + this.activeCols);

		// restore the previously distorted region to the plain grid
		int resetStart = prevMinRow * rowStride + prevMinCol * 2;
		for (int row = prevMinRow; row <= prevMaxRow; row++) {
			float y = cellHeight * (float) row;
			int pos = resetStart;
			for (int col = prevMinCol; col <= prevMaxCol; col++) {
				positions[pos++] = cellWidth * (float) col;
				positions[pos++] = y;
			}
			resetStart += rowStride;
		}

		// grid cells touched by the effect; the outer border stays fixed
		int firstCol = (int) ((centerX - this.radius) * this.colScale);
		// Clamping to 1..activeCols-1 and 1..activeRows-1 keeps the border vertices fixed, so the
		// result still fills its rectangle.
		if (firstCol <= 0) {
			firstCol = 1;
		}
		// With width 880 and 44 columns colScale is 0.05, so center 440 and radius 100 give
		// columns 17 to 27.
		int lastCol = (int) ((centerX + this.radius) * this.colScale);
		if (lastCol >= this.activeCols) {
			lastCol = this.activeCols - 1;
		}
		int firstRow = (int) ((centerY - this.radius) * this.rowScale);
		if (firstRow <= 0) {
			firstRow = 1;
		}
		int lastRow = (int) ((centerY + this.radius) * this.rowScale);
		if (lastRow >= this.activeRows) {
			lastRow = this.activeRows - 1;
		}
		this.minCol = firstCol;
		this.maxCol = lastCol;
		this.minRow = firstRow;
		this.maxRow = lastRow;

		// With zero strength the grid stays plain and nothing is rendered into the buffer.
		if (this.value != 0.0F) {
			switch (this.distortionType) {
				// Positive strength moves a vertex at distance d toward r*sqrt(d/r), negative
				// toward r*(1-sqrt(1-d/r)), scaled by strength/100; both keep center and rim
				// fixed. With r=100 at full strength, d=25 goes to 50 or to about 13.4.
				case 0: {
					float radius = this.radius;
					float radiusSq = radius * radius;
					float invRadius = 1.0F / radius;
					int rowStart = firstRow * rowStride + firstCol * 2;
					if (this.value > 0.0F) {
						float amount = 0.01F * this.value;
						for (int row = firstRow; row <= lastRow; row++) {
							int pos = rowStart;
							for (int col = firstCol; col <= lastCol; col++) {
								float dx = positions[pos + 0] - centerX;
								float dy = positions[pos + 1] - centerY;
								float distSq = dx * dx + dy * dy;
								// The lower bound skips vertices at the center, where dividing by
								// dist would fail.
								if (distSq < radiusSq && distSq > 1e-06F) {
									float dist = FloatMath.sqrt(distSq);
									float factor = amount * ((radius * FloatMath.sqrt(dist * invRadius) - dist) / dist);
									positions[pos + 0] += dx * factor;
									positions[pos + 1] += dy * factor;
								}
								pos += 2;
							}
							rowStart += rowStride;
						}
						break;
					}
					float amount = 0.01F * -this.value;
					for (int row = firstRow; row <= lastRow; row++) {
						int pos = rowStart;
						for (int col = firstCol; col <= lastCol; col++) {
							float dx = positions[pos + 0] - centerX;
							float dy = positions[pos + 1] - centerY;
							float distSq = dx * dx + dy * dy;
							if (distSq < radiusSq && distSq > 1e-06F) {
								float dist = FloatMath.sqrt(distSq);
								float factor = amount * ((radius * (1.0F - FloatMath.sqrt(1.0F - dist * invRadius)) - dist) / dist);
								positions[pos + 0] += dx * factor;
								positions[pos + 1] += dy * factor;
							}
							pos += 2;
						}
						rowStart += rowStride;
					}
					break;
				}
				// Moves vertices toward d*d/r scaled by -value/100: with r=100, strength 75 and
				// d=50, factor is -0.75*(25-50)/50 = 0.375, so the vertex moves out to 68.75.
				case 1: {
					float radius = this.radius;
					float radiusSq = radius * radius;
					float invRadius = 1.0F / radius;
					float amount = 0.01F * -this.value;
					int rowStart = firstRow * rowStride + firstCol * 2;
					for (int row = firstRow; row <= lastRow; row++) {
						int pos = rowStart;
						for (int col = firstCol; col <= lastCol; col++) {
							float dx = positions[pos + 0] - centerX;
							float dy = positions[pos + 1] - centerY;
							float distSq = dx * dx + dy * dy;
							if (distSq < radiusSq && distSq > 1e-06F) {
								float dist = FloatMath.sqrt(distSq);
								float factor = amount * ((distSq * invRadius - dist) / dist);
								positions[pos + 0] += dx * factor;
								positions[pos + 1] += dy * factor;
							}
							pos += 2;
						}
						rowStart += rowStride;
					}
					break;
				}
				// Applies mode 0's two curves across an axis of length radius turned by angle
				// degrees. along is the vertex's projection on that axis in units of radius and
				// off its distance from the axis. halfWidth, the circle's half-chord at that
				// point, takes the place of the radius.
				case 2: {
					float radius = this.radius;
					float radiusSq = radius * radius;
					float invRadiusSq = 1.0F / radiusSq;
					float amount = 0.01F * this.value;
					float angleRad = 0.017453292F * this.angle;
					float axisX = -radius * FloatMath.sin(angleRad);
					float axisY = radius * FloatMath.cos(angleRad);
					int rowStart = firstRow * rowStride + firstCol * 2;
					for (int row = firstRow; row <= lastRow; row++) {
						if (amount < 0.0F) {
							int pos = rowStart;
							for (int col = firstCol; col <= lastCol; col++) {
								float x = positions[pos + 0];
								float y = positions[pos + 1];
								float along = invRadiusSq * (axisX * (x - centerX) + axisY * (y - centerY));
								// Only points within the circle's span along the axis are moved.
								if (along < 1.0F && along > -1.0F) {
									float offX = x - (centerX + along * axisX);
									float offY = y - (centerY + along * axisY);
									float offSq = offX * offX + offY * offY;
									float alongDist = along * radius;
									float halfWidthSq = radiusSq - alongDist * alongDist;
									if (offSq < halfWidthSq && offSq > 1e-06F) {
										float halfWidth = FloatMath.sqrt(halfWidthSq);
										float off = FloatMath.sqrt(offSq);
										float factor = (halfWidth * (1.0F - FloatMath.sqrt(1.0F - off / halfWidth)) - off)
												/ off * -amount;
										positions[pos + 0] += offX * factor;
										positions[pos + 1] += offY * factor;
									}
								}
								pos += 2;
							}
						} else {
							int pos = rowStart;
							for (int col = firstCol; col <= lastCol; col++) {
								float x = positions[pos + 0];
								float y = positions[pos + 1];
								float along = invRadiusSq * (axisX * (x - centerX) + axisY * (y - centerY));
								if (along < 1.0F && along > -1.0F) {
									float offX = x - (centerX + along * axisX);
									float offY = y - (centerY + along * axisY);
									float offSq = offX * offX + offY * offY;
									float alongDist = along * radius;
									float halfWidthSq = radiusSq - alongDist * alongDist;
									if (offSq < halfWidthSq && offSq > 1e-06F) {
										float halfWidth = FloatMath.sqrt(halfWidthSq);
										float off = FloatMath.sqrt(offSq);
										float factor = amount * ((halfWidth * FloatMath.sqrt(off / halfWidth) - off) / off);
										positions[pos + 0] += offX * factor;
										positions[pos + 1] += offY * factor;
									}
								}
								pos += 2;
							}
						}
						rowStart += rowStride;
					}
					break;
				}
				// Rotates each vertex about the center by value degrees scaled by 1-d/r, so the
				// center turns fully and the rim not at all; with value 90 a vertex at d=r/2 turns
				// 45 degrees.
				case 3: {
					float radius = this.radius;
					float radiusSq = radius * radius;
					float invRadius = 1.0F / radius;
					float twist = 0.017453292F * this.value;
					int rowStart = firstRow * rowStride + firstCol * 2;
					for (int row = firstRow; row <= lastRow; row++) {
						int pos = rowStart;
						for (int col = firstCol; col <= lastCol; col++) {
							float dx = positions[pos + 0] - centerX;
							float dy = positions[pos + 1] - centerY;
							float distSq = dx * dx + dy * dy;
							if (distSq < radiusSq && distSq > 1e-06F) {
								float rotation = twist * (1.0F - invRadius * FloatMath.sqrt(distSq));
								float cos = FloatMath.cos(rotation);
								float sin = FloatMath.sin(rotation);
								positions[pos + 0] = centerX + dx * cos - dy * sin;
								positions[pos + 1] = centerY + dx * sin + dy * cos;
							}
							pos += 2;
						}
						rowStart += rowStride;
					}
					break;
				}
				default:
					break;
			}

			if (!this.animating) {
				// render the full-resolution result into the cached bitmap
				Canvas canvas = FrameManager.canvases[this.bitmapIndex];
				canvas.save();
				// Moves the origin to this slot's rect in the buffer canvas and clips to srcRect
				// relative to it, so only this slot is drawn.
				canvas.translate(FrameManager.rects[this.bitmapIndex].left, FrameManager.rects[this.bitmapIndex].top);
				canvas.clipRect(this.srcRect);
				canvas.scale(1.0F / this.offsetX, 1.0F / this.offsetY);
				canvas.drawVertices(Canvas.VertexMode.TRIANGLES, this.meshPositions.length, this.meshPositions, 0, this.originalPositions, 0, null, 0, this.meshIndices, 0, this.meshIndices.length, this.meshPaint);
				canvas.restore();
			}
		}

		super.applyEffect();
	}

	@Override
	public final float getMinValue() {
		float limit;
		// Mode 3 strength is degrees of twist, limited to ±90; the other modes use ±100.
		if (this.distortionType == 3) {
			limit = -90.0F;
		} else {
			limit = -100.0F;
		}

		return limit;
	}

	@Override
	public final float getMaxValue() {
		float limit;
		if (this.distortionType == 3) {
			limit = 90.0F;
		} else {
			limit = 100.0F;
		}

		return limit;
	}

	@Override
	public final String getLabel() {
		// A positive rounded value gets a plus sign and mode 3 adds a degree sign, so 45 in mode 3
		// reads "+45°"; zero has no sign.
		StringBuffer buffer = new StringBuffer(6);
		int value = DisplayUtil.round(this.value);
		if (value > 0) {
			buffer.append('+');
		}

		buffer.append(value);
		if (this.distortionType == 3) {
			buffer.append('\u00b0');
		}

		return buffer.toString();
	}

	@Override
	public final int getLabelColor() {
		// -1 is 0xFFFFFFFF, opaque white as an Android color int.
		return -1;
	}
}
