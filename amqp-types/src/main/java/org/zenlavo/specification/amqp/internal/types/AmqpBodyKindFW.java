/*
 * Reads and writes an AmqpBodyKind as a single byte holding its ordinal. The reader maps the
 * unsigned byte back through AmqpBodyKind.valueOf, and the builder writes the ordinal at its
 * running limit, with build() supplying a default when set was not called.
 */
package org.zenlavo.specification.amqp.internal.types;

import static org.agrona.BitUtil.SIZE_OF_BYTE;

import org.agrona.DirectBuffer;
import org.agrona.MutableDirectBuffer;

/**
 * One byte holding an AmqpBodyKind ordinal.
 */
public final class AmqpBodyKindFW extends Flyweight
{
    private static final int FIELD_SIZE_VALUE = SIZE_OF_BYTE;

    public AmqpBodyKind get()
    {
        // Masking with 0xFF reads the byte as 0-255; a value with no matching constant gives null,
        // as the ordinal test expects, and toString then prints "null".
        return AmqpBodyKind.valueOf(buffer().getByte(offset()) & 0xFF);
    }

    @Override
    public AmqpBodyKindFW wrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        super.wrap(buffer, offset, maxLimit);
        // The size is fixed, so one check that offset + 1 fits within maxLimit covers the whole
        // value.
        checkLimit(limit(), maxLimit);
        return this;
    }

    @Override
    public AmqpBodyKindFW tryWrap(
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

    public static final class Builder extends Flyweight.Builder<AmqpBodyKindFW>
    {
        /**
         * Reset by wrap; tells build() whether to write the default.
         */
        private boolean valueSet;

        public Builder()
        {
            super(new AmqpBodyKindFW());
        }

        @Override
        public AmqpBodyKindFW.Builder wrap(
            MutableDirectBuffer buffer,
            int offset,
            int maxLimit)
        {
            super.wrap(buffer, offset, maxLimit);
            valueSet = false;
            return this;
        }

        public AmqpBodyKindFW.Builder set(
            AmqpBodyKind value)
        {
            final int newLimit = limit() + FIELD_SIZE_VALUE;
            // Checked before writing, so a full buffer throws IndexOutOfBoundsException with
            // nothing written.
            checkLimit(newLimit, maxLimit());
            buffer().putByte(limit(), (byte) value.ordinal());
            limit(newLimit);
            valueSet = true;
            return this;
        }

        @Override
        public AmqpBodyKindFW build()
        {
            // A builder given nothing writes the empty body kind, a zero byte that reads as DATA.
            if (!valueSet)
            {
                set(AmqpBodyKind.DATA);
            }
            return super.build();
        }
    }
}
