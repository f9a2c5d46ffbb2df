/*
 * Defines two ages decoded from integer codes, where 0 means live and 1 means historical.
 */
package org.zenlavo.specification.kafka.internal.types;

public enum KafkaAge
{
    LIVE,
    HISTORICAL;

    public static KafkaAge valueOf(int value)
    {
        KafkaAge age = null;
        switch (value)
        {
        case 0:
            age = LIVE;
            break;
        case 1:
            age = HISTORICAL;
            break;
        }
        // Any unmatched code, such as 2 or -1, leaves age null, which is then returned.
        return age;
    }
}
