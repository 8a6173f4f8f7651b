/*
 * Receives and sends length-prefixed, CRC-checked command frames over one UDP socket, keeping a
 * reassembly slot per remote IP and port so that a frame split across datagrams can be rebuilt.
 * Begin sets the port, slot count and sizes that every other method relies on, and Terminate
 * releases them. RecData is called repeatedly by its owner: it expires stale slots, opens the
 * socket on demand, reads at most one datagram, logs it to the inherited view buffer and to the
 * optional history store, appends it to the sender's slot, and lets SelectData hand each complete
 * frame to the abstract SelectCmd. CreateCmd builds frames in the same layout, and WriteCmd sends
 * them in 512-byte chunks. One lock guards the socket and another guards the slot table.
 */
package keli.sensor.client.app;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

/*******************************************************************************
 * <p>Title: CUdpNormal</p>
 * <p>Description: 普通的UDP处理</p>
*******************************************************************************/
public abstract class CUdpNormal extends CViewBuf
{
  /**
   * Offset of the 4-byte length field, which comes right after the head marker; SelectData also
   * drops this many bytes to skip a bad head.
   */
  public static final int UDP_PROTOCAL_HEAD_SIZE = 4;
  /**
   * Marker word at offset 0 of every frame; SelectData scans for it to find the next frame in a
   * slot.
   */
  private static final int UDP_PROTOCAL_HEAD = 0x89ABCDEF;
  /**
   * Fixed frame overhead: 18 bytes before the payload (head, length, code, status, flag, header
   * CRC) plus the 2-byte trailing CRC, so an empty-payload frame is 20 bytes.
   */
  public static final int UDP_PROTOCAL_IDLE_CMD_SIZE = 20;
  /**
   * A slot that receives nothing for 120000 ms is released by the housekeeping pass in RecData.
   */
  private static final int UDP_CLEAR_TIME = 120000;
  /**
   * Largest udpCmdMax that Begin accepts.
   */
  private static final int UDP_CMD_MAX = 135168;
  public DatagramSocket m_socket = null;
  private Object m_socketLock = new Object();
  private int m_localPort = 0;
  /**
   * Number of reassembly slots, that is, the number of peers that can be tracked at once.
   */
  private int m_udpMax = 0;
  /**
   * Capacity of each slot's reassembled byte stream; it also bounds the payload in CreateCmd and
   * in SelectData.
   */
  private int m_udpCmdMax = 0;
  /**
   * Reassembly state for one remote endpoint; a slot whose ip is idle is free for a new sender.
   */
  private class UDP_CMD
  {
    public byte[] ip = new byte[4];
    public int port = 0;
    public byte[] data = null;
    public int dataLen = 0;
    public long lastRecTime = 0;
    /**
     * Marks the slot free but keeps its data array, so the slot can be reused without
     * reallocating.
     */
    public void Clear()
    {
      System.arraycopy(CTab.IDLE_IP, 0, ip, 0, 4);
      port = 0;
      dataLen = 0;
      lastRecTime = 0;
    }
  }
  /**
   * Slot table, created by Begin with m_udpMax entries; it is read and changed only under
   * m_udpCmdLock.
   */
  private UDP_CMD[] m_udpCmd = null;
  private Object m_udpCmdLock = new Object();
  private boolean m_encode = false;
  private CHisData m_hisData = null;
  /**
   * Time of the last slot housekeeping pass, used to run that pass at most about once a second.
   */
  private long m_timer_1S = 0;
  private String m_dirPath = null;
  /**
   * Traffic statistics, updated by RecData and by WriteCmd and reset to zero by Terminate.
   */
  public int m_recBytes = 0;
  public int m_sndBytes = 0;
  public int m_recPackageNum = 0;
  public int m_sndPackageNum = 0;

  /*****************************************************************************
  **  Method: 终止
  **  Description: 终止
  *****************************************************************************/
  @Override public void Terminate()
  {
    // The base class is stopped first, and the socket and slot table are released after it.
    super.Terminate();
    synchronized (m_socketLock)
    {
      if (m_socket != null)
      {
        m_socket.close();
      }
      m_socket = null;
      m_localPort = 0;
    }
    synchronized (m_udpCmdLock)
    {
      if (m_udpCmd != null)
      {
        for (int i=0; i<m_udpMax; i++)
        {
          if (m_udpCmd[i] != null)
          {
            if (m_udpCmd[i].data != null)
            {
              m_udpCmd[i].data = null;
            }
            m_udpCmd[i] = null;
          }
        }
        m_udpCmd = null;
      }
      m_udpMax = 0;
      m_udpCmdMax = 0;
      m_encode = false;
      m_hisData = null;
      m_timer_1S = 0;
      m_dirPath = null;
      m_recBytes = 0;
      m_sndBytes = 0;
      m_recPackageNum = 0;
      m_sndPackageNum = 0;
    }
  }

  /*****************************************************************************
  **  Method: 执行
  **  Description: 执行
  *****************************************************************************/
  public boolean Begin(int localPort, int udpMax, int udpCmdMax, int viewBufMax, boolean encode, String dirPath)
  {
    boolean result = false;
    // Begin runs only when the object is not yet started, with at least one slot and a slot size
    // from 1 to UDP_CMD_MAX; localPort is not checked here.
    if (Started() == false && udpMax > 0 && udpCmdMax > 0 && udpCmdMax <= UDP_CMD_MAX && viewBufMax >= 0)
    {
      m_localPort = localPort;
      m_udpMax = udpMax;
      m_udpCmdMax = udpCmdMax;
      m_encode = encode;
      if (dirPath != null) 
      {
        m_dirPath = dirPath;
        m_hisData = new CHisData();
        // If the history store fails to start, Terminate undoes the fields already set and Begin
        // returns false.
        if (m_hisData.Begin(m_dirPath, 3000, 32, udpCmdMax) == false)
        {
          Terminate();
          return result;
        }
      }
      synchronized (m_udpCmdLock)
      {
        m_udpCmd = new UDP_CMD[m_udpMax];
        for (int i=0; i<m_udpMax; i++)
        {
          m_udpCmd[i] = new UDP_CMD();
          // Each slot gets 128 bytes beyond m_udpCmdMax.
          m_udpCmd[i].data = new byte[m_udpCmdMax+128];
        }
      }
      // The view buffer and timer base start last; Started() then becomes the gate for ToViewBuf,
      // SelectData and WriteCmd.
      if (super.Begin(viewBufMax, 1) == false)
      {
        Terminate();
      }
      else
      {
        result = true;
      }
    }
    return result;
  }

  /*****************************************************************************
  **  Method: CreateCmd/CreateCmd_1
  **  Description: 创建命令
  *****************************************************************************/
  public int CreateCmd(byte[] cmd, int cmdCode, int cmdStat, int cmdFlag, byte[] data, int dataLen)
  {
    // Zero is returned for invalid arguments or when the frame would exceed m_udpCmdMax; before
    // Begin that maximum is 0, so every call returns 0; cmd must hold at least dataLen + 20 bytes.
    int cmdLen = 0;
    if (cmd == null || cmdCode == 0 || cmdFlag == 0
        || (dataLen > 0 && data == null) || (dataLen + UDP_PROTOCAL_IDLE_CMD_SIZE > m_udpCmdMax))
    {
      return cmdLen;
    }
    CTab.IntToBin(cmd, 0, UDP_PROTOCAL_HEAD);
    CTab.IntToBin(cmd, 4, dataLen);
    // Code and status are truncated to 16 bits; SelectData reads them back with ShortToUint16.
    CTab.ShortToBin(cmd, 8, (short)cmdCode);
    CTab.ShortToBin(cmd, 10, (short)cmdStat);
    CTab.IntToBin(cmd, 12, cmdFlag);
    // The header CRC covers the first 16 bytes, so a receiver can check the length field before
    // the whole payload has arrived.
    short crc16 = CTab.CRC16(cmd, 0, UDP_PROTOCAL_IDLE_CMD_SIZE-4);
    CTab.ShortToBin(cmd, 16, crc16);
    if (dataLen > 0)
    {
      // The payload starts at offset 18, just after the header CRC.
      System.arraycopy(data, 0, cmd, UDP_PROTOCAL_IDLE_CMD_SIZE-2, dataLen);
    }
    // The trailing CRC covers header and payload; with dataLen 10 it is computed over bytes 0 to
    // 27 and stored at 28 and 29, giving a 30-byte frame.
    crc16 = CTab.CRC16(cmd, 0, dataLen+UDP_PROTOCAL_IDLE_CMD_SIZE-2);
    CTab.ShortToBin(cmd, dataLen+UDP_PROTOCAL_IDLE_CMD_SIZE-2, crc16);
    cmdLen = dataLen+UDP_PROTOCAL_IDLE_CMD_SIZE;
    return cmdLen;
  }
  /**
   * Same frame layout as CreateCmd, but limited to 1024 bytes in total instead of m_udpCmdMax, so
   * it also works before Begin.
   */
  public int CreateCmd_1(byte[] cmd, int cmdCode, int cmdStat, int cmdFlag, byte[] data, int dataLen)
  {
    int cmdLen = 0;
    if (cmd == null || cmdCode == 0 || cmdFlag == 0
        || (dataLen > 0 && data == null) || (dataLen + UDP_PROTOCAL_IDLE_CMD_SIZE > 1024))
    {
      return cmdLen;
    }
    CTab.IntToBin(cmd, 0, UDP_PROTOCAL_HEAD);
    CTab.IntToBin(cmd, 4, dataLen);
    CTab.ShortToBin(cmd, 8, (short)cmdCode);
    CTab.ShortToBin(cmd, 10, (short)cmdStat);
    CTab.IntToBin(cmd, 12, cmdFlag);
    short crc16 = CTab.CRC16(cmd, 0, UDP_PROTOCAL_IDLE_CMD_SIZE-4);
    CTab.ShortToBin(cmd, 16, crc16);
    if (dataLen > 0)
    {
      System.arraycopy(data, 0, cmd, UDP_PROTOCAL_IDLE_CMD_SIZE-2, dataLen);
    }
    crc16 = CTab.CRC16(cmd, 0, dataLen+UDP_PROTOCAL_IDLE_CMD_SIZE-2);
    CTab.ShortToBin(cmd, dataLen+UDP_PROTOCAL_IDLE_CMD_SIZE-2, crc16);
    cmdLen = dataLen+UDP_PROTOCAL_IDLE_CMD_SIZE;
    return cmdLen;
  }

  /*****************************************************************************
  **  Method: RecData
  **  Description: 接收UDP数据
  *****************************************************************************/
  public void RecData()
  {
    boolean socketOk = false;
    // Housekeeping: a used slot is freed when it has been silent longer than UDP_CLEAR_TIME or
    // when SelectData has left its buffer empty.
    if (System.currentTimeMillis() - m_timer_1S > 1000)
    {
      m_timer_1S = System.currentTimeMillis();
      synchronized (m_udpCmdLock)
      {
        if (m_udpCmd != null)
        {
          for (int i=0; i<m_udpMax; i++)
          {
            if (CTab.IpIsIdle(m_udpCmd[i].ip) == false)
            {
              if (System.currentTimeMillis() - m_udpCmd[i].lastRecTime > UDP_CLEAR_TIME || m_udpCmd[i].dataLen == 0)
              {
                m_udpCmd[i].Clear();
              }
            }
          }
        }
      }
    }
    synchronized (m_socketLock)
    {
      if (m_socket == null)
      {
        // A socket closed after an I/O error, or one that failed to open, is retried here on every
        // call.
        OpenUdpSocket();
      }
      if (m_socket != null)
      {
        socketOk = true;
      }
    }
    if (socketOk == true)
    {
      byte[] recBuf = new byte[131200];
      int recBufLen = 0;
      byte[] tmpBuf = new byte[131200];
      // The packet holds at most 131072 bytes of the 131200-byte buffer.
      DatagramPacket packet = new DatagramPacket(recBuf, 131072);
      boolean exitFlag;
      int i, j, len;
      // The loop body runs once, so each call reads at most one datagram.
      for (i=0; i<1; i++)
      {
        exitFlag = false;
        synchronized (m_socketLock)
        {
          if (m_socket != null)
          {
            try
            {
              // A 1 ms timeout keeps the call short; a timeout yields length 0 and ends the loop.
              m_socket.setSoTimeout(1);
              m_socket.receive(packet);
              recBufLen = packet.getLength();
            }
            catch (SocketTimeoutException e)
            {
              recBufLen = 0;
            }
            catch (IOException ex)
            {
              // The socket is closed and dropped, and the next call reopens it through
              // OpenUdpSocket.
              m_socket.close();
              m_socket = null;
              recBufLen = 0;
            }
            if (recBufLen > 0)
            {
              System.arraycopy(packet.getData(), 0, tmpBuf, 0, recBufLen);
              m_recBytes += recBufLen;
              m_recPackageNum++;
              // Decoding reverses WriteCmd's encoding byte by byte: a plain zero byte goes out as
              // 0xA4 and comes back here as zero.
              if (m_encode == true)
              {
                for (j=0; j<recBufLen; j++)
                {
                  tmpBuf[j] = (byte)(~(CTab.ByteToUint8(tmpBuf[j])-0xA5));
                }
              }
              // The decoded bytes are logged as received hex text before the frame is parsed.
              ToViewBuf(tmpBuf, recBufLen, true, false);
              InetAddress addr = packet.getAddress();
              if (m_hisData != null && m_hisData.Started() == true)
              {
                // History key: 4 IPv4 bytes, the port in 2 bytes, then the bytes 1 and 0.
                byte[] sn = new byte[8];
                System.arraycopy(addr.getAddress(), 0, sn, 0, 4);
                CTab.ShortToBin(sn, 4, (short)packet.getPort());
                sn[6] = 1;
                sn[7] = 0;
                m_hisData.DataIn(tmpBuf, recBufLen, sn);
              }
              synchronized (m_udpCmdLock)
              {
                if (m_udpCmd != null)
                {
                  boolean find = false;
                  int idlePos = -1;
                  // One pass both finds the sender's slot by IP and port and remembers the first
                  // free slot in case there is no match.
                  for (j=0; j<m_udpMax; j++)
                  {
                    if (CTab.IpIsIdle(m_udpCmd[j].ip) == true && idlePos == -1)
                    {
                      idlePos = j;
                    }
                    if (CTab.Equal(m_udpCmd[j].ip, 0, addr.getAddress(), 0, 4) == true
                        && m_udpCmd[j].port == packet.getPort())
                    {
                      if (m_udpCmd[j].data != null)
                      {
                        // Appends the datagram to the slot, capped at m_udpCmdMax; a result of -1
                        // leaves the stored length as it was.
                        len = CTab.DataToBuf(m_udpCmd[j].data, m_udpCmd[j].dataLen, m_udpCmdMax, tmpBuf, recBufLen);
                        if (len != -1)
                        {
                          m_udpCmd[j].dataLen = len;
                        }
                        // SelectData is called until it returns false, so every complete frame in
                        // the slot is dispatched before the next datagram is read.
                        m_udpCmd[j].lastRecTime = System.currentTimeMillis();
                        while (SelectData(j) == true) ;
                        find = true;
                        break;
                      }
                    }
                  }
                  // A new sender takes the first free slot; when none is free, the datagram
                  // reaches only the view buffer and the history store.
                  if (find == false && idlePos != -1)
                  {
                    if (m_udpCmd[idlePos].data != null)
                    {
                      System.arraycopy(addr.getAddress(), 0, m_udpCmd[idlePos].ip, 0, 4);
                      m_udpCmd[idlePos].port = packet.getPort();
                      m_udpCmd[idlePos].dataLen = 0;
                      len = CTab.DataToBuf(m_udpCmd[idlePos].data, m_udpCmd[idlePos].dataLen, m_udpCmdMax, tmpBuf, recBufLen);
                      if (len != -1)
                      {
                        m_udpCmd[idlePos].dataLen = len;
                      }
                      m_udpCmd[idlePos].lastRecTime = System.currentTimeMillis();
                      while (SelectData(idlePos) == true) ;
                    }
                  }
                }
              }
            }
            else
            {
              exitFlag = true;
            }
          }
        }
        if (exitFlag == true)
        {
          break;
        }
      } //end for
    } //end if
  }

  /***************************************************************************** 
  **  Method: 选择数据
  **  Description: 选择数据
  *****************************************************************************/
  private boolean SelectData(int cmdPos)
  {
    // Returns true only when bytes remain after consuming or discarding something, which tells
    // RecData to call again; false means wait for more data.
    boolean result = false;
    if (Started() == false)
    {
      return result;
    }
    if (cmdPos < 0 || cmdPos >= m_udpMax || m_udpCmd == null || m_udpCmd[cmdPos].data == null)
    {
      return result;
    }
    int i, dataLen, cmdCode, cmdStat, cmdFlag;
    byte[] data;
    short crc16;
    if (m_udpCmd[cmdPos].dataLen < UDP_PROTOCAL_IDLE_CMD_SIZE)
    {
      return result;
    }
    int headPos = -1;
    // Scans every offset where a 4-byte head still fits.
    for (i=0; i<m_udpCmd[cmdPos].dataLen-3; i++)
    {
      if (CTab.BinToInt(m_udpCmd[cmdPos].data, i) == UDP_PROTOCAL_HEAD)
      {
        headPos = i;
        break;
      }
    }
    if (headPos == -1) //找不到头标志
    {
      // With no head found, only the last 4 bytes are kept, because a head split across datagrams
      // may begin there; for example, 25 unmatched bytes keep bytes 21 to 24.
      System.arraycopy(m_udpCmd[cmdPos].data, m_udpCmd[cmdPos].dataLen-4, m_udpCmd[cmdPos].data, 0, 4);
      m_udpCmd[cmdPos].dataLen = 4;
      return result;
    }
    else //找到了头标志
    {
      if (headPos > 0) //调整位置
      {
        m_udpCmd[cmdPos].dataLen -= headPos;
        if (m_udpCmd[cmdPos].dataLen > 0)
        {
          System.arraycopy(m_udpCmd[cmdPos].data, headPos, m_udpCmd[cmdPos].data, 0, m_udpCmd[cmdPos].dataLen);
        }
      }
    }
    if (m_udpCmd[cmdPos].dataLen < UDP_PROTOCAL_IDLE_CMD_SIZE)
    {
      return result;
    }
    // Payload length field; a negative value or one too large for a slot cannot be a real frame.
    dataLen = CTab.BinToInt(m_udpCmd[cmdPos].data, UDP_PROTOCAL_HEAD_SIZE);
    if (dataLen < 0 ||
        dataLen > m_udpCmdMax - UDP_PROTOCAL_IDLE_CMD_SIZE) //消息太长,大于cmd的最大长度,则,丢掉,不够存储的话,下次就会超过极限
    {
      // Only the 4-byte head is dropped, so the next call searches for a later head instead of
      // losing the whole buffer.
      m_udpCmd[cmdPos].dataLen -= UDP_PROTOCAL_HEAD_SIZE;
      if (m_udpCmd[cmdPos].dataLen > 0)
      {
        System.arraycopy(m_udpCmd[cmdPos].data, UDP_PROTOCAL_HEAD_SIZE, m_udpCmd[cmdPos].data, 0, m_udpCmd[cmdPos].dataLen);
      }
      if (m_udpCmd[cmdPos].dataLen > 0)
      {
        result = true;
      }
      return result;
    }
    // The header CRC is checked as soon as 20 bytes are present, before the full payload needs to
    // be buffered.
    crc16 = CTab.CRC16(m_udpCmd[cmdPos].data, 0, UDP_PROTOCAL_IDLE_CMD_SIZE-4);
    if (crc16 != CTab.BinToShort(m_udpCmd[cmdPos].data, UDP_PROTOCAL_IDLE_CMD_SIZE-4)) //crc校验错误,如果大于4个字节,则丢掉4字节,否则,丢掉所有,因为所有的都访问
    {
      m_udpCmd[cmdPos].dataLen -= UDP_PROTOCAL_HEAD_SIZE;
      if (m_udpCmd[cmdPos].dataLen > 0)
      {
        System.arraycopy(m_udpCmd[cmdPos].data, UDP_PROTOCAL_HEAD_SIZE, m_udpCmd[cmdPos].data, 0, m_udpCmd[cmdPos].dataLen);
      }
      if (m_udpCmd[cmdPos].dataLen > 0)
      {
        result = true;
      }
      return result;
    }
    // The header is valid but the payload is not all here yet, so the bytes stay in place until
    // more datagrams arrive.
    if (dataLen + UDP_PROTOCAL_IDLE_CMD_SIZE > m_udpCmd[cmdPos].dataLen)
    { //不够一条命令,退出,等待
      return result;
    }
    cmdCode = CTab.ShortToUint16(CTab.BinToShort(m_udpCmd[cmdPos].data, 8));
    cmdStat = CTab.ShortToUint16(CTab.BinToShort(m_udpCmd[cmdPos].data, 10));
    cmdFlag = CTab.BinToInt(m_udpCmd[cmdPos].data, 12);
    crc16 = CTab.CRC16(m_udpCmd[cmdPos].data, 0, dataLen+UDP_PROTOCAL_IDLE_CMD_SIZE-2);
    if (crc16 != CTab.BinToShort(m_udpCmd[cmdPos].data, dataLen+UDP_PROTOCAL_IDLE_CMD_SIZE-2)) //crc校验错误
    {
      m_udpCmd[cmdPos].dataLen -= UDP_PROTOCAL_HEAD_SIZE;
      if (m_udpCmd[cmdPos].dataLen > 0)
      {
        System.arraycopy(m_udpCmd[cmdPos].data, UDP_PROTOCAL_HEAD_SIZE, m_udpCmd[cmdPos].data, 0, m_udpCmd[cmdPos].dataLen);
      }
      if (m_udpCmd[cmdPos].dataLen > 0)
      {
        result = true;
      }
      return result;
    }
    // The handler receives a new buffer of m_udpCmdMax + 1024 bytes with the payload at offset 0,
    // so the slot can be compacted after the call.
    data = new byte[m_udpCmdMax+1024];
    System.arraycopy(m_udpCmd[cmdPos].data, UDP_PROTOCAL_IDLE_CMD_SIZE-2, data, 0, dataLen);
    // SelectCmd runs while RecData holds both the socket lock and the slot lock; Java monitors are
    // reentrant, so a handler may call WriteCmd on the same thread.
    SelectCmd(m_udpCmd[cmdPos].ip, m_udpCmd[cmdPos].port, cmdCode, cmdStat, cmdFlag, data, dataLen);
    // The frame is removed and the rest shifted to the front: a 50-byte buffer holding a 30-byte
    // frame (dataLen 10) leaves 20 bytes and returns true.
    m_udpCmd[cmdPos].dataLen -= (dataLen+UDP_PROTOCAL_IDLE_CMD_SIZE);
    if (m_udpCmd[cmdPos].dataLen > 0)
    {
      System.arraycopy(m_udpCmd[cmdPos].data, (dataLen+UDP_PROTOCAL_IDLE_CMD_SIZE), m_udpCmd[cmdPos].data, 0, m_udpCmd[cmdPos].dataLen);
    }
    if (m_udpCmd[cmdPos].dataLen > 0)
    {
      result = true;
    }
    return result;
  }
   
  /*****************************************************************************
  **  Method: 选择命令
  **  Description: 选择命令
  *****************************************************************************/
  public abstract void SelectCmd(byte[] ip, int port, int cmdCode, int cmdStat, int cmdFlag, byte[] data, int dataLen);

  /*****************************************************************************
  **  Method: 打开UDP端口
  *****************************************************************************/
  private void OpenUdpSocket()
  {
    // On failure the socket stays null, and RecData tries again on its next call.
    synchronized (m_socketLock)
    {
      if (m_socket == null)
      {
        try
        {
          m_socket = new DatagramSocket(m_localPort);
        }
        catch (SocketException ex)
        {
          m_socket = null;
        }
      }
    }
  }

  /*****************************************************************************
  **  Method: 写命令
  **  Description: 写命令
  *****************************************************************************/
  public boolean WriteCmd(byte[] ip, int port, byte[] cmd, int cmdLen)
  {
    boolean sucess = false;
    // The destination must be a non-idle address with a non-zero port; WriteCmd returns false
    // before Begin or while the socket is not open.
    if (ip == null || port == 0 || CTab.IpIsIdle(ip) == true
      || cmd == null || cmdLen <= 0)
    {
      return sucess;
    }
    if (Started() == false)
    {
      return sucess;
    }
    synchronized (m_socketLock)
    {
      if (m_socket != null)
      {
        // cmdLen must not exceed m_udpCmdMax + 128, or the copy into this buffer throws.
        byte[] tmpBuf = new byte[m_udpCmdMax+128];
        System.arraycopy(cmd, 0, tmpBuf, 0, cmdLen);
        // The view buffer and the history store record the plain bytes, before encoding.
        ToViewBuf(tmpBuf, cmdLen, false, false);
        if (m_hisData != null && m_hisData.Started() == true) 
        { 
          byte[] sn = new byte[8];
          System.arraycopy(ip, 0, sn, 0, 4); 
          CTab.ShortToBin(sn, 4, (short)port);
          sn[6] = 1; 
          sn[7] = 0; 
          m_hisData.DataIn(tmpBuf, cmdLen, sn); 
        } 
        if (m_encode == true)
        {
          for (int j=0; j<cmdLen; j++)
          {
            tmpBuf[j] = (byte)(CTab.ByteToUint8((byte)(~tmpBuf[j]))+0xA5);
          }
        }
        // Frames are sent in datagrams of at most 512 bytes, with a 2 ms pause between them; a
        // 1200-byte frame goes out as 512, 512 and 176 bytes.
        final int packageSize = 512;
        try
        {
          InetAddress serverAddr = InetAddress.getByAddress(ip);
          byte sndBuf[] = new byte[1536];
          int sndLen = 0;
          int sndBufPos = 0;
          boolean err = false;
          while (err == false && sndBufPos < cmdLen)
          {
            if (cmdLen - sndBufPos > packageSize)
            {
              sndLen = packageSize;
            }
            else
            {
              sndLen = cmdLen - sndBufPos;
            }
            System.arraycopy(tmpBuf, sndBufPos, sndBuf, 0, sndLen);
            DatagramPacket packet = new DatagramPacket(sndBuf, sndLen, serverAddr, port);
            try
            {
              m_socket.setSoTimeout(10);
              m_socket.send(packet);
              // The position advances only after a successful send, so a chunk that times out is
              // sent again on the next loop pass.
              sndBufPos += sndLen;
              if (sndBufPos < cmdLen)
              {
                try
                {
                  Thread.sleep(2);
                }
                catch (InterruptedException ee)
                {
                }
              }
            }
            catch (SocketTimeoutException e)
            {
            }
            catch (IOException ex)
            {
              // After an I/O error the socket is dropped, the send fails, and the next RecData
              // reopens it.
              m_socket.close();
              m_socket = null;
              err = true;
            }
          }
          if (err == false)
          {
            sucess = true;
          }
        }
        catch (UnknownHostException e)
        {
        }
      }
    }
    // Counters are updated only after every chunk has been sent.
    if (sucess == true)
    {
      m_sndBytes += cmdLen;
      m_sndPackageNum++;
    }
    return sucess;
  }

  /*****************************************************************************
  **  Method: 清除接收定长编码
  **  Description: 清除接收定长编码
  *****************************************************************************/
  public void ClrUdpCmd(byte[] ip, int port)
  {
    // The port must be non-zero, but it plays no part in the match below.
    if (ip == null || CTab.IpIsIdle(ip) == true
      || port == 0)
    {
      return;
    }
    synchronized (m_udpCmdLock)
    {
      if (m_udpCmd != null)
      {
        for (int j=0; j<m_udpMax; j++)
        {
          // Only the first slot with the same IP is cleared, whatever its port.
          if (CTab.Equal(ip, 0, m_udpCmd[j].ip, 0, 4) == true)
          {
            m_udpCmd[j].Clear();
            break;
          }
        }
      }
    }
  }
}
