/*
 * Reads unsigned bytes and little-endian 16-bit values one after another from a wrapped byte
 * array. Each read moves a shared position forward, so the order of calls must match the byte
 * layout.
 */
package jp.co.dranetec.dendamalibrary;

import java.nio.ByteBuffer;

class DataBuffer {
    
    DataBuffer(byte[] value) {
        buf = ByteBuffer.wrap(value);
    }
    
    int limit() {
        return buf.limit();
    }
    int getByteToInt() {
        return buf.get() & 0xFF;
    }
    short getShort() {
        short s = buf.getShort();
        // ByteBuffer reads big-endian, so the two bytes are swapped back: bytes 0x34 0x12 read as
        // 0x3412 and come out as 0x1234, with the short cast keeping the sign.
        return (short)((s&0xFF)<<8 | (s>>8)&0xFF);
    }
    int getShortToInt() {
        return Short.valueOf(getShort()).intValue();
    }
    double getShortToDouble() {
        return Short.valueOf(getShort()).doubleValue();
    }
    
    private final ByteBuffer buf;
    
}
