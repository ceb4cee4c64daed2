/*
 * Immutable set of four memory sizes: dynamic, static, scratch and extra. The expand and granulate
 * methods each return a new instance and leave this one unchanged, so callers must capture the
 * result. Equality and hashing cover all four sizes.
 */
package altair.dnn.convert.memcalc.api;

import java.util.Objects;

public class JMemAssignment {
    private final int dynamicSize;
    private final int staticSize;

    public JMemAssignment(int dynamicSize, int staticSize, int scratchSize, int extraSize) {
        this.dynamicSize = dynamicSize;
        this.staticSize = staticSize;
        this.scratchSize = scratchSize;
        this.extraSize = extraSize;
    }

    @Override
    public String toString() {
        return "JMemAssignment{" +
                "dynamicSize=" + dynamicSize +
                ", staticSize=" + staticSize +
                ", scratchSize=" + scratchSize +
                ", extraSize=" + extraSize +
                '}';
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        final JMemAssignment that = (JMemAssignment) o;
        return this.dynamicSize == that.dynamicSize
                && this.staticSize == that.staticSize
                && this.scratchSize == that.scratchSize
                && this.extraSize == that.extraSize;
    }

    @Override
    public int hashCode() {
        return Objects.hash(dynamicSize, staticSize, scratchSize, extraSize);
    }

    /**
     * Declared below the methods, yet final and set in the constructor like the two fields above.
     */
    private final int scratchSize;
    private final int extraSize;

    public int getDynamicSize() {
        return dynamicSize;
    }

    public int getStaticSize() {return staticSize;}

    public int getScratchSize() {
        return scratchSize;
    }
    public int getExtraSize() {
        return extraSize;
    }

    /**
     * Scales only the dynamic size, so 100 with factor 4 gives 400; int multiplication wraps
     * silently on overflow, and a null factor throws on unboxing.
     */
    public JMemAssignment expandDynamicMem(Integer expansionFactor){
        return new JMemAssignment(dynamicSize*expansionFactor,
            staticSize,
            scratchSize,
            extraSize);
    }
    /**
     * Same for the static size alone; the other three sizes pass through unchanged.
     */
    public JMemAssignment expandStaticMem(Integer expansionFactor){
        return new JMemAssignment(dynamicSize,
                staticSize*expansionFactor,
                scratchSize,
                extraSize);
    }

    /**
     * Runs MathUtils.ceil with the same grain on each of the four sizes; a null grain throws on
     * unboxing.
     */
    public JMemAssignment granulate(Integer grain){
        return  new JMemAssignment(MathUtils.ceil(dynamicSize,grain),
                MathUtils.ceil(staticSize,grain),
                MathUtils.ceil(scratchSize,grain),
                MathUtils.ceil(extraSize,grain));
    }

}
