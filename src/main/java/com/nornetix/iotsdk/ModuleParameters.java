/*
 * Parses a module's settings string of "key=value" pairs joined by "&" into public static fields.
 * The "key=" prefix fields serve as search keys, and DecodeModuleParameters looks each one up with
 * findString and stores the text into the matching *_value field. Several settings accept a second
 * key spelling, tried when the first gives an empty result, and some numeric codes are turned into
 * readable labels. All state is class-wide static fields, so each decode overwrites the previous
 * results and every caller sees the same values.
 */
package com.nornetix.iotsdk;

public class ModuleParameters {
	//1. Module operation parameters
	public static String power_mode = "power_mode=";//0:full 1:save
	public static String wlan_mode = "wlan_mode=";//0:STA 1:AP 2:AP+STA
	/**
	 * Alternate key for the WLAN mode, read only when wlan_mode= is absent or empty; its value is
	 * stored raw, without the STA/AP label mapping.
	 */
	public static String wifi_mode = "wifi_mode=";
	//2. Soft AP parameters
	public static String ap_ssid = "ap_ssid=";
	public static String ap_bdcast = "ap_bdcast=";
	/**
	 * Alternate spelling tried for the broadcast setting when ap_bdcast= yields an empty value;
	 * the same first-then-fallback pattern is used for the other *_en, *_ipaddr and *_dnssever
	 * keys.
	 */
	public static String ap_bdcast_en = "ap_bdcast_en=";
	public static String ap_max_clts = "ap_max_clts=";
	public static String ap_channel = "ap_channel=";
	public static String ap_sec_mode = "ap_sec_mode=";
	public static String ap_secu_en = "ap_secu_en=";
	public static String ap_psk = "ap_psk=";
	public static String ap_ip = "ap_ip=";
	public static String ap_ipaddr = "ap_ipaddr=";
	public static String ap_netmask = "ap_netmask=";
	//3. STA parameters
	public static String sta_ssid = "sta_ssid=";
	public static String sta_sec_mode = "sta_sec_mode=";
	public static String sta_secu_en = "sta_secu_en=";
	public static String sta_psk = "sta_psk=";
	public static String sta_dhcp = "sta_dhcp=";
	public static String sta_dhcp_en = "sta_dhcp_en=";
	public static String sta_ip = "sta_ip=";
	public static String sta_ipaddr = "sta_ipaddr=";
	public static String sta_netmask = "sta_netmask=";
	public static String sta_gateway = "sta_gateway=";
	public static String sta_dns1 = "sta_dns1=";
	public static String sta_dnssever1 = "sta_dnssever1=";
	public static String sta_dns2 = "sta_dns2=";
	public static String sta_dnssever2 = "sta_dnssever2=";
	//4.UART paramters
	public static String uart_baudrate = "uart_baudrate=";
	public static String uart_datalen = "uart_datalen=";
	public static String uart_parity_en = "uart_parity_en=";
	public static String uart_stoplen = "uart_stoplen=";
	public static String uart_rtscts_en = "uart_rtscts_en=";
	public static String uart_timeout = "uart_timeout=";
	public static String uart_recvlenout = "uart_recvlenout=";
	//5.Socket paramters
	public static String socket_multi_en = "socket_multi_en=";
	public static String socketA_type = "socketA_type=";
	public static String socketA_max_clts = "socketA_max_clts=";
	public static String socketA_destip = "socketA_destip=";
	public static String socketA_destport = "socketA_destport=";
	public static String socketA_localport = "socketA_localport=";
	public static String socketA_tcp_timeout = "socketA_tcp_timeout=";
	public static String socketA_tcp_reconval = "socketA_tcp_reconval=";
	
	public static String socketB_type = "socketB_type=";
	public static String socketB_max_clts = "socketB_max_clts=";
	public static String socketB_destip = "socketB_destip=";
	public static String socketB_destport = "socketB_destport=";
	public static String socketB_localport = "socketB_localport=";
	public static String socketB_tcp_timeout = "socketB_tcp_timeout=";
	public static String socketB_tcp_reconval = "socketB_tcp_reconval=";
	
	public static String user_name = "user_name=";
	public static String user_password = "user_password=";
	
	public static String module_name = "module_name=";
	public static String module_group= "module_group=";
	public static String module_version = "";
	
	/**
	 * Decoded values start empty and are reassigned on every decode, so a key missing from the
	 * input sets its field back to "" (the socketB group is the exception, see the decoder).
	 */
	public static String power_mode_value = "";
	public static String wlan_mode_value = "";
	public static String ap_ssid_value = "";
	public static String ap_bdcast_value = "";
	public static String ap_max_clts_value = "";
	public static String ap_channel_value = "";
	public static String ap_sec_mode_value = "";
	public static String ap_psk_value = "";
	public static String ap_ip_value = "";
	public static String ap_netmask_value = "";
	public static String sta_ssid_value = "";
	public static String sta_sec_mode_value = "";
	public static String sta_psk_value = "";
	public static String sta_dhcp_value = "";
	public static String sta_ip_value = "";
	public static String sta_netmask_value = "";
	public static String sta_gateway_value = "";
	public static String sta_dns1_value = "";
	public static String sta_dns2_value = "";
	public static String uart_baudrate_value = "";
	public static String uart_datalen_value = "";
	public static String uart_parity_en_value = "";
	public static String uart_stoplen_value = "";
	public static String uart_rtscts_en_value = "";
	public static String uart_timeout_value = "";
	public static String uart_recvlenout_value = "";
	public static String socket_multi_en_value = "";
	public static String socketA_type_value = "";
	public static String socketA_max_clts_value = "";
	public static String socketA_destip_value = "";
	public static String socketA_destport_value = "";
	public static String socketA_localport_value = "";
	public static String socketA_tcp_timeout_value = "";
	public static String socketA_tcp_reconval_value = "";
	/**
	 * Updated only when socket_multi_en decodes to "1"; otherwise these keep whatever an earlier
	 * decode stored.
	 */
	public static String socketB_type_value = "";
	public static String socketB_max_clts_value = "";
	public static String socketB_destip_value = "";
	public static String socketB_destport_value = "";
	public static String socketB_localport_value = "";
	public static String socketB_tcp_timeout_value = "";
	public static String socketB_tcp_reconval_value = "";
	public static String user_name_value = "";
	public static String user_password_value = "";
	
	public static String module_name_value ="";
	public static String module_group_value = "";	
	
	//Parsing the Module parameters
	public static void DecodeModuleParameters(String parameters) {
		// pos is never changed, so every lookup scans from the start of the string and the first
		// occurrence of a key wins.
		int pos = 0;;
		// The trailing "&" terminates the last pair, e.g. "wlan_mode=1&ap_ssid=Lab" becomes
		// "...ap_ssid=Lab&" and findString can cut "Lab" at index 20 to 23; without it the last
		// value would come back empty. A null argument becomes "null&" through string
		// concatenation, which matches no key, so every field ends up "".
		parameters += "&";
		//1. Module operation parameters
		wlan_mode_value = findString(parameters,wlan_mode,pos);
		// An empty result, whether from a missing key or from "wlan_mode=&", triggers the
		// wifi_mode= fallback; codes 0, 1 and 2 become "STA", "AP" and "AP+STA", and any other
		// value is kept unchanged.
		if(wlan_mode_value.equals(""))
			wlan_mode_value = findString(parameters,wifi_mode,pos);
		else if(wlan_mode_value.equals("0"))
			wlan_mode_value = "STA";
		else if(wlan_mode_value.equals("1"))
			wlan_mode_value = "AP";
		else if(wlan_mode_value.equals("2"))
			wlan_mode_value = "AP+STA";
		// Only "0" and "1" are mapped, to "full" and "save"; any other text, including "", is
		// stored as received.
		power_mode_value = findString(parameters,power_mode,pos);
		if(power_mode_value.equals("0"))
			power_mode_value = "full";
		else if(power_mode_value.equals("1"))
			power_mode_value = "save";
		//2. Soft AP parameters
		ap_ssid_value = findString(parameters,ap_ssid,pos);
		ap_bdcast_value = findString(parameters,ap_bdcast,pos);
		// The fallback runs only on an empty result, so a present but empty ap_bdcast= value also
		// falls through to ap_bdcast_en=.
		if(ap_bdcast_value.equals(""))
			ap_bdcast_value = findString(parameters,ap_bdcast_en,pos);
		ap_max_clts_value = findString(parameters,ap_max_clts,pos);
		ap_channel_value = findString(parameters,ap_channel,pos);
		ap_sec_mode_value = findString(parameters,ap_sec_mode,pos);
		if(ap_sec_mode_value.equals(""))
			ap_sec_mode_value = findString(parameters,ap_secu_en,pos);
		ap_psk_value = findString(parameters,ap_psk,pos);
		ap_ip_value = findString(parameters,ap_ip,pos);
		if(ap_ip_value.equals(""))
			ap_ip_value = findString(parameters,ap_ipaddr,pos);
		ap_netmask_value = findString(parameters,ap_netmask,pos);
		//3. STA parameters
		sta_ssid_value = findString(parameters,sta_ssid,pos);
		sta_sec_mode_value = findString(parameters,sta_sec_mode,pos);
		if(sta_sec_mode_value.equals(""))
			sta_sec_mode_value = findString(parameters,sta_secu_en,pos);
		sta_psk_value = findString(parameters,sta_psk,pos);
		sta_dhcp_value = findString(parameters,sta_dhcp,pos);
		if(sta_dhcp_value.equals(""))
			sta_dhcp_value = findString(parameters,sta_dhcp_en,pos);
		sta_ip_value = findString(parameters,sta_ip,pos);	
		if(sta_ip_value.equals(""))
			sta_ip_value = findString(parameters,sta_ipaddr,pos);
		sta_netmask_value = findString(parameters,sta_netmask,pos);
		sta_gateway_value = findString(parameters,sta_gateway,pos);
		sta_dns1_value = findString(parameters,sta_dns1,pos);
		if(sta_dns1_value.equals(""))
			sta_dns1_value = findString(parameters,sta_dnssever1,pos);
		sta_dns2_value = findString(parameters,sta_dns2,pos);
		if(sta_dns2_value.equals(""))
			sta_dns2_value = findString(parameters,sta_dnssever2,pos);
		//4.UART paramters
		uart_baudrate_value = findString(parameters,uart_baudrate,pos);
		uart_datalen_value = findString(parameters,uart_datalen,pos);
		uart_parity_en_value = findString(parameters,uart_parity_en,pos);
		uart_stoplen_value = findString(parameters,uart_stoplen,pos);
		uart_rtscts_en_value = findString(parameters,uart_rtscts_en,pos);
		uart_timeout_value = findString(parameters,uart_timeout,pos);
		uart_recvlenout_value = findString(parameters,uart_recvlenout,pos);
		//5.Socket paramters
		socket_multi_en_value = findString(parameters,socket_multi_en,pos);
		socketA_type_value = findString(parameters,socketA_type,pos);
		// Type codes 0 to 3 map to "tcp", "ltcp", "udp" and "ludp"; other values stay as they are,
		// and socket B below uses the same mapping.
		if(socketA_type_value.equals("0"))
			socketA_type_value = "tcp";
		else if(socketA_type_value.equals("1"))
			socketA_type_value = "ltcp";
		else if(socketA_type_value.equals("2"))
			socketA_type_value = "udp";
		else if(socketA_type_value.equals("3"))
			socketA_type_value = "ludp";
		socketA_max_clts_value = findString(parameters,socketA_max_clts,pos);
		socketA_destip_value = findString(parameters,socketA_destip,pos);
		socketA_destport_value = findString(parameters,socketA_destport,pos);
		socketA_localport_value = findString(parameters,socketA_localport,pos);
		socketA_tcp_timeout_value = findString(parameters,socketA_tcp_timeout,pos);
		socketA_tcp_reconval_value = findString(parameters,socketA_tcp_reconval,pos);
		// The socket B group is parsed only when multi-socket is enabled with the exact value "1".
		if(socket_multi_en_value.equals("1")){
			socketB_type_value = findString(parameters,socketB_type,pos);
			if(socketB_type_value.equals("0"))
				socketB_type_value = "tcp";
			else if(socketB_type_value.equals("1"))
				socketB_type_value = "ltcp";
			else if(socketB_type_value.equals("2"))
				socketB_type_value = "udp";
			else if(socketB_type_value.equals("3"))
				socketB_type_value = "ludp";
			socketB_max_clts_value = findString(parameters,socketB_max_clts,pos);
			socketB_destip_value = findString(parameters,socketB_destip,pos);
			socketB_destport_value = findString(parameters,socketB_destport,pos);
			socketB_localport_value = findString(parameters,socketB_localport,pos);
			socketB_tcp_timeout_value = findString(parameters,socketB_tcp_timeout,pos);
			socketB_tcp_reconval_value = findString(parameters,socketB_tcp_reconval,pos);
		}
		// The credentials and module identity are read regardless of the socket setting.
		user_name_value = findString(parameters,user_name,pos);
		user_password_value = findString(parameters,user_password,pos);
		module_name_value = findString(parameters,module_name,pos);	
		module_group_value = findString(parameters,module_group,pos);	
	}	
	//find String
	public static String findString(String srcSting, String keyString,int postion) {
		String value = "";
		int index,index2;
		String endKey = "&";
		// Plain substring search, so the key matches wherever its characters appear, and any
		// earlier occurrence is taken first.
		index = srcSting.indexOf(keyString,postion);
		if(index != -1){
			// The search for "&" starts just past the key, so the "&" in front of the key is never
			// used as the terminator.
			index2 = srcSting.indexOf(endKey,index+keyString.length());
			// Without a following "&" the value is left as "", which is why the decoder appends
			// one to its input.
			if(index2 != -1){
				value = srcSting.substring(index+ keyString.length(), index2);
				postion += index2;
			}
		}	
		return value;
	}
}
