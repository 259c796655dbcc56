/*
 * Helpers for raw ByteBuffer work: a byte-pattern search, allocation of direct or heap buffers,
 * growth by copying, and fixed-width unsigned integer reads and writes in big- and little-endian
 * order. The search and integer helpers use absolute indexing, so they never move a buffer's
 * position; callers must keep index plus width within the limit. increaseCapacity is the only
 * method that changes its argument's position and limit.
 */
package messenger.core.util;

import java.nio.ByteBuffer;

public class ByteBufferUtils {

    /**
     * Finds first instance of pattern inside buffer
     * 
     * @param buffer
     * @param pattern
     * @return index of the first match, or -1 if none
     */
    public static int indexOf(ByteBuffer buffer, ByteBuffer pattern) {
        // Tries each start from buffer's position; the result is an absolute index, and an empty
        // pattern matches at buffer's position.
        int patternStart = pattern.position();
        int patternLength = pattern.remaining();
        // Last start at which the whole pattern still fits before the limit.
        int limit = buffer.limit() - patternLength + 1;
        for (int start = buffer.position(); start < limit; start++) {
            int index = start;
            boolean same = true;
            for (int i = 0; i < patternLength; i++) {
                if (buffer.get(index++) != pattern.get(patternStart + i)) {
                    same = false;
                    break;
                }
            }
            if (same) {
                return start;
            }
        }

        return -1;
    }

    /**
     * A zero capacity is allowed; only negative values are refused.
     */
    public static ByteBuffer allocate(int capacity, boolean direct) throws IllegalArgumentException {
        if (capacity < 0)
            throw new IllegalArgumentException("capacity can't be negative");
        return direct ? ByteBuffer.allocateDirect(capacity) : ByteBuffer.allocate(capacity);
    }

    /**
     * Increases capacity by size, copying the original buffer into a new one. Flips original buffer.
     * 
     * @param buffer
     * @param size
     * @return new buffer
     */
    public static ByteBuffer increaseCapacity(ByteBuffer buffer, int size) throws IllegalArgumentException {
        if (buffer == null)
            throw new IllegalArgumentException("buffer is null");
        if (size < 0)
            throw new IllegalArgumentException("size less than 0");

        int newCapacity = buffer.capacity() + size;
        ByteBuffer newBuffer = allocate(newCapacity, buffer.isDirect());

        // Expects the buffer in write mode, since flip makes the bytes before the old position the
        // ones copied. A capacity-8 buffer with 5 bytes written and size 4 gives a 12-byte buffer
        // positioned at 5, ready for more writes; the old buffer ends with position equal to its
        // limit.
        buffer.flip();
        newBuffer.put(buffer);
        return newBuffer;
    }

    // ----- get methods

    public static long getUint32(ByteBuffer buffer, int position) {
        long v = 0;
        for (int i = 0; i < 4; i++) {
            // Big-endian: each byte shifts earlier ones up, and masking with 0xFF stops negative
            // bytes from sign-extending, so 00 00 01 02 reads as 258.
            v <<= 8;
            v += buffer.get(position + i) & 0xFF;
        }
        return v;
    }

    public static long getUint32LE(ByteBuffer buffer, int position) {
        long v = 0;
        // Little-endian: same accumulation but starting from the highest address, so 02 01 00 00
        // reads as 258.
        for (int i = 3; i >= 0; i--) {
            v <<= 8;
            v += buffer.get(position + i) & 0xFF;
        }
        return v;
    }

    public static int getUint16(ByteBuffer buffer, int position) {
        int v = 0;
        for (int i = 0; i < 2; i++) {
            v <<= 8;
            v += buffer.get(position + i) & 0xFF;
        }
        return v;
    }

    public static int getUint16LE(ByteBuffer buffer, int position) {
        int v = 0;
        for (int i = 1; i >= 0; i--) {
            v <<= 8;
            v += buffer.get(position + i) & 0xFF;
        }
        return v;
    }

    public static long getUint64(ByteBuffer buffer, int position) {
        long v = 0;
        // Eight bytes fill the whole long, so values with the top bit set come back negative.
        for (int i = 0; i < 8; i++) {
            v <<= 8;
            v += buffer.get(position + i) & 0xFF;
        }
        return v;
    }

    public static long getUint64LE(ByteBuffer buffer, int position) {
        long v = 0;
        for (int i = 7; i >= 0; i--) {
            v <<= 8;
            v += buffer.get(position + i) & 0xFF;
        }
        return v;
    }

    // ----- put methods

    public static void putUint32(ByteBuffer buffer, int position, long value) {
        // Writes the lowest byte at the last index; only the low four bytes of value are stored
        // and higher bits are dropped.
        for (int i = 3; i >= 0; i--) {
            buffer.put(position + i, (byte) (value & 0xFF));
            value >>= 8;
        }
    }

    public static void putUint32LE(ByteBuffer buffer, int position, long value) {
        // Little-endian counterpart: the lowest byte goes to the first index.
        for (int i = 0; i < 4; i++) {
            buffer.put(position + i, (byte) (value & 0xFF));
            value >>= 8;
        }
    }

    public static void putUint16(ByteBuffer buffer, int position, int value) {
        for (int i = 1; i >= 0; i--) {
            buffer.put(position + i, (byte) (value & 0xFF));
            value >>= 8;
        }
    }

    public static void putUint16LE(ByteBuffer buffer, int position, int value) {
        for (int i = 0; i < 2; i++) {
            buffer.put(position + i, (byte) (value & 0xFF));
            value >>= 8;
        }
    }

    public static void putUint64(ByteBuffer buffer, int position, long value) {
        for (int i = 7; i >= 0; i--) {
            buffer.put(position + i, (byte) (value & 0xFF));
            value >>= 8;
        }
    }

    public static void putUint64LE(ByteBuffer buffer, int position, long value) {
        for (int i = 0; i < 8; i++) {
            buffer.put(position + i, (byte) (value & 0xFF));
            value >>= 8;
        }
    }

}
