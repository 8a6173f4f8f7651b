/*
 * Fetches one device picture unless a copy already exists under the path. It first finds the
 * device's picture server address through a UDP query and a local cache, then runs a `CPicConnect`
 * on port 8026. It mirrors that connection's outcome. `MsTimer` drives both stages, and the whole
 * job is bounded to 10 s from `Begin`.
 */
package keli.sensor.client.app;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Locale;

public class CPicDown extends CMsTimer {
	private CPicConnect m_picConnect=null;
	private byte[] m_sn=new byte[8];
	private int m_id=0;
	private int m_index=0;
	private byte[] m_tail=new byte[16];
	private boolean m_failFlag=false;
	private boolean m_sucessFlag=false;
	/**
	 * All zero means the server is not resolved yet; `MsTimer` tests it as one int.
	 */
	private byte[] m_serverIp=new byte[4];
	private String m_path="";
	private long m_startTime=0;
	
	public final static int PIC_SERVER_PORT=8026;
	
	@Override
	public void Terminate()
	{
		super.Terminate();
		if(m_picConnect!=null)
		{
			m_picConnect.Terminate();
			m_picConnect=null;
		}
		CTab.ClrBytes(m_sn,8);
		m_id=0;
		m_index=0;
		CTab.ClrBytes(m_tail,16);
		m_failFlag=false;
		m_sucessFlag=false;
		CTab.ClrBytes(m_serverIp,4);
		m_path="";
	}
	
	/**
	 * Uses the same sn and tail rules as `CPicConnect`. If the target file loads with more than 0
	 * bytes (at most 512 KiB read), success is set before the timer starts, so `MsTimer` does no
	 * network work.
	 */
	public boolean Begin
	(
		byte[] sn,
		int id,
		int index,
		byte[] tail,
		String path
	)
	{
		if(Started()) return false;
		if(sn==null) return false;
		if(path==null) return false;
		System.arraycopy(sn,0,m_sn,0,8);
		m_id=id;
		m_index=index;
		if(tail==null)
		{
			System.arraycopy("jpg".getBytes(),0,m_tail,0,"jpg".getBytes().length);
		}else{
			System.arraycopy(tail,0,m_tail,0,16);
		}
		if(m_tail[0]==0)
		{
			System.arraycopy("jpg".getBytes(),0,m_tail,0,"jpg".getBytes().length);
		}
		m_path=path;
		String strTail=new String(m_tail).trim();
		String fileTail=String.format
		(
			Locale.getDefault(),
			"%02X%02X%02X%02X%02X%02X%02X%02X_%d_%d.%s",
			CTab.ByteToUint8(m_sn[0]),
			CTab.ByteToUint8(m_sn[1]),
			CTab.ByteToUint8(m_sn[2]),
			CTab.ByteToUint8(m_sn[3]),
			CTab.ByteToUint8(m_sn[4]),
			CTab.ByteToUint8(m_sn[5]),
			CTab.ByteToUint8(m_sn[6]),
			CTab.ByteToUint8(m_sn[7]),
			CTab.IntToUint32(m_id),
			m_index,
			strTail
		);
		byte[] picData=new byte[512*1024+1024];
		String fileName=m_path+fileTail;
		int picDataLen=CTab.LoadFromFile(fileName,picData,0,512*1024);
		if(picDataLen>0)
		{
			m_sucessFlag=true;
		}
		m_startTime=System.currentTimeMillis();
		if(!super.Begin(1))
		{
			Terminate();
			return false;
		}
		return true;
	}
	
	@Override
	public void MsTimer()
	{
		if(!Started()) return;
		if(System.currentTimeMillis()-m_startTime>10000) m_failFlag=true;
		if(Fail()) return;
		if(Sucess()) return;
		// Lookup may block about 2 s per call; on failure the address stays zero and the lookup is
		// retried next tick.
		if(CTab.BinToInt(m_serverIp,0)==0)
		{
			byte[] serverIp=new byte[4];
			if
			(
				SelectSnServerIp
				(
					m_sn,
					serverIp
				)
			)
			{
				System.arraycopy(serverIp,0,m_serverIp,0,4);
				m_picConnect=new CPicConnect();
				if
				(
					!m_picConnect.Begin
					(
						m_serverIp,
						PIC_SERVER_PORT,
						m_sn,
						m_id,
						m_index,
						m_tail,
						m_path
					)
				)
				{
					m_failFlag=true;
				}
			}else{
				m_failFlag=false;
			}
		}else{
			// Copies the child's fail or success flag, then drops the child once either is set.
			if(m_picConnect!=null&&m_picConnect.Started())
			{
				if(m_picConnect.Fail()) m_failFlag=true;
				if(m_picConnect.Sucess()) m_sucessFlag=true;
				if(m_picConnect.Fail()||m_picConnect.Sucess())
				{
					m_picConnect.Terminate();
					m_picConnect=null;
				}
			}
		}
	}
	
	/**
	 * Sends a 36-byte request: a 16-byte header, a CRC16 of the header at 16, a 16-byte field (8
	 * sn bytes then zeros) at 18, and a CRC16 of all prior bytes at 34. It sends from local port
	 * 33493 to port 8090, then polls 2 s in 10 ms waits for a 36-byte reply. Bytes 26..29 of that
	 * reply are the server address.
	 */
	private boolean SelectSnServerIp
	(
		byte[] sn,
		byte[] serverIp
	)
	{
		if(!Started()) return false;
		if(sn==null) return false;
		if(serverIp==null) return false;
		boolean flag=false;
		byte[] snData=new byte[128];
		System.arraycopy(sn,0,snData,0,8);
		int snLen=16;
		// payload bytes are offset by 170 on the wire
		for(int ii=0;ii<snLen;++ii)
		{
			snData[ii]+=170;
			snData[ii]=(byte)(CTab.ByteToUint8(snData[ii]));
		}
		byte[] udpData=new byte[128];
		CTab.IntToBin(udpData,0,0x89abcdef);
		CTab.IntToBin(udpData,4,snLen);
		CTab.ShortToBin(udpData,8,(short)0xffff);
		CTab.ShortToBin(udpData,10,(short)0x0000);
		CTab.IntToBin(udpData,12,0xaaaaaaaa);
		short crc16=CTab.CRC16(udpData,0,16);
		CTab.ShortToBin(udpData,16,crc16);
		System.arraycopy
		(
			snData,
			0,
			udpData,
			18,
			snLen
		);
		crc16=CTab.CRC16(udpData,0,16+2+snLen);
		CTab.ShortToBin(udpData,18+snLen,crc16);
		// 4+4+2+2+4+2+16+2 = 36 bytes.
		int udpDataLen=4+4+2+2+4+2+snLen+2;
		InetAddress dnsServer=null;
		try
		{
			dnsServer=InetAddress.getByName("dns.picserver.example");
		}catch(java.net.UnknownHostException e){
			dnsServer=null;
		}
		// An address whose first byte is 0 counts as unresolved, so nothing is sent.
		if(dnsServer!=null&&dnsServer.getAddress()[0]==0) dnsServer=null;
		DatagramSocket client=null;
		try
		{
			if(dnsServer!=null) client=new DatagramSocket(33493);
		}catch(java.net.SocketException e){
			client=null;
		}
		DatagramPacket packet=new DatagramPacket
		(
			udpData,
			udpDataLen,
			dnsServer,
			8090
		);
		try
		{
			if(client!=null)
			{
				client.setSoTimeout(10);
				client.send(packet);
			}
		}catch(java.net.SocketTimeoutException e){
			
		}catch(java.io.IOException e){
			client.close();
			client=null;
		}
		if(client!=null)
		{
			byte[] rec=new byte[32*1024+1024];
			int recLen=0;
			packet=new DatagramPacket
			(
				rec,
				32*1024
			);
			boolean received=false;
			long startTime=System.currentTimeMillis();
			while(true)
			{
				if(client==null) break;
				if(System.currentTimeMillis()-startTime>=2000) break;
				try
				{
					client.setSoTimeout(10);
					client.receive(packet);
					recLen=packet.getLength();
				}catch(java.net.SocketTimeoutException e){
					
				}catch(java.io.IOException e){
					client.close();
					client=null;
				}
				// Replies of any other length are ignored and waiting continues.
				if(recLen==16+2+snLen+2)
				{
					received=true;
					break;
				}
			}
			if(received)
			{
				System.arraycopy
				(
					packet.getData(),
					0,
					rec,
					0,
					recLen
				);
				short crc16_1=CTab.CRC16(rec,0,16);
				short crc16_2=CTab.CRC16(rec,0,16+2+snLen);
				// Both CRCs must match before the offset is undone and the echoed sn is compared.
				if(crc16_1==CTab.BinToShort(rec,16)&&crc16_2==CTab.BinToShort(rec,16+2+snLen))
				{
					for(int ii=0;ii<snLen;++ii)
					{
						rec[18+ii]=(byte)(CTab.ByteToUint8(rec[18+ii])-170);
					}
					if(CTab.Equal(sn,0,rec,18,8))
					{
						System.arraycopy
						(
							rec,
							26,
							serverIp,
							0,
							4
						);
						flag=true;
					}
				}
			}
		}
		if(client!=null)
		{
			client.close();
		}
		// Cache of 1024 records, 20 bytes each: sn in bytes 0..7, address in 8..11. A record whose
		// first 8 bytes are zero is free. A read that is not exactly 20480 verified bytes leaves
		// the table empty.
		byte[] snServerIpCache=new byte[1024*20+1024];
		int retSnServerIpCache=CTab.LoadFromFileByCrc32
		(
			m_path+"sn_ip.bin",
			snServerIpCache,
			0,
			1024*20+4
		);
		if(retSnServerIpCache!=1024*20)
		{
			CTab.ClrBytes(snServerIpCache,1024*20);
		}
		// A fresh answer updates the matching record only if its address changed, else fills the
		// first free slot. The file is rewritten only on a change, and the entry is dropped when
		// no slot is free.
		if(flag)
		{
			boolean findSn=false;
			int findIndex=-1;
			for(int ii=0;ii<1024;++ii)
			{
				if(findIndex==-1)
				{
					if
					(
						CTab.BinToInt(snServerIpCache,ii*20)==0&&
						CTab.BinToInt(snServerIpCache,ii*20+4)==0
					)
					{
						findIndex=ii;
					}
				}
				if(!CTab.Equal(snServerIpCache,ii*20,sn,0,8)) continue;
				findSn=true;
				if(!CTab.Equal(snServerIpCache,ii*20+8,serverIp,0,4))
				{
					System.arraycopy(serverIp,0,snServerIpCache,ii*20+8,4);
					CTab.SaveToFileByCrc32
					(
						m_path+"sn_ip.bin",
						snServerIpCache,
						0,
						1024*20
					);
				}
				break;
			}
			if(!findSn&&findIndex!=-1)
			{
				System.arraycopy(sn,0,snServerIpCache,findIndex*20,8);
				System.arraycopy(serverIp,0,snServerIpCache,findIndex*20+8,4);
				CTab.SaveToFileByCrc32
				(
					m_path+"sn_ip.bin",
					snServerIpCache,
					0,
					1024*20
				);
			}
		}else{
			// Without an answer the cached address is used; with duplicate records the last match
			// wins.
			for(int ii=0;ii<1024;++ii)
			{
				if
				(
					CTab.BinToInt(snServerIpCache,ii*20)==0&&
					CTab.BinToInt(snServerIpCache,ii*20+4)==0
				)
				{
					continue;
				}
				if(CTab.Equal(snServerIpCache,ii*20,sn,0,8))
				{
					System.arraycopy(snServerIpCache,ii*20+8,serverIp,0,4);
					flag=true;
				}
			}
		}
		return flag;
	}
	
	public boolean Fail()
	{
		return m_failFlag;
	}
	
	public boolean Sucess()
	{
		return m_sucessFlag;
	}
	
	public String DebugInfo()
	{
		String info="";
		info+=String.format
		(
			Locale.getDefault(),
			"%d %d",
			m_failFlag?1:0,
			m_sucessFlag?1:0
		);
		return info;
	}
}
