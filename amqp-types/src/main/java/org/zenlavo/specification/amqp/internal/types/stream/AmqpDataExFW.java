/*
 * Reads and writes an AMQP data extension record inside an Agrona buffer without copying it. The
 * reader wraps a buffer region and chains nested flyweights. The delivery tag starts at a fixed
 * offset, and each later variable-length part (annotations, properties, application properties,
 * body kind) is wrapped at the limit of the part before it, so one wrap positions every accessor.
 * Fixed fields after the tag are read relative to those limits. The nested Builder writes fields
 * strictly in layout order and records the last field written. It fills most skipped parts with
 * empty content and the trailing deferred field with a default.
 */
package org.zenlavo.specification.amqp.internal.types.stream;

import static java.nio.ByteOrder.BIG_ENDIAN;

import java.util.function.Consumer;

import org.agrona.DirectBuffer;
import org.agrona.MutableDirectBuffer;
import org.zenlavo.specification.amqp.internal.types.AmqpAnnotationFW;
import org.zenlavo.specification.amqp.internal.types.AmqpApplicationPropertyFW;
import org.zenlavo.specification.amqp.internal.types.AmqpBinaryFW;
import org.zenlavo.specification.amqp.internal.types.AmqpBodyKindFW;
import org.zenlavo.specification.amqp.internal.types.AmqpPropertiesFW;
import org.zenlavo.specification.amqp.internal.types.Array32FW;
import org.zenlavo.specification.amqp.internal.types.ArrayFW;
import org.zenlavo.specification.amqp.internal.types.Flyweight;

public final class AmqpDataExFW extends Flyweight
{
    /**
     * Type id, delivery id and delivery tag are measured from offset(). The tag is the first part
     * whose size varies, so the fixed prefix before it is 4 + 4 bytes.
     */
    public static final int FIELD_OFFSET_TYPE_ID = 0;

    private static final int FIELD_SIZE_TYPE_ID = 4;

    public static final int FIELD_OFFSET_DELIVERY_ID = 4;

    private static final int FIELD_SIZE_DELIVERY_ID = 4;

    public static final int FIELD_OFFSET_DELIVERY_TAG = 8;

    /**
     * From here on, each FIELD_OFFSET_* is relative to the limit of the preceding variable-length
     * part, not to offset(). Message format sits at tag limit + 0 and flags at + 4. Annotations
     * start at + 5, after those 4 + 1 bytes.
     */
    public static final int FIELD_OFFSET_MESSAGE_FORMAT = 0;

    private static final int FIELD_SIZE_MESSAGE_FORMAT = 4;

    public static final int FIELD_OFFSET_FLAGS = 4;

    private static final int FIELD_SIZE_FLAGS = 1;

    public static final int FIELD_OFFSET_ANNOTATIONS = 5;

    public static final int FIELD_OFFSET_PROPERTIES = 0;

    public static final int FIELD_OFFSET_APPLICATION_PROPERTIES = 0;

    public static final int FIELD_OFFSET_BODY_KIND = 0;

    /**
     * Deferred is the only fixed field after the body kind, so limit() is the body kind's limit +
     * 0 + 4.
     */
    public static final int FIELD_OFFSET_DEFERRED = 0;

    private static final int FIELD_SIZE_DEFERRED = 4;

    /**
     * These child flyweights are rewrapped on each wrap(), and the getters return these same
     * instances. A view obtained earlier therefore changes when this flyweight is wrapped again.
     */
    private final AmqpBinaryFW deliveryTagRO = new AmqpBinaryFW();

    private final Array32FW<AmqpAnnotationFW> annotationsRO =
            new Array32FW<>(new AmqpAnnotationFW());

    private final AmqpPropertiesFW propertiesRO = new AmqpPropertiesFW();

    private final Array32FW<AmqpApplicationPropertyFW> applicationPropertiesRO =
            new Array32FW<>(new AmqpApplicationPropertyFW());

    private final AmqpBodyKindFW bodyKindRO = new AmqpBodyKindFW();

    public int typeId()
    {
        // This is read without a byte order argument, unlike the BIG_ENDIAN fields, so it uses the
        // buffer's default order.
        return buffer().getInt(offset() + FIELD_OFFSET_TYPE_ID);
    }

    public long deliveryId()
    {
        // Masking the sign-extended int keeps the 32-bit value unsigned. For example, bytes FF FF
        // FF FF read as -1, and -1 & 0xFFFF_FFFFL gives 4294967295.
        return buffer().getInt(offset() + FIELD_OFFSET_DELIVERY_ID, BIG_ENDIAN) & 0xFFFF_FFFFL;
    }

    public AmqpBinaryFW deliveryTag()
    {
        return deliveryTagRO;
    }

    public long messageFormat()
    {
        // The position comes from deliveryTagRO.limit(), so this value is only meaningful after
        // wrap() or a successful tryWrap() has placed the tag in the current buffer.
        return buffer().getInt(
                deliveryTagRO.limit() + FIELD_OFFSET_MESSAGE_FORMAT, BIG_ENDIAN) & 0xFFFF_FFFFL;
    }

    public int flags()
    {
        // Masking with 0xFF returns a stored 0x80 as 128 rather than -128.
        return buffer().getByte(
                deliveryTagRO.limit() + FIELD_OFFSET_FLAGS) & 0xFF;
    }

    public Array32FW<AmqpAnnotationFW> annotations()
    {
        return annotationsRO;
    }

    public AmqpPropertiesFW properties()
    {
        return propertiesRO;
    }

    public Array32FW<AmqpApplicationPropertyFW> applicationProperties()
    {
        return applicationPropertiesRO;
    }

    public AmqpBodyKindFW bodyKind()
    {
        return bodyKindRO;
    }

    public int deferred()
    {
        // Unlike delivery id and message format, this is read as a signed int without masking.
        return buffer().getInt(bodyKindRO.limit() + FIELD_OFFSET_DEFERRED, BIG_ENDIAN);
    }

    @Override
    public AmqpDataExFW wrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        // Each child is wrapped at the limit of the one before it, so this order must match the
        // layout. Swapping two of these lines would read one part from another part's bytes.
        super.wrap(buffer, offset, maxLimit);
        deliveryTagRO.wrap(buffer, offset + FIELD_OFFSET_DELIVERY_TAG, maxLimit);
        annotationsRO.wrap(buffer, deliveryTagRO.limit() + FIELD_OFFSET_ANNOTATIONS, maxLimit);
        propertiesRO.wrap(buffer, annotationsRO.limit() + FIELD_OFFSET_PROPERTIES, maxLimit);
        applicationPropertiesRO.wrap(buffer, propertiesRO.limit() + FIELD_OFFSET_APPLICATION_PROPERTIES, maxLimit);
        bodyKindRO.wrap(buffer, applicationPropertiesRO.limit() + FIELD_OFFSET_BODY_KIND, maxLimit);
        // The children check only their own bounds. This final check covers the trailing 4-byte
        // deferred field, which no child reaches.
        checkLimit(limit(), maxLimit);
        return this;
    }

    @Override
    public AmqpDataExFW tryWrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        // This follows the same chain as wrap(), but each step returns null instead of throwing.
        // The first part that fails to fit ends the chain.
        if (null == super.tryWrap(buffer, offset, maxLimit))
        {
            return null;
        }
        if (null == deliveryTagRO.tryWrap(buffer, offset + FIELD_OFFSET_DELIVERY_TAG, maxLimit))
        {
            return null;
        }
        if (null == annotationsRO.tryWrap(buffer, deliveryTagRO.limit() + FIELD_OFFSET_ANNOTATIONS, maxLimit))
        {
            return null;
        }
        if (null == propertiesRO.tryWrap(buffer, annotationsRO.limit() + FIELD_OFFSET_PROPERTIES, maxLimit))
        {
            return null;
        }
        if (null == applicationPropertiesRO
                .tryWrap(buffer, propertiesRO.limit() + FIELD_OFFSET_APPLICATION_PROPERTIES, maxLimit))
        {
            return null;
        }
        if (null == bodyKindRO.tryWrap(buffer, applicationPropertiesRO.limit() + FIELD_OFFSET_BODY_KIND, maxLimit))
        {
            return null;
        }
        // No child covers the final deferred int. A record whose body kind ends 2 bytes before
        // maxLimit makes limit() 2 bytes past maxLimit, so it is rejected here.
        if (limit() > maxLimit)
        {
            return null;
        }
        return this;
    }

    @Override
    public int limit()
    {
        // This is derived from the last child, so it is only valid while the children are wrapped
        // over the same buffer as this flyweight.
        return bodyKindRO.limit() + FIELD_OFFSET_DEFERRED + FIELD_SIZE_DEFERRED;
    }

    @Override
    public String toString()
    {
        return String.format("AMQP_DATA_EX [typeId=%d, deliveryId=%d, deliveryTag=%s, messageFormat=%d, " +
                        "flags=%d, annotations=%s, properties=%s, applicationProperties=%s, bodyKind=%s, deferred=%d]",
                typeId(), deliveryId(), deliveryTag(), messageFormat(), flags(), annotations(), properties(),
                applicationProperties(), bodyKind(), deferred());
    }

    /**
     * Writes a record field by field into a mutable buffer. lastFieldSet holds the index of the
     * last field written and keeps the fields in layout order.
     */
    public static final class Builder extends Flyweight.Builder<AmqpDataExFW>
    {
        /**
         * The indexes follow layout order. A test such as lastFieldSet < INDEX_PROPERTIES
         * therefore means that properties and every later field are still unwritten.
         */
        private static final int INDEX_TYPE_ID = 0;
        private static final int INDEX_DELIVERY_ID = 1;
        private static final int INDEX_DELIVERY_TAG = 2;
        private static final int INDEX_MESSAGE_FORMAT = 3;
        private static final int INDEX_FLAGS = 4;
        private static final int INDEX_ANNOTATIONS = 5;
        private static final int INDEX_PROPERTIES = 6;
        private static final int INDEX_APPLICATION_PROPERTIES = 7;
        private static final int INDEX_BODY_KIND = 8;
        private static final int INDEX_DEFERRED = 9;
        /**
         * build() writes this value when deferred(int) was never called.
         */
        public static final int DEFAULT_DEFERRED = 0;
        private static final int FIELD_COUNT = 10;

        private final AmqpBinaryFW.Builder deliveryTagRW = new AmqpBinaryFW.Builder();

        private final Array32FW.Builder<AmqpAnnotationFW.Builder, AmqpAnnotationFW> annotationsRW =
                new Array32FW.Builder<>(new AmqpAnnotationFW.Builder(), new AmqpAnnotationFW());

        private final AmqpPropertiesFW.Builder propertiesRW = new AmqpPropertiesFW.Builder();

        private final Array32FW.Builder<AmqpApplicationPropertyFW.Builder, AmqpApplicationPropertyFW> applicationPropertiesRW =
                new Array32FW.Builder<>(new AmqpApplicationPropertyFW.Builder(), new AmqpApplicationPropertyFW());

        private final AmqpBodyKindFW.Builder bodyKindRW = new AmqpBodyKindFW.Builder();

        /**
         * A value of -1 means nothing has been written since the last wrap() or build(), so typeId
         * must come next.
         */
        private int lastFieldSet = -1;

        public Builder()
        {
            super(new AmqpDataExFW());
        }

        public Builder typeId(
            int value)
        {
            // Order is checked with assert, which the JVM evaluates only when assertions are
            // enabled. Type id, delivery id and flags are never filled in automatically, so each
            // must be set explicitly before the fields after it.
            assert lastFieldSet == -1;
            int newLimit = limit() + FIELD_SIZE_TYPE_ID;
            checkLimit(newLimit, maxLimit());
            buffer().putInt(limit(), value);
            lastFieldSet = INDEX_TYPE_ID;
            limit(newLimit);
            return this;
        }

        public Builder deliveryId(
            long value)
        {
            // The accepted range is 0 to 4294967295, the unsigned 32-bit range. For example,
            // 4294967296 throws "too high" and -1 throws "too low".
            if (value < 0L)
            {
                throw new IllegalArgumentException(String.format("Value %d too low for field \"deliveryId\"", value));
            }
            if (value > 4294967295L)
            {
                throw new IllegalArgumentException(String.format("Value %d too high for field \"deliveryId\"", value));
            }
            assert lastFieldSet == INDEX_TYPE_ID;
            int newLimit = limit() + FIELD_SIZE_DELIVERY_ID;
            checkLimit(newLimit, maxLimit());
            // Masking and then casting stores the low 32 bits. For example, 4294967295 becomes int
            // -1 and is written big-endian as FF FF FF FF, which deliveryId() reads back as
            // 4294967295.
            buffer().putInt(limit(), (int) (value & 0xFFFF_FFFFL), BIG_ENDIAN);
            lastFieldSet = INDEX_DELIVERY_ID;
            limit(newLimit);
            return this;
        }

        public Builder deliveryTag(
            Consumer<AmqpBinaryFW.Builder> mutator)
        {
            assert lastFieldSet == INDEX_DELIVERY_ID;
            // The shared child builder is wrapped at the current limit and the caller fills it.
            // Its build().limit() then becomes this builder's limit, so the tag takes up exactly
            // what the mutator wrote.
            AmqpBinaryFW.Builder deliveryTagRW = this.deliveryTagRW.wrap(buffer(), limit(), maxLimit());
            mutator.accept(deliveryTagRW);
            limit(deliveryTagRW.build().limit());
            lastFieldSet = INDEX_DELIVERY_TAG;
            return this;
        }

        public Builder deliveryTag(
            AmqpBinaryFW value)
        {
            assert lastFieldSet == INDEX_DELIVERY_ID;
            final int newLimit = limit() + value.sizeof();
            checkLimit(newLimit, maxLimit());
            // The value's sizeof() bytes are copied as they stand from its own buffer, without
            // being re-encoded.
            buffer().putBytes(limit(), value.buffer(), value.offset(), value.sizeof());
            limit(newLimit);
            lastFieldSet = INDEX_DELIVERY_TAG;
            return this;
        }

        public Builder messageFormat(
            long value)
        {
            if (value < 0L)
            {
                throw new IllegalArgumentException(String.format("Value %d too low for field \"messageFormat\"", value));
            }
            if (value > 4294967295L)
            {
                throw new IllegalArgumentException(String.format("Value %d too high for field \"messageFormat\"", value));
            }
            // An unset tag is written through a no-op mutator, giving whatever the binary builder
            // produces with no input. This lets a caller go straight from deliveryId to
            // messageFormat.
            if (lastFieldSet < INDEX_DELIVERY_TAG)
            {
                deliveryTag(b -> {});
            }
            assert lastFieldSet == INDEX_DELIVERY_TAG;
            int newLimit = limit() + FIELD_SIZE_MESSAGE_FORMAT;
            checkLimit(newLimit, maxLimit());
            buffer().putInt(limit(), (int) (value & 0xFFFF_FFFFL), BIG_ENDIAN);
            lastFieldSet = INDEX_MESSAGE_FORMAT;
            limit(newLimit);
            return this;
        }

        public Builder flags(
            int value)
        {
            // Flags take one byte, so only 0 to 255 are accepted; 256 throws "too high".
            if (value < 0)
            {
                throw new IllegalArgumentException(String.format("Value %d too low for field \"flags\"", value));
            }
            if (value > 255)
            {
                throw new IllegalArgumentException(String.format("Value %d too high for field \"flags\"", value));
            }
            assert lastFieldSet == INDEX_MESSAGE_FORMAT;
            int newLimit = limit() + FIELD_SIZE_FLAGS;
            checkLimit(newLimit, maxLimit());
            buffer().putByte(limit(), (byte) (value & 0xFF));
            lastFieldSet = INDEX_FLAGS;
            limit(newLimit);
            return this;
        }

        public Builder annotations(
            Consumer<Array32FW.Builder<AmqpAnnotationFW.Builder, AmqpAnnotationFW>> mutator)
        {
            // Flags must already be written, because annotations do not fill in the field before
            // them.
            assert lastFieldSet == INDEX_FLAGS;
            Array32FW.Builder<AmqpAnnotationFW.Builder, AmqpAnnotationFW> annotationsRW =
                    this.annotationsRW.wrap(buffer(), limit(), maxLimit());
            mutator.accept(annotationsRW);
            limit(annotationsRW.build().limit());
            lastFieldSet = INDEX_ANNOTATIONS;
            return this;
        }

        public Builder annotations(
            Array32FW<AmqpAnnotationFW> value)
        {
            assert lastFieldSet == INDEX_FLAGS;
            final int newLimit = limit() + value.sizeof();
            checkLimit(newLimit, maxLimit());
            buffer().putBytes(limit(), value.buffer(), value.offset(), value.sizeof());
            limit(newLimit);
            lastFieldSet = INDEX_ANNOTATIONS;
            return this;
        }

        public Builder annotationsItem(
            Consumer<AmqpAnnotationFW.Builder> mutator)
        {
            // Each call appends one item to the same array builder. The first call (lastFieldSet
            // below INDEX_ANNOTATIONS) wraps it at the current limit, and later calls keep adding.
            // The limit is refreshed from build() after every item, so the record stays consistent
            // between calls.
            assert lastFieldSet >= INDEX_FLAGS;
            if (lastFieldSet < INDEX_ANNOTATIONS)
            {
                annotationsRW.wrap(buffer(), limit(), maxLimit());
            }
            annotationsRW.item(mutator);
            limit(annotationsRW.build().limit());
            lastFieldSet = INDEX_ANNOTATIONS;
            return this;
        }

        public Builder properties(
            Consumer<AmqpPropertiesFW.Builder> mutator)
        {
            // Skipped annotations are written as an empty array so that the properties land at the
            // correct position after it.
            if (lastFieldSet < INDEX_ANNOTATIONS)
            {
                annotations(b -> {});
            }
            assert lastFieldSet == INDEX_ANNOTATIONS;
            AmqpPropertiesFW.Builder propertiesRW = this.propertiesRW.wrap(buffer(), limit(), maxLimit());
            mutator.accept(propertiesRW);
            limit(propertiesRW.build().limit());
            lastFieldSet = INDEX_PROPERTIES;
            return this;
        }

        public Builder properties(
            AmqpPropertiesFW value)
        {
            if (lastFieldSet < INDEX_ANNOTATIONS)
            {
                annotations(b -> {});
            }
            assert lastFieldSet == INDEX_ANNOTATIONS;
            final int newLimit = limit() + value.sizeof();
            checkLimit(newLimit, maxLimit());
            buffer().putBytes(limit(), value.buffer(), value.offset(), value.sizeof());
            limit(newLimit);
            lastFieldSet = INDEX_PROPERTIES;
            return this;
        }

        public Builder applicationProperties(
            Consumer<Array32FW.Builder<AmqpApplicationPropertyFW.Builder, AmqpApplicationPropertyFW>> mutator)
        {
            // An unset properties part is first written empty, so application properties follow it
            // in layout order.
            if (lastFieldSet < INDEX_PROPERTIES)
            {
                properties(b -> {});
            }
            assert lastFieldSet == INDEX_PROPERTIES;
            Array32FW.Builder<AmqpApplicationPropertyFW.Builder, AmqpApplicationPropertyFW> applicationPropertiesRW =
                    this.applicationPropertiesRW.wrap(buffer(), limit(), maxLimit());
            mutator.accept(applicationPropertiesRW);
            limit(applicationPropertiesRW.build().limit());
            lastFieldSet = INDEX_APPLICATION_PROPERTIES;
            return this;
        }

        public Builder applicationProperties(
            Array32FW<AmqpApplicationPropertyFW> value)
        {
            if (lastFieldSet < INDEX_PROPERTIES)
            {
                properties(b -> {});
            }
            assert lastFieldSet == INDEX_PROPERTIES;
            final int newLimit = limit() + value.sizeof();
            checkLimit(newLimit, maxLimit());
            buffer().putBytes(limit(), value.buffer(), value.offset(), value.sizeof());
            limit(newLimit);
            lastFieldSet = INDEX_APPLICATION_PROPERTIES;
            return this;
        }

        public Builder applicationPropertiesItem(
            Consumer<AmqpApplicationPropertyFW.Builder> mutator)
        {
            // This fills empty properties when needed. Like annotationsItem, it wraps the array
            // builder only on the first item, so later calls append.
            if (lastFieldSet < INDEX_PROPERTIES)
            {
                properties(b -> {});
            }
            assert lastFieldSet >= INDEX_PROPERTIES;
            if (lastFieldSet < INDEX_APPLICATION_PROPERTIES)
            {
                applicationPropertiesRW.wrap(buffer(), limit(), maxLimit());
            }
            applicationPropertiesRW.item(mutator);
            limit(applicationPropertiesRW.build().limit());
            lastFieldSet = INDEX_APPLICATION_PROPERTIES;
            return this;
        }

        public Builder bodyKind(
            Consumer<AmqpBodyKindFW.Builder> mutator)
        {
            // Setters fill in skipped parts in a cascade. For example, calling bodyKind right
            // after flags writes empty annotations, then empty properties, then empty application
            // properties, each through its own no-op mutator, before the body kind.
            if (lastFieldSet < INDEX_APPLICATION_PROPERTIES)
            {
                applicationProperties(b -> {});
            }
            assert lastFieldSet == INDEX_APPLICATION_PROPERTIES;
            AmqpBodyKindFW.Builder bodyKindRW = this.bodyKindRW.wrap(buffer(), limit(), maxLimit());
            mutator.accept(bodyKindRW);
            limit(bodyKindRW.build().limit());
            lastFieldSet = INDEX_BODY_KIND;
            return this;
        }

        public Builder bodyKind(
            AmqpBodyKindFW value)
        {
            if (lastFieldSet < INDEX_APPLICATION_PROPERTIES)
            {
                applicationProperties(b -> {});
            }
            assert lastFieldSet == INDEX_APPLICATION_PROPERTIES;
            final int newLimit = limit() + value.sizeof();
            checkLimit(newLimit, maxLimit());
            buffer().putBytes(limit(), value.buffer(), value.offset(), value.sizeof());
            limit(newLimit);
            lastFieldSet = INDEX_BODY_KIND;
            return this;
        }

        public Builder deferred(
            int value)
        {
            // Every skipped part back to the body kind is filled in, and the body kind is written
            // as whatever its builder produces with no input.
            if (lastFieldSet < INDEX_BODY_KIND)
            {
                bodyKind(b -> {});
            }
            assert lastFieldSet == INDEX_BODY_KIND;
            int newLimit = limit() + FIELD_SIZE_DEFERRED;
            checkLimit(newLimit, maxLimit());
            buffer().putInt(limit(), value, BIG_ENDIAN);
            lastFieldSet = INDEX_DEFERRED;
            limit(newLimit);
            return this;
        }

        @Override
        public Builder wrap(
            MutableDirectBuffer buffer,
            int offset,
            int maxLimit)
        {
            super.wrap(buffer, offset, maxLimit);
            // Resetting lastFieldSet and setting the limit to offset lets one Builder be reused
            // for a new record at any position.
            lastFieldSet = -1;
            limit(offset);
            return this;
        }

        @Override
        public Builder wrap(
            ArrayFW.Builder<? extends ArrayFW<AmqpDataExFW>, ? extends Flyweight.Builder<AmqpDataExFW>, AmqpDataExFW> array)
        {
            super.wrap(array);
            // Only the field tracker is reset here, and the write position is left to
            // super.wrap(array).
            lastFieldSet = -1;
            return this;
        }

        @Override
        public Builder rewrap()
        {
            super.rewrap();
            return this;
        }

        @Override
        public AmqpDataExFW build()
        {
            // When deferred was never set, DEFAULT_DEFERRED (0) is written, and that call fills
            // any skipped parts back to the body kind. A record set only from type id through
            // flags therefore still builds completely.
            if (lastFieldSet < INDEX_DEFERRED)
            {
                deferred(DEFAULT_DEFERRED);
            }
            assert lastFieldSet == INDEX_DEFERRED;
            // This is reset before super.build(), so the tracker again expects typeId first.
            lastFieldSet = -1;
            return super.build();
        }
    }
}
