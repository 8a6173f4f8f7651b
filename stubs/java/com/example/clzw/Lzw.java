// Stands in for the clzw library (com.example.clzw.Lzw) that the app calls to unpack the LZW-coded
// 0x2012 and 0x2110 replies. It hands on to Apache Commons Compress, which decodes the LZW variant
// of Unix "compress" (.Z: header 1F 9D, 9..16-bit codes, block mode); the stand-in server encodes
// its replies in that variant (stubs/server/standin/LzwCoder).
package com.example.clzw;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.apache.commons.compress.compressors.z.ZCompressorInputStream;

public class Lzw {
	public static byte[] Decode(byte[] src, int len) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (src == null || len <= 0) return out.toByteArray();
		try (ZCompressorInputStream in = new ZCompressorInputStream(new ByteArrayInputStream(src, 0, len))) {
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) > 0;) out.write(buf, 0, n);
		} catch (IOException e) {
			out.reset();
		}
		return out.toByteArray();
	}
}
