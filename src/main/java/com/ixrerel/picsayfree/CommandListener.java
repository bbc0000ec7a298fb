/*
 * Callback through which a view reports a numbered command and an optional parameter.
 */
package com.ixrerel.picsayfree;

public interface CommandListener {
	public void onCommand(int command, Object param);
}
