/*
 * Immutable value of an axis order index with pre- and post-padding counts; equals, hashCode and
 * toString all use the three fields.
 */
package altair.dnn.convert.memcalc.api;

import java.util.Objects;

public class JAxisInfo {
    private final int order;
    private final int prePad;
    private final int postPad;

    public JAxisInfo(int order, int prePad, int postPad) {
        this.order = order;
        this.prePad = prePad;
        this.postPad = postPad;
    }

    @Override
    public String toString() {
        return "JAxisInfo{" +
                "order=" + order +
                ",prePad=" + prePad +
                ",postPad=" + postPad +
                '}';
    }

    /**
     * Requires the exact same class, so a subclass instance never equals a JAxisInfo.
     */
    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        final JAxisInfo that = (JAxisInfo) o;
        return order == that.order && prePad == that.prePad && postPad == that.postPad;
    }

    @Override
    public int hashCode() {
        return Objects.hash(order, prePad, postPad);
    }

    /**
     * Boxes order into Integer, as getPrepad does, while getPostpad returns a plain int.
     */
    public Integer getOrder() {
        return order;
    }

    public Integer getPrepad() {
        return prePad;
    }
    public int getPostpad() {
        return postPad;
    }
}
