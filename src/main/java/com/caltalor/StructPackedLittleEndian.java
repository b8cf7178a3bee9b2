/*
 * Base for Javolution structs laid out packed and little-endian, with helpers that copy raw bytes
 * into and out of the struct's own region of its ByteBuffer. Offsets are counted from
 * getByteBufferPosition.
 */
package com.caltalor;

import java.nio.Buffer;
import java.nio.ByteOrder;

import javolution.io.Struct;

public class StructPackedLittleEndian extends Struct {
	@Override
	public ByteOrder byteOrder() {
		return ByteOrder.LITTLE_ENDIAN;
	}

	public void writeByte(int idx, byte b)
	{
		if (idx >= size()) return;
		getByteBuffer().put(getByteBufferPosition() + idx, b);
	}


	public void writeBytes(byte[] bytes, int len)
	{
		((Buffer) getByteBuffer()).position(getByteBufferPosition());
		getByteBuffer().put(bytes, 0, Math.min(len, bytes.length));
	}

	public byte[] getBytes(int len) {
		((Buffer) getByteBuffer()).position(getByteBufferPosition());
		// The copy is capped at the struct size.
		byte[] out_bytes = new byte[Math.min(len, this.size())];
		getByteBuffer().get(out_bytes, 0, out_bytes.length);
		return out_bytes;
	}

	@Override
	public boolean isPacked() {
		return true;
	}
}
