/*
 * Lists the kinds an AMQP message body can take, and maps a numeric code back to its kind.
 */
package org.zenlavo.specification.amqp.internal.types;

public enum AmqpBodyKind
{
    DATA,
    SEQUENCE,
    VALUE_STRING32,
    VALUE_STRING8,
    VALUE_BINARY32,
    VALUE_BINARY8,
    VALUE_SYMBOL32,
    VALUE_SYMBOL8,
    VALUE;

    /**
     * Codes 0 to 8 follow declaration order, so each code equals the constant's ordinal(). Any
     * other code, including a negative one, returns null instead of throwing.
     */
    public static AmqpBodyKind valueOf(int ordinal)
    {
        switch (ordinal)
        {
        case 0:
            return DATA;
        case 1:
            return SEQUENCE;
        case 2:
            return VALUE_STRING32;
        case 3:
            return VALUE_STRING8;
        case 4:
            return VALUE_BINARY32;
        case 5:
            return VALUE_BINARY8;
        case 6:
            return VALUE_SYMBOL32;
        case 7:
            return VALUE_SYMBOL8;
        case 8:
            return VALUE;
        default:
            return null;
        }
    }
}
