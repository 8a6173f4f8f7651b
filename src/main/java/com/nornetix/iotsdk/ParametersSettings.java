/*
 * Sends configuration commands to a Wi-Fi module and reports each outcome through one
 * OnRecvDataListener callback that carries a result code, a message and a command constant. The
 * constructor picks the transport from the module type string: four types go through an ApConfig
 * object, four others through a UDP SocketControl, and any other type gets neither, so it sends
 * nothing except through getSsidFromDevice. On the socket path, Send_Cmd frames a command byte and
 * payload with an XOR checksum and arms a single timeout; the datagram handler then checks the
 * reply, stops the timer and maps the reply's first byte to a result. _cmdType holds the last
 * command issued and labels any reply, timeout or connect error that does not name its own
 * command. The SetParameters overloads build '&'-joined strings from the static ModuleParameters
 * fields, turning mode and socket-type words into numeric codes on the ApConfig path and back into
 * words afterwards.
 */
package com.nornetix.iotsdk;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class ParametersSettings {

	/**
	 * Passed as the first and second port arguments of the UDP SocketControl built in SocketInit.
	 */
	private int searchdesport = 55555;
	private int searchsrcport = 55556;
	/**
	 * Created only by SocketInit from the constructor and set to null by Close; Send_Cmd
	 * dereferences it, so socket commands cannot be issued after Close.
	 */
	private SocketControl socketControl = null; 
	/**
	 * Created by ApConfigInit, either from the constructor for the ApConfig module types or on
	 * demand by getSsidFromDevice for any type.
	 */
	private ApConfig apConfig = null;
	
	private String _ip;
	private String _moduleType;
	/**
	 * Initial password handed to ApConfig; Certificate replaces it on the ApConfig object but
	 * leaves this field unchanged.
	 */
	private String _password = "admin";
	
	/**
	 * Zero-length payload for commands that carry no data, giving a 7-byte frame: six header bytes
	 * plus the checksum.
	 */
	private byte[] empty = {};
	
	/**
	 * Result codes passed as the listener's first argument: success, failure, and a failed socket
	 * connection.
	 */
	public static int RESULT_RIGHT_CODE = 200;
	public static int RESULT_ERROR_CODE = 0;
	public static int RESULT_CONNECT_ERROR_CODE = -1;
	
	/**
	 * Command identifiers passed back as the listener's third argument, so the caller can tell
	 * which request a result belongs to.
	 */
	public static int CERTIFICATE_CMD = 0;
	public static int GET_VERSION_CMD = 1;
	public static int GET_PARAMETERS_CMD = 2;
	public static int SET_PARAMETERS_CMD = 3;
	public static int RESET_CMD = 4;
	public static int FAC_RESET_CMD = 5;
	public static int GET_SSID_FROM_DEVICE = 6;
	
	/**
	 * Section selectors for SetParameters(int) on the ApConfig path; the socket path ignores them
	 * and always sends the whole configuration.
	 */
	public static int SET_PARAMETERS_MODE = 0;
	public static int SET_PARAMETERS_AP = 1;
	public static int SET_PARAMETERS_STA = 2;
	public static int SET_PARAMETERS_UART = 3;
	public static int SET_PARAMETERS_SOCKET = 4;
	public static int SET_PARAMETERS_USER = 5;
	
	/**
	 * Last command issued; every public command method sets it first. Connect errors, checksum
	 * errors, unknown replies and timeouts are labelled with it, so results only line up when one
	 * command is outstanding at a time.
	 */
	private int _cmdType;

	/**
	 * Single receiver of all results. The ApConfig callback and the timeout task call it without a
	 * null check, so it must be set before any command is issued.
	 */
	private OnRecvDataListener _onRecvDataListener = null;
	
	/**
	 * Milliseconds a socket command waits for a reply before the timeout task reports failure.
	 */
	private long _timeout = 5000;
	/**
	 * At most one timeout is pending at a time: StartTimer replaces it, and StopTimer clears both
	 * fields together.
	 */
	private Timer _timer = null;
	private TimerTask _timerTask = null;
	
	/**
	 * Module types are compared with equals, so the string must match exactly, including case, and
	 * a null type throws.
	 */
	public ParametersSettings(String ip, String module_type){
		_ip = ip;
		_moduleType = module_type;
		// The same two groups of four type strings are tested again in every command method to
		// choose between ApConfig and the socket frame.
		if(_moduleType.equals("RAK475") || _moduleType.equals("RAK477") || _moduleType.equals("RAK473") || _moduleType.equals("RAK476")){
			ApConfigInit();
		}else if(_moduleType.equals("RAK415") || _moduleType.equals("RAK425") || _moduleType.equals("RAK413") || _moduleType.equals("RAK423")){
			SocketInit();
		}
	}
	
	/**
	 * Builds the ApConfig only once, because of the null check, and installs a callback that turns
	 * each ApConfig.Response into exactly one listener call.
	 */
	private void ApConfigInit(){
		if(apConfig == null){
			apConfig = new ApConfig(_ip, _password, _moduleType);
			apConfig.setOnResultListener(new ApConfig.OnResultListener() {
				
				@Override
				public void onResult(ApConfig.Response result) {
					// Status 200 selects the success mapping by response type; any other status
					// maps each type to its failure message with RESULT_ERROR_CODE.
					if(result.statusCode == 200){
						if(result.type == ApConfig.CERTIFICATE_DEVICE){
							_onRecvDataListener.onRecvData(RESULT_RIGHT_CODE, "Certificate success", CERTIFICATE_CMD);
						}else if(result.type == ApConfig.GET_VERSION_FORM_DEVICE){
							// The version is the text between "module_version=" and the next '&'.
							// For the body "module_version=1.2&x=1", index points at the key,
							// index2 at the '&', and the value is "1.2". If the key or the
							// trailing '&' is missing, an empty string is still reported as
							// success.
							String value = "";
							String keyString = "module_version=";
							String endKey = "&";
							int index = result.body.indexOf(keyString, 0);  
				        	int index2;
						    if(index != -1) 
						    {
						    	index2 = result.body.indexOf(endKey, index+keyString.length());  
								if(index2 != -1){
									value = result.body.substring(index + keyString.length(), index2);
								}
						    }
						    _onRecvDataListener.onRecvData(RESULT_RIGHT_CODE, value, GET_VERSION_CMD);
						}else if(result.type == ApConfig.GET_PARAMETERS_FORM_DEVICE){
							// The parameter body is handed to the listener as it arrived, without
							// parsing.
							_onRecvDataListener.onRecvData(RESULT_RIGHT_CODE, result.body, GET_PARAMETERS_CMD);
						}else if(result.type == ApConfig.SET_PARAMETERS_FORM_DEVICE){
							// Only a body exactly equal to result="0" counts as success; any other
							// body with status 200 is reported as a failed set.
							if(result.body.equals("result=\"0\"")){
								_onRecvDataListener.onRecvData(RESULT_RIGHT_CODE, "Set parameters success, be valid after reset module", SET_PARAMETERS_CMD);
							}else{
								_onRecvDataListener.onRecvData(RESULT_ERROR_CODE, "Set parameters failed", SET_PARAMETERS_CMD);
							}
						}else if(result.type == ApConfig.RESET_DEVICE){
							_onRecvDataListener.onRecvData(RESULT_RIGHT_CODE, "Reset success", RESET_CMD);
						}else if(result.type == ApConfig.FAC_RESET_DEVICE){
							_onRecvDataListener.onRecvData(RESULT_RIGHT_CODE, "Factory reset success", FAC_RESET_CMD);
						}else if(result.type == ApConfig.GET_SSID_FROM_DEVICE){
							_onRecvDataListener.onRecvData(RESULT_RIGHT_CODE, result.body, GET_SSID_FROM_DEVICE);
						}else{
							// A response type outside the known set is labelled with the last
							// issued command.
							_onRecvDataListener.onRecvData(RESULT_ERROR_CODE, "Unknown receive data", _cmdType);
						}
					}else{
						if(result.type == ApConfig.CERTIFICATE_DEVICE){
							_onRecvDataListener.onRecvData(RESULT_ERROR_CODE, "Certificate failed", CERTIFICATE_CMD);
						}else if(result.type == ApConfig.GET_VERSION_FORM_DEVICE){
							_onRecvDataListener.onRecvData(RESULT_ERROR_CODE, "Get version failed", GET_VERSION_CMD);
						}else if(result.type == ApConfig.GET_PARAMETERS_FORM_DEVICE){
							_onRecvDataListener.onRecvData(RESULT_ERROR_CODE, "Get parameters failed", GET_PARAMETERS_CMD);
						}else if(result.type == ApConfig.SET_PARAMETERS_FORM_DEVICE){
							_onRecvDataListener.onRecvData(RESULT_ERROR_CODE, "Set parameters failed", SET_PARAMETERS_CMD);
						}else if(result.type == ApConfig.RESET_DEVICE){
							_onRecvDataListener.onRecvData(RESULT_ERROR_CODE, "Reset failed", RESET_CMD);
						}else if(result.type == ApConfig.FAC_RESET_DEVICE){
							_onRecvDataListener.onRecvData(RESULT_ERROR_CODE, "Factory reset failed", FAC_RESET_CMD);
						}else if(result.type == ApConfig.GET_SSID_FROM_DEVICE){
							_onRecvDataListener.onRecvData(RESULT_ERROR_CODE, "Search network failed", GET_SSID_FROM_DEVICE);
						}else{
							_onRecvDataListener.onRecvData(RESULT_ERROR_CODE, "Unknown receive data", _cmdType);
						}
					}
				}
			});
		}
	}

	/**
	 * Builds the UDP socket once, wires the connect-state and datagram callbacks, and only then
	 * connects, so no callback is missed on the first connect.
	 */
	private void SocketInit(){
		if(socketControl == null){
			socketControl = new SocketControl(_ip,searchdesport,searchsrcport,SocketControl.UDP);
			socketControl.setOnConnectStateListener(new SocketControl.OnConnectStateListener() {
				
				@Override
				public void OnConnectState(boolean connect) {
					// Only a lost or failed connection is reported; a successful connect produces
					// no callback.
					if (!connect) {
						_onRecvDataListener.onRecvData(RESULT_CONNECT_ERROR_CODE, "Connect error", _cmdType);
					}
				}
			});
			socketControl.setOnRecvUDPDataListener(new SocketControl.OnRecvUDPDataListener() {

				@Override
				public void onRecvUDPData(byte[] data, int size) {
					// Each datagram ends the exchange. The socket is closed and the pending
					// timeout cancelled before parsing, so the timer cannot report a second,
					// contradictory result for the same command.
					if(socketControl != null){
						socketControl.SocketClose();
					}
					
					StopTimer();
					
					// Without a listener the reply is dropped after this cleanup.
					if (_onRecvDataListener != null) {
						if (size > 0) {
							// Xor checks the last byte against the XOR of the preceding size-1
							// bytes; a mismatch is reported as "Check sum error" for the last
							// command.
							if (Xor(data, size)) {
								
								// The first byte echoes the command code that Send_Cmd sent and
								// selects the parser. A reply with a valid checksum and any other
								// first byte produces no callback.
								if (data[0] == 0x0f) {
									// Certificate succeeds only when byte 4 is zero; a reply of 4
									// bytes or fewer counts as failure.
									if (size > 4 && data[4] == 0x00) {
										_onRecvDataListener.onRecvData(RESULT_RIGHT_CODE, "Certificate success", CERTIFICATE_CMD);
									} else {
										_onRecvDataListener.onRecvData(RESULT_ERROR_CODE, "Certificate failed", CERTIFICATE_CMD);
									}
								} else if (data[0] == 0x06) {
									// Bytes 2 and 3 form a little-endian length, and subtracting
									// 15 gives the version text length; the text starts at offset
									// 21. The & 0xff turns each signed byte into 0–255 first.
									// Example: data[2]=20 and data[3]=0 give 5, which is accepted
									// only if size is at least 26, and bytes 21 to 25 become the
									// string. A reply of 3 bytes or fewer yields -1 and fails.
									int version_length = (size > 3)
											? (data[3] & 0xff) * 256 + (data[2] & 0xff) - 15
											: -1;
									// Rejects negative lengths and text that would run past the
									// received size, so the copy below stays inside the array.
									if (version_length < 0 || version_length > size - 21) {
										_onRecvDataListener.onRecvData(RESULT_ERROR_CODE, "Get version failed", GET_VERSION_CMD);
									} else {
										byte[] version_data = new byte[version_length];
										for (int i = 0; i < version_length; i++) {
											version_data[i] = data[i + 21];
										}
										// Decoded with the platform default charset.
										String version = new String(version_data);
										_onRecvDataListener.onRecvData(RESULT_RIGHT_CODE, version, GET_VERSION_CMD);
									}
								} else if (data[0] == 0x03) {
									// The payload is bytes 6 through size-2, leaving out the
									// six-byte header and the trailing checksum. For size 20, the
									// 13 bytes at indices 6 to 18 are copied. A size under 7
									// fails.
									if (size < 7) {
										_onRecvDataListener.onRecvData(RESULT_ERROR_CODE, "Get parameters failed", GET_PARAMETERS_CMD);
									} else {
										byte[] buf = new byte[size-7];
										System.arraycopy(data, 6, buf, 0, size-7);
										try {
											// Decoded as GB2312, the same encoding SetParameters
											// uses for the outgoing configuration.
											String configdata = new String(buf, "gb2312");
											_onRecvDataListener.onRecvData(RESULT_RIGHT_CODE, configdata, GET_PARAMETERS_CMD);
										} catch (UnsupportedEncodingException e) {
											e.printStackTrace();
											_onRecvDataListener.onRecvData(RESULT_ERROR_CODE, "Get parameters failed", GET_PARAMETERS_CMD);
										}
									}
									
								} else if (data[0] == 0x05) {
									// Set, reset and factory-reset replies count as success once
									// the checksum passes; their payload is not inspected.
									_onRecvDataListener.onRecvData(RESULT_RIGHT_CODE, "Set parameters success, be valid after reset module", SET_PARAMETERS_CMD);
								} else if (data[0] == 0x01) {
									_onRecvDataListener.onRecvData(RESULT_RIGHT_CODE, "Reset success", RESET_CMD);
								} else if (data[0] == 0x02) {
									_onRecvDataListener.onRecvData(RESULT_RIGHT_CODE, "Factory reset success", FAC_RESET_CMD);
								}
							} else {
								_onRecvDataListener.onRecvData(RESULT_ERROR_CODE, "Check sum error", _cmdType);
							}
						}else{
							// A zero-length datagram is reported as unknown data for the last
							// command.
							_onRecvDataListener.onRecvData(RESULT_ERROR_CODE, "Unknown receive data", _cmdType);
						}
					}
				}
				
			});
			// Connects right away, so the socket exists before the first Send_Cmd closes and
			// reopens it.
			socketControl.SocketConnect();
		}
	}
	
	/**
	 * Arms a one-shot timeout for the current command. Stopping first ensures that only one
	 * timeout is pending, even when commands are sent back to back.
	 */
	private void StartTimer() {
		StopTimer();
		_timer = new Timer();
		_timerTask = new TimerTask() {
			@Override
			public void run() {
				// Closes the socket so that the exchange ends with the failure reported below.
				if (socketControl != null) {
					socketControl.SocketClose();
				}
				
				// The failure message is chosen from _cmdType as it stands when the timer fires,
				// not when it was scheduled.
				if (_cmdType == CERTIFICATE_CMD) {
					_onRecvDataListener.onRecvData(RESULT_ERROR_CODE, "Certificate failed", CERTIFICATE_CMD);
				} else if (_cmdType == GET_VERSION_CMD) {
					_onRecvDataListener.onRecvData(RESULT_ERROR_CODE, "Get version failed", GET_VERSION_CMD);
				} else if (_cmdType == GET_PARAMETERS_CMD) {
					_onRecvDataListener.onRecvData(RESULT_ERROR_CODE, "Get parameters failed", GET_PARAMETERS_CMD);
				} else if (_cmdType == SET_PARAMETERS_CMD) {
					_onRecvDataListener.onRecvData(RESULT_ERROR_CODE, "Set parameters failed", SET_PARAMETERS_CMD);
				} else if (_cmdType == RESET_CMD) {
					_onRecvDataListener.onRecvData(RESULT_ERROR_CODE, "Reset failed", RESET_CMD);
				} else if (_cmdType == FAC_RESET_CMD) {
					_onRecvDataListener.onRecvData(RESULT_ERROR_CODE, "Factory reset failed", FAC_RESET_CMD);
				}else if (_cmdType == ApConfig.GET_SSID_FROM_DEVICE) {
					_onRecvDataListener.onRecvData(RESULT_RIGHT_CODE, "Search network failed", GET_SSID_FROM_DEVICE);
				}else{
					_onRecvDataListener.onRecvData(RESULT_ERROR_CODE, "Unknown receive data", _cmdType);
				}
				// Clears the shared fields only if no newer timer has replaced this task;
				// otherwise StopTimer would cancel the next command's timeout.
				if (_timerTask == this) {
					StopTimer();
				}
			}
		};
		// Fires once after _timeout ms, with no repeat.
		_timer.schedule(_timerTask, _timeout);
	}
	
	/**
	 * Synchronized because it is reached from the Timer thread as well as from StartTimer and the
	 * datagram callback; it does nothing when no timer is pending.
	 */
	private synchronized void StopTimer() {
		if (_timer != null) {
			_timer.cancel();
			_timer = null;
			_timerTask.cancel();
			_timerTask = null;
		}
	}
	
	/**
	 * On the socket path the credentials go out as command 0x0f with the payload
	 * "user_name=<name>&user_password=<password>", encoded with the platform default charset.
	 */
	public void Certificate(String username, String password){
		_cmdType = CERTIFICATE_CMD;
		if(_moduleType.equals("RAK475") || _moduleType.equals("RAK477") || _moduleType.equals("RAK473") || _moduleType.equals("RAK476")){
			// An ApConfig type always has apConfig from the constructor, so this check only
			// matters after unusual construction paths.
			if(apConfig != null){
				apConfig.SetUsername(username);
				apConfig.SetPassword(password);
				apConfig.certificateDevice();
			}
		}else if(_moduleType.equals("RAK415") || _moduleType.equals("RAK425") || _moduleType.equals("RAK413") || _moduleType.equals("RAK423")){
			String admin ="user_name=" + username +"&" + "user_password=" + password;
			byte[] admin_data = admin.getBytes();
			Send_Cmd((byte)0x0f,admin_data);
		}
	}
	
	/**
	 * The socket path sends command 0x06 with no payload; the datagram handler extracts the
	 * version text from the reply.
	 */
	public void GetVersion(){
		_cmdType = GET_VERSION_CMD;
		if(_moduleType.equals("RAK475") || _moduleType.equals("RAK477") || _moduleType.equals("RAK473") || _moduleType.equals("RAK476")){
			if(apConfig != null){
				apConfig.getVersion();
			}
		}else if(_moduleType.equals("RAK415") || _moduleType.equals("RAK425")|| _moduleType.equals("RAK413") || _moduleType.equals("RAK423")){
			Send_Cmd((byte)0x06,empty);
		}
	}
	
	/**
	 * The socket reply to command 0x03 is the GB2312 configuration text that the datagram handler
	 * decodes.
	 */
	public void GetParameters(){
		_cmdType = GET_PARAMETERS_CMD;
		if(_moduleType.equals("RAK475") || _moduleType.equals("RAK477") || _moduleType.equals("RAK473") || _moduleType.equals("RAK476")){
			if(apConfig != null){
				apConfig.getParameters();
			}
		}else if(_moduleType.equals("RAK415") || _moduleType.equals("RAK425")|| _moduleType.equals("RAK413") || _moduleType.equals("RAK423")){
			Send_Cmd((byte)0x03,empty);
		}
	}
	
	/**
	 * Sends a configuration string built by the caller without changes. On the socket path an
	 * encoding failure is only printed: no frame is sent and no timer is armed, so the listener
	 * hears nothing.
	 */
	public void SetParameters(String config){
		_cmdType = SET_PARAMETERS_CMD;
		if(_moduleType.equals("RAK475") || _moduleType.equals("RAK477") || _moduleType.equals("RAK473") || _moduleType.equals("RAK476")){
			if(apConfig != null){
				apConfig.setParameters(config);
			}
		}else if(_moduleType.equals("RAK415") || _moduleType.equals("RAK425")|| _moduleType.equals("RAK413") || _moduleType.equals("RAK423")){
			try {
				byte[] config_data = config.getBytes("gb2312");
				Send_Cmd((byte)0x05,config_data);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Sends one section of ModuleParameters on the ApConfig path, or the full configuration on the
	 * socket path, then restores the word forms of the mode and socket-type values.
	 * ModuleParameters is static, so these conversions change state shared by every instance.
	 */
	public void SetParameters(int type){
		_cmdType = SET_PARAMETERS_CMD;
		if(_moduleType.equals("RAK475") || _moduleType.equals("RAK477") || _moduleType.equals("RAK473") || _moduleType.equals("RAK476")){
			if(apConfig != null){
				
				// Words become the numeric codes placed in the string: STA 0, AP 1, AP+STA 2.
				// Values that are already codes, or are not recognised, pass through unchanged.
				if(ModuleParameters.wlan_mode_value.equals("STA")){
					ModuleParameters.wlan_mode_value = "0";
				}else if(ModuleParameters.wlan_mode_value.equals("AP")){
					ModuleParameters.wlan_mode_value = "1";
				}else if(ModuleParameters.wlan_mode_value.equals("AP+STA")){
					ModuleParameters.wlan_mode_value = "2";
				}
				
				// Power mode maps full to 0 and save to 1.
				if(ModuleParameters.power_mode_value.equals("full")){
					ModuleParameters.power_mode_value = "0";
				}else if(ModuleParameters.power_mode_value.equals("save")){
					ModuleParameters.power_mode_value = "1";
				}
				
				// Socket types map tcp to 0, ltcp to 1, udp to 2 and ludp to 3; socket B uses the
				// same table below.
				if(ModuleParameters.socketA_type_value.equals("tcp")){
					ModuleParameters.socketA_type_value = "0";
				}
				else if(ModuleParameters.socketA_type_value.equals("ltcp")){
					ModuleParameters.socketA_type_value = "1";
				}
				else if(ModuleParameters.socketA_type_value.equals("udp")){
					ModuleParameters.socketA_type_value = "2";
				}
				else if(ModuleParameters.socketA_type_value.equals("ludp")){
					ModuleParameters.socketA_type_value = "3";
				}
				
				if(ModuleParameters.socketB_type_value.equals("tcp")){
					ModuleParameters.socketB_type_value = "0";
				}
				else if(ModuleParameters.socketB_type_value.equals("ltcp")){
					ModuleParameters.socketB_type_value = "1";
				}
				else if(ModuleParameters.socketB_type_value.equals("udp")){
					ModuleParameters.socketB_type_value = "2";
				}
				else if(ModuleParameters.socketB_type_value.equals("ludp")){
					ModuleParameters.socketB_type_value = "3";
				}
				
				// Each section is a series of pairs, a ModuleParameters key field followed by its
				// value field, joined by '&'. The mode section, for instance, is wlan_mode, its
				// code, '&', power_mode, its code.
				if(type == SET_PARAMETERS_MODE){
					String mode = ModuleParameters.wlan_mode + ModuleParameters.wlan_mode_value + "&" +
							ModuleParameters.power_mode + ModuleParameters.power_mode_value;
					apConfig.setParameters(mode);
				}else if(type == SET_PARAMETERS_AP){
					String ap = ModuleParameters.ap_ssid + ModuleParameters.ap_ssid_value + "&" +
							ModuleParameters.ap_psk + ModuleParameters.ap_psk_value + "&" +
							ModuleParameters.ap_bdcast + ModuleParameters.ap_bdcast_value + "&" +
							ModuleParameters.ap_sec_mode + ModuleParameters.ap_sec_mode_value + "&" + 
							ModuleParameters.ap_max_clts + ModuleParameters.ap_max_clts_value + "&" +
							ModuleParameters.ap_channel + ModuleParameters.ap_channel_value + "&" +
							ModuleParameters.ap_ip + ModuleParameters.ap_ip_value;
					apConfig.setParameters(ap);
				}else if(type == SET_PARAMETERS_STA){
					String sta = ModuleParameters.sta_ssid + ModuleParameters.sta_ssid_value + "&" +
							ModuleParameters.sta_psk + ModuleParameters.sta_psk_value + "&" +
							ModuleParameters.sta_sec_mode + ModuleParameters.sta_sec_mode_value + "&" +
							ModuleParameters.sta_dhcp + ModuleParameters.sta_dhcp_value + "&" + 
							ModuleParameters.sta_ip + ModuleParameters.sta_ip_value + "&" + 
							ModuleParameters.sta_netmask + ModuleParameters.sta_netmask_value + "&" + 
							ModuleParameters.sta_gateway + ModuleParameters.sta_gateway_value + "&" + 
							ModuleParameters.sta_dns1 + ModuleParameters.sta_dns1_value + "&" + 
							ModuleParameters.sta_dns2 + ModuleParameters.sta_dns2_value;
					apConfig.setParameters(sta);
				}else if(type == SET_PARAMETERS_UART){
					String uart = ModuleParameters.uart_baudrate + ModuleParameters.uart_baudrate_value + "&" +
							ModuleParameters.uart_datalen + ModuleParameters.uart_datalen_value + "&" +
							ModuleParameters.uart_parity_en + ModuleParameters.uart_parity_en_value + "&" +
							ModuleParameters.uart_stoplen + ModuleParameters.uart_stoplen_value + "&" +
							ModuleParameters.uart_timeout + ModuleParameters.uart_timeout_value + "&" +
							ModuleParameters.uart_recvlenout + ModuleParameters.uart_recvlenout_value + "&" +
							ModuleParameters.uart_rtscts_en + ModuleParameters.uart_rtscts_en_value;
					apConfig.setParameters(uart);
				}else if(type == SET_PARAMETERS_SOCKET){
					String socket = null;
					// A multi-enable value of "0" sends only the socket A fields; any other value
					// appends the socket B fields.
					if(ModuleParameters.socket_multi_en_value.equals("0")){
						socket = ModuleParameters.socket_multi_en + ModuleParameters.socket_multi_en_value + "&" +
								ModuleParameters.socketA_type + ModuleParameters.socketA_type_value + "&" + 
								ModuleParameters.socketA_destip + ModuleParameters.socketA_destip_value + "&" + 
								ModuleParameters.socketA_destport + ModuleParameters.socketA_destport_value + "&" +
								ModuleParameters.socketA_localport + ModuleParameters.socketA_localport_value + "&" +
								ModuleParameters.socketA_tcp_timeout + ModuleParameters.socketA_tcp_timeout_value + "&" +
								ModuleParameters.socketA_max_clts + ModuleParameters.socketA_max_clts_value + "&" +
								ModuleParameters.socketA_tcp_reconval + ModuleParameters.socketA_tcp_reconval_value;
					}else{
						socket = ModuleParameters.socket_multi_en + ModuleParameters.socket_multi_en_value + "&" +
								ModuleParameters.socketA_type + ModuleParameters.socketA_type_value + "&" +
								ModuleParameters.socketA_destip + ModuleParameters.socketA_destip_value + "&" + 
								ModuleParameters.socketA_destport + ModuleParameters.socketA_destport_value + "&" +
								ModuleParameters.socketA_localport + ModuleParameters.socketA_localport_value + "&" +
								ModuleParameters.socketA_tcp_timeout + ModuleParameters.socketA_tcp_timeout_value + "&" +
								ModuleParameters.socketA_max_clts + ModuleParameters.socketA_max_clts_value + "&" +
								ModuleParameters.socketA_tcp_reconval + ModuleParameters.socketA_tcp_reconval_value + "&" +
								ModuleParameters.socketB_type + ModuleParameters.socketB_type_value + "&" + 
								ModuleParameters.socketB_destip + ModuleParameters.socketB_destip_value + "&" + 
								ModuleParameters.socketB_destport + ModuleParameters.socketB_destport_value + "&" +
								ModuleParameters.socketB_localport + ModuleParameters.socketB_localport_value + "&" +
								ModuleParameters.socketB_tcp_timeout + ModuleParameters.socketB_tcp_timeout_value + "&" +
								ModuleParameters.socketB_max_clts + ModuleParameters.socketB_max_clts_value + "&" +
								ModuleParameters.socketB_tcp_reconval + ModuleParameters.socketB_tcp_reconval_value;
					}
					apConfig.setParameters(socket);
				}else if(type == SET_PARAMETERS_USER){
					String user = ModuleParameters.user_name + ModuleParameters.user_name_value + "&" +
							ModuleParameters.user_password + ModuleParameters.user_password_value + "&" +
							ModuleParameters.module_name + ModuleParameters.module_name_value + "&" + 
							ModuleParameters.module_group + ModuleParameters.module_group_value;
					apConfig.setParameters(user);
				}
			}
		}else if(_moduleType.equals("RAK415") || _moduleType.equals("RAK425")|| _moduleType.equals("RAK413") || _moduleType.equals("RAK423")){

			// The socket path ignores type and sends the whole configuration as command 0x05. It
			// uses the _en and _ipaddr key fields and leaves out every max-clients and
			// reconnect-interval field.
			try {
				
				String socket = null;
				if(ModuleParameters.socket_multi_en_value.equals("0")){
					socket = ModuleParameters.socket_multi_en + ModuleParameters.socket_multi_en_value + "&" +
							ModuleParameters.socketA_type + ModuleParameters.socketA_type_value + "&" + 
							ModuleParameters.socketA_destip + ModuleParameters.socketA_destip_value + "&" + 
							ModuleParameters.socketA_destport + ModuleParameters.socketA_destport_value + "&" +
							ModuleParameters.socketA_localport + ModuleParameters.socketA_localport_value + "&" +
							ModuleParameters.socketA_tcp_timeout + ModuleParameters.socketA_tcp_timeout_value;
				}else{
					socket = ModuleParameters.socket_multi_en + ModuleParameters.socket_multi_en_value + "&" +
							ModuleParameters.socketA_type + ModuleParameters.socketA_type_value + "&" +
							ModuleParameters.socketA_destip + ModuleParameters.socketA_destip_value + "&" + 
							ModuleParameters.socketA_destport + ModuleParameters.socketA_destport_value + "&" +
							ModuleParameters.socketA_localport + ModuleParameters.socketA_localport_value + "&" +
							ModuleParameters.socketA_tcp_timeout + ModuleParameters.socketA_tcp_timeout_value + "&" +
							ModuleParameters.socketB_type + ModuleParameters.socketB_type_value + "&" + 
							ModuleParameters.socketB_destip + ModuleParameters.socketB_destip_value + "&" + 
							ModuleParameters.socketB_destport + ModuleParameters.socketB_destport_value + "&" +
							ModuleParameters.socketB_localport + ModuleParameters.socketB_localport_value + "&" +
							ModuleParameters.socketB_tcp_timeout + ModuleParameters.socketB_tcp_timeout_value;
				}
				
				// wlan_mode_value is sent under the wifi_mode key, and the security-mode values
				// under the secu_en keys.
				String config = ModuleParameters.wifi_mode + ModuleParameters.wlan_mode_value + "&" +
						ModuleParameters.power_mode + ModuleParameters.power_mode_value + "&" +
						ModuleParameters.ap_ssid + ModuleParameters.ap_ssid_value + "&" +
						ModuleParameters.ap_psk + ModuleParameters.ap_psk_value + "&" +
						ModuleParameters.ap_bdcast_en + ModuleParameters.ap_bdcast_value + "&" +
						ModuleParameters.ap_secu_en + ModuleParameters.ap_sec_mode_value + "&" + 
						ModuleParameters.ap_channel + ModuleParameters.ap_channel_value + "&" +
						ModuleParameters.ap_ipaddr + ModuleParameters.ap_ip_value + "&" +
						ModuleParameters.sta_ssid + ModuleParameters.sta_ssid_value + "&" +
						ModuleParameters.sta_psk + ModuleParameters.sta_psk_value + "&" +
						ModuleParameters.sta_secu_en + ModuleParameters.sta_sec_mode_value + "&" +
						ModuleParameters.sta_dhcp_en + ModuleParameters.sta_dhcp_value + "&" + 
						ModuleParameters.sta_ipaddr + ModuleParameters.sta_ip_value + "&" + 
						ModuleParameters.sta_netmask + ModuleParameters.sta_netmask_value + "&" + 
						ModuleParameters.sta_gateway + ModuleParameters.sta_gateway_value + "&" + 
						ModuleParameters.sta_dnssever1 + ModuleParameters.sta_dns1_value + "&" + 
						ModuleParameters.sta_dnssever2 + ModuleParameters.sta_dns2_value + "&" + 
						ModuleParameters.uart_baudrate + ModuleParameters.uart_baudrate_value + "&" +
						ModuleParameters.uart_datalen + ModuleParameters.uart_datalen_value + "&" +
						ModuleParameters.uart_parity_en + ModuleParameters.uart_parity_en_value + "&" +
						ModuleParameters.uart_stoplen + ModuleParameters.uart_stoplen_value + "&" +
						ModuleParameters.uart_timeout + ModuleParameters.uart_timeout_value + "&" +
						ModuleParameters.uart_recvlenout + ModuleParameters.uart_recvlenout_value + "&" +
						ModuleParameters.uart_rtscts_en + ModuleParameters.uart_rtscts_en_value + "&" +
						socket  + "&" + 
						ModuleParameters.user_name + ModuleParameters.user_name_value + "&" +
						ModuleParameters.user_password + ModuleParameters.user_password_value + "&" +
						ModuleParameters.module_name + ModuleParameters.module_name_value + "&" + 
						ModuleParameters.module_group + ModuleParameters.module_group_value;
				
				// The GB2312 bytes become the frame payload.
				byte[] config_data = config.getBytes("gb2312");
				Send_Cmd((byte)0x05,config_data);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		
		// Runs after sending, whichever module type was used. Codes are mapped back to words, so
		// ModuleParameters holds the readable forms between calls; unrecognised values are left as
		// they are.
		if(ModuleParameters.wlan_mode_value.equals("0")){
			ModuleParameters.wlan_mode_value = "STA";
		}else if(ModuleParameters.wlan_mode_value.equals("1")){
			ModuleParameters.wlan_mode_value = "AP";
		}else if(ModuleParameters.wlan_mode_value.equals("2")){
			ModuleParameters.wlan_mode_value = "AP+STA";
		}
		
		if(ModuleParameters.power_mode_value.equals("0")){
			ModuleParameters.power_mode_value = "full";
		}else if(ModuleParameters.power_mode_value.equals("1")){
			ModuleParameters.power_mode_value = "save";
		}
		
		// The tcp, ltcp, udp and ludp table in reverse, for socket A and then socket B.
		if(ModuleParameters.socketA_type_value.equals("0"))
		{
			ModuleParameters.socketA_type_value  = "tcp";
		}
		else if(ModuleParameters.socketA_type_value.equals("1"))
		{
			ModuleParameters.socketA_type_value  = "ltcp";
		}
		else if(ModuleParameters.socketA_type_value.equals("2"))
		{
			ModuleParameters.socketA_type_value  = "udp";
		}
		else if(ModuleParameters.socketA_type_value.equals("3"))
		{
			ModuleParameters.socketA_type_value  = "ludp";
		}
		
		if(ModuleParameters.socketB_type_value.equals("0"))
		{
			ModuleParameters.socketB_type_value  = "tcp";
		}
		else if(ModuleParameters.socketB_type_value.equals("1"))
		{
			ModuleParameters.socketB_type_value  = "ltcp";
		}
		else if(ModuleParameters.socketB_type_value.equals("2"))
		{
			ModuleParameters.socketB_type_value  = "udp";
		}
		else if(ModuleParameters.socketB_type_value.equals("3"))
		{
			ModuleParameters.socketB_type_value  = "ludp";
		}
	}

	/**
	 * Sends the whole configuration in one string on both paths, otherwise keeping the same order
	 * as SetParameters(int): convert, send, convert back.
	 */
	public void SetParameters(){
		_cmdType = SET_PARAMETERS_CMD;
		if(_moduleType.equals("RAK475") || _moduleType.equals("RAK477") || _moduleType.equals("RAK473") || _moduleType.equals("RAK476")){
			if(apConfig != null){
				
				if(ModuleParameters.wlan_mode_value.equals("STA")){
					ModuleParameters.wlan_mode_value = "0";
				}else if(ModuleParameters.wlan_mode_value.equals("AP")){
					ModuleParameters.wlan_mode_value = "1";
				}else if(ModuleParameters.wlan_mode_value.equals("AP+STA")){
					ModuleParameters.wlan_mode_value = "2";
				}
				
				if(ModuleParameters.power_mode_value.equals("full")){
					ModuleParameters.power_mode_value = "0";
				}else if(ModuleParameters.power_mode_value.equals("save")){
					ModuleParameters.power_mode_value = "1";
				}
				
				if(ModuleParameters.socketA_type_value.equals("tcp")){
					ModuleParameters.socketA_type_value = "0";
				}
				else if(ModuleParameters.socketA_type_value.equals("ltcp")){
					ModuleParameters.socketA_type_value = "1";
				}
				else if(ModuleParameters.socketA_type_value.equals("udp")){
					ModuleParameters.socketA_type_value = "2";
				}
				else if(ModuleParameters.socketA_type_value.equals("ludp")){
					ModuleParameters.socketA_type_value = "3";
				}
				
				if(ModuleParameters.socketB_type_value.equals("tcp")){
					ModuleParameters.socketB_type_value = "0";
				}
				else if(ModuleParameters.socketB_type_value.equals("ltcp")){
					ModuleParameters.socketB_type_value = "1";
				}
				else if(ModuleParameters.socketB_type_value.equals("udp")){
					ModuleParameters.socketB_type_value = "2";
				}
				else if(ModuleParameters.socketB_type_value.equals("ludp")){
					ModuleParameters.socketB_type_value = "3";
				}
				
				// The ApConfig string includes max-clients and reconnect-interval fields for each
				// socket it sends; only socket A is sent when multi-enable is "0".
				String socket = null;
				if(ModuleParameters.socket_multi_en_value.equals("0")){
					socket = ModuleParameters.socket_multi_en + ModuleParameters.socket_multi_en_value + "&" +
							ModuleParameters.socketA_type + ModuleParameters.socketA_type_value + "&" + 
							ModuleParameters.socketA_destip + ModuleParameters.socketA_destip_value + "&" + 
							ModuleParameters.socketA_destport + ModuleParameters.socketA_destport_value + "&" +
							ModuleParameters.socketA_localport + ModuleParameters.socketA_localport_value + "&" +
							ModuleParameters.socketA_tcp_timeout + ModuleParameters.socketA_tcp_timeout_value + "&" +
							ModuleParameters.socketA_max_clts + ModuleParameters.socketA_max_clts_value + "&" +
							ModuleParameters.socketA_tcp_reconval + ModuleParameters.socketA_tcp_reconval_value;
				}else{
					socket = ModuleParameters.socket_multi_en + ModuleParameters.socket_multi_en_value + "&" +
							ModuleParameters.socketA_type + ModuleParameters.socketA_type_value + "&" +
							ModuleParameters.socketA_destip + ModuleParameters.socketA_destip_value + "&" + 
							ModuleParameters.socketA_destport + ModuleParameters.socketA_destport_value + "&" +
							ModuleParameters.socketA_localport + ModuleParameters.socketA_localport_value + "&" +
							ModuleParameters.socketA_tcp_timeout + ModuleParameters.socketA_tcp_timeout_value + "&" +
							ModuleParameters.socketA_max_clts + ModuleParameters.socketA_max_clts_value + "&" +
							ModuleParameters.socketA_tcp_reconval + ModuleParameters.socketA_tcp_reconval_value + "&" +
							ModuleParameters.socketB_type + ModuleParameters.socketB_type_value + "&" + 
							ModuleParameters.socketB_destip + ModuleParameters.socketB_destip_value + "&" + 
							ModuleParameters.socketB_destport + ModuleParameters.socketB_destport_value + "&" +
							ModuleParameters.socketB_localport + ModuleParameters.socketB_localport_value + "&" +
							ModuleParameters.socketB_tcp_timeout + ModuleParameters.socketB_tcp_timeout_value + "&" +
							ModuleParameters.socketB_max_clts + ModuleParameters.socketB_max_clts_value + "&" +
							ModuleParameters.socketB_tcp_reconval + ModuleParameters.socketB_tcp_reconval_value;
				}
				
				// Fields run in this order: mode, power, AP, station, UART, the socket block, then
				// user and module identity, all joined by '&'.
				String config = ModuleParameters.wlan_mode + ModuleParameters.wlan_mode_value + "&" +
						ModuleParameters.power_mode + ModuleParameters.power_mode_value + "&" +
						ModuleParameters.ap_ssid + ModuleParameters.ap_ssid_value + "&" +
						ModuleParameters.ap_psk + ModuleParameters.ap_psk_value + "&" +
						ModuleParameters.ap_bdcast + ModuleParameters.ap_bdcast_value + "&" +
						ModuleParameters.ap_sec_mode + ModuleParameters.ap_sec_mode_value + "&" + 
						ModuleParameters.ap_max_clts + ModuleParameters.ap_max_clts_value + "&" +
						ModuleParameters.ap_channel + ModuleParameters.ap_channel_value + "&" +
						ModuleParameters.ap_ip + ModuleParameters.ap_ip_value + "&" +
						ModuleParameters.sta_ssid + ModuleParameters.sta_ssid_value + "&" +
						ModuleParameters.sta_psk + ModuleParameters.sta_psk_value + "&" +
						ModuleParameters.sta_sec_mode + ModuleParameters.sta_sec_mode_value + "&" +
						ModuleParameters.sta_dhcp + ModuleParameters.sta_dhcp_value + "&" + 
						ModuleParameters.sta_ip + ModuleParameters.sta_ip_value + "&" + 
						ModuleParameters.sta_netmask + ModuleParameters.sta_netmask_value + "&" + 
						ModuleParameters.sta_gateway + ModuleParameters.sta_gateway_value + "&" + 
						ModuleParameters.sta_dns1 + ModuleParameters.sta_dns1_value + "&" + 
						ModuleParameters.sta_dns2 + ModuleParameters.sta_dns2_value + "&" +
						ModuleParameters.uart_baudrate + ModuleParameters.uart_baudrate_value + "&" +
						ModuleParameters.uart_datalen + ModuleParameters.uart_datalen_value + "&" +
						ModuleParameters.uart_parity_en + ModuleParameters.uart_parity_en_value + "&" +
						ModuleParameters.uart_stoplen + ModuleParameters.uart_stoplen_value + "&" +
						ModuleParameters.uart_timeout + ModuleParameters.uart_timeout_value + "&" +
						ModuleParameters.uart_recvlenout + ModuleParameters.uart_recvlenout_value + "&" +
						ModuleParameters.uart_rtscts_en + ModuleParameters.uart_rtscts_en_value + "&" +
						socket  + "&" + 
						ModuleParameters.user_name + ModuleParameters.user_name_value + "&" +
						ModuleParameters.user_password + ModuleParameters.user_password_value + "&" +
						ModuleParameters.module_name + ModuleParameters.module_name_value + "&" + 
						ModuleParameters.module_group + ModuleParameters.module_group_value;
				apConfig.setParameters(config);
			}
		}else if(_moduleType.equals("RAK415") || _moduleType.equals("RAK425")|| _moduleType.equals("RAK413") || _moduleType.equals("RAK423")){

			try {
				
				// In multi-socket mode socket A's reconnect interval is included but socket B's is
				// not, and neither max-clients field is sent.
				String socket = null;
				if(ModuleParameters.socket_multi_en_value.equals("0")){
					socket = ModuleParameters.socket_multi_en + ModuleParameters.socket_multi_en_value + "&" +
							ModuleParameters.socketA_type + ModuleParameters.socketA_type_value + "&" + 
							ModuleParameters.socketA_destip + ModuleParameters.socketA_destip_value + "&" + 
							ModuleParameters.socketA_destport + ModuleParameters.socketA_destport_value + "&" +
							ModuleParameters.socketA_localport + ModuleParameters.socketA_localport_value + "&" +
							ModuleParameters.socketA_tcp_timeout + ModuleParameters.socketA_tcp_timeout_value;
				}else{
					socket = ModuleParameters.socket_multi_en + ModuleParameters.socket_multi_en_value + "&" +
							ModuleParameters.socketA_type + ModuleParameters.socketA_type_value + "&" +
							ModuleParameters.socketA_destip + ModuleParameters.socketA_destip_value + "&" + 
							ModuleParameters.socketA_destport + ModuleParameters.socketA_destport_value + "&" +
							ModuleParameters.socketA_localport + ModuleParameters.socketA_localport_value + "&" +
							ModuleParameters.socketA_tcp_timeout + ModuleParameters.socketA_tcp_timeout_value + "&" +
							ModuleParameters.socketA_tcp_reconval + ModuleParameters.socketA_tcp_reconval_value + "&" +
							ModuleParameters.socketB_type + ModuleParameters.socketB_type_value + "&" + 
							ModuleParameters.socketB_destip + ModuleParameters.socketB_destip_value + "&" + 
							ModuleParameters.socketB_destport + ModuleParameters.socketB_destport_value + "&" +
							ModuleParameters.socketB_localport + ModuleParameters.socketB_localport_value + "&" +
							ModuleParameters.socketB_tcp_timeout + ModuleParameters.socketB_tcp_timeout_value;
				}
				
				String config = ModuleParameters.wifi_mode + ModuleParameters.wlan_mode_value + "&" +
						ModuleParameters.power_mode + ModuleParameters.power_mode_value + "&" +
						ModuleParameters.ap_ssid + ModuleParameters.ap_ssid_value + "&" +
						ModuleParameters.ap_psk + ModuleParameters.ap_psk_value + "&" +
						ModuleParameters.ap_bdcast_en + ModuleParameters.ap_bdcast_value + "&" +
						ModuleParameters.ap_secu_en + ModuleParameters.ap_sec_mode_value + "&" + 
						ModuleParameters.ap_channel + ModuleParameters.ap_channel_value + "&" +
						ModuleParameters.ap_ipaddr + ModuleParameters.ap_ip_value + "&" +
						ModuleParameters.sta_ssid + ModuleParameters.sta_ssid_value + "&" +
						ModuleParameters.sta_psk + ModuleParameters.sta_psk_value + "&" +
						ModuleParameters.sta_secu_en + ModuleParameters.sta_sec_mode_value + "&" +
						ModuleParameters.sta_dhcp_en + ModuleParameters.sta_dhcp_value + "&" + 
						ModuleParameters.sta_ipaddr + ModuleParameters.sta_ip_value + "&" + 
						ModuleParameters.sta_netmask + ModuleParameters.sta_netmask_value + "&" + 
						ModuleParameters.sta_gateway + ModuleParameters.sta_gateway_value + "&" + 
						ModuleParameters.sta_dnssever1 + ModuleParameters.sta_dns1_value + "&" + 
						ModuleParameters.sta_dnssever2 + ModuleParameters.sta_dns2_value + "&" + 
						ModuleParameters.uart_baudrate + ModuleParameters.uart_baudrate_value + "&" +
						ModuleParameters.uart_datalen + ModuleParameters.uart_datalen_value + "&" +
						ModuleParameters.uart_parity_en + ModuleParameters.uart_parity_en_value + "&" +
						ModuleParameters.uart_stoplen + ModuleParameters.uart_stoplen_value + "&" +
						ModuleParameters.uart_timeout + ModuleParameters.uart_timeout_value + "&" +
						ModuleParameters.uart_recvlenout + ModuleParameters.uart_recvlenout_value + "&" +
						ModuleParameters.uart_rtscts_en + ModuleParameters.uart_rtscts_en_value + "&" +
						socket  + "&" + 
						ModuleParameters.user_name + ModuleParameters.user_name_value + "&" +
						ModuleParameters.user_password + ModuleParameters.user_password_value + "&" +
						ModuleParameters.module_name + ModuleParameters.module_name_value + "&" + 
						ModuleParameters.module_group + ModuleParameters.module_group_value;
				
				// Sent as command 0x05; the datagram handler reports its reply as a set-parameters
				// success.
				byte[] config_data = config.getBytes("gb2312");
				Send_Cmd((byte)0x05,config_data);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		
		// Converted back for both paths, as in SetParameters(int).
		if(ModuleParameters.wlan_mode_value.equals("0")){
			ModuleParameters.wlan_mode_value = "STA";
		}else if(ModuleParameters.wlan_mode_value.equals("1")){
			ModuleParameters.wlan_mode_value = "AP";
		}else if(ModuleParameters.wlan_mode_value.equals("2")){
			ModuleParameters.wlan_mode_value = "AP+STA";
		}
		
		if(ModuleParameters.power_mode_value.equals("0")){
			ModuleParameters.power_mode_value = "full";
		}else if(ModuleParameters.power_mode_value.equals("1")){
			ModuleParameters.power_mode_value = "save";
		}
		
		if(ModuleParameters.socketA_type_value.equals("0"))
		{
			ModuleParameters.socketA_type_value  = "tcp";
		}
		else if(ModuleParameters.socketA_type_value.equals("1"))
		{
			ModuleParameters.socketA_type_value  = "ltcp";
		}
		else if(ModuleParameters.socketA_type_value.equals("2"))
		{
			ModuleParameters.socketA_type_value  = "udp";
		}
		else if(ModuleParameters.socketA_type_value.equals("3"))
		{
			ModuleParameters.socketA_type_value  = "ludp";
		}
		
		if(ModuleParameters.socketB_type_value.equals("0"))
		{
			ModuleParameters.socketB_type_value  = "tcp";
		}
		else if(ModuleParameters.socketB_type_value.equals("1"))
		{
			ModuleParameters.socketB_type_value  = "ltcp";
		}
		else if(ModuleParameters.socketB_type_value.equals("2"))
		{
			ModuleParameters.socketB_type_value  = "udp";
		}
		else if(ModuleParameters.socketB_type_value.equals("3"))
		{
			ModuleParameters.socketB_type_value  = "ludp";
		}
	}

	/**
	 * The socket path sends 0x01 with an empty payload, as a single exchange bounded by the
	 * timeout.
	 */
	public void Reset(){
		_cmdType = RESET_CMD;
		if(_moduleType.equals("RAK475") || _moduleType.equals("RAK477") || _moduleType.equals("RAK473") || _moduleType.equals("RAK476")){
			if(apConfig != null){
				apConfig.resetDevice();
			}
		}else if(_moduleType.equals("RAK415") || _moduleType.equals("RAK425")|| _moduleType.equals("RAK413") || _moduleType.equals("RAK423")){
			Send_Cmd((byte)0x01,empty);
		}
	}
	
	/**
	 * The socket path sends 0x02 with an empty payload.
	 */
	public void FACReset(){
		_cmdType = FAC_RESET_CMD;
		if(_moduleType.equals("RAK475") || _moduleType.equals("RAK477") || _moduleType.equals("RAK473") || _moduleType.equals("RAK476")){
			if(apConfig != null){
				apConfig.facResetDevice();
			}
		}else if(_moduleType.equals("RAK415") || _moduleType.equals("RAK425")|| _moduleType.equals("RAK413") || _moduleType.equals("RAK423")){
			Send_Cmd((byte)0x02,empty);
		}
	}
	
	/**
	 * Works for every module type. If no ApConfig exists, as for the socket types, one is created
	 * on demand before the scan is requested.
	 */
	public void getSsidFromDevice(){
		_cmdType = GET_SSID_FROM_DEVICE;
		if(apConfig != null){
			apConfig.getSsidFromDevice();
		}else{
			ApConfigInit();
			apConfig.getSsidFromDevice();
		}
	}
	
	/**
	 * Returns an empty list when no ApConfig exists; otherwise returns whatever ApConfig decodes
	 * from the string.
	 */
	public ArrayList<String> decodeSsidFromDevice(String ssidString){
		ArrayList<String> ssidList = new ArrayList<String>();
		if(apConfig != null){
			ssidList = apConfig.decodeSsidFromDevice(ssidString);
		}
		return ssidList;
	}
	
	/**
	 * Returns an empty list when no ApConfig exists; otherwise returns the list ApConfig holds.
	 */
	public ArrayList<String> getRssiFromDevice(){
		ArrayList<String> rssiList = new ArrayList<String>();
		if(apConfig != null){
			rssiList = apConfig.getRssiList();
		}
		return rssiList;
	}
	
	// Frame: command, 0, length (little endian), 0, 0, payload, XOR checksum
	private void Send_Cmd(byte CMD, byte[] data) {
		
		// Any socket left over from the previous exchange is closed before the new timeout is
		// armed.
		if(socketControl != null){
			socketControl.SocketClose();
		}
		
		// The timer starts before the frame is sent, so a send that never gets a reply still ends
		// in a failure callback after _timeout ms.
		StartTimer();

		// The frame is the payload length plus six header bytes plus one checksum byte. A 300-byte
		// payload gives a 307-byte frame with byte 2 = 0x2C and byte 3 = 0x01; only the low 16
		// bits of the length are stored.
		byte[] sendata = new byte[data.length + 6 + 1];
		sendata[0] = CMD;
		sendata[1] = 0x00;
		sendata[2] = (byte) (data.length & 0x00ff);
		sendata[3] = (byte) ((data.length >> 8) & 0x00ff);
		sendata[4] = 0x00;
		sendata[5] = 0x00;
		for (int i = 0; i < data.length; i++) {
			sendata[i + 6] = data[i];
		}
		// The checksum covers every byte before the last slot. For GetVersion the frame is 06 00
		// 00 00 00 00, so the checksum is 0x06.
		sendata[data.length + 6] = Xor_Sum(sendata, sendata.length);
		// Needs socketControl to be non-null: only the socket module types create it, and Close
		// clears it.
		socketControl.SocketConnectAndSend(sendata, 0, sendata.length);
	}

	/**
	 * Releases the socket for good, so this instance cannot send socket commands afterwards. A
	 * pending timeout still fires and reports failure, and its null check skips the close.
	 */
	public void Close() {
		if (socketControl != null) {
			socketControl.SocketClose();
			socketControl = null;
		}
	}

	/**
	 * XORs the first len-1 bytes, leaving out the last position where the result is stored; the
	 * int accumulator is truncated back to one byte.
	 */
	private byte Xor_Sum(byte[] Xor_SumArray, int Xor_SumLen) {
		int xor_sum = 0;
		for (int i = 0; i < Xor_SumLen - 1; i++) {
			xor_sum ^= Xor_SumArray[i];
		}

		return (byte) xor_sum;
	}

	/**
	 * Recomputes the same XOR over all but the last byte and compares it with the last byte. Both
	 * sides are sign-extended bytes, so the int comparison matches a byte comparison. An index
	 * outside the array, as with a length of 0 or one larger than the array, is caught and counts
	 * as failure.
	 */
	private boolean Xor(byte[] XorArray, int XorLen) {
		boolean xor_successful;
		int xor_sum = 0;

		try {
			for (int i = 0; i < (XorLen - 1); i++) {
				xor_sum ^= XorArray[i];
			}

			if (xor_sum == XorArray[XorLen - 1]) {
				xor_successful = true;
			} else {
				xor_successful = false;
			}
		} catch (Exception e) {
			xor_successful = false;
		}
		return xor_successful;
	}
	
	/**
	 * Replaces any earlier listener; it should be set before issuing commands.
	 */
	public void setOnRecvDataListener(OnRecvDataListener listener){
		_onRecvDataListener = listener;
	}
	
	/**
	 * code is one of the RESULT_* constants; message is a status text or the returned data
	 * (version, configuration or SSID text); cmdType is one of the *_CMD constants.
	 */
	public interface OnRecvDataListener{
		void onRecvData(int code, String message, int cmdType);
	}
}
