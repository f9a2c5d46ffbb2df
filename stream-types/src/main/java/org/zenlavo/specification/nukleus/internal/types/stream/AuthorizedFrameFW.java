/*
 * Reads and writes a fixed 32-byte record of four longs: stream id, timestamp, trace and
 * authorization. The reader wraps a buffer and reads each field at offset() plus that field's
 * constant offset. The Builder appends fields strictly in layout order at its current limit and
 * tracks which ones it has written in fieldsSet. When a later field or build() comes first, the
 * optional fields before it are filled with zero, but streamId has no default and must be written
 * first.
 */
package org.zenlavo.specification.nukleus.internal.types.stream;

import static org.agrona.BitUtil.SIZE_OF_LONG;

import java.util.BitSet;

import org.agrona.DirectBuffer;
import org.agrona.MutableDirectBuffer;
import org.zenlavo.specification.amqp.internal.types.Flyweight;

public final class AuthorizedFrameFW extends Flyweight
{
    /**
     * Offsets are relative to offset(). Each field is an 8-byte long, so the fields sit at 0, 8,
     * 16 and 24.
     */
    public static final int FIELD_OFFSET_STREAM_ID = 0;
    private static final int FIELD_SIZE_STREAM_ID = SIZE_OF_LONG;

    public static final int FIELD_OFFSET_TIMESTAMP = FIELD_OFFSET_STREAM_ID + FIELD_SIZE_STREAM_ID;
    private static final int FIELD_SIZE_TIMESTAMP = SIZE_OF_LONG;

    public static final int FIELD_OFFSET_TRACE = FIELD_OFFSET_TIMESTAMP + FIELD_SIZE_TIMESTAMP;
    private static final int FIELD_SIZE_TRACE = SIZE_OF_LONG;

    public static final int FIELD_OFFSET_AUTHORIZATION = FIELD_OFFSET_TRACE + FIELD_SIZE_TRACE;
    private static final int FIELD_SIZE_AUTHORIZATION = SIZE_OF_LONG;

    public long streamId()
    {
        return buffer().getLong(offset() + FIELD_OFFSET_STREAM_ID);
    }

    public long timestamp()
    {
        return buffer().getLong(offset() + FIELD_OFFSET_TIMESTAMP);
    }

    public long trace()
    {
        return buffer().getLong(offset() + FIELD_OFFSET_TRACE);
    }

    public long authorization()
    {
        return buffer().getLong(offset() + FIELD_OFFSET_AUTHORIZATION);
    }

    @Override
    public AuthorizedFrameFW wrap(
        final DirectBuffer buffer,
        final int offset,
        final int maxLimit)
    {
        super.wrap(buffer, offset, maxLimit);

        // Because limit() covers the whole record, the full 32 bytes are checked against maxLimit
        // once at wrap time, not on each getter.
        checkLimit(limit(), maxLimit);

        return this;
    }

    @Override
    public int limit()
    {
        // The frame has a fixed size: for example, wrapped at offset 100 it ends at 100 + 24 + 8 =
        // 132.
        return offset() + FIELD_OFFSET_AUTHORIZATION + FIELD_SIZE_AUTHORIZATION;
    }

    @Override
    public String toString()
    {
        return String.format(
                "AUTHORIZED_FRAME [streamId=%d, timestamp=%d, trace=%d, authorization=%d]",
                streamId(), timestamp(), trace(), authorization());
    }

    public static final class Builder extends Flyweight.Builder<AuthorizedFrameFW>
    {
        private static final int INDEX_STREAM_ID = 0;

        private static final int INDEX_TIMESTAMP = INDEX_STREAM_ID + 1;
        private static final long DEFAULT_TIMESTAMP = 0;

        private static final int INDEX_TRACE = INDEX_TIMESTAMP + 1;
        private static final long DEFAULT_TRACE = 0;

        private static final int INDEX_AUTHORIZATION = INDEX_TRACE + 1;
        private static final long DEFAULT_AUTHORIZATION = 0;

        private static final int FIELD_COUNT = INDEX_AUTHORIZATION + 1;

        /**
         * checkFieldsSet skips unset fields listed here, because a default can fill them. streamId
         * is the only field not listed, so it is the only one that must be given explicitly.
         */
        private static final BitSet FIELDS_WITH_DEFAULTS = new BitSet(FIELD_COUNT)
        {
            {
                set(INDEX_TIMESTAMP);
                set(INDEX_TRACE);
                set(INDEX_AUTHORIZATION);
            }
        };

        private static final String[] FIELD_NAMES = new String[FIELD_COUNT];
        static
        {
            FIELD_NAMES[INDEX_STREAM_ID] = "streamId";
            FIELD_NAMES[INDEX_TIMESTAMP] = "timestamp";
            FIELD_NAMES[INDEX_TRACE] = "trace";
            FIELD_NAMES[INDEX_AUTHORIZATION] = "authorization";
        }

        /**
         * Records which fields the current frame has written. Both wrap and build reset it.
         */
        private final BitSet fieldsSet = new BitSet(FIELD_COUNT);

        public Builder()
        {
            super(new AuthorizedFrameFW());
        }

        public Builder streamId(
            final long streamId)
        {
            checkFieldNotSet(INDEX_STREAM_ID);
            // With firstIndex and limitIndex both 0, the scan covers no index and never throws,
            // because streamId is the leading field.
            checkFieldsSet(INDEX_STREAM_ID, INDEX_STREAM_ID);
            // Each setter writes at the current limit, so the call order must match the layout
            // order for the fixed offsets to hold.
            final int newLimit = limit() + FIELD_SIZE_STREAM_ID;
            checkLimit(newLimit, maxLimit());
            buffer().putLong(limit(), streamId);
            fieldsSet.set(INDEX_STREAM_ID);
            limit(newLimit);
            return this;
        }

        public Builder timestamp(
            final long timestamp)
        {
            checkFieldNotSet(INDEX_TIMESTAMP);
            // Throws when streamId is unset, since the timestamp must land after it at offset 8.
            checkFieldsSet(INDEX_STREAM_ID, INDEX_TIMESTAMP);
            final int newLimit = limit() + FIELD_SIZE_TIMESTAMP;
            checkLimit(newLimit, maxLimit());
            buffer().putLong(limit(), timestamp);
            fieldsSet.set(INDEX_TIMESTAMP);
            limit(newLimit);
            return this;
        }

        public Builder trace(
            final long trace)
        {
            checkFieldNotSet(INDEX_TRACE);
            // Writes a zero timestamp first so that trace lands at offset 16. Together with the
            // matching step in authorization, calling authorization right after streamId
            // zero-fills both timestamp and trace.
            if (!fieldsSet.get(INDEX_TIMESTAMP))
            {
                timestamp(DEFAULT_TIMESTAMP);
            }
            checkFieldsSet(INDEX_STREAM_ID, INDEX_TRACE);
            final int newLimit = limit() + FIELD_SIZE_TRACE;
            checkLimit(newLimit, maxLimit());
            buffer().putLong(limit(), trace);
            fieldsSet.set(INDEX_TRACE);
            limit(newLimit);
            return this;
        }

        public Builder authorization(
            final long authorization)
        {
            checkFieldNotSet(INDEX_AUTHORIZATION);
            if (!fieldsSet.get(INDEX_TRACE))
            {
                trace(DEFAULT_TRACE);
            }
            checkFieldsSet(INDEX_STREAM_ID, INDEX_AUTHORIZATION);
            final int newLimit = limit() + FIELD_SIZE_AUTHORIZATION;
            checkLimit(newLimit, maxLimit());
            buffer().putLong(limit(), authorization);
            fieldsSet.set(INDEX_AUTHORIZATION);
            limit(newLimit);
            return this;
        }

        @Override
        public Builder wrap(
            final MutableDirectBuffer buffer,
            final int offset,
            final int maxLimit)
        {
            fieldsSet.clear();
            super.wrap(buffer, offset, maxLimit);
            // Writing restarts at the wrapped offset. Clearing fieldsSet first lets one builder be
            // reused for a new frame.
            limit(offset);

            return this;
        }

        @Override
        public AuthorizedFrameFW build()
        {
            // This chain also fills a missing trace and timestamp, so streamId(7).build() writes
            // 7, 0, 0, 0.
            if (!fieldsSet.get(INDEX_AUTHORIZATION))
            {
                authorization(DEFAULT_AUTHORIZATION);
            }
            // Scans all four indexes. At this point only an unset streamId can still cause a
            // failure.
            checkFieldsSet(INDEX_STREAM_ID, FIELD_COUNT);
            fieldsSet.clear();
            return super.build();
        }

        private void checkFieldNotSet(
            final int fieldIndex)
        {
            // Rejects a second write of the same field, which would otherwise append another long
            // at the current limit.
            if (fieldsSet.get(fieldIndex))
            {
                throw new IllegalStateException(String.format("Field \"%s\" has already been set", FIELD_NAMES[fieldIndex]));
            }
        }

        private void checkFieldsSet(
            final int firstIndex,
            final int limitIndex)
        {
            // Starting one below firstIndex makes the first nextClearBit search begin at
            // firstIndex itself. The loop then steps past unset fields that have defaults and
            // stops at the first unset required field below limitIndex. For example, with streamId
            // set and limitIndex 2, it finds index 1, skips it as defaulted, reaches 2 and does
            // not throw.
            int unsetIndex = firstIndex - 1;
            do
            {
                unsetIndex = fieldsSet.nextClearBit(unsetIndex + 1);
            }
            while (unsetIndex < limitIndex && FIELDS_WITH_DEFAULTS.get(unsetIndex));
            if (unsetIndex < limitIndex)
            {
                throw new IllegalStateException(String.format("Required field \"%s\" is not set", FIELD_NAMES[unsetIndex]));
            }
        }
    }
}
