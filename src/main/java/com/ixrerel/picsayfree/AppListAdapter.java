/*
 * Builds and shows a list of activities that can handle an intent, with optional separator rows,
 * in a ListView. queryIntents resolves the intent, filters by class-name prefix, keeps the top
 * priority tier, sorts by display name and groups equal labels so addItems can give them telling
 * subtitles. Results are staged in pendingItems and appended to items only at the end. Each call
 * appends, so several queries can be stacked, each after its own separator. Separator rows carry
 * the low flag byte 254, which getItemViewType and isEnabled read to pick the separator layout and
 * make the row unclickable.
 */
package com.ixrerel.picsayfree;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

public class AppListAdapter extends BaseAdapter {

	/**
	 * Staging list for a single queryIntents call; it is null outside that call.
	 */
	protected ArrayList pendingItems;
	
	/**
	 * Every row shown, in display order; queryIntents and the add methods only append or insert.
	 */
	protected ArrayList items; 
	protected final LayoutInflater inflater;
	protected final PackageManager packageManager;
	
	public AppListAdapter(Context context) {
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		packageManager = context.getPackageManager();
		items = new ArrayList();
	}

	// Entries sharing one label get the application name as subtitle, or the package name when application names are missing or clash
	private void addItems(List matches, int start, int end, ResolveInfo info, CharSequence label) {
		// A run of one means the label is unique in the sorted list, so no subtitle is needed.
		if(end - start + 1 == 1) {
			pendingItems.add(new ResolveItem(info, label, null));
		} else {
			CharSequence appLabel = info.activityInfo.applicationInfo.loadLabel(packageManager);
			// A null application label switches the whole group to package names.
			boolean usePackages = appLabel == null;
			if(!usePackages) {
				HashSet labels = new HashSet();
				labels.add(appLabel);
				for(int i = start + 1; i <= end; i++) {
					ResolveInfo match = (ResolveInfo) matches.get(i);
					CharSequence matchAppLabel = match.activityInfo.applicationInfo.loadLabel(packageManager);
					// Example: two "Share" activities from apps Mail and Notes get those app names
					// as subtitles; if both come from Mail, the repeated name switches every entry
					// in the group to its package name.
					if(matchAppLabel == null || labels.contains(matchAppLabel)) {
						usePackages = true;
						break;
					}
					labels.add(matchAppLabel);
				}
				labels.clear();
			}
			
			for(int i=start; i<=end; i++) {
				ResolveInfo match = (ResolveInfo) matches.get(i);
				if(usePackages) {
					pendingItems.add(new ResolveItem(match, label, match.activityInfo.packageName));
				} else {
					pendingItems.add(new ResolveItem(match, label, match.activityInfo.applicationInfo.loadLabel(packageManager)));
				}
			}
		}
	}

	/**
	 * Returns the index just past the new separator, where the first added row sits, or -1 if
	 * nothing was added or separatorLabel is not positive. Example: with 3 rows present, the
	 * separator lands at index 3 and 4 is returned.
	 */
	public final int queryIntents(String excludePrefix, String includePrefix, Intent filter, int flags, int separatorLabel) {
		
		List matches = null;
		pendingItems = null;
		
		try {
			// Any exception from the package manager ends the query with -1 and leaves items
			// untouched.
			matches = packageManager.queryIntentActivities(filter, PackageManager.MATCH_DEFAULT_ONLY);
		} catch (Exception e) {
			return -1;
		}
		
		if(matches != null) {
			int maxSize = matches.size();
			
			if(maxSize > 0) {
				if(excludePrefix != null || includePrefix != null) {
					ResolveInfo match = null;
					// Walks backwards so a removal does not shift entries still to be checked;
					// entries without activityInfo are kept.
					while(--maxSize >= 0) {
						match = (ResolveInfo) matches.get(maxSize);
						if(match.activityInfo != null) {
							if((includePrefix != null && !(match.activityInfo.name.startsWith(includePrefix))) || (excludePrefix != null && match.activityInfo.name.startsWith(excludePrefix))) {
								matches.remove(maxSize);
							}
						}
					}
					maxSize = matches.size();
				}
			} else {
				return -1;
			}
	
			// Keep only the leading entries with the same priority and default flag as the first one
			if(maxSize > 0) {
				ResolveInfo first = (ResolveInfo) matches.get(0);
				for(int i = 1; i < maxSize; i++) {
					ResolveInfo match = (ResolveInfo) matches.get(i);
					if(first.priority != match.priority || first.isDefault != match.isDefault) {
						// Removing index i again and again cuts off the tail. Example: 5 matches
						// with a mismatch at i=2 removes 3 entries and keeps 2.
						for(int j = i; j < maxSize; j++) {
							matches.remove(i);
						}
						maxSize = i;
						break;
					}
				}
			} else {
				return -1;
			}
	
			if(maxSize > 1) {
				// Sorting puts equal display names next to each other, which the grouping loop
				// below depends on.
				Collections.sort(matches, new ResolveInfo.DisplayNameComparator(packageManager));
			}
			
			pendingItems = new ArrayList();

			int start = 0;
			ResolveInfo groupFirst = (ResolveInfo) matches.get(0);
			CharSequence label = groupFirst.loadLabel(packageManager);

			// Each change of label closes the run from start to end-1 and hands it to addItems; a
			// null label falls back to the package name.
			for(int end = 1; end < maxSize; end++) {
				if(label == null) label = groupFirst.activityInfo.packageName;
				ResolveInfo match = (ResolveInfo) matches.get(end);
				CharSequence matchLabel = match.loadLabel(packageManager);
				if(matchLabel == null) matchLabel = match.activityInfo.packageName;

				if(!matchLabel.equals(label)) {
					addItems(matches, start, end-1, groupFirst, label);
					groupFirst = match;
					label = matchLabel;
					start = end;
				}
			}
			
			// Flushes the last run, which the loop never closes.
			addItems(matches, start, maxSize-1, groupFirst, label);

		}
		
		if(pendingItems != null && pendingItems.size() > 0) {

			int sepIndex		= -1;
			
			if(separatorLabel > 0) {
				sepIndex				= addSeparator(separatorLabel);
			}
			
			int count = pendingItems.size();
			
			// Every added row gets the caller's flags, so a low byte of 254 would make these rows
			// act as separators.
			for(int i=0; i<count; ++i) {
				((ResolveItem) pendingItems.get(i)).flags = flags;
			}
			
			items.addAll(pendingItems);
			pendingItems = null;
			return sepIndex;

		}
		
		pendingItems = null;
		return -1;
		
	}

	/**
	 * Returns null for an out-of-range index instead of throwing.
	 */
	public final ResolveItem getEntry(int index) {
		if(index < 0 || index >= getCount()) return null;
		return (ResolveItem) items.get(index);
	}
	
	public final void insertEntry(int index, ResolveItem entry) {
		items.add(index, entry);
	}

	protected void bindView(View view, ResolveItem entry) {
		TextView top          = (TextView) view.findViewById(R.id.resolve_item_top);
		TextView bottom       = (TextView) view.findViewById(R.id.resolve_item_bottom);
		ImageView icon        = (ImageView) view.findViewById(R.id.resolve_item_icon);
		top.setText(entry.label);
		if(bottom != null) {
			if(entry.subtitle != null) {
				bottom.setVisibility(View.VISIBLE);
				bottom.setText(entry.subtitle);
			} else {
				bottom.setVisibility(View.GONE);
			}
		}
		// The icon is loaded on first bind and cached on the entry; separators have no ResolveInfo
		// and get none.
		if(entry.icon == null && entry.resolveInfo != null) {
			entry.icon = entry.resolveInfo.loadIcon(packageManager);
		}
		if(entry.icon != null) icon.setImageDrawable(entry.icon);
	}

	public final void addEntry(ResolveItem entry) {
		items.add(entry);
	}

	/**
	 * False because separator rows are disabled.
	 */
	public boolean areAllItemsEnabled() {
		return false;
	}

	/**
	 * Appends a header row with text from the given string resource and returns the new row count,
	 * which is the index of the next row added.
	 */
	public final int addSeparator(int title) {
		ResolveItem item	  = new ResolveItem(null, inflater.getContext().getText(title), null);
		item.flags = 254;
		items.add(item);
		return items.size();
	}

	public int getCount() {
		return items == null ? 0 : items.size();
	}

	public Object getItem(int position) {
		return getEntry(position);
	}

	public long getItemId(int position) {
		return position;
	}

	/**
	 * Type 1 selects the separator layout in getView and must stay below getViewTypeCount.
	 */
	public int getItemViewType(int position) {
		if(position < 0 || position >= getCount()) return IGNORE_ITEM_VIEW_TYPE;
		int flags = getEntry(position).flags & 255;
		return flags == 254 ? 1 : 0;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View ret = convertView;
		// A recycled view is reused as is; the list passes only views of the same type, so the two
		// layouts do not mix.
		if(ret == null) {
			int type = getItemViewType(position);
			switch(type) {
				case 0:
					ret = inflater.inflate(R.layout.listitem_resolveitem, parent, false);
					break;
				case 1:
					ret = inflater.inflate(R.layout.listitem_resolveseparator, parent, false);
					break;
			}
		}
		if(ret != null) {
			bindView(ret, getEntry(position));
		}
		return ret;
	}

	public int getViewTypeCount() {
		return 2;
	}

	public boolean hasStableIds() {
		return true;
	}

	/**
	 * Separators are disabled; positions outside the list report true.
	 */
	public boolean isEnabled(int position) {
		if(position < 0 || position >= getCount()) return true;
		int flags = getEntry(position).flags & 255;
		return flags != 254;
	}
	
}
