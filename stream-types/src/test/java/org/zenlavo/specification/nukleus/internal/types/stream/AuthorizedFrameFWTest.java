/*
 * Tests the AuthorizedFrameFW builder and reader: writing and reading every field, zero defaults
 * for skipped fields, rejection of fields set out of order or not at all, and rejection of a
 * buffer one byte short. The shared 64-byte buffer lets frames start at a nonzero offset.
 */
package org.zenlavo.specification.nukleus.internal.types.stream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.agrona.concurrent.UnsafeBuffer;
import org.junit.Test;

public class AuthorizedFrameFWTest
{
    private final UnsafeBuffer buffer = new UnsafeBuffer(new byte[64]);

    @Test
    public void shouldReadAllFields()
    {
        int limit = new AuthorizedFrameFW.Builder().wrap(buffer, 8, buffer.capacity())
            .streamId(1L).timestamp(2L).trace(3L).authorization(4L).build().limit();

        AuthorizedFrameFW frame = new AuthorizedFrameFW().wrap(buffer, 8, limit);

        // The frame takes 32 bytes, so starting at offset 8 gives a limit of 8 + 32 = 40.
        assertEquals(40, limit);
        assertEquals(1L, frame.streamId());
        assertEquals(2L, frame.timestamp());
        assertEquals(3L, frame.trace());
        assertEquals(4L, frame.authorization());
    }

    @Test
    public void shouldDefaultSkippedFields()
    {
        // Because the buffer is filled with 0xFF, zeros read back prove that the builder wrote the
        // defaults.
        buffer.setMemory(0, buffer.capacity(), (byte) 0xFF);

        AuthorizedFrameFW frame = new AuthorizedFrameFW.Builder().wrap(buffer, 0, buffer.capacity())
            .streamId(5L).build();

        assertEquals(5L, frame.streamId());
        assertEquals(0L, frame.timestamp());
        assertEquals(0L, frame.trace());
        assertEquals(0L, frame.authorization());
        assertEquals(32, frame.sizeof());
    }

    @Test
    public void shouldRejectFieldsOutOfOrder()
    {
        AuthorizedFrameFW.Builder builder = new AuthorizedFrameFW.Builder().wrap(buffer, 0, buffer.capacity());
        // Once trace is set, setting the earlier timestamp or setting trace again throws, and the
        // message names that field in quotes.
        builder.streamId(1L).trace(2L);

        assertMessage("timestamp", assertThrows(IllegalStateException.class, () -> builder.timestamp(3L)));
        assertMessage("trace", assertThrows(IllegalStateException.class, () -> builder.trace(3L)));

        // Wrapping again resets the builder, and build then fails because streamId was never set.
        builder.wrap(buffer, 0, buffer.capacity());
        assertMessage("streamId", assertThrows(IllegalStateException.class, builder::build));
    }

    @Test
    public void shouldRejectShortBuffer()
    {
        // 31 bytes is one short of the 32-byte frame, so both building and reading throw.
        UnsafeBuffer shortBuffer = new UnsafeBuffer(new byte[31]);
        AuthorizedFrameFW.Builder builder = new AuthorizedFrameFW.Builder().wrap(shortBuffer, 0, shortBuffer.capacity());

        assertThrows(IndexOutOfBoundsException.class, () -> builder.streamId(1L).build());
        assertThrows(IndexOutOfBoundsException.class,
            () -> new AuthorizedFrameFW().wrap(shortBuffer, 0, shortBuffer.capacity()));
    }

    /**
     * Passes the full message as the failure text, so a mismatch shows what was actually reported.
     */
    private static void assertMessage(
        String field,
        IllegalStateException ex)
    {
        assertTrue(ex.getMessage(), ex.getMessage().contains("\"" + field + "\""));
    }
}
