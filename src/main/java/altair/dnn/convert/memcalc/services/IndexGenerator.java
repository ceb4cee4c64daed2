/*
 * Walks every index combination of a multi-dimensional range, one Pattern per dimension, like an
 * odometer with dimension 0 turning fastest. Callers call incIndex repeatedly: the first call
 * yields the starting indices, each later call advances them, and getTotalSize gives the number of
 * calls that cover the range once.
 */
package altair.dnn.convert.memcalc.services;

import java.util.ArrayList;
import java.util.List;

public class IndexGenerator {
    private int incNum = 0;
    /**
     * The list holds Pattern objects by reference, so changing a Pattern's public fields later
     * changes this generator's iteration.
     */
    private ArrayList<Pattern> patternList = new ArrayList<Pattern>();
    private ArrayList<Integer> curOffsetList = new ArrayList<Integer>();
    private ArrayList<Integer> curIndexList = new ArrayList<Integer>();

    public IndexGenerator(List<Pattern> patterns) {
        incNum = 0;
        for (int i = 0; i < patterns.size(); i++) {
            Pattern pattern = patterns.get(i);
            this.patternList.add(pattern);
            this.curOffsetList.add(0);
            this.curIndexList.add(pattern.startIdx);
        }
    }

    /**
     * Returns the live internal list, which incIndex overwrites in place and also returns.
     */
    public List<Integer> getCurIndices() {
        return this.curIndexList;
    }

    public ArrayList<Integer> incIndex() {
        // The first call only counts itself, so the start indices come out before any advance.
        if (incNum == 0) {
            incNum++;
            return curIndexList;
        }
        incNum++;

        for (int dimIdx = 0; dimIdx < patternList.size(); dimIdx++) {
            Pattern pattern = patternList.get(dimIdx);
            Integer curoffset = this.curOffsetList.get(dimIdx) + 1;
            // For example, lengths 2 and 3 give [0,0],[1,0],[0,1],[1,1],[0,2],[1,2]; one more call
            // wraps every dimension and returns the starts again.
            if (curoffset < pattern.length) {
                this.curOffsetList.set(dimIdx, curoffset);
                this.curIndexList.set(dimIdx, this.curIndexList.get(dimIdx) + pattern.inc);
                break;
            }
            else {
                this.curOffsetList.set(dimIdx, 0);
                this.curIndexList.set(dimIdx, pattern.startIdx);
            }
        }
        return curIndexList;
    }

    public int getTotalSize() {
        // Product of all lengths; an empty pattern list gives 1, and any zero length gives 0.
        int size = 1;
        for (int i = 0; i < patternList.size(); i++) {
            Pattern pattern = patternList.get(i);
            size *= pattern.length;
        }
        return size;
    }

    public static IndexGenerator getNativeIdxGen(List<Integer> lengths) {
        return getNativeIdxGen(lengths, false);
    }

    // get an IdxGen which iterates over a shape in its native order.
    // swapDirection true would iterate over shape's last dimension the fastest.
    public static IndexGenerator getNativeIdxGen(List<Integer> lengths, boolean swapDirection) {
        int nofDims = lengths.size();
        List<Integer> starts = Services.getConstList(nofDims, 0);
        List<Integer> incs = Services.getConstList(nofDims, 1);
        List<Integer> lengthUsed = new ArrayList<>(lengths);
        if (swapDirection) {
            List<Integer> order = Services.getSeries(nofDims - 1, -1, nofDims);
            lengthUsed = Services.reorder(lengths, order);

        }
        IndexGenerator indexGenerator = new IndexGenerator(Pattern.getPatternList(starts, incs, lengthUsed));
        return indexGenerator;
    }
}
