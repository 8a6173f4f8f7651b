/*
 * Stand-in for the SimpleConfig sample's record of a configured device (vendor code that comes
 * with Realtek's SimpleConfig library, served by no registry), written from its callers.
 */
package com.fenritor.simpleconfig_wizard;

public class ConfigurationDevice {
	public static class DeviceInfo {
		private int aliveFlag;
		private String name;
		private String ip;
		private String macAdrress;
		private Object img;
		private boolean connectedflag;

		public void setaliveFlag(int aliveFlag) { this.aliveFlag = aliveFlag; }
		public void setName(String name) { this.name = name; }
		public void setIP(String ip) { this.ip = ip; }
		public void setmacAdrress(String macAdrress) { this.macAdrress = macAdrress; }
		public void setimg(Object img) { this.img = img; }
		public void setconnectedflag(boolean connectedflag) { this.connectedflag = connectedflag; }
		public String getName() { return name; }
		public String getIP() { return ip; }
	}
}
