/*
 * Stand-in for the SimpleConfig sample's file helper (vendor code that comes with Realtek's
 * SimpleConfig library, served by no registry), written from its callers, which only set the key
 * (the phone's MAC) that its files are kept under.
 */
package com.fenritor.simpleconfig_wizard;

public class FileOps {
	private String mKey;

	public void SetKey(String key) {
		mKey = key;
	}
}
