/*
 * Holds two values in public final fields with value semantics. equals needs the same runtime
 * class and both components equal by Objects.equals, and hashCode mixes both, so equal pairs hash
 * alike and can key a hash map.
 */
package altair.dnn.convert.memcalc.api;

import java.util.Objects;

/**
 * Immutable pair of two values, read through its public fields; neither value is checked for null.
 */
public class JPair<A, B> {
    public final A first;
    public final B second;

    public JPair(A first, B second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        JPair<?, ?> that = (JPair<?, ?>) o;
        return Objects.equals(first, that.first) &&
                Objects.equals(second, that.second);
    }

    @Override
    public int hashCode() {
        return Objects.hash(first, second);
    }

    @Override
    public String toString() {
        return "JPair{" +
                "first=" + first +
                ", second=" + second +
                '}';
    }
}
