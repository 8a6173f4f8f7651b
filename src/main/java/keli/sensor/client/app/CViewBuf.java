/*
 * Keeps a bounded byte log of traffic, each entry a timestamped line marked R or S followed by the
 * bytes as hex or as trimmed text, which a display can read or a file can store. Begin allocates
 * the buffer and starts the timer base class, ToViewBuf appends entries, FromViewBuf copies and
 * optionally clears them, and Terminate drops the buffer. Every access to the buffer fields goes
 * through m_viewBufLock except ViewBufLen.
 */
package keli.sensor.client.app;

import java.util.Locale;

/*******************************************************************************
 * <p>Title: CViewBuf</p>
 * <p>Description: 显示缓冲</p>
*******************************************************************************/
public abstract class CViewBuf extends CMsTimer
{
  private byte[] m_viewBuf = null;
  private int m_viewBufLen = 0;
  /**
   * Logical capacity; the array itself is 256 bytes larger.
   */
  private int m_viewBufMax = 0;
  private Object m_viewBufLock = new Object();

  /*****************************************************************************
  **  Method: 执行
  **  Description: 执行
  *****************************************************************************/
  public boolean Begin(int viewBufMax, int ms)
  {
    // Fails for negative sizes, non-positive intervals, or when already started; a size of 0
    // starts the object without a buffer, so ToViewBuf then always returns false.
    boolean result = false;
    if (viewBufMax < 0 || ms <= 0)
    {
      return result;
    }
    if (Started() == true)
    {
      return result;
    }
    synchronized (m_viewBufLock)
    {
      m_viewBufMax = viewBufMax;
      m_viewBuf = null;
      if (m_viewBufMax > 0)
      {
        m_viewBuf = new byte[m_viewBufMax+256];
      }
    }
    if (super.Begin(ms) == false)
    {
      Terminate();
    }
    else
    {
      result = true;
    }
    return result;
  }

  /*****************************************************************************
  **  Method: 终止
  **  Description: 终止
  *****************************************************************************/
  @Override
  public void Terminate()
  {
    super.Terminate();
    synchronized (m_viewBufLock)
    {
      m_viewBuf = null;
      m_viewBufLen = 0;
      m_viewBufMax = 0;
    }
  }

  /*****************************************************************************
  **  Method: 写显示缓冲
  **  Description: 写显示缓冲
  *****************************************************************************/
  public boolean ToViewBuf(byte[] data, int dataLen, boolean recOrSnd, boolean txtOrBin)
  {
    boolean result = false;
    if (Started() == false)
    {
      return result;
    }
    if (data == null || dataLen <= 0)
    {
      return result;
    }
    synchronized (m_viewBufLock)
    {
      if (m_viewBuf == null)
      {
        return result;
      }
      // Keeps the stored length within 0 to m_viewBufMax before it is used as the append position.
      if (m_viewBufLen < 0)
      {
        m_viewBufLen = 0;
      }
      if (m_viewBufLen > m_viewBufMax)
      {
        m_viewBufLen = m_viewBufMax;
      }
      if (txtOrBin == false)
      {
        // Three output bytes per input byte, plus 128 for the prefix and the closing line breaks.
        byte[] buf = new byte[dataLen*3+128];
        int bufLen = 0;
        // The prefix is R for received or S for sent, then the current time in milliseconds,
        // zero-padded to at least 8 digits.
        String s = String.format(Locale.getDefault(), "%s[%08d]: ", recOrSnd ? "R":"S", System.currentTimeMillis());
        System.arraycopy(s.getBytes(), 0, buf, 0, s.length());
        bufLen += s.length();
        byte hi, lo;
        for (int i=0; i<dataLen; i++)
        {
          // Each byte becomes two uppercase hex digits and a space, using ASCII '0' (48) and 'A'
          // (65); 0x3A becomes "3A ".
          hi = (byte)(CTab.ByteToUint8(data[i])>>4);
          lo = (byte)(data[i]&0xF);
          if (hi < 10)
          {
            buf[i*3+bufLen] = (byte)(hi+48);
          }
          else
          {
            buf[i*3+bufLen] = (byte)(hi+65-10);
          }
          if (lo < 10)
          {
            buf[i*3+bufLen+1] = (byte)(lo+48);
          }
          else
          {
            buf[i*3+bufLen+1] = (byte)(lo+65-10);
          }
          buf[i*3+bufLen+2] = 0x20; //空格
        }
        bufLen += dataLen*3;
        System.arraycopy("\r\n\r\n".getBytes(), 0, buf, bufLen, 4);
        bufLen += 4;
        // Appends the entry, capped at m_viewBufMax; a result of -1 leaves the length unchanged,
        // yet the method still returns true.
        int returnLen = CTab.DataToBuf(m_viewBuf, m_viewBufLen, m_viewBufMax, buf, bufLen);
        if (returnLen != -1)
        {
          m_viewBufLen = returnLen;
        }
        result = true;
      }
      else
      {
        String s = String.format(Locale.getDefault(), "%s[%08d]: ", recOrSnd ? "R":"S", System.currentTimeMillis());
        // In text mode the data is decoded with the platform charset and trimmed before it is
        // logged.
        s += new String(data, 0, dataLen).trim();
        s += "\r\n\r\n";
        byte[] sBytes = s.getBytes();
        int returnLen = CTab.DataToBuf(m_viewBuf, m_viewBufLen, m_viewBufMax, sBytes, sBytes.length);
        if (returnLen != -1)
        {
          m_viewBufLen = returnLen;
        }
        result = true;
      }
    }
    return result;
  }

  /*****************************************************************************
  **  Method: 读显示缓冲
  **  Description: 读显示缓冲
  *****************************************************************************/
  public int FromViewBuf(byte[] data, int dataMax, boolean clear)
  {
    // Returns the number of bytes copied, at most dataMax, or 0 when there is no data.
    int length = 0;
    if (data == null || dataMax <= 0)
    {
      return length;
    }
    synchronized (m_viewBufLock)
    {
      if (m_viewBuf == null || m_viewBufLen <= 0)
      {
        return length;
      }
      if (m_viewBufLen <= dataMax)
      {
        System.arraycopy(m_viewBuf, 0, data, 0, m_viewBufLen);
        length = m_viewBufLen;
        if (clear == true)
        {
          m_viewBufLen = 0;
        }
      }
      else
      {
        // When the log is longer than dataMax, only the first dataMax bytes are copied, and
        // clearing still empties the whole log.
        System.arraycopy(m_viewBuf, 0, data, 0, dataMax);
        length = dataMax;
        if (clear == true)
        {
          m_viewBufLen = 0;
        }
      }
    }
    return length;
  }

  /*****************************************************************************
  **  Method: 保存到文件
  **  Description: 保存到文件
  *****************************************************************************/
  public boolean SaveToFile(String fileName)
  {
    boolean sucess = false;
    synchronized (m_viewBufLock)
    {
      if (m_viewBuf != null && m_viewBufLen > 0)
      {
        // Writes the current contents without clearing them; it returns false when the log is
        // empty.
        sucess = CTab.SaveToFile(fileName, m_viewBuf, 0, m_viewBufLen);
      }
    }
    return sucess;
  }

  /*****************************************************************************
  **  Method: 读视图缓冲长度
  **  Description: 读视图缓冲长度
  *****************************************************************************/
  public int ViewBufLen()
  {
    // Read without taking the lock, so the value may be changing at the same moment in another
    // thread.
    return m_viewBufLen;
  }
}
