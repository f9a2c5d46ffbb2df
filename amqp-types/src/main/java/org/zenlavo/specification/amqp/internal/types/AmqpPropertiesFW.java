/*
 * Reads and writes three String8FW message properties, messageId, to and subject, stored back to
 * back with each string wrapped at the previous one's limit. The reader's size therefore ends at
 * the subject's limit. The builder keeps the fields in that fixed order by recording the last one
 * written. Setting a later field first writes empty strings for any skipped earlier ones, and
 * build() completes the record the same way, so every built record holds all three strings.
 */
package org.zenlavo.specification.amqp.internal.types;

import java.nio.charset.StandardCharsets;

import org.agrona.DirectBuffer;
import org.agrona.MutableDirectBuffer;

/**
 * Message properties messageId, to and subject, each a string starting where the one before ends.
 */
public final class AmqpPropertiesFW extends Flyweight
{
    private final String8FW messageIdRO = new String8FW();

    private final String8FW toRO = new String8FW();

    private final String8FW subjectRO = new String8FW();

    public String8FW messageId()
    {
        return messageIdRO;
    }

    public String8FW to()
    {
        return toRO;
    }

    public String8FW subject()
    {
        return subjectRO;
    }

    @Override
    public AmqpPropertiesFW wrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        super.wrap(buffer, offset, maxLimit);
        messageIdRO.wrap(buffer, offset, maxLimit);
        // to has no fixed offset; it starts at the byte after messageId, so messageId must be
        // wrapped first.
        toRO.wrap(buffer, messageIdRO.limit(), maxLimit);
        subjectRO.wrap(buffer, toRO.limit(), maxLimit);
        return this;
    }

    @Override
    public AmqpPropertiesFW tryWrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        // Each check runs only if the one before passed, since each string's start depends on the
        // previous string's limit.
        if (null == super.tryWrap(buffer, offset, maxLimit) ||
            null == messageIdRO.tryWrap(buffer, offset, maxLimit) ||
            null == toRO.tryWrap(buffer, messageIdRO.limit(), maxLimit) ||
            null == subjectRO.tryWrap(buffer, toRO.limit(), maxLimit))
        {
            return null;
        }
        return this;
    }

    @Override
    public int limit()
    {
        // With messageId "", to "q" and subject "hi" at offset 0: 1 + 2 + 3 = 6.
        return subjectRO.limit();
    }

    @Override
    public String toString()
    {
        return String.format("AMQP_PROPERTIES [messageId=%s, to=%s, subject=%s]",
                messageIdRO.asString(), toRO.asString(), subjectRO.asString());
    }

    /**
     * Writes messageId, to and subject in that order; a skipped one is written as an empty string.
     */
    public static final class Builder extends Flyweight.Builder<AmqpPropertiesFW>
    {
        private static final int INDEX_MESSAGE_ID = 0;
        private static final int INDEX_TO = 1;
        private static final int INDEX_SUBJECT = 2;

        /**
         * One builder serves all three fields because they are written one after another, never at
         * the same time.
         */
        private final String8FW.Builder stringRW = new String8FW.Builder();

        /**
         * -1 before any field, otherwise the index of the last field written; order is enforced
         * only by assert.
         */
        private int lastFieldSet = -1;

        public Builder()
        {
            super(new AmqpPropertiesFW());
        }

        public AmqpPropertiesFW.Builder messageId(
            String value)
        {
            assert lastFieldSet == -1;
            return string(value, INDEX_MESSAGE_ID);
        }

        public AmqpPropertiesFW.Builder to(
            String value)
        {
            // Fills a skipped messageId with an empty string so that to follows it in the fixed
            // order.
            if (lastFieldSet < INDEX_MESSAGE_ID)
            {
                messageId("");
            }
            assert lastFieldSet == INDEX_MESSAGE_ID;
            return string(value, INDEX_TO);
        }

        public AmqpPropertiesFW.Builder subject(
            String value)
        {
            // Calling subject("hi") alone first writes messageId "" and to "", for 1 + 1 + 3 = 5
            // bytes in all.
            if (lastFieldSet < INDEX_TO)
            {
                to("");
            }
            assert lastFieldSet == INDEX_TO;
            return string(value, INDEX_SUBJECT);
        }

        private AmqpPropertiesFW.Builder string(
            String value,
            int fieldIndex)
        {
            String8FW.Builder stringRW = this.stringRW.wrap(buffer(), limit(), maxLimit());
            stringRW.set(value, StandardCharsets.UTF_8);
            // Advances to the byte after the string just written; a value over 255 UTF-8 bytes
            // throws IllegalArgumentException from String8FW.
            limit(stringRW.build().limit());
            lastFieldSet = fieldIndex;
            return this;
        }

        @Override
        public AmqpPropertiesFW.Builder wrap(
            MutableDirectBuffer buffer,
            int offset,
            int maxLimit)
        {
            super.wrap(buffer, offset, maxLimit);
            lastFieldSet = -1;
            return this;
        }

        @Override
        public AmqpPropertiesFW build()
        {
            // A builder given no fields writes three empty strings, 3 bytes in all.
            if (lastFieldSet < INDEX_SUBJECT)
            {
                subject("");
            }
            lastFieldSet = -1;
            return super.build();
        }
    }
}
