package com.ixrerel.picsayfree;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;

import com.ixrerel.BackgroundTask;
import com.ixrerel.DisplayUtil;
import com.ixrerel.TaskStatus;

/**
 * Generation-tagged cache of PooledImage entries. Entries with generation 0 are free for reuse,
 * and entries with the current generation are live. All state changes happen under the instance
 * lock.
 */
public final class ImagePool {

	public ImagePool(Context context) {
		this.context = context;
		generation = 0;
		packageName = context.getPackageName();
	}

	/**
	 * Switches to a new handler, cancelling pending work of the old one,
	 * and starts a new generation.
	 */
	public final void setHandler(Handler newHandler) {
		synchronized (this) {
			if (handler != newHandler) {
				cancelAndClear();
				if (handler != null) {
					handler.removeMessages(57843);
					handler.removeMessages(57844);
				}
				handler = newHandler;
			}
			// The generation increases even when the handler is unchanged, so entries stored
			// before become stale.
			++generation;
		}
	}

	/**
	 * Removes pooled entries with the same name as the given one whose
	 * content is outdated by it.
	 */
	public final void evict(PooledImage pooledImage) {
		synchronized (this) {
			PooledImage[] snapshotsPool = this.pool;
			if (snapshotsPool != null) {
				for (int i = this.poolSize - 1; i >= 0; --i) {
					if (snapshotsPool[i] != null && snapshotsPool[i].name != null
							&& snapshotsPool[i].name.equalsIgnoreCase(pooledImage.name)) {
						boolean discard;
						// A bitmap entry evicts same-name entries unless its bitmap is ARGB_4444.
						// A picture entry evicts only same-name entries with an equal color
						// matrix.
						if (pooledImage.bitmap != null) {
							discard = !Bitmap.Config.ARGB_4444.equals(pooledImage.bitmap.getConfig());
						} else {
							discard = DisplayUtil.colorMatricesEqual(pooledImage.colorMatrix,
									snapshotsPool[i].colorMatrix);
						}
						if (discard) {
							PooledImage tobeRecycled = snapshotsPool[i];
							snapshotsPool[i] = null;
							recycle(tobeRecycled);
						}
					}
				}
			}
		}
	}

	/**
	 * Object pooler. Returns a cleared pooled entry if there is one,
	 * otherwise creates a new one.
	 * @return a pooled data object
	 */
	public final PooledImage obtain() {
		PooledImage first = null;
		synchronized (this) {
			PooledImage[] snapshotsPool = this.pool;
			if (snapshotsPool != null) {
				int len = snapshotsPool.length;
				for (int i = 0; i < len; ++i) {
					if (snapshotsPool[i] == null) {
						continue;
					}
					// Only cleared entries, with generation 0, are handed out. Live and stale ones
					// stay pooled.
					if (snapshotsPool[i].generation == 0) {
						first = snapshotsPool[i];
						snapshotsPool[i] = null;
						break;
					}
				}
			}
			if (first == null) {
				first = new PooledImage();
			}
		}
		return first;
	}

	public final void recycle(PooledImage pooledImage) {
		synchronized (this) {
			// If every slot is full, the cleared entry is simply dropped.
			pooledImage.clear();

			PooledImage[] snapshotsPool = this.pool;
			if (snapshotsPool != null) {
				int len = snapshotsPool.length;
				for (int i = 0; i < len; ++i) {
					if (snapshotsPool[i] == null) {
						snapshotsPool[i] = pooledImage;
						break;
					}
				}
			}
		}
	}

	public final void cancelAndClear() {
		synchronized (this) {
			BackgroundTask task = this.task;
			if (task != null) {
				if (task.getStatus() == TaskStatus.RUNNING) {
					task.cancel();
				}
			}
			this.task = null;
			// release pool for next access
			this.poolSize = 0;
		}
	}

	/**
	 * Clears pooled entries whose generation number does not match the
	 * current one, and starts a loading task if none is set.
	 */
	public final void recycleStale() {
		synchronized (this) {
			PooledImage[] snapshots = pool;
			if (snapshots != null) {
				for (int i = 0, len = snapshots.length; i < len; ++i) {
					if (snapshots[i] != null
							&& snapshots[i].generation != generation)
					{
						snapshots[i].clear();
					}
				}

				// A load task starts only when the pool exists and no task is set. takeCurrent
				// clears the field once nothing current is left.
				if (task == null) {
					task = new PoolLoadTask(this).execute();
				}
			}
		}
	}

	/**
	 * Removes and returns the first current-generation entry within poolSize, or null. poolSize
	 * then shrinks to just past the last remaining current entry. For example, with current
	 * entries at 1 and 4, taking slot 1 leaves poolSize 5. A null result also clears task, so
	 * recycleStale can start a new one.
	 */
	final PooledImage takeCurrent() {
		synchronized (this) {
			PooledImage first = null;
			PooledImage[] snapshotsPool = this.pool;
			int len = this.poolSize;
			for (int i = 0; i < len; ++i) {
				if (snapshotsPool[i] == null) {
					continue;
				}
				if (snapshotsPool[i].generation == generation) {
					first = snapshotsPool[i];
					snapshotsPool[i] = null;
					break;
				}
			}

			// recompute pool size
			int i = this.poolSize - 1;
			while (i >= 0) {
				if (snapshotsPool[i] != null) {
					if (snapshotsPool[i].generation == this.generation) {
						break;
					}
				}
				--i;
			}
			this.poolSize = i + 1;

			if (first == null) {
				task = null;
			}
			return first;
		}
	}

	/**
	 * Adds or replaces current snapshot that matches the given
	 * argument's properties.
	 * 
	 * @param pooledImage new entry
	 * @return always <code>true</code>
	 */
	public final boolean store(PooledImage pooledImage) {
		synchronized (this) {
			// The entry is tagged current before it is placed or recycled.
			pooledImage.generation = generation;

			PooledImage[] snapshotsPool = this.pool;
			if (snapshotsPool != null) {
				// A same-name entry with an equal color matrix is refreshed to the current
				// generation. The new entry is recycled instead of stored.
				for (int i = this.poolSize - 1; i >= 0; --i) {
					if (snapshotsPool[i] == null) {
						continue;
					}
					if (snapshotsPool[i].name != null) {
						if (snapshotsPool[i].name.equalsIgnoreCase(
								pooledImage.name)) {
							if (DisplayUtil.colorMatricesEqual(pooledImage.colorMatrix,
									snapshotsPool[i].colorMatrix))
							{
								snapshotsPool[i].generation = this.generation;

								pooledImage.clear();
								recycle(pooledImage);
								return true;
							}
						}
					}
				}

				int len = snapshotsPool.length;
				// Takes the first slot that is empty or stale. A stale occupant is recycled.
				int freeIndex = 0;
				while (freeIndex < len) {
					if (snapshotsPool[freeIndex] == null) {
						break;
					}
					if (snapshotsPool[freeIndex].generation != generation) {
						break;
					}
					++freeIndex;
				}

				if (freeIndex < len) {
					if (snapshotsPool[freeIndex] == null) {
						snapshotsPool[freeIndex] = pooledImage;
					} else if (snapshotsPool[freeIndex].generation != generation) {
						PooledImage tobeRecycled = snapshotsPool[freeIndex];
						snapshotsPool[freeIndex] = pooledImage;

						recycle(tobeRecycled);
					}
					if (freeIndex >= poolSize) {
						poolSize = freeIndex + 1;
					}
				} else {
					// When every slot is current, the array grows by 8. For example, 16 slots
					// become 24 and the new entry goes to index 16.
					PooledImage[] tmp = new PooledImage[len + 8];
					for (int i = 0; i < len; ++i) {
						tmp[i] = snapshotsPool[i];
					}
					tmp[len] = pooledImage;
					poolSize = len + 1; // next pool size
					this.pool = tmp;
				}
			} else {
				// The pool starts with 16 slots.
				PooledImage[] snapshots = new PooledImage[16];
				snapshots[0] = pooledImage;
				poolSize = 1;
				this.pool = snapshots;
			}
			return true;
		}
	}

	Handler handler;

	/** Memory cache */
	private PooledImage[] pool;
	/** Number of leading pool slots in use */
	private int poolSize;

	/** Generation number for images in pool that identifies pool uses */
	int generation;
	/** Background task for loading the pool's images */
	private volatile BackgroundTask task;

	final Context context;

	final String packageName;
}
