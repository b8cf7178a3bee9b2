/*
 * Javolution union fixed to little-endian, packed layout, with helpers that copy raw bytes into
 * and out of the union's own region of its backing buffer. Offsets are relative to the union's
 * start.
 */
package com.caltalor;

import java.nio.ByteOrder;

import javolution.io.Union;

public class UnionPackedLittleEndian extends Union
{
    @Override
    public ByteOrder byteOrder()
    {
        return ByteOrder.LITTLE_ENDIAN;
    }

    public void writeByte(int offset, byte b)
    {
        getByteBuffer().put(getByteBufferPosition()+offset, b);
    }

    /**
     * Copies at most size() bytes from the start of val; for example, len 10 into a 4-byte union
     * writes 4.
     */
    public void writeBytes(byte[] val, int len)
    {
        getByteBuffer().position(getByteBufferPosition());
        getByteBuffer().put(val, 0, len > this.size() ? this.size() : len);
    }

    public byte[] getBytes(int count)
    {
        getByteBuffer().position(getByteBufferPosition());
        byte[] str = new byte[count > this.size() ? this.size() : count];
        getByteBuffer().get(str, 0, str.length);

        return str;
    }

    public void getBytes(byte[] buf, int count)
    {
        getByteBuffer().position(getByteBufferPosition());
        // Fills the caller's array; buf must hold at least min(count, size()) bytes.
        getByteBuffer().get(buf, 0, count > this.size() ? this.size() : count);
    }

    @Override
    public boolean isPacked() {
        return true;
    }
}
