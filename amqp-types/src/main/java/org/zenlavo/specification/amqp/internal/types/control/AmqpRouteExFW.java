/*
 * Reads and writes a route extension record, laid out over Agrona buffers as a string address
 * followed directly by a capabilities value. The reader wraps the address first and places the
 * capabilities at the address's limit, so the record ends where the capabilities end. The nested
 * Builder writes the same two fields in that order and tracks the last field written. Its build
 * method fills in send-and-receive capabilities when none were set.
 */
package org.zenlavo.specification.amqp.internal.types.control;

import java.nio.charset.StandardCharsets;
import java.util.function.Consumer;

import org.agrona.DirectBuffer;
import org.agrona.MutableDirectBuffer;
import org.zenlavo.specification.amqp.internal.types.AmqpCapabilities;
import org.zenlavo.specification.amqp.internal.types.AmqpCapabilitiesFW;
import org.zenlavo.specification.amqp.internal.types.ArrayFW;
import org.zenlavo.specification.amqp.internal.types.Flyweight;
import org.zenlavo.specification.amqp.internal.types.String8FW;

public final class AmqpRouteExFW extends Flyweight
{
    public static final int FIELD_OFFSET_ADDRESS = 0;

    /**
     * This offset is added to the address's limit, not to the record start, so a value of 0 means
     * no gap between the two fields.
     */
    public static final int FIELD_OFFSET_CAPABILITIES = 0;

    private final String8FW addressRO = new String8FW();

    private AmqpCapabilitiesFW capabilitiesRO = new AmqpCapabilitiesFW();

    public String8FW address()
    {
        return addressRO;
    }

    public AmqpCapabilitiesFW capabilities()
    {
        return capabilitiesRO;
    }

    @Override
    public AmqpRouteExFW wrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        super.wrap(buffer, offset, maxLimit);
        addressRO.wrap(buffer, offset + FIELD_OFFSET_ADDRESS, maxLimit);
        // Capabilities can only be located after the address is wrapped, because their start is
        // the address's end.
        capabilitiesRO.wrap(buffer, addressRO.limit() + FIELD_OFFSET_CAPABILITIES, maxLimit);

        // Both fields are already wrapped here, so this check covers the whole record against
        // maxLimit.
        checkLimit(limit(), maxLimit);

        return this;
    }

    @Override
    public AmqpRouteExFW tryWrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        // Each step returns null at the first field that cannot be wrapped, or when the record's
        // end passes maxLimit, rather than going on with a partial view.
        if (null == super.tryWrap(buffer, offset, maxLimit))
        {
            return null;
        }

        if (null == addressRO.tryWrap(buffer, offset + FIELD_OFFSET_ADDRESS, maxLimit))
        {
            return null;
        }

        if (null == capabilitiesRO.tryWrap(buffer, addressRO.limit() + FIELD_OFFSET_CAPABILITIES, maxLimit))
        {
            return null;
        }

        if (limit() > maxLimit)
        {
            return null;
        }

        return this;
    }

    @Override
    public int limit()
    {
        // The record's end is the capabilities' end. For example, at offset 100 with the address
        // ending at 110 and the capabilities ending at 111, the limit is 111.
        return capabilitiesRO.limit();
    }

    @Override
    public String toString()
    {
        return String.format("AMQP_ROUTE_EX [address=%s, capabilities=%s]", addressRO.asString(),
                capabilities());
    }

    public static final class Builder extends Flyweight.Builder<AmqpRouteExFW>
    {
        private static final int INDEX_ADDRESS = 0;
        private static final int INDEX_CAPABILITIES = 1;

        public static final AmqpCapabilities DEFAULT_CAPABILITIES = AmqpCapabilities.SEND_AND_RECEIVE;
        private static final int FIELD_COUNT = 2;

        private final String8FW.Builder addressRW = new String8FW.Builder();

        private final AmqpCapabilitiesFW.Builder capabilitiesRW = new AmqpCapabilitiesFW.Builder();

        /**
         * The value is -1 when nothing has been written, INDEX_ADDRESS after the address and
         * INDEX_CAPABILITIES after the capabilities. The asserts use it to keep the fields in
         * order.
         */
        private int lastFieldSet = -1;

        public Builder()
        {
            super(new AmqpRouteExFW());
        }

        private String8FW.Builder address()
        {
            // The address must be the first field, so it is written at the current limit, which
            // wrap set to the start offset.
            assert lastFieldSet == -1;
            return addressRW.wrap(buffer(), limit(), maxLimit());
        }

        public AmqpRouteExFW.Builder address(
            String value)
        {
            String8FW.Builder addressRW = address();
            addressRW.set(value, StandardCharsets.UTF_8);
            lastFieldSet = INDEX_ADDRESS;
            // Moving the limit to the built string's end makes the next field start right after
            // the address.
            limit(addressRW.build().limit());
            return this;
        }

        public AmqpRouteExFW.Builder address(
            String8FW value)
        {
            String8FW.Builder addressRW = address();
            addressRW.set(value);
            lastFieldSet = INDEX_ADDRESS;
            limit(addressRW.build().limit());
            return this;
        }

        public AmqpRouteExFW.Builder address(
            DirectBuffer buffer,
            int offset,
            int length)
        {
            String8FW.Builder addressRW = address();
            addressRW.set(buffer, offset, length);
            lastFieldSet = INDEX_ADDRESS;
            limit(addressRW.build().limit());
            return this;
        }

        public AmqpRouteExFW.Builder capabilities(
            Consumer<AmqpCapabilitiesFW.Builder> mutator)
        {
            // Capabilities may only follow the address. Writing them at limit() depends on the
            // address having already moved the limit.
            assert lastFieldSet == INDEX_ADDRESS;
            AmqpCapabilitiesFW.Builder capabilitiesRW = this.capabilitiesRW.wrap(buffer(), limit(), maxLimit());
            mutator.accept(capabilitiesRW);
            limit(capabilitiesRW.build().limit());
            lastFieldSet = INDEX_CAPABILITIES;
            return this;
        }

        public AmqpRouteExFW.Builder capabilities(
            AmqpCapabilitiesFW field)
        {
            assert lastFieldSet == INDEX_ADDRESS;
            // The limit is checked before putBytes, so a field that would overflow is detected
            // before any bytes are copied.
            final int newLimit = limit() + field.sizeof();
            checkLimit(newLimit, maxLimit());
            buffer().putBytes(limit(), field.buffer(), field.offset(), field.sizeof());
            limit(newLimit);
            lastFieldSet = INDEX_CAPABILITIES;
            return this;
        }

        @Override
        public AmqpRouteExFW.Builder wrap(
            MutableDirectBuffer buffer,
            int offset,
            int maxLimit)
        {
            super.wrap(buffer, offset, maxLimit);
            lastFieldSet = -1;
            // Resetting the limit to the offset makes the first field start at the beginning of
            // the record.
            limit(offset);
            return this;
        }

        @Override
        public AmqpRouteExFW.Builder wrap(
            ArrayFW.Builder<? extends ArrayFW<AmqpRouteExFW>, ? extends Flyweight.Builder<AmqpRouteExFW>, AmqpRouteExFW> array)
        {
            super.wrap(array);
            // Clears the field order so a record placed in an array builder starts again with its
            // address.
            lastFieldSet = -1;
            return this;
        }

        @Override
        public AmqpRouteExFW.Builder rewrap()
        {
            super.rewrap();
            return this;
        }

        @Override
        public AmqpRouteExFW build()
        {
            // When no capabilities were written, the default is added. The capabilities method
            // still asserts that an address was set.
            if (lastFieldSet < INDEX_CAPABILITIES)
            {
                capabilities(b -> b.set(DEFAULT_CAPABILITIES));
            }
            assert lastFieldSet == INDEX_CAPABILITIES;
            // Resetting the field order lets the builder start a new record after it is wrapped
            // again.
            lastFieldSet = -1;
            return super.build();
        }
    }
}
