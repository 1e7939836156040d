/*
 * Builds sequence ids that pack the current time and a rolling counter into one unsigned 32-bit
 * value. A single shared instance guards the counter in the synchronized getSeqId.
 */
package com.ld.mas.sspApi;

public class SessionIdGenerator {
    private int seq = 0;
    private static final int MAX_SEQ_COUNT = 256;

    /** The single instance of this class. */
    private static final SessionIdGenerator instance = new SessionIdGenerator();

    public static SessionIdGenerator getInstance() {
        return instance;
    }

    // 低4字节按大端序转为字节数组
    public static byte[] toHH(long x) {
       byte[] byteNum = new byte[4];
       for (int ix = 0; ix < 4; ++ix) {
           // When ix is 0 the offset is 24, so byte 0 holds the most significant byte; bits above
           // 32 are dropped.
           int offset = 32 - (ix + 1) * 8;
           byteNum[ix] = (byte) ((x >> offset) & 0xff);
       }
       return byteNum;
    }

    public static long hBytesToUnsignedInt(byte[] bs) {
       // Masking with 0xff stops negative bytes from sign-extending, and the method reads exactly
       // four bytes.
       return ((long) (bs[0] & 0xff) << 24) |
              ((long) (bs[1] & 0xff) << 16) |
              ((long) (bs[2] & 0xff) << 8) |
              ((long) (bs[3] & 0xff) );
    }

    public synchronized long getSeqId() {
        seq++;

        // The counter runs 1 to 255 and then returns to 0, so it fits in the low byte.
        if (seq >= MAX_SEQ_COUNT)
            seq = 0;
        
        byte[] bytes = toHH(System.currentTimeMillis() / 1000L);
        // Only the low 16 bits of the seconds are kept and moved up one byte. For example,
        // 0x12345678 becomes 0x00567800, and with seq 5 the id is 0x00567805.
        bytes[0] = 0;
        bytes[1] = bytes[2];
        bytes[2] = bytes[3];
        bytes[3] = 0;    // id只使用前24bit
        long dtime = SessionIdGenerator.hBytesToUnsignedInt(bytes);
        
        long result = dtime | seq;
        return result;
    }
}
