/*
 * Checks three layers the client relies on: CUdpNormal framing over real datagram sockets, the
 * Get/Set serialisation of USER_DETAIL_INFO, and CTab's files guarded by a CRC32. Peer makes a
 * CUdpNormal observable: on each timer tick it drains its socket and stores every parsed command
 * as code, status and payload. All waits are bounded polls, so a missing frame shows up as a
 * failed count rather than a hang.
 */
package keli.sensor.client.app;

import static org.junit.Assert.*;

import java.io.File;
import java.io.RandomAccessFile;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The rules the client layer rests on: frames, records and files with a CRC32. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ClientLayerTest {

	/** A CUdpNormal that polls its socket on its timer and keeps every frame it parses. */
	static class Peer extends CUdpNormal {
		/**
		 * Copy-on-write, because frames are added from the timer callback while the test thread
		 * reads the list.
		 */
		final List<byte[]> frames = new CopyOnWriteArrayList<byte[]>();
		@Override public void MsTimer() { RecData(); }
		@Override public void SelectCmd(byte[] ip, int port, int cmdCode, int cmdStat, int cmdFlag, byte[] data, int dataLen) {
			// Stored layout: 2 bytes cmdCode, 2 bytes cmdStat, then dataLen payload bytes; cmdFlag
			// is not kept.
			byte[] f = new byte[dataLen + 4];
			CTab.ShortToBin(f, 0, (short)cmdCode);
			CTab.ShortToBin(f, 2, (short)cmdStat);
			System.arraycopy(data, 0, f, 4, dataLen);
			frames.add(f);
		}
	}

	private static void waitFor(List<?> l, int n) throws InterruptedException {
		// Waits up to 300 sleeps of 10 ms, about 3 s, and returns quietly on timeout, leaving the
		// count check to the caller.
		for (int i = 0; i < 300 && l.size() < n; i++) Thread.sleep(10);
	}

	@Test
	public void framesCrossTheDatagramTransformWholeOrSplitAndBadOnesAreDropped() throws Exception {
		Peer rec = new Peer(), snd = new Peer();
		assertTrue(rec.Begin(0, 3, 131072, 0, true, null));
		assertTrue(snd.Begin(0, 3, 131072, 0, true, null));
		try {
			// m_socket is set after Begin returns, so both sockets are polled for up to about 1 s
			// before the port is read.
			for (int i = 0; i < 100 && (rec.m_socket == null || snd.m_socket == null); i++) Thread.sleep(10);
			byte[] lo = {127, 0, 0, 1};
			int port = rec.m_socket.getLocalPort();
			// A 1300-byte payload leaves in three datagrams and must come back as one frame.
			byte[] payload = new byte[1300];
			for (int i = 0; i < payload.length; i++) payload[i] = (byte)(i * 7);
			// CreateCmd adds 20 bytes of framing around the payload, as the length assert
			// confirms, so the buffer is the payload length plus 20.
			byte[] cmd = new byte[payload.length + 20];
			int len = snd.CreateCmd(cmd, 0x2001, 0, 0x1234, payload, payload.length);
			assertEquals(payload.length + 20, len);
			assertTrue(snd.WriteCmd(lo, port, cmd, len));
			waitFor(rec.frames, 1);
			assertEquals(1, rec.frames.size());
			byte[] got = rec.frames.get(0);
			// ShortToUint16 brings the stored short back into 0..65535, so 0x2001 compares as a
			// positive int.
			assertEquals(0x2001, CTab.ShortToUint16(CTab.BinToShort(got, 0)));
			assertTrue(CTab.Equal(got, 4, payload, 0, payload.length));

			// A frame whose trailer CRC is damaged is dropped; the good frame after it is parsed.
			byte[] small = new byte[30];
			len = snd.CreateCmd(small, 0x2002, 0, 0x1234, new byte[10], 10);
			small[len - 1] ^= 0x55;
			byte[] wire = new byte[len];
			// The raw send must apply the same byte transform WriteCmd puts on the wire: each byte
			// is inverted, then 0xA5 is added and the sum is cut to 8 bits. For example 0x00
			// becomes 0xFF + 0xA5 = 0x1A4, sent as 0xA4.
			for (int j = 0; j < len; j++) wire[j] = (byte)(CTab.ByteToUint8((byte)(~small[j])) + 0xA5);
			DatagramSocket raw = new DatagramSocket();
			raw.send(new DatagramPacket(wire, len, InetAddress.getByAddress(lo), port));
			raw.close();
			len = snd.CreateCmd(small, 0x2003, 0, 0x1234, new byte[10], 10);
			assertTrue(snd.WriteCmd(lo, port, small, len));
			waitFor(rec.frames, 2);
			// The extra 100 ms gives a late frame time to arrive, so a size of 2 shows the damaged
			// frame was dropped and not just slow.
			Thread.sleep(100);
			assertEquals(2, rec.frames.size());
			assertEquals(0x2003, CTab.ShortToUint16(CTab.BinToShort(rec.frames.get(1), 0)));
		} finally {
			rec.Terminate();
			snd.Terminate();
		}
	}

	@Test
	public void userRecordWrittenWithGetIsReadBackBySet() {
		CUserClient client = new CUserClient();
		CUserBase.USER_DETAIL_INFO a = client.new USER_DETAIL_INFO();
		System.arraycopy("alice".getBytes(), 0, a.userName, 0, 5);
		System.arraycopy("13800000000".getBytes(), 0, a.managerPhone, 0, 11);
		a.limit[0] = 0x35;
		a.gsmTotal = 123456;
		a.collectSndHour = 7;
		a.gprsNum = 2;
		a.gprsSn[9] = 0x42;
		// Eight bytes before the record check that Get and Set use the offset rather than position
		// 0.
		byte[] buf = new byte[CUserBase.USER_DETAIL_INFO.size + 8];
		assertTrue(a.Get(buf, 8));
		CUserBase.USER_DETAIL_INFO b = client.new USER_DETAIL_INFO();
		b.Set(buf, 8);
		assertTrue(CTab.Strcmp(a.userName, 0, b.userName, 0, CUserBase.USER_NAME_MAX));
		assertTrue(CTab.Equal(a.managerPhone, 0, b.managerPhone, 0, a.managerPhone.length));
		assertEquals(0x35, b.limit[0]);
		assertEquals(123456, b.gsmTotal);
		assertEquals(7, b.collectSndHour);
		assertEquals(2, b.gprsNum);
		assertEquals(0x42, b.gprsSn[9]);
	}

	@Test
	public void fileSavedWithItsCrc32IsLoadedAndADamagedOneRefused() throws Exception {
		File f = File.createTempFile("crc", ".bin");
		byte[] data = "weighing record 42".getBytes();
		// A match returns the data length; the buffer of 64 is larger than the saved data.
		assertTrue(CTab.SaveToFileByCrc32(f.getPath(), data, 0, data.length));
		byte[] back = new byte[64];
		assertEquals(data.length, CTab.LoadFromFileByCrc32(f.getPath(), back, 0, 64));
		assertTrue(CTab.Equal(data, 0, back, 0, data.length));
		RandomAccessFile r = new RandomAccessFile(f, "rw");
		// Overwriting byte 3 changes the stored content, so the CRC no longer matches and the load
		// returns zero or less instead of a length.
		r.seek(3);
		r.write('X');
		r.close();
		assertTrue(CTab.LoadFromFileByCrc32(f.getPath(), back, 0, 64) <= 0);
		f.delete();
	}
}
