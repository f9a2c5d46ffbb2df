/*
 * Tests AmqpRouteExFW by building a route extension into a 64-byte buffer and reading it back. The
 * tests cover the address and capabilities accessors, the capabilities default, the three
 * address-copy paths and the rejection of a truncated buffer. Both buffers start zeroed and are
 * compared whole, so any stray byte fails the copy test.
 */
package org.zenlavo.specification.amqp.internal.types.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.zenlavo.specification.amqp.internal.types.AmqpCapabilities.RECEIVE_ONLY;
import static org.zenlavo.specification.amqp.internal.types.AmqpCapabilities.SEND_AND_RECEIVE;

import java.nio.charset.StandardCharsets;

import org.agrona.concurrent.UnsafeBuffer;
import org.junit.Test;

public class AmqpRouteExFWTest
{
    /**
     * Zero-filled at creation, so whole-buffer comparisons see only the bytes a build wrote.
     */
    private final UnsafeBuffer buffer = new UnsafeBuffer(new byte[64]);
    private final UnsafeBuffer expected = new UnsafeBuffer(new byte[64]);

    private final AmqpRouteExFW.Builder routeExRW = new AmqpRouteExFW.Builder();
    private final AmqpRouteExFW routeExRO = new AmqpRouteExFW();

    @Test
    public void shouldReadAddressAndCapabilities()
    {
        int limit = routeExRW.wrap(buffer, 0, buffer.capacity())
            .address("queue")
            .capabilities(b -> b.set(RECEIVE_ONLY))
            .build()
            .limit();

        routeExRO.wrap(buffer, 0, limit);

        // A String8 holding "queue" takes 1 + 5 = 6 bytes, so a limit of 7 leaves one byte, the
        // size of an AmqpCapabilitiesFW.
        assertEquals(7, limit);
        assertEquals("queue", routeExRO.address().asString());
        assertEquals(RECEIVE_ONLY, routeExRO.capabilities().get());
    }

    @Test
    public void shouldDefaultCapabilities()
    {
        AmqpRouteExFW routeEx = routeExRW.wrap(buffer, 0, buffer.capacity()).address("queue").build();

        // No capabilities call was made, yet the built extension reads SEND_AND_RECEIVE.
        assertEquals(SEND_AND_RECEIVE, routeEx.capabilities().get());
    }

    @Test
    public void shouldCopyAddressAndCapabilities()
    {
        int limit = routeExRW.wrap(expected, 0, expected.capacity())
            .address("topic/orders")
            .capabilities(b -> b.set(RECEIVE_ONLY))
            .build()
            .limit();
        AmqpRouteExFW source = routeExRO.wrap(expected, 0, limit);
        byte[] address = "topic/orders".getBytes(StandardCharsets.UTF_8);

        // Copies from the reader's String8FW and AmqpCapabilitiesFW; the result must match the
        // reference bytes in expected.
        routeExRW.wrap(buffer, 0, buffer.capacity()).address(source.address()).capabilities(source.capabilities()).build();
        assertEquals(expected, buffer);

        // Zeroes the buffer so that bytes from the first copy cannot make the second comparison
        // pass.
        buffer.setMemory(0, buffer.capacity(), (byte) 0);
        routeExRW.wrap(buffer, 0, buffer.capacity())
            .address(new UnsafeBuffer(address), 0, address.length)
            .capabilities(b -> b.set(RECEIVE_ONLY))
            .build();
        assertEquals(expected, buffer);
    }

    @Test
    public void shouldRejectTruncatedBuffer()
    {
        int limit = routeExRW.wrap(buffer, 0, buffer.capacity()).address("queue").build().limit();

        // Cutting one byte off the limit makes tryWrap return null and wrap throw
        // IndexOutOfBoundsException.
        assertNull(routeExRO.tryWrap(buffer, 0, limit - 1));
        assertThrows(IndexOutOfBoundsException.class, () -> routeExRO.wrap(buffer, 0, limit - 1));
    }
}
