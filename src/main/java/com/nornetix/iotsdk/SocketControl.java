/*
 * Keeps one link to a device in one of three modes chosen by type: UDP, TCP client (TCP) or TCP
 * server accepting a single client (LTCP). A connect call runs on an AsyncTask worker. It closes
 * the old socket of the current mode, opens the new one, starts a receive thread once and reports
 * the result through OnConnectState. Each send call queues its own AsyncTask that writes to the
 * shared socket or stream and reports through OnSendDataState. The receive threads and the
 * optional heartbeat thread read the socket fields on every pass, so they follow reconnects, and
 * SocketClose stops them all and closes the sockets. Listeners should be set before connecting,
 * and sends need a connect first, or they report false.
 */
package com.nornetix.iotsdk;

import android.os.AsyncTask;
import android.util.Log;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;

/**
 * UDP、TCP控制类
 */
public class SocketControl {
	
	/**
	 * 连接状态监听
	 *
	 */
	public interface OnConnectStateListener{
		/**
		 * Called with true once a socket is opened or an LTCP client is accepted, and with false
		 * when opening fails or the TCP receive thread reads end of stream. It runs on the worker
		 * or receive thread.
		 */
		void OnConnectState(boolean state);
	}
	/**
	 * 发送指令状态监听
	 *
	 */
	public interface OnSendDataStateListener{
		/**
		 * Called from the send task's worker thread. It gets true after the bytes reach the socket
		 * and false when there is no socket or the write throws. A TCP send on a closed socket
		 * calls nothing.
		 */
		void OnSendDataState(boolean state);
	}
	/**
	 * TCP接收数据监听
	 *
	 */
	public interface OnRecvTCPDataListener{
		/**
		 * The buffer is reused. Only the first length bytes are new, and the next read overwrites
		 * them once this returns, so copy them if they must be kept.
		 */
		void onRecvTCPData(byte[] data,int length);
	}
	/**
	 * UDP接收数据监听
	 *
	 */
	public interface OnRecvUDPDataListener{
		/**
		 * Same buffer rule as TCP: the 4096-byte array is refilled by the next datagram after this
		 * returns.
		 */
		void onRecvUDPData(byte[] data,int length);
	}
	
	/**
	 * Mode values compared with _type. LUDP has the same value as UDP, so an instance built with
	 * LUDP takes every UDP branch.
	 */
	public static int TCP = 0, LTCP = 1, UDP = 2, LUDP = 2;	
	
	private OnRecvUDPDataListener _onRecvUDPDataListener;
	private OnRecvTCPDataListener _onRecvTCPDataListener;
	private OnConnectStateListener _onConnectStateListener;
	private OnSendDataStateListener _onSendDataStateListener;
	
	/**
	 * Target address for TCP client connects and for every UDP datagram sent.
	 */
	private String _deviceIp;
	private int _devicePort;	
	private Socket _socket;	
	/**
	 * Replaced on each UDP connect; the UDP receive thread reads this field on every pass.
	 */
	private DatagramSocket udp_socket;
	private ServerSocket _serverSocket = null;	
	private SocketKeepAliveRunnable _socketKeepAliveRunnable;
	private SocketReceiveRunnable _socketReceiveRunnable;
	private UDPSocketReceiveRunnable _udpSocketReceiveRunnable;
	/**
	 * Wraps the current TCP socket's output; shared by the send tasks and the heartbeat thread and
	 * replaced on each TCP or LTCP connect.
	 */
	private DataOutputStream dataStream;
	/**
	 * Six bytes written unchanged by the heartbeat thread every 5 s.
	 */
	private byte[] keepAlive = new byte[]{(byte)170,14,0,0,0,(byte)164};//心跳包
	private int _type;
	/**
	 * Bound for UDP and listened on for LTCP; a TCP client connect lets the system pick its local
	 * port.
	 */
	private int _localPort = 25000;	
	private long _timeout = 5000;//最近一次发送的时间
	
	private SocketControl _self = this; 	
	
	/**
	 * TCP服务器
	 * @param localPort
	 * @param type
	 */
	public SocketControl(int localPort,int type){
		// Used for LTCP or UDP, where only a local port is needed; no device address is set, so
		// UDP sends here have no explicit target.
		_type = type;
		_localPort = localPort;
	}
	/**
	 * 客户端
	 * @param destIp
	 * @param destPort
	 * @param type
	 */
	public SocketControl(String destIp, int destPort, int type) {
		_deviceIp = destIp;
		_devicePort = destPort;
		_type = type;		
		_localPort = 25000;
	}
	/**
	 * 客户端
	 * @param destIp
	 * @param destPort
	 * @param localPort
	 * @param type
	 */
	public SocketControl(String destIp, int destPort, int localPort, int type) {
		_deviceIp = destIp;
		_devicePort = destPort;
		_type = type;
		_localPort = localPort;
	}
	/**
	 * Socket连接
	 */
	public void SocketConnect() {
		// Connecting runs on an AsyncTask worker because opening a socket, binding and accept()
		// all block. OnConnectState is therefore called on that worker thread, not on the UI
		// thread. A server waits in accept() on the thread pool, so the app's serial tasks,
		// sends included, are not held up until a client connects.
		AsyncTask<Void, Void, Void> myTask = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... arg0) {
                    // Closes the old socket of this mode first, so a repeated UDP connect can bind
                    // _localPort again and an old TCP client connection is dropped.
                    closePrevious();
                    if (_type == UDP){
                        try {
                            udp_socket = new DatagramSocket(_localPort);
                            // With a 2000 ms timeout, receive() gives up after 2 s without a
                            // datagram, so the UDP receive thread wakes often enough to notice
                            // stop().
                            udp_socket.setSoTimeout(2000);
                            // The receive thread is created only once until SocketClose clears it;
                            // it re-reads udp_socket on each pass, so a reconnect reuses the
                            // running thread.
                            if(null == _udpSocketReceiveRunnable){
                    			_udpSocketReceiveRunnable = new UDPSocketReceiveRunnable();
                    			new Thread(_udpSocketReceiveRunnable).start();
                    		}
                            if(_onConnectStateListener != null){
                            	_onConnectStateListener.OnConnectState(true);
                            }
                            
                        } catch (SocketException e) {
                            e.printStackTrace();
                            if(_onConnectStateListener != null){
                            	_onConnectStateListener.OnConnectState(false);
                            }
                            
                        }                        
                    }else if(_type == TCP){
                    	try {
							// Blocks until the TCP handshake finishes or fails; failure lands in
							// the catch and reports false.
							_socket = new Socket(_deviceIp, _devicePort); 
							// TCP-level keep-alive, separate from the heartbeat bytes sent by
							// SocketKeepAlive.
							_socket.setKeepAlive(true);
							dataStream = new DataOutputStream(_socket.getOutputStream());
							
							if(null == _socketReceiveRunnable){
                    			_socketReceiveRunnable = new SocketReceiveRunnable();
                    			new Thread(_socketReceiveRunnable).start();
                    		}
							if(_onConnectStateListener != null){
								_onConnectStateListener.OnConnectState(true);
                            }
						} catch (IOException e) {
							e.printStackTrace();
							if(_onConnectStateListener != null){
								_onConnectStateListener.OnConnectState(false);
                            }
						}
                    }else if(_type == LTCP){
                    	try {
							// Blocks in accept() until one client connects; only that first client
							// is used, and the server socket stays open until SocketClose.
							_serverSocket  = new ServerSocket(_localPort);
							_socket = _serverSocket.accept();
							dataStream = new DataOutputStream(_socket.getOutputStream()); 
							
							if(null == _socketReceiveRunnable){
                    			_socketReceiveRunnable = new SocketReceiveRunnable();
                    			new Thread(_socketReceiveRunnable).start();
                    		}
							if(_onConnectStateListener != null){
								_onConnectStateListener.OnConnectState(true);
                            }
						} catch (IOException e) {
							e.printStackTrace();
							if(_onConnectStateListener != null){
								_onConnectStateListener.OnConnectState(false);
                            }
						}
                    }
                return null;
            }
 
            @Override
            protected void onPostExecute(Void result) {
            	 
            }
        };        
        if (_type == LTCP) {
        	myTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
        	myTask.execute();
        }
	}
	
	/**
	 * Connects as SocketConnect does, then sends. Only UDP and TCP client are handled; for LTCP
	 * the task does nothing.
	 */
	public void SocketConnectAndSend(final byte[] data,final int offset,final int length) {
		AsyncTask<Void, Void, Void> myTask = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... arg0) {
                    closePrevious();
                    if (_type == UDP){
                        try {
                            udp_socket = new DatagramSocket(_localPort);
                            udp_socket.setSoTimeout(2000);
                            if(null == _udpSocketReceiveRunnable){
                    			_udpSocketReceiveRunnable = new UDPSocketReceiveRunnable();
                    			new Thread(_udpSocketReceiveRunnable).start();
                    		}
                            if(_onConnectStateListener != null){
                            	_onConnectStateListener.OnConnectState(true);
                            }
                            // SocketSend queues a new task on the same serial executor, so the
                            // send runs only after this connect task returns.
                            SocketSend(data, offset, length);
                        } catch (SocketException e) {
                            e.printStackTrace();
                            if(_onConnectStateListener != null){
                            	_onConnectStateListener.OnConnectState(false);
                            }
                            
                        }
                    }else if(_type == TCP){
                    	try {
							_socket = new Socket(_deviceIp, _devicePort); 
							_socket.setKeepAlive(true);
							dataStream = new DataOutputStream(_socket.getOutputStream());     						
							if(null == _socketReceiveRunnable){
                    			_socketReceiveRunnable = new SocketReceiveRunnable();
                    			new Thread(_socketReceiveRunnable).start();
                    		}     						
							if(_onConnectStateListener != null){
								_onConnectStateListener.OnConnectState(true);
                            }
							SocketSend(data, offset, length);
						} catch (IOException e) {
							e.printStackTrace();
							if(_onConnectStateListener != null){
								_onConnectStateListener.OnConnectState(false);
                            }
						}
                    }
                return null;
            }
 
            @Override
            protected void onPostExecute(Void result) {
            	 
            }
        };        
        myTask.execute();
	}
	/**
	 * 发送指令 byte[]
	 * @param data 数据
	 * @param offset 偏移量
	 * @param length 长度
	 */
	public void SocketSend(final byte[] data,final int offset,final int length) {
		AsyncTask<Void, Void, Void> myTask = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... arg0) {
            	// Records when the latest send started.
            	_timeout = System.currentTimeMillis();
            	 if(_type == UDP){
                	 if(null == udp_socket){
                		 if(_onSendDataStateListener!=null){
                             _onSendDataStateListener.OnSendDataState(false);
                         }
                	 }else{
                		 try {                      	 
                             InetAddress serverAddress = InetAddress.getByName(_deviceIp);
                             // Only the range offset to offset+length is sent as one datagram.
                             DatagramPacket sendPackage = new DatagramPacket(data, offset, length, serverAddress,_devicePort);
                             udp_socket.send(sendPackage);
                             if(_onSendDataStateListener!=null){
                                 _onSendDataStateListener.OnSendDataState(true);
                             }
                         } catch (IOException e) {
                        	 if(_onSendDataStateListener!=null){
                                 _onSendDataStateListener.OnSendDataState(false);
                             }
                         }
                	 }
                 }else if(_type == TCP || _type ==LTCP){
                	 if(null == _socket){
                		 if(_onSendDataStateListener!=null){
                             _onSendDataStateListener.OnSendDataState(false);
                         }
                	 }else{
                		 // A closed socket is skipped without any listener callback.
                		 if(!_socket.isClosed()){ 
	                		 try {  
		                		 	// DataOutputStream passes the bytes straight to the socket
		                		 	// stream, so no flush is needed.
		                		 	dataStream.write(data,offset,length);
		                		 	String sss = "";
	                	        	// Logs the whole array, not only the sent range, as signed
	                	        	// values; for example {1, (byte)200} logs "1,-56,".
	                	        	for (int k = 0; k < data.length; k++) {
	                					sss = sss + data[k] + ",";
	                				}
	                				Log.e("send data==>", sss);
		                     
	                	        	if(_onSendDataStateListener!=null){
	                	        		_onSendDataStateListener.OnSendDataState(true);
	                             }
			                    
		                     } catch (IOException e){
		                    	 if(_onSendDataStateListener!=null){
		                    		 _onSendDataStateListener.OnSendDataState(false);
		                         }
		                     }                	 
                		 }
                	 }
                 }                
                return null;
            }
 
            @Override
            protected void onPostExecute(Void result) {
            	 
            }
        };        
        myTask.execute();	
	}
	/**
	 * 发送指令 byte[]
	 * @param data 数据
	 * @param offset 偏移量
	 * @param length 长度
	 * @param delay 延时
	 */
	public void SocketSend(final byte[] data,final int offset,final int length,final int delay) {
		AsyncTask<Void, Void, Void> myTask = new AsyncTask<Void, Void, Void>() {
			@Override
            protected Void doInBackground(Void... arg0) {
            	_timeout = System.currentTimeMillis();
            	 if(_type == UDP){
                	 if(null == udp_socket){
                		 if(_onSendDataStateListener!=null){
                             _onSendDataStateListener.OnSendDataState(false);
                         }
                	 }else{
                		 try {                      	 
                             InetAddress serverAddress = InetAddress.getByName(_deviceIp);
                             DatagramPacket sendPackage = new DatagramPacket(data, offset, length, serverAddress,_devicePort);
                             udp_socket.send(sendPackage); 
                             try {
									// The sleep happens before the success callback, so true
									// arrives about delay ms after the datagram went out.
									Thread.sleep(delay);
                             } catch (InterruptedException e) {
									e.printStackTrace();
							}
                             
                             if(_onSendDataStateListener!=null){
                                 _onSendDataStateListener.OnSendDataState(true);
                             }
                         } catch (IOException e) {
                        	 if(_onSendDataStateListener!=null){
                                 _onSendDataStateListener.OnSendDataState(false);
                             }
                         }
                	 }
                 }else if(_type == TCP || _type ==LTCP){
                	 if(null == _socket){
                		 if(_onSendDataStateListener!=null){
                             _onSendDataStateListener.OnSendDataState(false);
                         }
                	 }else{
                		 if(!_socket.isClosed()){ 
	                		 try {  
		                		 	dataStream.write(data,offset,length);
		                		 	String sss = "";
	                	        	for (int k = 0; k < data.length; k++) {
	                					sss = sss + data[k] + ",";
	                				}
	                				Log.e("send data==>", sss);
                				
	                				try {
										Thread.sleep(delay);
	                				} catch (InterruptedException e) {
										e.printStackTrace();
									}
	                					             	        	
	                	        	if(_onSendDataStateListener!=null){
	                	        		_onSendDataStateListener.OnSendDataState(true);
	                             }
			                    
		                     } catch (IOException e){
		                    	 if(_onSendDataStateListener!=null){
		                    		 _onSendDataStateListener.OnSendDataState(false);
		                         }
		                     }                	 
                		 }
                	 }
                 }                
                return null;
            }
 
            @Override
            protected void onPostExecute(Void result) {
            	 
            }
        };        
        myTask.execute();	
	}
	/** 
	 * 发送指令 String
	 * @param str 命令串（TCP，UDP）
	 */
	public void SocketSend(final String str) {
		AsyncTask<Void, Void, Void> myTask = new AsyncTask<Void, Void, Void>() {
			@Override
	        protected Void doInBackground(Void... arg0) {
				_timeout = System.currentTimeMillis();
				// Encoded with the platform default charset, which is UTF-8 on Android.
				byte[] data = str.getBytes();   
				
				 if(_type == UDP){   
                	 if(null == udp_socket){
                		 if(_onSendDataStateListener!=null){
                             _onSendDataStateListener.OnSendDataState(false);
                         }
                	 }else{
                		 try {                      	 
                             InetAddress serverAddress = InetAddress.getByName(_deviceIp);
                             // Sends the whole encoded string as one datagram.
                             DatagramPacket sendPackage = new DatagramPacket(data, data.length, serverAddress,_devicePort);
                             udp_socket.send(sendPackage);
                             if(_onSendDataStateListener!=null){
                                 _onSendDataStateListener.OnSendDataState(true);
                             }
                         } catch (IOException e) {
                        	 if(_onSendDataStateListener!=null){
                                 _onSendDataStateListener.OnSendDataState(false);
                             }
                         }
                	 }
                 }else if(_type == TCP || _type ==LTCP){
                	 if(null == _socket){
                		 if(_onSendDataStateListener!=null){
                             _onSendDataStateListener.OnSendDataState(false);
                         }
                	 }else{                		    
                		 if(!_socket.isClosed()){
	                		 try {              		 	
		                		 	dataStream.write(data);		                		 
	                	        	if(_onSendDataStateListener!=null){
	                	        		_onSendDataStateListener.OnSendDataState(true);
	                             }			          			             	         
		                    
		                     } catch (IOException e) {		                    	
		                    	 if(_onSendDataStateListener!=null){
		                    		 _onSendDataStateListener.OnSendDataState(false);
		                         }
		                     }             	 
                		 }
                	 }
                 }
                 
				return null;
			}
 
            @Override
            protected void onPostExecute(Void result) {            	            
            }
        };        
        myTask.execute();	
	}
	/**
	 * 执行心跳包
	 */
	public void SocketKeepAlive(){
		if(null == _socketKeepAliveRunnable){
			_socketKeepAliveRunnable = new SocketKeepAliveRunnable();
			new Thread(_socketKeepAliveRunnable).start();
		}
	}
	/**
	 * 关闭Socket连接
	 */
	public void SocketClose(){
		if(null != _socketKeepAliveRunnable){
			_socketKeepAliveRunnable.stop();
			_socketKeepAliveRunnable = null;
		}
		if(null != _socketReceiveRunnable){
			_socketReceiveRunnable.stop();
			_socketReceiveRunnable = null;
		}
		if(null != _udpSocketReceiveRunnable){
			_udpSocketReceiveRunnable.stop();
			_udpSocketReceiveRunnable = null;
		}
		if(null != _socket) {
			try {
				_socket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			_socket = null;
		}
		if(null != udp_socket) {
			udp_socket.close();
			udp_socket = null;
		}
		if(null != _serverSocket) {
			try {
				_serverSocket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			_serverSocket = null;
		}
	}
	/**
	 * Closes only the socket of the current mode and leaves the field set; the receive thread sees
	 * it closed and idles until a new one replaces it. LTCP matches neither branch, so its sockets
	 * are closed only by SocketClose.
	 */
	private void closePrevious() {
		if(_type == UDP && null != udp_socket) {
			udp_socket.close();
		}else if(_type == TCP && null != _socket) {
			try {
				_socket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * 连接状态监听
	 * @param onConnectStateListener
	 */
	public void setOnConnectStateListener(OnConnectStateListener onConnectStateListener)
	{
		_onConnectStateListener = onConnectStateListener;
	}
	/**
	 * 发送指令状态监听
	 * @param onSendDataStateListener
	 */
	public void setOnSendDataStateListener(OnSendDataStateListener onSendDataStateListener)
	{
		_onSendDataStateListener = onSendDataStateListener;
	}

	/**
	 * TCP接收数据监听
	 * @param onRecvTCPDataListener
	 */
	public void setOnRecvTCPDataListener(OnRecvTCPDataListener onRecvTCPDataListener)
	{
		_onRecvTCPDataListener = onRecvTCPDataListener;
	}
	
	/**
	 * UDP接收数据监听
	 * @param onRecvUDPDataListener
	 */
	public void setOnRecvUDPDataListener(OnRecvUDPDataListener onRecvUDPDataListener) {
		_onRecvUDPDataListener = onRecvUDPDataListener;
	}
	/**
	 * socket 接收线程
	 *
	 */
	class SocketReceiveRunnable implements Runnable {
		/**
		 * Set by stop(); checked once per loop pass, so a thread blocked in read() ends only after
		 * that read returns.
		 */
		private boolean _stop;		
		public SocketReceiveRunnable() {
			_stop = false;			
		}
		public void stop(){			
			_stop = true;
		}
		public void run() {
			int size = 0;			
			// One read returns at most 4096 bytes, so a longer message reaches the listener over
			// several callbacks.
			byte[] buffer = new byte[4096];
			try{							
				while(!_stop){
					size = 0;
					// While no usable socket exists, size stays 0 and the loop idles with 1 ms
					// sleeps. At end of stream or on a read error the socket is closed, the
					// disconnect is reported and the loop waits for the next socket.
					Socket s = _socket;
					// The socket is read once into a local, so every check and the read use the
					// same socket even if a reconnect replaces _socket meanwhile.
					if( s != null && !s.isClosed() && s.isConnected() && !s.isInputShutdown()) {
						try {
							// Blocks until data arrives; -1 means the peer closed the stream.
							size = s.getInputStream().read(buffer);
						} catch (IOException e) {
							size = -1;
						}
						if(size < 0) {
							try {
								s.close();
							} catch (IOException e) {
							}
							if(!_stop && _onConnectStateListener != null){
								_onConnectStateListener.OnConnectState(false);
							}
						}
					}
					if(size > 0 && _onRecvTCPDataListener != null){	
						_onRecvTCPDataListener.onRecvTCPData(buffer,size);						
					}
					// The 1 ms sleep is also where an interrupt ends the thread.
					Thread.sleep(1); 
				}
			}catch (InterruptedException e) {
			}
		}
	}
	/**
	 * socket 心跳包线程
	 *
	 */
	class SocketKeepAliveRunnable implements Runnable{
		private boolean _stop ;
		
		public SocketKeepAliveRunnable(){
			_stop = false;
		}
		
		public void stop(){			
			_stop = true;
		}
		@Override
		public void run() {
			try{
				while(!_stop){
					// Only the TCP socket is checked; dataStream belongs to the same connect, so
					// both are replaced together.
					if(null != _socket && !_socket.isClosed()){ 
						try {	
							// A failed write closes the socket; the receive thread then reports
							// the disconnect. The loop skips writes until a new socket is open.
							dataStream.write(keepAlive);							
						} catch (IOException e) {
							// If either close throws, the outer catch ends the heartbeat thread
							// for good.
							_socket.close();
							dataStream.close();
						}  
					}
					// The first heartbeat goes out as soon as the thread starts with a socket
					// open, then one every 5000 ms.
					Thread.sleep(5000);
				}
			}catch (IOException | InterruptedException e) {
			}
		}	
	}
	/**
	 * UDP 接收线程
	 *
	 */
	class UDPSocketReceiveRunnable implements Runnable {
		private boolean _stop;		
		public UDPSocketReceiveRunnable() {
			_stop = false;
		}	
		public void stop(){			
			_stop = true;
		}
		public void run() {
			int size = 0;	
			byte[] recvBuffer = new byte[4096];
			// 接收超时等异常只记录日志，之后继续接收，直到 stop()
			while(true){
				try{		
					while(!_stop){
						size = 0;
						// With no UDP socket yet, size stays 0 and the loop idles in 1 ms steps.
						if(null != udp_socket){
							DatagramPacket recvdp = new DatagramPacket(recvBuffer, recvBuffer.length);  
							// Blocks for at most 2 s because of the timeout set at connect; a
							// timeout throws and is caught below.
							udp_socket.receive(recvdp);  
							// The datagram's length, not the buffer size; a datagram longer than
							// 4096 bytes is cut to 4096.
							size = recvdp.getLength();
						}
						if(size > 0){
							if(_onRecvUDPDataListener != null){
								_onRecvUDPDataListener.onRecvUDPData(recvBuffer,size);
							}						
						}
						Thread.sleep(1); 
					}
					// Reached only after stop(); this is the one normal exit from the outer loop.
					return;
				}catch (IOException | InterruptedException e) {
					// Timeouts and other errors are logged, then the outer loop re-enters the
					// receive loop.
					Log.e("ERROR==>", "");
				}
			}
		}	
	}
}
