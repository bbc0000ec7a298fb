/*
 * Provides a MenuItem that carries only a group id and an item id, for code that needs a menu item
 * object without a real menu. Every other getter returns null, zero or false, and every setter
 * ignores its argument.
 */
package com.ixrerel.picsayfree;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.ActionProvider;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;

public final class StubMenuItem implements MenuItem {
	
	int groupId;
	int itemId;
	
	/**
	 * Arguments come in the order group id, then item id, the reverse of the order the fields are
	 * assigned.
	 */
	public StubMenuItem(int groupId, int itemId) {
		this.itemId = itemId;
		this.groupId = groupId;
	}

	public final View getActionView() {
		return null;
	}

	public final char getAlphabeticShortcut() {
		return (char) 0;
	}

	public final int getGroupId() {
		return groupId;
	}

	public final Drawable getIcon() {
		return null;
	}

	public final Intent getIntent() {
		return null;
	}

	public final int getItemId() {
		return itemId;
	}

	public final ContextMenu.ContextMenuInfo getMenuInfo() {
		return null;
	}

	public final char getNumericShortcut() {
		return (char) 0;
	}

	public final int getOrder() {
		return 0;
	}

	public final SubMenu getSubMenu() {
		return null;
	}

	public final CharSequence getTitle() {
		return null;
	}

	public final CharSequence getTitleCondensed() {
		return null;
	}

	public final boolean hasSubMenu() {
		return false;
	}

	public final boolean isCheckable() {
		return false;
	}

	public final boolean isChecked() {
		return false;
	}

	/**
	 * The item reports itself disabled, so any code that checks this before acting on a menu item
	 * will skip it.
	 */
	public final boolean isEnabled() {
		return false;
	}

	/**
	 * It also reports itself hidden, which callers that filter on visibility will honor.
	 */
	public final boolean isVisible() {
		return false;
	}

	/**
	 * Each setter returns null rather than this item, so chained calls such as
	 * setTitle(x).setIcon(y) throw NullPointerException on the second call.
	 */
	public final MenuItem setActionView(int resId) {
		return null;
	}

	public final MenuItem setActionView(View view) {
		return null;
	}

	public final MenuItem setAlphabeticShortcut(char alphaChar) {
		return null;
	}

	public final MenuItem setCheckable(boolean checkable) {
		return null;
	}

	public final MenuItem setChecked(boolean checked) {
		return null;
	}

	public final MenuItem setEnabled(boolean enabled) {
		return null;
	}

	public final MenuItem setIcon(int iconRes) {
		return null;
	}

	public final MenuItem setIcon(Drawable icon) {
		return null;
	}

	public final MenuItem setIntent(Intent intent) {
		return null;
	}

	public final MenuItem setNumericShortcut(char numericChar) {
		return null;
	}

	public final MenuItem setOnMenuItemClickListener(OnMenuItemClickListener menuItemClickListener) {
		return null;
	}

	public final MenuItem setShortcut(char numericChar, char alphaChar) {
		return null;
	}

	/**
	 * Does nothing; the item keeps no action state.
	 */
	public final void setShowAsAction(int actionEnum) {
	}

	public final MenuItem setTitle(int title) {
		return null;
	}

	public final MenuItem setTitle(CharSequence title) {
		return null;
	}

	public final MenuItem setTitleCondensed(CharSequence title) {
		return null;
	}

	public final MenuItem setVisible(boolean visible) {
		return null;
	}

	public final MenuItem setShowAsActionFlags(int actionEnum) {
		return null;
	}

	public final MenuItem setActionProvider(ActionProvider actionProvider) {
		return null;
	}

	public final ActionProvider getActionProvider() {
		return null;
	}

	public final boolean expandActionView() {
		return false;
	}

	public final boolean collapseActionView() {
		return false;
	}

	public final boolean isActionViewExpanded() {
		return false;
	}

	public final MenuItem setOnActionExpandListener(OnActionExpandListener listener) {
		return null;
	}

}
