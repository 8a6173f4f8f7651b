/*
 * Keeps one non-blocking TCP client connection and splits its byte stream into CRC-checked command
 * frames. Begin stores the server address and sets up the base view buffer; callers then poll
 * RecData. The first call, or every call when auto-connect is on, only tries to connect. Later
 * calls read chunks, copy them to the view buffer and append them to m_cmdBuf, where SelectData
 * finds frames and passes each valid one to the subclass's SelectCmd. CmdRtn does the reverse: it
 * builds a frame with CreateCmd and writes all of it to the same socket.
 */
package keli.sensor.client.app;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

public abstract class CActiveConnect extends CViewBuf {
    /**
     * A frame with no data is TCP_PROTOCAL_IDLE_CMD_SIZE bytes: 18 bytes of header including its
     * CRC, plus the 2-byte trailing CRC. Data therefore starts at offset 18.
     */
    public static final int TCP_PROTOCAL_HEAD_SIZE = 4;
    public static final int TCP_PROTOCAL_HEAD = 0x89ABCDEF;
    public static final int TCP_PROTOCAL_IDLE_CMD_SIZE = 20;
    public static final int TCP_CMD_MAX = 1024 * 256;
    public static final int TCP_VIEW_MAX = 1024 * 256;

    private SocketChannel m_socket = null;
    private String m_serverDns = "";
    private int m_serverPort = 0;
    private boolean m_autoConnect = false;
    private boolean m_firstConnect = true;
    /**
     * Room for a maximum frame (262 144 bytes) plus one 8 192-byte read chunk plus 128 spare
     * bytes.
     */
    private byte[] m_cmdBuf = new byte[TCP_CMD_MAX + TCP_VIEW_MAX / 32 + 128];
    private int m_cmdBufLen = 0;

    public CActiveConnect() {
    }

    public void Terminate() {
        super.Terminate();
        CloseSocket();
        m_serverDns = "";
        m_serverPort = 0;
        m_autoConnect = false;
        m_firstConnect = true;
        CTab.ClrBytes(m_cmdBuf, TCP_CMD_MAX);
        m_cmdBufLen = 0;
    }

    public boolean Begin(String serverDns, int serverPort, boolean autoConnect) {
        // Rejects a second start, a null host and port 0; if the base buffer cannot start,
        // Terminate clears the stored address again.
        if (Started() || serverDns == null || serverPort == 0) return false;
        m_serverDns = serverDns;
        m_serverPort = serverPort;
        m_autoConnect = autoConnect;
        if (!super.Begin(TCP_VIEW_MAX, 1)) {
            Terminate();
            return false;
        }
        return true;
    }

    public void RecData() {
        if (!Started()) return;
        // A connection attempt uses up the whole call, and reading starts on the next call. With
        // autoConnect false, only the first attempt is ever made.
        if (!Connected() && (m_firstConnect || m_autoConnect)) {
            SocketConnect();
            m_firstConnect = false;
            return;
        }
        // Still null when the connect attempt failed and closed the socket.
        if (m_socket == null) return;
        int recBufLen = 0;
        ByteBuffer recBuf = ByteBuffer.allocateDirect(TCP_VIEW_MAX / 32);
        byte[] tmpBuf = new byte[TCP_VIEW_MAX / 32];

        // At most 32 reads of 8 192 bytes, about 256 KB, per call; a read of 0 bytes (no data
        // waiting) or -1 (stream ended, or IOException) stops the loop, and -1 also closes the
        // socket.
        for (int i = 0; i < 32; ++i) {
            recBufLen = 0;
            recBuf.clear();
            try {
                recBufLen = m_socket.read(recBuf);
            } catch (IOException e) {
                recBufLen = -1;
            }
            if (recBufLen < 0) CloseSocket();
            if (recBufLen <= 0) break;
            recBuf.flip();
            recBuf.get(tmpBuf, 0, recBufLen);
            ToViewBuf(tmpBuf, recBufLen, true, false);
            // Parsing runs before the new chunk is appended, so frames this chunk completes are
            // parsed on the next pass or by the loop after reading.
            while (SelectData()) {
            }
            int len = CTab.DataToBuf(m_cmdBuf, m_cmdBufLen, TCP_CMD_MAX + TCP_VIEW_MAX / 32, tmpBuf, recBufLen);
            if (len != -1) m_cmdBufLen = len;
        }
        while (SelectData()) {
        }
        recBuf.clear();
    }

    // Extracts one framed command from m_cmdBuf; returns true while buffered data remains.
    private boolean SelectData() {
        if (!Started()) return false;
        // Twenty bytes is the smallest possible frame, so nothing can be parsed below that.
        if (m_cmdBufLen < TCP_PROTOCAL_IDLE_CMD_SIZE) return false;
        int headPos = -1;
        for (int i = 0; i < m_cmdBufLen - 3; ++i) {
            if (CTab.BinToInt(m_cmdBuf, i) == TCP_PROTOCAL_HEAD) {
                headPos = i;
                break;
            }
        }
        // When no head marker is found, only the last four bytes are kept, so a marker split
        // across two reads can still be matched.
        if (headPos == -1) {
            System.arraycopy(m_cmdBuf, m_cmdBufLen - 4, m_cmdBuf, 0, 4);
            m_cmdBufLen = 4;
            return false;
        }
        if (headPos > 0) {
            m_cmdBufLen -= headPos;
            if (m_cmdBufLen > 0) System.arraycopy(m_cmdBuf, headPos, m_cmdBuf, 0, m_cmdBufLen);
        }
        if (m_cmdBufLen < TCP_PROTOCAL_IDLE_CMD_SIZE) return false;
        int dataLen = CTab.BinToInt(m_cmdBuf, 4);
        // An impossible length (more than 262 124) means a false marker: four bytes are skipped
        // and true is returned so the caller rescans.
        if (dataLen < 0 || dataLen > TCP_CMD_MAX - TCP_PROTOCAL_IDLE_CMD_SIZE) {
            m_cmdBufLen -= 4;
            if (m_cmdBufLen > 0) System.arraycopy(m_cmdBuf, 4, m_cmdBuf, 0, m_cmdBufLen);
            return m_cmdBufLen > 0;
        }
        // The header CRC covers bytes 0..15 and is stored at offset 16; a mismatch skips the
        // marker the same way.
        short crc16 = CTab.CRC16(m_cmdBuf, 0, 16);
        if (crc16 != CTab.BinToShort(m_cmdBuf, 16)) {
            m_cmdBufLen -= 4;
            if (m_cmdBufLen > 0) System.arraycopy(m_cmdBuf, 4, m_cmdBuf, 0, m_cmdBufLen);
            return m_cmdBufLen > 0;
        }
        // Waits for the rest of the frame; for example, dataLen 100 needs 120 buffered bytes.
        if (dataLen + TCP_PROTOCAL_IDLE_CMD_SIZE > m_cmdBufLen) return false;
        // The trailing CRC covers all dataLen + 18 bytes before it and sits right after the data.
        crc16 = CTab.CRC16(m_cmdBuf, 0, dataLen + TCP_PROTOCAL_IDLE_CMD_SIZE - 2);
        if (crc16 != CTab.BinToShort(m_cmdBuf, dataLen + TCP_PROTOCAL_IDLE_CMD_SIZE - 2)) {
            m_cmdBufLen -= 4;
            if (m_cmdBufLen > 0) System.arraycopy(m_cmdBuf, 4, m_cmdBuf, 0, m_cmdBufLen);
            return m_cmdBufLen > 0;
        }
        int cmdCode = CTab.ShortToUint16(CTab.BinToShort(m_cmdBuf, 8));
        int cmdStat = CTab.ShortToUint16(CTab.BinToShort(m_cmdBuf, 10));
        int cmdFlag = CTab.BinToInt(m_cmdBuf, 12);
        byte data[] = new byte[m_cmdBufLen + 1024];
        System.arraycopy(m_cmdBuf, TCP_PROTOCAL_IDLE_CMD_SIZE - 2, data, 0, dataLen);
        SelectCmd(cmdCode, cmdStat, cmdFlag, data, dataLen);
        // Removes the frame just handled and moves any remaining bytes to the front for the next
        // pass.
        m_cmdBufLen -= dataLen + TCP_PROTOCAL_IDLE_CMD_SIZE;
        if (m_cmdBufLen > 0) System.arraycopy(m_cmdBuf, dataLen + TCP_PROTOCAL_IDLE_CMD_SIZE, m_cmdBuf, 0, m_cmdBufLen);
        return m_cmdBufLen > 0;
    }

    /**
     * The non-blocking connect spins on finishConnect with 1 ms sleeps and ignores interrupts, so
     * it blocks until connected or until an IOException closes and clears the socket.
     */
    private boolean SocketConnect() {
        if (m_socket != null && m_socket.isConnected()) return true;
        try {
            if (m_socket == null) m_socket = SocketChannel.open();
            if (m_socket != null) {
                m_socket.configureBlocking(false);
                m_socket.connect(new InetSocketAddress(m_serverDns, m_serverPort));
                while (!m_socket.finishConnect()) {
                    try {
                        Thread.sleep(1);
                    } catch (InterruptedException e) {
                    }
                }
                return m_socket.isConnected();
            }
        } catch (IOException e) {
            CloseSocket();
        }
        return false;
    }

    abstract public void SelectCmd(int cmdCode, int cmdStat, int cmdFlag, byte[] data, int dataLen);

    /**
     * Returns false when not started, when cmdCode is 0, when dataLen is negative with data
     * present or at least TCP_CMD_MAX, or when not connected. Null data sends a frame with no
     * payload. Because CreateCmd also needs a non-zero cmdFlag, a flag of 0 returns false too.
     */
    public boolean CmdRtn(int cmdCode, int cmdStat, int cmdFlag, byte[] data, int dataLen) {
        boolean result = false;
        if (!Started()) return false;
        if (cmdCode == 0 || (data != null && dataLen < 0) || dataLen >= TCP_CMD_MAX) return false;
        if (data == null) dataLen = 0;
        if (m_socket == null || !m_socket.isConnected()) return false;

        byte[] cmd = new byte[TCP_CMD_MAX + 0x100 * 4];
        int cmdLen = CreateCmd(cmd, cmdCode, cmdStat, cmdFlag, data, dataLen);
        if (cmdLen <= 0) return false;
        ByteBuffer sndBuf = ByteBuffer.allocate(cmdLen);
        sndBuf.clear();
        sndBuf.put(cmd, 0, cmdLen);
        sndBuf.flip();
        try {
            // Writes until the whole frame is sent, sleeping 1 ms while the send buffer is full.
            while (sndBuf.hasRemaining()) {
                if (m_socket.write(sndBuf) == 0) {
                    try {
                        Thread.sleep(1);
                    } catch (InterruptedException e) {
                    }
                }
            }
            result = true;
        } catch (IOException e) {
        }
        sndBuf.clear();
        return result;
    }

    // Frame: head(4) dataLen(4) code(2) stat(2) flag(4) headerCrc(2) data(dataLen) crc(2)
    public int CreateCmd(byte[] cmd, int cmdCode, int cmdStat, int cmdFlag, byte[] data, int dataLen) {
        // The total frame must fit TCP_CMD_MAX, so dataLen can be at most 262 124. Code and stat
        // are cut to 16 bits, and SelectData reads them back as unsigned. Returns the frame
        // length; for example, 10 data bytes give 30.
        if (cmd == null || cmdCode == 0 || cmdFlag == 0 || (dataLen > 0 && data == null) || dataLen + TCP_PROTOCAL_IDLE_CMD_SIZE > TCP_CMD_MAX) {
            return 0;
        }
        CTab.IntToBin(cmd, 0, TCP_PROTOCAL_HEAD);
        CTab.IntToBin(cmd, 4, dataLen);
        CTab.ShortToBin(cmd, 8, (short) cmdCode);
        CTab.ShortToBin(cmd, 10, (short) cmdStat);
        CTab.IntToBin(cmd, 12, cmdFlag);
        short crc16 = CTab.CRC16(cmd, 0, 16);
        CTab.ShortToBin(cmd, 16, crc16);
        if (dataLen > 0) System.arraycopy(data, 0, cmd, TCP_PROTOCAL_IDLE_CMD_SIZE - 2, dataLen);
        crc16 = CTab.CRC16(cmd, 0, dataLen + TCP_PROTOCAL_IDLE_CMD_SIZE - 2);
        CTab.ShortToBin(cmd, dataLen + TCP_PROTOCAL_IDLE_CMD_SIZE - 2, crc16);
        return dataLen + TCP_PROTOCAL_IDLE_CMD_SIZE;
    }

    private void CloseSocket() {
        if (m_socket != null) {
            try {
                m_socket.close();
            } catch (IOException e) {
            }
            // Clearing the field makes Connected() false, so the next RecData reconnects when that
            // is allowed.
            m_socket = null;
        }
    }

    public boolean Connected() {
        return m_socket != null && m_socket.isConnected();
    }
}
