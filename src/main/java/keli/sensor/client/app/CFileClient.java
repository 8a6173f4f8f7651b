/*
 * Moves one JPEG file between local storage and a file server on UDP port 8020, either downloading
 * or uploading it. Begin checks the credentials and names and allocates the buffer; for an upload
 * it also loads the file and computes its CRC32. MsTimer is polled repeatedly and keeps one
 * command in flight at a time, and SelectCmd clears m_cmdSndOut when a matching reply arrives. An
 * unanswered command counts as an error after 2000 ms, and 5 errors in a row, or 90 s overall, end
 * the run in failure. A download asks for file info (8720) and then requests chunks (8722). An
 * upload sends chunks (8721) and then verifies size and CRC with 8720.
 */
package keli.sensor.client.app;

import java.util.Locale;

import keli.sensor.client.instrument.utils.Log;

public class CFileClient extends CUdpNormal {
	/**
	 * The buffer is allocated 1024 bytes larger than this limit.
	 */
	public static final int FILE_SIZE_MAX		= 2048 * 1024; 	//图片缓冲区大小最大值
	private static final int FILE_CMD_MAX		= 32 * 1024; 	//命令缓冲区的大小
	private static final int FILE_SERVER_PORT	= 8020; 		//服务器端口
	private static final int FILE_ERR_MAX		= 5; 			//命令连续出错最大次数
	private static final int FILE_OVER_TIME		= 2000; 		//超时时间ms
	
	private byte []m_serverIp = new byte [4]; 					//IP
	private String m_curPath = ""; 								//本地存放路径
	private String m_fileName = ""; 							//保存文件名
	
	private byte []m_userName = new byte [16]; 					//当前运行用户
	private byte []m_userPass = new byte [16]; 					//当前运行用户密码
	
	private long m_startTime = 0; 								//开始运行的时间
	private boolean m_downOrUp = false; 						//上传或下载
	
	private boolean m_cmdSndOut = false; 						//当前运行命令是否已发出
	private long m_cmdSndTime = 0; 								//当前命令发出的时间
	/**
	 * Reset by every accepted reply, so only consecutive timeouts count toward FILE_ERR_MAX.
	 */
	private int m_errTimes = 0; 								//连续发送出错的次数

	/**
	 * On upload this is the loaded length. On download it stays 0 until the info reply supplies
	 * the server's size.
	 */
	private int m_fileDataLen = 0; 								//图片缓冲区的长度
	private byte []m_fileData = null; 							//图片缓冲区
	private int m_fileCrc32 = 0; 								//图片数据校验码
	/**
	 * Next byte offset. It advances only when a reply is accepted, never when a request is sent.
	 */
	private int m_filePos = 0; 									//文件位置
	
	private boolean m_sucess = false; 							//运行是否成功
	private boolean m_fail = false; 							//运行是否失败
	
	@Override
	public void Terminate() {
		super.Terminate();
		
		CTab.ClrBytes(m_serverIp, 4);
		CTab.ClrBytes(m_userName, 16);
		CTab.ClrBytes(m_userPass, 16);
		
		m_curPath = "";
		m_fileName = "";
		
		m_startTime = 0;
		m_downOrUp = false;
		
		m_cmdSndOut = false;
		m_cmdSndTime = 0;
		m_errTimes = 0;
		
		m_sucess = false;
		m_fail = false;
		
		m_fileData = null;
		m_fileDataLen = 0;
		m_fileCrc32 = 0;
		m_filePos = 0;
	}
	/* userName: 用户名，password: 密码，serverIp： IP, jpgPath: 上传文件路径, 
	 * curPath： 保存文件路径, fileName： 文件名称, downOrUp： 下载true, 上传false */
	public boolean Begin(byte []userName, byte []password, byte []serverIp, String jpgPath, 
		String curPath, String fileName, boolean downOrUp) {
		boolean result = false;
		//检验参数
		if(!Started() && userName != null && password != null && serverIp != null && 
		jpgPath != null && curPath != null && fileName != null && !CTab.IpIsIdle(serverIp) && 
		CUserBase.UserOk(userName, 0) && CUserBase.PassOk(password, 0)) {
			System.arraycopy(userName, 0, m_userName, 0, 16); 
			System.arraycopy(password, 0, m_userPass, 0, 16); 
			System.arraycopy(serverIp, 0, m_serverIp, 0, 4);
			m_curPath = curPath.trim();
			m_fileName = fileName.trim();
			m_downOrUp = downOrUp;
			//检验参数
			if(m_curPath.length() == 0 || m_fileName.length() == 0 || 
				m_fileName.length() > 120) {
				Terminate(); return result;
			}
			//申请内存
			m_fileData = new byte [FILE_SIZE_MAX + 1024];
			//上传
			if(!m_downOrUp) {
				//去掉file://前缀
				if(jpgPath.startsWith("file://")){
					int len="file://".length();
					jpgPath=jpgPath.substring(len);
				}
				
				//加载本地jpg文件
				m_fileDataLen = CTab.LoadFromFile(jpgPath, m_fileData, 0, FILE_SIZE_MAX);
				Log.i("m_fileDataLen= "+m_fileDataLen);
				Log.i("jpgPath= "+jpgPath);
				//校验总长度，上传的是0或最大值错误
				if(m_fileDataLen <= 0 || m_fileDataLen >= FILE_SIZE_MAX) {
					Terminate(); return result;
				}
				//计算校验码
				m_fileCrc32 = CTab.CRC32(m_fileData, 0, m_fileDataLen);
				Log.i("m_fileCrc32= "+m_fileCrc32);
			}
			//创建缓冲区
			if(!super.Begin(0, 3, FILE_CMD_MAX, 0, false, null)) Terminate();
			else {
				m_startTime = System.currentTimeMillis();
				result = true;
			}
		}
		return result;
	}
	@Override
	public void MsTimer() { //毫秒运行
		if(Started() && !Sucess() && !Fail()) {
			RecData(); //接收数据
			
			if(m_cmdSndOut) { //当前命令已经发出
				// Example: sent at t=0 with no reply, the command is cleared on the first tick
				// after t=2000 and counted. The fifth such timeout in a row sets failure.
				if(System.currentTimeMillis() - m_cmdSndTime > FILE_OVER_TIME) {
					ClrUdpCmd(m_serverIp, FILE_SERVER_PORT); //清除
					m_cmdSndOut = false;
					m_errTimes++;
					//命令连续出错达到一定次数，判断为出错
					if(m_errTimes >= FILE_ERR_MAX) m_fail = true;
				}
			} else {
				if(m_fail || m_sucess) return;
				// The gap is measured from the previous send, so a reply only permits the next
				// command 10 ms after the last one went out.
				if(System.currentTimeMillis() - m_cmdSndTime < 10) return;
				//UDP出错
				if(m_socket == null) {
					m_fail = true;
					return;
				}
				//下载
				if(m_downOrUp) {
					// GetFileInfo returns false once the size is known, which hands control to
					// DownFile for the chunk requests.
					if(!GetFileInfo()) {
						if(DownFile()) {
							m_cmdSndOut = true;
							m_cmdSndTime = System.currentTimeMillis();
						}
					} else {
						m_cmdSndOut = true;
						m_cmdSndTime = System.currentTimeMillis();
					}
				} else { //上传
					// UpFile returns false once every byte is acknowledged. The info query then
					// lets the server's size and CRC confirm the upload.
					if(!UpFile()) {
						if(GetFileInfo()) {
							m_cmdSndOut = true;
							m_cmdSndTime = System.currentTimeMillis();
						}
					} else {
						m_cmdSndOut = true;
						m_cmdSndTime = System.currentTimeMillis();
					}
				}
			}
			//超时
			if(System.currentTimeMillis() - m_startTime > 90000) m_fail = true;
		}
	}
	@Override
	public void SelectCmd(byte []ip, int port, int cmdCode, int cmdStat, int cmdFlag, byte []data, int dataLen) {
		// Replies are only taken from the server IP while a command is pending. The first 32 bytes
		// must decode to this run's user name and password.
		if(ip != null && !CTab.IpIsIdle(ip) && 	port != 0 && CTab.Equal(ip, 0, m_serverIp, 0, 4) && 
			data != null && dataLen >= 32 && Started() && m_cmdSndOut && 
			m_fileData != null) { //检查缓冲区
			byte []userNameBuf = new byte [16]; //临时缓冲区
			byte []userPassBuf = new byte [16]; //临时缓冲区
			
			CTab.SimpleDecode(data, 0, userNameBuf, 0, 16); //用户名
			CTab.SimpleDecode(data, 16, userPassBuf, 0, 16); //密码
			
			if(CUserBase.UserOk(userNameBuf, 0) && CTab.Equal(userNameBuf, 0, m_userName, 0, 16) && 
				CUserBase.PassOk(userPassBuf, 0) && CTab.Equal(userPassBuf, 0, m_userPass, 0, 16)) {
				//应答主控机的文件信息
				if(cmdCode == 8720) { 
					if(m_downOrUp) { //下载
						// File size is at offset 32 and CRC32 at offset 36, after the encoded
						// credentials.
						int fileSize = CTab.BinToInt(data, 32); //文件大小
						int crc32 = CTab.BinToInt(data, 36);	//校验码
						
						// Local path is curPath + trimmed user name + "_" + fileName + ".jpg". For
						// example, "/d/", "abc" and "p1" give "/d/abc_p1.jpg". String.trim also
						// strips the NUL padding.
						String path = m_curPath + (new String(m_userName)).trim() + 
							String.format(Locale.getDefault(), "_%s.jpg", m_fileName);
						
						// An existing local file with the server's CRC ends the download without
						// transferring anything. Otherwise the server's size and CRC are adopted,
						// and a size of 0 or over the limit fails.
						m_fileDataLen = CTab.LoadFromFile(path, m_fileData, 0, FILE_SIZE_MAX);
						//检查文件长度或校验码
						if(m_fileDataLen > 0 && crc32 == CTab.CRC32(m_fileData, 0, m_fileDataLen)) 
							 m_sucess = true;
						else {
							m_fileDataLen = fileSize;
							m_fileCrc32 = crc32;
							if(m_fileDataLen <= 0 || m_fileDataLen > FILE_SIZE_MAX) m_fail = true;
						}
					} else { //上传
						int fileSize = CTab.BinToInt(data, 32); //文件大小
						int crc32 = CTab.BinToInt(data, 36);	//校验码
						
						if(fileSize != m_fileDataLen || crc32 != CTab.CRC32(m_fileData, 0, m_fileDataLen)) 
							 m_fail = true;
						else m_sucess = true;
					}
					//清除
					m_cmdSndOut = false;
					m_errTimes = 0;
				}
				//下载
				if(cmdCode == 8722) {
					int filePos = CTab.BinToInt(data, 32);	//位置
					int len = CTab.BinToInt(data, 36); //当前长度
					//接收数据
					if(filePos != m_filePos || len != dataLen - 16 - 16 - 8 || len < 0 || 
						filePos < 0 || len > m_fileDataLen - filePos) m_fail = true;
					else {
						System.arraycopy(data, 40, m_fileData, filePos, len);
						m_filePos += len;
					}
					//清除
					m_cmdSndOut = false;
					m_errTimes = 0;
				}
				//上传
				if(cmdCode == 8721) { 
					int filePos = CTab.BinToInt(data, 32); //位置
					int len = CTab.BinToInt(data, 36); //当前长度
					//发送数据情况
					if(filePos != m_filePos || len <= 0 || len > FILE_CMD_MAX) m_fail = true;
					else m_filePos += len;
					//清除
					m_cmdSndOut = false;
					m_errTimes = 0;
				}
			}
		}
	}
	//获得文件信息
	private boolean GetFileInfo() {
		boolean sucess = false;
		if(Started()) {
			// In download mode a known size means the info step is finished.
			if(m_downOrUp && m_fileDataLen > 0) return sucess; //下载
			sucess = false; //命令缓冲区和数据缓冲区
			byte []cmd = new byte [1024];
			byte []data = new byte [1024];
			
			int dataLen = 0; //数据区有效长度
			
			CTab.SimpleEncode(m_userName, 0, data, 0, 16);
			dataLen += 16;
			CTab.SimpleEncode(m_userPass, 0, data, 16, 16);
			dataLen += 16;
			// Request layout: 16 bytes encoded name, 16 bytes encoded password, then the file name
			// zero-padded to 128 bytes, for 160 bytes in all.
			System.arraycopy(m_fileName.getBytes(), 0, data, dataLen, Math.min(m_fileName.getBytes().length, 128));
			dataLen += 128;
			
			int cmdLen = super.CreateCmd(cmd, 8720, 0, 1, data, dataLen);
			if(cmdLen > 0) {
				if(super.WriteCmd(m_serverIp, FILE_SERVER_PORT, cmd, cmdLen))
					sucess = true;
			}
		}
		return sucess;
	}
	//下载文件
	private boolean DownFile() {
		boolean sucess = false;
		if(Started() && m_fileDataLen != 0) {
			sucess = false; //缓冲区
			// Once every byte is received, the CRC is checked and the file saved. This path
			// returns false, so no command is marked pending.
			if(m_filePos >= m_fileDataLen) {
				//校验码比较
				if(m_fileCrc32 == CTab.CRC32(m_fileData, 0, m_fileDataLen)) {
					String path = m_curPath + (new String(m_userName)).trim() + 
						String.format(Locale.getDefault(), "_%s.jpg", m_fileName);
					if(CTab.SaveToFile(path, m_fileData, 0, m_fileDataLen)) m_sucess = true;
					else m_fail = true;
				}
			} else { //命令缓冲区和数据缓冲区
				byte []cmd = new byte [1024];
				byte []data = new byte [1024];
				int dataLen = 0; //数据区有效长度
				
				CTab.SimpleEncode(m_userName, 0, data, 0, 16);
				dataLen += 16;
				CTab.SimpleEncode(m_userPass, 0, data, 16, 16);
				dataLen += 16;
				// Same layout as the info request, with the 4-byte position inserted at offset 32,
				// so the name starts at 36.
				CTab.IntToBin(data, 32, m_filePos);
				dataLen += 4;
				System.arraycopy(m_fileName.getBytes(), 0, data, dataLen, Math.min(m_fileName.getBytes().length, 128));
				dataLen += 128;

				int cmdLen = super.CreateCmd(cmd, 8722, 0, 1, data, dataLen);
				if(cmdLen > 0) {
					if(super.WriteCmd(m_serverIp, FILE_SERVER_PORT, cmd, cmdLen)) 
						sucess = true;
				}
			}
		}
		return sucess;
	}
	//上传文件
	private boolean UpFile() {
		boolean sucess = false;
		if(Started() && m_fileDataLen != 0 && m_filePos < m_fileDataLen) {
			sucess = false; //命令缓冲区和数据缓冲区
			byte []cmd = new byte [FILE_CMD_MAX + 1024];
			byte []data = new byte [FILE_CMD_MAX + 128];
			
			int dataLen = 0;						   //数据区有效长度
			
			CTab.SimpleEncode(m_userName, 0, data, 0, 16);
			dataLen += 16;
			CTab.SimpleEncode(m_userPass, 0, data, 16, 16);
			dataLen += 16;
			CTab.IntToBin(data, 32, m_filePos);
			dataLen += 4;
			System.arraycopy(m_fileName.getBytes(), 0, data, dataLen, Math.min(m_fileName.getBytes().length, 128));
			dataLen += 128;
			
			//每次最多上传8192字节
			int upLen = m_fileDataLen - m_filePos;
			if(upLen > 8192) upLen = 8192;
			System.arraycopy(m_fileData, m_filePos, data, dataLen, upLen);
			dataLen += upLen;
			
			Log.i("m_filePos= "+m_filePos+", upLen= "+upLen);
			
			int cmdLen = super.CreateCmd(cmd, 8721, 0, 1, data, dataLen);
			if(cmdLen > 0) {
				if(super.WriteCmd(m_serverIp, FILE_SERVER_PORT, cmd, cmdLen)) 
					sucess = true;
			}
		}
		return sucess;
	}
	//运行是否成功
	public boolean Sucess() {
		return m_sucess;
	}
	//运行是否失败
	public boolean Fail() {
		return m_fail;
	}
	//当前文件位置
	public int FilePos() {
		// Bytes transferred and acknowledged so far, usable as progress against the file size.
		return m_filePos;
	}
}
