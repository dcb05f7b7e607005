/*
 * Copies a fixed count of received bytes, from a ByteBuffer or an array, into a new array of
 * exactly that size, recording the count in len.
 */
package dalmeMex;

import java.nio.ByteBuffer;

// A fixed length buffer of received data, not a stream.
public class DeviceDataBuffer {

    public int len = 0;
    public byte[] buffer;
    public int idx = 0;

    public DeviceDataBuffer(int rxLen, ByteBuffer bBuffer) {
        len = rxLen;

        buffer = new byte[rxLen];

        // Advances bBuffer's position by rxLen, and throws BufferUnderflowException if fewer bytes
        // remain.
        bBuffer.get(buffer, 0, rxLen);

    }

    public DeviceDataBuffer(int rxLen, byte[] data) {
        len = rxLen;

        buffer = new byte[rxLen];

        System.arraycopy(data, 0, buffer, 0, len);
    }

    public DeviceDataBuffer() {
    }
}
