package altair.dnn.convert.memcalc.api;

public class MathUtils {

    // rounds i up to the next multiple of factor
    public static Integer ceil(Integer i, Integer factor) {
        // Integer division does the rounding, so Math.ceil has nothing left to round. For example,
        // i=10 and factor=4 give 13/4=3, then 12.
        return Double.valueOf(Math.ceil((i+factor-1)/factor)*factor).intValue();
    }

    static Integer ceil(Integer i) {
        return ceil(i, 1);
    }

}
