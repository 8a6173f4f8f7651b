// Stands in for the server's LZW coder of the 0x2012 and 0x2110 replies: it writes the Unix
// "compress" (.Z) variant that com.example.clzw.Lzw (stubs/java) decodes: header 1F 9D 90, block
// mode, 9..16-bit codes packed low bit first, and each code-width step padded to a group of 8
// codes, as compress does.
package standin;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

public class LzwCoder {
	private static final int MAX_BITS = 16;

	private final ByteArrayOutputStream m_out = new ByteArrayOutputStream();
	private long m_bits = 0;
	private int m_bitCount = 0;
	private int m_width = 9;
	private long m_codes = 0;

	public static byte[] Encode(byte[] src) {
		return new LzwCoder().encode(src);
	}

	private byte[] encode(byte[] src) {
		m_out.write(0x1F);
		m_out.write(0x9D);
		m_out.write(0x80 | MAX_BITS);
		Map<Integer, Integer> table = new HashMap<Integer, Integer>();
		int next = 257;
		int prefix = -1;
		for (byte b : src) {
			int c = b & 0xFF;
			if (prefix < 0) {
				prefix = c;
				continue;
			}
			Integer code = table.get((prefix << 8) | c);
			if (code != null) {
				prefix = code;
				continue;
			}
			put(prefix);
			if (next < (1 << MAX_BITS)) table.put((prefix << 8) | c, next++);
			prefix = c;
		}
		if (prefix >= 0) put(prefix);
		if (m_bitCount > 0) m_out.write((int) m_bits);
		return m_out.toByteArray();
	}

	/** Writes one code; the reader adds a table entry from its second code on and widens the codes when the table fills the width. */
	private void put(int code) {
		write(code);
		long tableSize = Math.min(257 + m_codes - 1, 1L << MAX_BITS);
		if (m_codes > 1 && tableSize == (1L << m_width) && m_width < MAX_BITS) {
			while (m_codes % 8 != 0) write(0);
			m_width++;
		}
	}

	private void write(int code) {
		m_bits |= ((long) code) << m_bitCount;
		m_bitCount += m_width;
		m_codes++;
		while (m_bitCount >= 8) {
			m_out.write((int) (m_bits & 0xFF));
			m_bits >>>= 8;
			m_bitCount -= 8;
		}
	}
}
