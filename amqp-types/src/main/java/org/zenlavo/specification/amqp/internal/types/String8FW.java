/*
 * Reads and writes a short string as a one-byte unsigned length, 0-255, followed by that many
 * bytes. The reader decodes the bytes as UTF-8 on demand and derives its limit from the length
 * byte. The builder can copy raw bytes from a buffer, the stored bytes of another String8FW, or a
 * Java string encoded in a given charset. Each path ends in the same checked write at its running
 * limit.
 */
package org.zenlavo.specification.amqp.internal.types;

import static org.agrona.BitUtil.SIZE_OF_BYTE;

import java.nio.charset.Charset;

import org.agrona.DirectBuffer;
import org.agrona.MutableDirectBuffer;
import org.agrona.concurrent.UnsafeBuffer;

/**
 * A string as a one-byte unsigned length followed by that many bytes.
 */
public final class String8FW extends Flyweight
{
    private static final int FIELD_OFFSET_LENGTH = 0;
    private static final int FIELD_SIZE_LENGTH = SIZE_OF_BYTE;

    private static final int FIELD_OFFSET_BYTES = FIELD_OFFSET_LENGTH + FIELD_SIZE_LENGTH;

    private static final int MAX_LENGTH = 0xFF;

    private int length()
    {
        // Masking reads the byte as unsigned, so a stored 0xC8 is length 200 rather than -56.
        return buffer().getByte(offset() + FIELD_OFFSET_LENGTH) & 0xFF;
    }

    public String asString()
    {
        // Always decodes as UTF-8, whichever charset the builder was given.
        return buffer().getStringWithoutLengthUtf8(offset() + FIELD_OFFSET_BYTES, length());
    }

    @Override
    public String8FW wrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        super.wrap(buffer, offset, maxLimit);
        // Checked before limit() reads the length byte.
        checkLimit(offset + FIELD_OFFSET_BYTES, maxLimit);
        checkLimit(limit(), maxLimit);
        return this;
    }

    @Override
    public String8FW tryWrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        if (null == super.tryWrap(buffer, offset, maxLimit) ||
            offset + FIELD_OFFSET_BYTES > maxLimit ||
            limit() > maxLimit)
        {
            return null;
        }
        return this;
    }

    @Override
    public int limit()
    {
        // "queue" at offset 0 gives 0 + 1 + 5 = 6.
        return offset() + FIELD_OFFSET_BYTES + length();
    }

    @Override
    public String toString()
    {
        return asString();
    }

    public static final class Builder extends Flyweight.Builder<String8FW>
    {
        public Builder()
        {
            super(new String8FW());
        }

        @Override
        public String8FW.Builder wrap(
            MutableDirectBuffer buffer,
            int offset,
            int maxLimit)
        {
            super.wrap(buffer, offset, maxLimit);
            return this;
        }

        public String8FW.Builder set(
            String value,
            Charset charset)
        {
            final byte[] bytes = value.getBytes(charset);
            // The length limit applies to encoded bytes, not characters: 128 copies of 'é' are 256
            // UTF-8 bytes and throw.
            return set(new UnsafeBuffer(bytes), 0, bytes.length);
        }

        public String8FW.Builder set(
            String8FW value)
        {
            // Copies the stored bytes as they are, with no decoding or re-encoding.
            return set(value.buffer(), value.offset() + FIELD_OFFSET_BYTES, value.length());
        }

        public String8FW.Builder set(
            DirectBuffer buffer,
            int offset,
            int length)
        {
            // Checked before writing, since the length must fit in one byte.
            if (length > MAX_LENGTH)
            {
                throw new IllegalArgumentException(String.format("Length %d too high for a String8", length));
            }
            final int newLimit = limit() + FIELD_OFFSET_BYTES + length;
            // Throws IndexOutOfBoundsException with nothing written if the string would pass
            // maxLimit.
            checkLimit(newLimit, maxLimit());
            buffer().putByte(limit() + FIELD_OFFSET_LENGTH, (byte) length);
            buffer().putBytes(limit() + FIELD_OFFSET_BYTES, buffer, offset, length);
            limit(newLimit);
            return this;
        }
    }
}
