/*
 * Common base for array flyweights, so that item builders can be placed at an array builder's
 * position without knowing its layout.
 */
package org.zenlavo.specification.amqp.internal.types;

public abstract class ArrayFW<T extends Flyweight> extends Flyweight
{
    public abstract static class Builder<B extends ArrayFW<T>, E extends Flyweight.Builder<T>, T extends Flyweight>
        extends Flyweight.Builder<B>
    {
        protected Builder(
            B flyweight)
        {
            super(flyweight);
        }
    }
}
