/*
 * Checks that AmqpBodyKind.valueOf(int) maps each ordinal back to its constant and returns null
 * for -1 and for one past the last ordinal.
 */
package org.zenlavo.specification.amqp.internal.types;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class AmqpBodyKindTest
{
    @Test
    public void shouldMapEveryOrdinal()
    {
        for (AmqpBodyKind kind : AmqpBodyKind.values())
        {
            assertEquals(kind, AmqpBodyKind.valueOf(kind.ordinal()));
        }
        assertNull(AmqpBodyKind.valueOf(-1));
        assertNull(AmqpBodyKind.valueOf(AmqpBodyKind.values().length));
    }
}
