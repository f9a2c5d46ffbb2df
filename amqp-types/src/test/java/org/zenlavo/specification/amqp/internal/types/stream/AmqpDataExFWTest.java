/*
 * Tests the AmqpDataExFW flyweight by writing frames with its builder and reading them back
 * through a reader wrapped over the same bytes. The writeFull helper sets every field and returns
 * the end offset, which several tests use as the read limit. The tests cover reading each field,
 * the defaults written for skipped fields, range checks on numeric fields, copying lists and
 * properties from another flyweight, and rejecting a buffer that is too short. The buffers,
 * builder and reader are fields, so calls within one test share them.
 */
package org.zenlavo.specification.amqp.internal.types.stream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.zenlavo.specification.amqp.internal.types.AmqpBodyKind.DATA;
import static org.zenlavo.specification.amqp.internal.types.AmqpBodyKind.VALUE_STRING8;

import java.util.ArrayList;
import java.util.List;

import org.agrona.concurrent.UnsafeBuffer;
import org.junit.Test;

public class AmqpDataExFWTest
{
    /**
     * buffer receives the encoding; expected holds a byte copy of it for the copy test to compare
     * against.
     */
    private final UnsafeBuffer buffer = new UnsafeBuffer(new byte[256]);
    private final UnsafeBuffer expected = new UnsafeBuffer(new byte[256]);

    private final AmqpDataExFW.Builder dataExRW = new AmqpDataExFW.Builder();
    private final AmqpDataExFW dataExRO = new AmqpDataExFW();

    /**
     * Sets the fields in declaration order and returns the limit, the absolute offset just past
     * the last byte written.
     */
    private int writeFull()
    {
        UnsafeBuffer tag = new UnsafeBuffer(new byte[] {1, 2, 3, 4, 5, 6, 7, 8});
        return dataExRW.wrap(buffer, 0, buffer.capacity())
            .typeId(1)
            .deliveryId(2)
            .deliveryTag(b -> b.set(tag, 0, tag.capacity()))
            .messageFormat(3)
            .flags(255)
            .annotationsItem(b -> b.key("a1").value("v1"))
            .annotationsItem(b -> b.key("a2").value("v2"))
            .properties(b -> b.messageId("m").to("t").subject("s"))
            .applicationPropertiesItem(b -> b.key("p1").value("w1"))
            .applicationPropertiesItem(b -> b.key("p2").value("w2"))
            .bodyKind(b -> b.set(VALUE_STRING8))
            .deferred(9)
            .build()
            .limit();
    }

    @Test
    public void shouldReadEveryField()
    {
        AmqpDataExFW dataEx = dataExRO.wrap(buffer, 0, writeFull());

        assertEquals(1, dataEx.typeId());
        assertEquals(2L, dataEx.deliveryId());
        // limit is the absolute offset where the tag ends, while length counts only its 8 content
        // bytes; getByte(7) reads the last tag byte, which is 8.
        assertEquals(20, dataEx.deliveryTag().limit());
        assertEquals(8, dataEx.deliveryTag().length());
        assertEquals(8, dataEx.deliveryTag().bytes().getByte(7));
        assertEquals(3L, dataEx.messageFormat());
        assertEquals(255, dataEx.flags());
        // Both lists go into one list, so the assertion checks that annotations and then
        // application properties each keep insertion order.
        List<String> items = new ArrayList<>();
        dataEx.annotations().forEach(a -> items.add(a.key().asString() + "=" + a.value().asString()));
        dataEx.applicationProperties().forEach(p -> items.add(p.key().asString() + "=" + p.value().asString()));
        assertEquals(List.of("a1=v1", "a2=v2", "p1=w1", "p2=w2"), items);
        assertEquals(2, dataEx.annotations().fieldCount());
        assertEquals("m", dataEx.properties().messageId().asString());
        assertEquals("t", dataEx.properties().to().asString());
        assertEquals("s", dataEx.properties().subject().asString());
        assertEquals(VALUE_STRING8, dataEx.bodyKind().get());
        assertEquals(9, dataEx.deferred());
    }

    @Test
    public void shouldFillSkippedFields()
    {
        // With every byte set to 0xFF, the zero and empty values read below can only come from
        // defaults the builder wrote, not from leftover buffer contents.
        buffer.setMemory(0, buffer.capacity(), (byte) 0xFF);

        AmqpDataExFW dataEx = dataExRW.wrap(buffer, 0, buffer.capacity())
            .typeId(1)
            .deliveryId(4294967295L)
            .messageFormat(0)
            .flags(0)
            .build();

        assertEquals(4294967295L, dataEx.deliveryId());
        assertEquals(0, dataEx.deliveryTag().length());
        assertEquals(0, dataEx.annotations().fieldCount());
        assertEquals("", dataEx.properties().messageId().asString());
        assertEquals("", dataEx.properties().to().asString());
        assertEquals("", dataEx.properties().subject().asString());
        assertEquals(0, dataEx.applicationProperties().fieldCount());
        assertEquals(DATA, dataEx.bodyKind().get());
        assertEquals(0, dataEx.deferred());
        // With every optional field left empty, the frame is the sum of these widths:
        // 8+4+5+8+3+8+1+4 = 41 bytes.
        assertEquals(8 + 4 + 5 + 8 + 3 + 8 + 1 + 4, dataEx.sizeof());
    }

    @Test
    public void shouldRejectValuesOutOfRange()
    {
        // typeId is set first because deliveryId comes next in field order.
        AmqpDataExFW.Builder builder = dataExRW.wrap(buffer, 0, buffer.capacity()).typeId(1);

        assertThrows(IllegalArgumentException.class, () -> builder.deliveryId(-1L));
        assertThrows(IllegalArgumentException.class, () -> builder.deliveryId(4294967296L));
        // deliveryId(0) still succeeds here, so the two rejected calls above did not count as
        // setting the field.
        builder.deliveryId(0).messageFormat(0);
        // flags takes values 0 to 255, so 256 is one past the top of the range.
        assertThrows(IllegalArgumentException.class, () -> builder.flags(256));
    }

    @Test
    public void shouldCopyAnnotationsAndProperties()
    {
        int limit = writeFull();
        // Copying the bytes into expected lets source stay readable after buffer is zeroed below.
        expected.putBytes(0, buffer, 0, limit);
        AmqpDataExFW source = dataExRO.wrap(expected, 0, limit);
        UnsafeBuffer tag = new UnsafeBuffer(new byte[] {1, 2, 3, 4, 5, 6, 7, 8});
        // Zeroing buffer matters because the comparison covers the whole 256 bytes, and the bytes
        // of expected past limit are zero.
        buffer.setMemory(0, buffer.capacity(), (byte) 0);

        dataExRW.wrap(buffer, 0, buffer.capacity())
            .typeId(1)
            .deliveryId(2)
            .deliveryTag(b -> b.set(tag, 0, tag.capacity()))
            .messageFormat(3)
            .flags(255)
            .annotations(source.annotations())
            .properties(source.properties())
            .applicationPropertiesItem(b -> b.key("p1").value("w1"))
            .applicationPropertiesItem(b -> b.key("p2").value("w2"))
            .bodyKind(b -> b.set(VALUE_STRING8))
            .deferred(9)
            .build();

        // Equal buffers show that copying annotations and properties from a flyweight encodes
        // exactly as building them item by item.
        assertEquals(expected, buffer);
    }

    @Test
    public void shouldRejectTruncatedBuffer()
    {
        int limit = writeFull();

        // Cutting off even one byte makes tryWrap return null and wrap throw; 30 bytes cuts the
        // frame off well before its end.
        assertNull(dataExRO.tryWrap(buffer, 0, limit - 1));
        assertThrows(IndexOutOfBoundsException.class, () -> dataExRO.wrap(buffer, 0, limit - 1));
        assertNull(dataExRO.tryWrap(buffer, 0, 30));
        assertThrows(IndexOutOfBoundsException.class, () -> dataExRO.wrap(buffer, 0, 30));
    }
}
