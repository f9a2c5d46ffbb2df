/*
 * Writes an AMQP route extension, an AMQP data extension and an authorized frame back to back in
 * one 1024-byte buffer, each starting at the previous limit. Each is read back with a new
 * flyweight bounded by the same start and limit and printed. A byte just past the last frame then
 * shows an enum constant stored as its ordinal and mapped back with valueOf.
 */
package org.zenlavo.specification.example;

import java.nio.charset.StandardCharsets;

import org.agrona.concurrent.UnsafeBuffer;
import org.zenlavo.specification.amqp.internal.types.AmqpBodyKind;
import org.zenlavo.specification.amqp.internal.types.AmqpCapabilities;
import org.zenlavo.specification.amqp.internal.types.control.AmqpRouteExFW;
import org.zenlavo.specification.amqp.internal.types.stream.AmqpDataExFW;
import org.zenlavo.specification.kafka.internal.types.KafkaAge;
import org.zenlavo.specification.nukleus.internal.types.stream.AuthorizedFrameFW;

/**
 * Writes one frame of each kind into a buffer, reads each back and prints it.
 */
public final class Example
{
    public static void main(
        String[] args)
    {
        final UnsafeBuffer buffer = new UnsafeBuffer(new byte[1024]);

        final int routeLimit = new AmqpRouteExFW.Builder()
            .wrap(buffer, 0, buffer.capacity())
            .address("queue://orders")
            .capabilities(b -> b.set(AmqpCapabilities.RECEIVE_ONLY))
            .build()
            .limit();
        // Using the builder's limit as the read limit makes the reader see exactly the bytes just
        // written.
        System.out.println(new AmqpRouteExFW().wrap(buffer, 0, routeLimit));

        final UnsafeBuffer tag = new UnsafeBuffer("tag-0001".getBytes(StandardCharsets.UTF_8));
        // Starting at routeLimit places the data frame directly after the route frame without
        // overlap.
        final int dataLimit = new AmqpDataExFW.Builder()
            .wrap(buffer, routeLimit, buffer.capacity())
            .typeId(1)
            .deliveryId(42)
            .deliveryTag(b -> b.set(tag, 0, tag.capacity()))
            .messageFormat(0)
            .flags(1)
            .annotationsItem(b -> b.key("x-opt-partition").value("3"))
            .applicationPropertiesItem(b -> b.key("priority").value("high"))
            .bodyKind(b -> b.set(AmqpBodyKind.DATA))
            .build()
            .limit();
        System.out.println(new AmqpDataExFW().wrap(buffer, routeLimit, dataLimit));

        final int frameLimit = new AuthorizedFrameFW.Builder()
            .wrap(buffer, dataLimit, buffer.capacity())
            .streamId(7L)
            .timestamp(System.currentTimeMillis())
            .trace(1L)
            .authorization(0x0100L)
            .build()
            .limit();
        System.out.println(new AuthorizedFrameFW().wrap(buffer, dataLimit, frameLimit));

        buffer.putByte(frameLimit, (byte) AmqpBodyKind.VALUE_STRING8.ordinal());
        System.out.println(AmqpBodyKind.valueOf(buffer.getByte(frameLimit)));
        buffer.putByte(frameLimit, (byte) KafkaAge.HISTORICAL.ordinal());
        System.out.println(KafkaAge.valueOf(buffer.getByte(frameLimit)));
    }
}
