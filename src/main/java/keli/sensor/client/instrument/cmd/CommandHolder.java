/*
 * Builds a binary command frame: a two-byte length, a padding byte, host and guest codes, an
 * optional payload, then a byte-sum checksum and a byte-XOR checksum. The constructors fix the
 * codes and compute the length once. packCommand assembles the frame and recomputes both checksums
 * on every call, keeping them in instance fields.
 */
package keli.sensor.client.instrument.cmd;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import keli.sensor.client.app.CTab;
import keli.sensor.client.instrument.utils.Log;

public  class CommandHolder {

    private byte[] mData;
    /**
     * Filled by the constructors; it counts every frame byte after itself, so it is 5 when there
     * is no payload.
     */
    private byte[] mLength = new byte[2];
    private byte[] mPaddingByte = new byte[1];
    private byte[] mHostCodeByte = new byte[1];
    private byte[] mGuestCodeByte = new byte[1];
    private byte[] mSumVerifyByte = new byte[1];
    private byte[] mXorVerifyByte = new byte[1];

    public CommandHolder(byte hostCode, byte guestCode) {
        mHostCodeByte[0] = hostCode;
        mGuestCodeByte[0] = guestCode;

        CTab.ShortToBin(mLength, 0, (short) (mPaddingByte.length + mHostCodeByte.length +
                mGuestCodeByte.length + mSumVerifyByte.length + mXorVerifyByte.length));
    }

    /**
     * With a 3-byte payload the length becomes 5 + 3 = 8.
     */
    public CommandHolder(byte hostCode, byte guestCode, byte[] data) {
        mHostCodeByte[0] = hostCode;
        mGuestCodeByte[0] = guestCode;
        mData = data;

        CTab.ShortToBin(mLength, 0, (short) (mPaddingByte.length + mHostCodeByte.length +
                mGuestCodeByte.length + mData.length + mSumVerifyByte.length + mXorVerifyByte.length));
    }

    public synchronized byte[] packCommand() {
        byte[] data = null;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            baos.write(mLength);
            baos.write(mPaddingByte[0]);
            baos.write(mHostCodeByte[0]);
            baos.write(mGuestCodeByte[0]);

            // The payload is written only for host code 0x03; other codes send just the header
            // even when data was given.
            if (mHostCodeByte[0] == 0x03) {
                baos.write(mData);
            }
            data = baos.toByteArray();
            // Sum and XOR checksums over the frame built so far
            mSumVerifyByte[0] = mXorVerifyByte[0] = 0;
            // Byte arithmetic wraps modulo 256; for bytes 0x05, 0x01 and 0x02 the sum is 0x08 and
            // the XOR is 0x06.
            for (int i = 0; i < data.length; i++) {
                mSumVerifyByte[0] += data[i];
                mXorVerifyByte[0] ^= data[i];
            }
            baos.write(mSumVerifyByte);
            baos.write(mXorVerifyByte);

            data = baos.toByteArray();
            return data;
        } catch (IOException e) {
            // On failure the caller gets null instead of a frame.
            Log.e("Fail to generate a data frame.", e);
            return null;
        }
    }
}
