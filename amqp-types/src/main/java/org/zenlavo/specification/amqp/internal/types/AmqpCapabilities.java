package org.zenlavo.specification.amqp.internal.types;

public enum AmqpCapabilities
{
    SEND_ONLY,
    RECEIVE_ONLY,
    SEND_AND_RECEIVE;

    /**
     * Maps a stored ordinal back to a constant in declaration order. Any value outside 0-2 returns
     * null instead of throwing.
     */
    public static AmqpCapabilities valueOf(int ordinal)
    {
        switch (ordinal)
        {
        case 0:
            return SEND_ONLY;
        case 1:
            return RECEIVE_ONLY;
        case 2:
            return SEND_AND_RECEIVE;
        default:
            return null;
        }
    }
}
