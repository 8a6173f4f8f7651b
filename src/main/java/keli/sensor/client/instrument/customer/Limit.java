/*
 * Keeps an eight-byte permission mask and answers yes/no queries about single bits of it. setLimit
 * copies the received bytes in. Each public query passes a byte index and a bit index to
 * getUserLimit, which splits that byte with byteToBitArray and returns the chosen bit. A query is
 * true only when that bit is 1, so every query is false until setLimit supplies set bits.
 */
package keli.sensor.client.instrument.customer;

public class Limit {

    private byte[] mLimit = new byte[8];

    /**
     * Copies the array into the start of the mask; null is ignored, and a shorter array leaves the
     * remaining bytes unchanged.
     */
    public void setLimit(byte[] bytes) {
        if (bytes != null)
            System.arraycopy(bytes, 0, mLimit, 0, bytes.length);
    }

    /**
     * which selects a byte of the mask, and bit selects a position from 0 to 7 within it, counted
     * from the least significant bit.
     */
    private byte getUserLimit(int which, int bit) {
        if (which < 0 && which >= mLimit.length)
            return 0x00;
        return byteToBitArray(mLimit[which])[bit];
    }

    // Splits a byte into its bits, least significant first
    private byte[] byteToBitArray(byte b) {
        byte[] array = new byte[8];
        for (int i = 0; i < 8; i++) {
            array[i] = (byte) (b & 1);
            // Only the lowest bit is read on each pass, so for 0xA0 the array is 0,0,0,0,0,1,0,1.
            b = (byte) (b >> 1);
        }
        return array;
    }

    public boolean limitCreateSmallUser() {
        // Byte 0, bit 0; for example, a first byte of 0x01 makes this true.
        return getUserLimit(0, 0) == 0x01;
    }

    public boolean limitConfigSmallUser() {
        return getUserLimit(0, 1) == 0x01;
    }

    public boolean limitConfigSmallUserLimit() {
        return getUserLimit(0, 2) == 0x01;
    }

    public boolean limitDeleteSmallUser() {
        return getUserLimit(0, 3) == 0x01;
    }

    public boolean limitUploadInfo() {
        return getUserLimit(0, 4) == 0x01;
    }

    public boolean limitShieldInfo() {
        return getUserLimit(0, 5) == 0x01;
    }

    public boolean limitStartServiceProtection() {
        return getUserLimit(0, 6) == 0x01;
    }

    public boolean limitCheckSmallUserPassword() {
        return getUserLimit(0, 7) == 0x01;
    }

    /**
     * Queries on byte 1 start here, reading bit 0 of the second byte.
     */
    public boolean limitCommitRepairPaper() {
        return getUserLimit(1, 0) == 0x01;
    }

    public boolean limitRevocationRepairPaper() {
        return getUserLimit(1, 1) == 0x01;
    }

    public boolean limitCommitServiceProtectionInfo() {
        return getUserLimit(1, 2) == 0x01;
    }

    public boolean limitCheckServiceProtectionHistory() {
        return getUserLimit(1, 3) == 0x01;
    }

    public boolean limitSettingPara() {
        return getUserLimit(1, 4) == 0x01;
    }

    public boolean limitLockDevcie() {
        return getUserLimit(1, 5) == 0x01;
    }

    public boolean limitRecoverySteal() {
        return getUserLimit(1, 6) == 0x01;
    }

    public boolean limitBindSensor() {
        return getUserLimit(1, 7) == 0x01;
    }

    public boolean limitModifySaleInfo() {
        return getUserLimit(2, 0) == 0x01;
    }

    public boolean limitRemarkInfo() {
        return getUserLimit(2, 1) == 0x01;
    }

    public boolean limitCheckRealDevice() {
        return getUserLimit(2, 2) == 0x01;
    }

    public boolean limitCheckSensorsDetailState() {
        return getUserLimit(2, 3) == 0x01;
    }

    public boolean limitRealHeng() {
        return getUserLimit(2, 4) == 0x01;
    }

    public boolean limitSearchHengHistory() {
        return getUserLimit(2, 5) == 0x01;
    }

    public boolean limitRealAlarm() {
        return getUserLimit(2, 6) == 0x01;
    }

    public boolean limitSearchAlarmHistory() {
        return getUserLimit(2, 7) == 0x01;
    }

    /**
     * Byte 3 queries use bits 0 to 3, 6 and 7; bits 4 and 5 have no query.
     */
    public boolean limitSettingServiceDeadline() {
        return getUserLimit(3, 0) == 0x01;
    }

    public boolean limitObfuseAlarm() {
        return getUserLimit(3, 1) == 0x01;
    }

    public boolean limitCheckRecordPhoto() {
        return getUserLimit(3, 2) == 0x01;
    }

    public boolean limitCheckCamera() {
        return getUserLimit(3, 3) == 0x01;
    }

    public boolean limitDeviceDueToUser() {
        return getUserLimit(3, 6) == 0x01;
    }

    public boolean limitSettingInspectionByYear() {
        return getUserLimit(3, 7) == 0x01;
    }

    /**
     * Byte 4 queries read bits 0, 3, 2 and 7, in that order below; bits 1, 4, 5 and 6 have no
     * query.
     */
    public boolean limitCheckInspectionInfo() {
        return getUserLimit(4, 0) == 0x01;
    }

    public boolean limitDeviceTransfer() {
        return getUserLimit(4, 3) == 0x01;
    }

    public boolean limitOverloadNoAlarm() {
        return getUserLimit(4, 2) == 0x01;
    }

    public boolean limitLockDeviceUnCondition() {
        return getUserLimit(4, 7) == 0x01;
    }

    /**
     * Only bit 6 of byte 5 is read, and byte 7 is never queried.
     */
    public boolean limitDebugDevice() {
        return getUserLimit(5, 6) == 0x01;
    }

    public boolean limitCustomerDefine() {
        return getUserLimit(6, 0) == 0x01;
    }

    public boolean limitMicroApp() {
        return getUserLimit(6, 1) == 0x01;
    }

    /**
     * Bit 2 of byte 6; with a seventh byte of 0x04, this is the only true query among those on
     * byte 6.
     */
    public boolean limitDisplayShareWeighLogo() {
        return getUserLimit(6, 2) == 0x01;
    }
}
