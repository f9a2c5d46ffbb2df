/*
 * Reads and writes an AmqpCapabilities as one byte holding its ordinal, with the reader mapping
 * the unsigned byte back through AmqpCapabilities.valueOf.
 */
package org.zenlavo.specification.amqp.internal.types;

import static org.agrona.BitUtil.SIZE_OF_BYTE;

import org.agrona.DirectBuffer;
import org.agrona.MutableDirectBuffer;

/**
 * One byte holding an AmqpCapabilities ordinal.
 */
public final class AmqpCapabilitiesFW extends Flyweight
{
    private static final int FIELD_SIZE_VALUE = SIZE_OF_BYTE;

    public AmqpCapabilities get()
    {
        // Bytes 0, 1 and 2 give SEND_ONLY, RECEIVE_ONLY and SEND_AND_RECEIVE; any other byte value
        // gives null.
        return AmqpCapabilities.valueOf(buffer().getByte(offset()) & 0xFF);
    }

    @Override
    public AmqpCapabilitiesFW wrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        super.wrap(buffer, offset, maxLimit);
        // Throws IndexOutOfBoundsException when offset + 1 exceeds maxLimit.
        checkLimit(limit(), maxLimit);
        return this;
    }

    @Override
    public AmqpCapabilitiesFW tryWrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        if (null == super.tryWrap(buffer, offset, maxLimit) || limit() > maxLimit)
        {
            return null;
        }
        return this;
    }

    @Override
    public int limit()
    {
        return offset() + FIELD_SIZE_VALUE;
    }

    @Override
    public String toString()
    {
        return String.valueOf(get());
    }

    /**
     * Has no default value: build() wraps the reader with maxLimit equal to the builder's limit,
     * so building without set leaves zero bytes and the one-byte check in wrap throws
     * IndexOutOfBoundsException.
     */
    public static final class Builder extends Flyweight.Builder<AmqpCapabilitiesFW>
    {
        public Builder()
        {
            super(new AmqpCapabilitiesFW());
        }

        @Override
        public AmqpCapabilitiesFW.Builder wrap(
            MutableDirectBuffer buffer,
            int offset,
            int maxLimit)
        {
            super.wrap(buffer, offset, maxLimit);
            return this;
        }

        public AmqpCapabilitiesFW.Builder set(
            AmqpCapabilities value)
        {
            final int newLimit = limit() + FIELD_SIZE_VALUE;
            checkLimit(newLimit, maxLimit());
            // Writes at the builder's running limit, after the limit check, so nothing is written
            // on overflow.
            buffer().putByte(limit(), (byte) value.ordinal());
            limit(newLimit);
            return this;
        }
    }
}
