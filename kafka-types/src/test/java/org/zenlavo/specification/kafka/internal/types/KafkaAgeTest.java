/*
 * Checks that KafkaAge.valueOf maps 0 to LIVE and 1 to HISTORICAL, and returns null for 2.
 */
package org.zenlavo.specification.kafka.internal.types;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class KafkaAgeTest
{
    @Test
    public void shouldMapStoredValues()
    {
        assertEquals(KafkaAge.LIVE, KafkaAge.valueOf(0));
        assertEquals(KafkaAge.HISTORICAL, KafkaAge.valueOf(1));
        assertNull(KafkaAge.valueOf(2));
    }
}
