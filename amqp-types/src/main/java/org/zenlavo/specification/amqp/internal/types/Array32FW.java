/*
 * Reads and writes a counted array of flyweights: an 8-byte header of two signed big-endian ints,
 * the items' byte length and the item count, then the items back to back. The reader walks the
 * items by wrapping one shared item flyweight at each item's start and moving on to its limit, so
 * items need no stored offsets. The builder reserves the header on wrap and appends each item
 * through a caller-supplied item builder placed at the array's running limit. It fills in the
 * header only in build().
 */
package org.zenlavo.specification.amqp.internal.types;

import static java.nio.ByteOrder.BIG_ENDIAN;
import static org.agrona.BitUtil.SIZE_OF_INT;

import java.util.StringJoiner;
import java.util.function.Consumer;

import org.agrona.DirectBuffer;
import org.agrona.MutableDirectBuffer;

/**
 * Array as a 4-byte big-endian length of the items in bytes, a 4-byte big-endian item count, then
 * the items one after another.
 */
public final class Array32FW<T extends Flyweight> extends ArrayFW<T>
{
    private static final int FIELD_OFFSET_LENGTH = 0;
    private static final int FIELD_SIZE_LENGTH = SIZE_OF_INT;

    private static final int FIELD_OFFSET_FIELD_COUNT = FIELD_OFFSET_LENGTH + FIELD_SIZE_LENGTH;
    private static final int FIELD_SIZE_FIELD_COUNT = SIZE_OF_INT;

    private static final int FIELD_OFFSET_ITEMS = FIELD_OFFSET_FIELD_COUNT + FIELD_SIZE_FIELD_COUNT;

    /**
     * Single reader instance reused for every item visited by forEach.
     */
    private final T itemRO;

    public Array32FW(
        T itemRO)
    {
        this.itemRO = itemRO;
    }

    private int length()
    {
        return buffer().getInt(offset() + FIELD_OFFSET_LENGTH, BIG_ENDIAN);
    }

    public int fieldCount()
    {
        return buffer().getInt(offset() + FIELD_OFFSET_FIELD_COUNT, BIG_ENDIAN);
    }

    public void forEach(
        Consumer<? super T> consumer)
    {
        final int fieldCount = fieldCount();
        int itemOffset = offset() + FIELD_OFFSET_ITEMS;
        for (int i = 0; i < fieldCount; i++)
        {
            // Items are bounded by the array's own limit, not the original maxLimit, so an item
            // cannot be read past the array's end.
            itemRO.wrap(buffer(), itemOffset, limit());
            // The consumer receives the same itemRO each time, rewrapped per item, so it should
            // not keep the reference beyond the call.
            consumer.accept(itemRO);
            // The next item begins where this one ends; no per-item length is stored in the
            // header.
            itemOffset = itemRO.limit();
        }
    }

    @Override
    public Array32FW<T> wrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        super.wrap(buffer, offset, maxLimit);
        // Checked before limit() reads the length field, so that read stays within maxLimit.
        checkLimit(offset + FIELD_OFFSET_ITEMS, maxLimit);
        checkLimit(limit(), maxLimit);
        return this;
    }

    @Override
    public Array32FW<T> tryWrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        if (null == super.tryWrap(buffer, offset, maxLimit) ||
            offset + FIELD_OFFSET_ITEMS > maxLimit ||
            limit() > maxLimit)
        {
            return null;
        }
        return this;
    }

    @Override
    public int limit()
    {
        // Two annotations "a" to "b" (4 bytes) and "cd" to "e" (5 bytes) at offset 0 give length 9
        // and limit 0 + 8 + 9 = 17; an empty array has limit offset + 8.
        return offset() + FIELD_OFFSET_ITEMS + length();
    }

    @Override
    public String toString()
    {
        final StringJoiner items = new StringJoiner(", ", "[", "]");
        forEach(item -> items.add(item.toString()));
        return items.toString();
    }

    public static final class Builder<B extends Flyweight.Builder<T>, T extends Flyweight>
        extends ArrayFW.Builder<Array32FW<T>, B, T>
    {
        private final B itemRW;

        /**
         * Items appended since wrap; build() writes this count into the header.
         */
        private int fieldCount;

        public Builder(
            B itemRW,
            T itemRO)
        {
            super(new Array32FW<>(itemRO));
            this.itemRW = itemRW;
        }

        @Override
        public Array32FW.Builder<B, T> wrap(
            MutableDirectBuffer buffer,
            int offset,
            int maxLimit)
        {
            super.wrap(buffer, offset, maxLimit);
            // Items start after the length and count, which build() writes.
            checkLimit(offset + FIELD_OFFSET_ITEMS, maxLimit);
            limit(offset + FIELD_OFFSET_ITEMS);
            fieldCount = 0;
            return this;
        }

        public Array32FW.Builder<B, T> item(
            Consumer<B> mutator)
        {
            // Places the item builder at the array's current limit in the same buffer, so the
            // item's bytes follow the previous item's.
            itemRW.wrap(this);
            mutator.accept(itemRW);
            // The item builder's build() supplies the item's end; the next item and build() both
            // rely on the array limit being moved there.
            limit(itemRW.build().limit());
            fieldCount++;
            return this;
        }

        @Override
        public Array32FW<T> build()
        {
            // The length counts only the items, excluding the 8-byte header, which limit() adds
            // back.
            buffer().putInt(offset() + FIELD_OFFSET_LENGTH, limit() - offset() - FIELD_OFFSET_ITEMS, BIG_ENDIAN);
            buffer().putInt(offset() + FIELD_OFFSET_FIELD_COUNT, fieldCount, BIG_ENDIAN);
            return super.build();
        }
    }
}
