/*
 * Pattern holds one dimension's walk as a start index, step and count; the static builders zip
 * per-dimension lists or arrays into one Pattern per dimension, in order, for IndexGenerator.
 */
package altair.dnn.convert.memcalc.services;

import java.util.ArrayList;
import java.util.List;

public class Pattern {

    public int startIdx;
    public int inc;
    public int length;

    public Pattern(int startIdx, int inc, int length) {
        this.startIdx = startIdx;
        this.inc = inc;
        this.length = length;
    }

    public static List<Pattern> getPatternList(List<Integer> startIdx, List<Integer> inc, List<Integer> length) {
        List<Pattern> outPatterns = new ArrayList<>();
        // The size check runs only with assertions enabled; otherwise a shorter inc or length list
        // throws IndexOutOfBoundsException inside the loop.
        assert (startIdx.size() == inc.size() && startIdx.size() == length.size()) :
                "list must have the same length";

            for (int dimIdx = 0; dimIdx < startIdx.size(); dimIdx++) {
                Pattern curPattern = new Pattern(startIdx.get(dimIdx), inc.get(dimIdx), length.get(dimIdx));
                // Inserting at dimIdx is the same as appending, since the list holds exactly
                // dimIdx entries at that point.
                outPatterns.add(dimIdx, curPattern);
            }
        return outPatterns;
    }

    public static List<Pattern> getPatternList(int[] startIdx, int[] inc, int[] length) {
        List<Pattern> outPatterns = new ArrayList<>();
        assert (startIdx.length == inc.length && startIdx.length == length.length) :
                "list must have the same length";

        for (int dimIdx = 0; dimIdx < startIdx.length; dimIdx++) {
            Pattern curPattern = new Pattern(startIdx[dimIdx], inc[dimIdx], length[dimIdx]);
            outPatterns.add(dimIdx, curPattern);
        }
        return outPatterns;
    }

    public static List<Pattern> getRectPatternList(List<Integer> shape) {
        // Uses getConstList to build starts of 0 and steps of 1 for each dimension, so shape [4,5]
        // yields (0,1,4) and (0,1,5).
        List<Integer> start = Services.getConstList(shape.size(), 0);
        List<Integer> inc = Services.getConstList(shape.size(), 1);
        return getPatternList(start, inc, shape);
    }
}
