/*
 * Stand-in for the SimpleConfig sample's control state (vendor code that comes with Realtek's
 * SimpleConfig library, served by no registry), written from its callers: the network that the
 * phone is on and its password, and whether that network is open.
 */
package com.fenritor.simpleconfig_wizard;

public class SCCtlOps {
	public static String ConnectedSSID = null;
	public static String ConnectedPasswd = null;
	public static boolean IsOpenNetwork = false;

	public static void rtk_sc_control_reset() {
		ConnectedSSID = null;
		ConnectedPasswd = null;
		IsOpenNetwork = false;
	}
}
