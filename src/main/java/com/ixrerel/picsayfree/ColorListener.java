/*
 * Callbacks that receive a changed float value and a dismiss notice.
 */
package com.ixrerel.picsayfree;

public interface ColorListener
{
	public void onValueChanged (float value);
	
	public void onDismiss ();
}
