/*
 * Reads and writes a length-prefixed binary value: a signed 4-byte big-endian length at offset,
 * then the payload. The reader derives its limit from that stored length, so it must be wrapped
 * over bytes that hold a complete header. The builder writes header and payload in one call at its
 * running limit.
 */
package org.zenlavo.specification.amqp.internal.types;

import static java.nio.ByteOrder.BIG_ENDIAN;
import static org.agrona.BitUtil.SIZE_OF_INT;

import org.agrona.DirectBuffer;
import org.agrona.MutableDirectBuffer;
import org.agrona.concurrent.UnsafeBuffer;

/**
 * Binary value as a 4-byte big-endian length followed by that many bytes.
 */
public final class AmqpBinaryFW extends Flyweight
{
    private static final int FIELD_OFFSET_LENGTH = 0;
    private static final int FIELD_SIZE_LENGTH = SIZE_OF_INT;

    private static final int FIELD_OFFSET_BYTES = FIELD_OFFSET_LENGTH + FIELD_SIZE_LENGTH;

    /**
     * Reused view returned by bytes(); each call rewraps and returns this same instance.
     */
    private final UnsafeBuffer bytesRO = new UnsafeBuffer(new byte[0]);

    public int length()
    {
        return buffer().getInt(offset() + FIELD_OFFSET_LENGTH, BIG_ENDIAN);
    }

    public DirectBuffer bytes()
    {
        // Views the payload in place in the wrapped buffer rather than copying it.
        bytesRO.wrap(buffer(), offset() + FIELD_OFFSET_BYTES, length());
        return bytesRO;
    }

    @Override
    public AmqpBinaryFW wrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        super.wrap(buffer, offset, maxLimit);
        // Checked first so that the length read by limit() on the next line lies within maxLimit.
        checkLimit(offset + FIELD_OFFSET_BYTES, maxLimit);
        checkLimit(limit(), maxLimit);
        return this;
    }

    @Override
    public AmqpBinaryFW tryWrap(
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
        // For a 3-byte payload at offset 10: 10 + 4 + 3 = 17.
        return offset() + FIELD_OFFSET_BYTES + length();
    }

    @Override
    public String toString()
    {
        return String.format("AMQP_BINARY [length=%d]", length());
    }

    public static final class Builder extends Flyweight.Builder<AmqpBinaryFW>
    {
        /**
         * Reset by wrap; tells build() whether to write the empty default.
         */
        private boolean valueSet;

        public Builder()
        {
            super(new AmqpBinaryFW());
        }

        @Override
        public AmqpBinaryFW.Builder wrap(
            MutableDirectBuffer buffer,
            int offset,
            int maxLimit)
        {
            super.wrap(buffer, offset, maxLimit);
            valueSet = false;
            return this;
        }

        public AmqpBinaryFW.Builder set(
            DirectBuffer buffer,
            int offset,
            int length)
        {
            final int newLimit = limit() + FIELD_OFFSET_BYTES + length;
            // Checked before any write, so an overflowing value throws IndexOutOfBoundsException
            // and leaves the buffer unchanged.
            checkLimit(newLimit, maxLimit());
            buffer().putInt(limit() + FIELD_OFFSET_LENGTH, length, BIG_ENDIAN);
            buffer().putBytes(limit() + FIELD_OFFSET_BYTES, buffer, offset, length);
            limit(newLimit);
            valueSet = true;
            return this;
        }

        @Override
        public AmqpBinaryFW build()
        {
            // A builder given nothing writes the empty binary.
            if (!valueSet)
            {
                set(buffer(), 0, 0);
            }
            return super.build();
        }
    }
}
