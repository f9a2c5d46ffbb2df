/*
 * Reads and writes an application property as two String8FW strings, a key followed directly by
 * its value. The reader finds the value only by wrapping the key first and starting at its limit,
 * and its size is where the value ends. The builder writes the key then the value at its running
 * limit. Its field tracking is reset when an array builder places it and again after build(), and
 * asserts check that order.
 */
package org.zenlavo.specification.amqp.internal.types;

import java.nio.charset.StandardCharsets;

import org.agrona.DirectBuffer;

/**
 * One application property: a key string followed directly by a value string.
 */
public final class AmqpApplicationPropertyFW extends Flyweight
{
    private final String8FW keyRO = new String8FW();

    private final String8FW valueRO = new String8FW();

    public String8FW key()
    {
        return keyRO;
    }

    public String8FW value()
    {
        return valueRO;
    }

    @Override
    public AmqpApplicationPropertyFW wrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        super.wrap(buffer, offset, maxLimit);
        keyRO.wrap(buffer, offset, maxLimit);
        // The value's start is the key's limit, e.g. key "id" at 0 ends at 3, so the value is
        // wrapped at 3.
        valueRO.wrap(buffer, keyRO.limit(), maxLimit);
        return this;
    }

    @Override
    public AmqpApplicationPropertyFW tryWrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        // Each check runs only if the one before passed, because the value's offset comes from the
        // key's length byte.
        if (null == super.tryWrap(buffer, offset, maxLimit) ||
            null == keyRO.tryWrap(buffer, offset, maxLimit) ||
            null == valueRO.tryWrap(buffer, keyRO.limit(), maxLimit))
        {
            return null;
        }
        return this;
    }

    @Override
    public int limit()
    {
        // With key "id" and value "7" at offset 0, this is 3 + 2 = 5.
        return valueRO.limit();
    }

    @Override
    public String toString()
    {
        return String.format("AMQP_APPLICATION_PROPERTY [key=%s, value=%s]", keyRO.asString(), valueRO.asString());
    }

    public static final class Builder extends Flyweight.Builder<AmqpApplicationPropertyFW>
    {
        private static final int INDEX_KEY = 0;
        private static final int INDEX_VALUE = 1;

        private final String8FW.Builder keyRW = new String8FW.Builder();

        private final String8FW.Builder valueRW = new String8FW.Builder();

        /**
         * -1 before any field, 0 after key, 1 after value; enforced only by assert.
         */
        private int lastFieldSet = -1;

        public Builder()
        {
            super(new AmqpApplicationPropertyFW());
        }

        public AmqpApplicationPropertyFW.Builder key(
            String value)
        {
            assert lastFieldSet == -1;
            // The key is written at the builder's current limit, which is its offset on a fresh
            // wrap.
            String8FW.Builder keyRW = this.keyRW.wrap(buffer(), limit(), maxLimit());
            keyRW.set(value, StandardCharsets.UTF_8);
            // Moves the limit to the key's end so value() appends right after it; a key over 255
            // encoded bytes throws IllegalArgumentException.
            limit(keyRW.build().limit());
            lastFieldSet = INDEX_KEY;
            return this;
        }

        public AmqpApplicationPropertyFW.Builder value(
            String value)
        {
            assert lastFieldSet == INDEX_KEY;
            String8FW.Builder valueRW = this.valueRW.wrap(buffer(), limit(), maxLimit());
            valueRW.set(value, StandardCharsets.UTF_8);
            limit(valueRW.build().limit());
            lastFieldSet = INDEX_VALUE;
            return this;
        }

        @Override
        public AmqpApplicationPropertyFW.Builder wrap(
            ArrayFW.Builder<? extends ArrayFW<AmqpApplicationPropertyFW>, ? extends Flyweight.Builder<AmqpApplicationPropertyFW>,
                AmqpApplicationPropertyFW> array)
        {
            super.wrap(array);
            // Lets one builder serve every item of an array, starting each at key.
            lastFieldSet = -1;
            return this;
        }

        @Override
        public AmqpApplicationPropertyFW build()
        {
            assert lastFieldSet == INDEX_VALUE;
            // Reset so the next item begins with key.
            lastFieldSet = -1;
            return super.build();
        }
    }
}
