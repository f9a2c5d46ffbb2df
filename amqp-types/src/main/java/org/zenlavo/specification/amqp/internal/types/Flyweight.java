/*
 * Defines the reader and builder bases that every flyweight extends. A reader holds only a buffer
 * and an offset, and each subclass computes its own limit from the bytes there. A builder tracks a
 * write window from offset to maxLimit with a running limit that its subclass advances as it
 * writes. build() then wraps the builder's reader over exactly the bytes written and returns that
 * same reader instance each time.
 */
package org.zenlavo.specification.amqp.internal.types;

import org.agrona.DirectBuffer;
import org.agrona.MutableDirectBuffer;

/**
 * Base of every flyweight: a view over the bytes from offset() to limit() of a buffer.
 */
public abstract class Flyweight
{
    private DirectBuffer buffer;
    private int offset;

    public final DirectBuffer buffer()
    {
        return buffer;
    }

    public final int offset()
    {
        return offset;
    }

    public abstract int limit();

    public final int sizeof()
    {
        return limit() - offset();
    }

    /**
     * Records position only; subclasses add their own bounds checks, and maxLimit is not used
     * here.
     */
    public Flyweight wrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        this.buffer = buffer;
        this.offset = offset;
        return this;
    }

    public Flyweight tryWrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        // Rejects an offset past maxLimit or a maxLimit past the buffer's capacity, returning null
        // instead of throwing.
        if (offset > maxLimit || maxLimit > buffer.capacity())
        {
            return null;
        }
        this.buffer = buffer;
        this.offset = offset;
        return this;
    }

    /**
     * Shared bounds check used by wrap and by builder setters; a limit equal to maxLimit is
     * allowed.
     */
    protected static void checkLimit(
        int limit,
        int maxLimit)
    {
        if (limit > maxLimit)
        {
            throw new IndexOutOfBoundsException(String.format("limit %d exceeds maxLimit %d", limit, maxLimit));
        }
    }

    public abstract static class Builder<T extends Flyweight>
    {
        private final T flyweight;
        private MutableDirectBuffer buffer;
        private int offset;
        /**
         * The byte after the last byte written; it starts equal to offset.
         */
        private int limit;
        private int maxLimit;

        protected Builder(
            T flyweight)
        {
            this.flyweight = flyweight;
        }

        public final MutableDirectBuffer buffer()
        {
            return buffer;
        }

        protected final int offset()
        {
            return offset;
        }

        public final int limit()
        {
            return limit;
        }

        protected final void limit(
            int limit)
        {
            this.limit = limit;
        }

        public final int maxLimit()
        {
            return maxLimit;
        }

        public Builder<T> wrap(
            MutableDirectBuffer buffer,
            int offset,
            int maxLimit)
        {
            this.buffer = buffer;
            this.offset = offset;
            this.limit = offset;
            this.maxLimit = maxLimit;
            return this;
        }

        /**
         * Places this item builder at the array builder's current limit, in its buffer.
         */
        public Builder<T> wrap(
            ArrayFW.Builder<? extends ArrayFW<T>, ? extends Flyweight.Builder<T>, T> array)
        {
            // The array builder's limit becomes this builder's offset, and both share the same
            // maxLimit.
            return wrap(array.buffer(), array.limit(), array.maxLimit());
        }

        public Builder<T> rewrap()
        {
            // Discards what was written by moving the limit back to the start.
            this.limit = offset;
            return this;
        }

        public T build()
        {
            // maxLimit is set to the written limit, so a reader's checks fail if the subclass
            // wrote fewer bytes than its layout needs.
            flyweight.wrap(buffer, offset, limit);
            return flyweight;
        }
    }
}
