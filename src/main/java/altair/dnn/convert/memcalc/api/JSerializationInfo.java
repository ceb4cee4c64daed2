/*
 * Describes how a tensor's axes are laid out when serialized: axisOrder lists axes in serial
 * order, and axisInfo holds, for each axis, its position in that order plus pre and post padding.
 * Each constructor derives the list it is not given from the other one. An optional axis marks
 * which axis is vectorized. It is stored twice, as a deprecated int (the Optional constructors
 * write -1 for none) and as an Optional, and equals and hashCode use only the Optional.
 */
package altair.dnn.convert.memcalc.api;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

public class JSerializationInfo {

    private final List<Integer> axisOrder; // The order of the axis
    private final List<JAxisInfo> axisInfo;// The axis and paddings
    @Deprecated
    private final int simdAxis; // Signal which axis is vectorized in the fabric
    /**
     * Empty when no axis is vectorized; a negative int passed to a deprecated constructor maps to
     * empty here.
     */
    private final Optional<Integer> simdAxisOpt;

    @Deprecated
    public JSerializationInfo(List<Integer> axisOrder, int simdAxis) {
        this.axisOrder = axisOrder;
        this.simdAxis = simdAxis;
        // Any negative value means no vectorized axis, but the raw int is still kept: -3 stays -3
        // in getSimdAxis while the Optional is empty, and such an instance equals one built with
        // -1.
        if (simdAxis < 0) {
            this.simdAxisOpt = Optional.empty();
        } else {
            this.simdAxisOpt = Optional.of(simdAxis);
        }

        this.axisInfo = new ArrayList<>();
        for (int i = 0; i < axisOrder.size(); i++) {
            // indexOf gives the position of axis i within axisOrder, which is the inverse
            // permutation: axisOrder [2,0,1] yields orders 1, 2, 0 for axes 0, 1, 2. An axis
            // number missing from axisOrder gets order -1.
            int curOrder = axisOrder.indexOf(i);
            this.axisInfo.add(new JAxisInfo(curOrder, 0, 0));
        }
    }

    public JSerializationInfo(List<Integer> axisOrder, Optional<Integer> simdAxisOpt) {
        this.axisOrder = axisOrder;
        if (simdAxisOpt.isPresent()) {
            this.simdAxis = simdAxisOpt.get();
        } else {
            this.simdAxis = -1;
        }
        this.simdAxisOpt = simdAxisOpt;

        this.axisInfo = new ArrayList<>();
        for (int i = 0; i < axisOrder.size(); i++) {
            int curOrder = axisOrder.indexOf(i);
            this.axisInfo.add(new JAxisInfo(curOrder, 0, 0));
        }
    }

    @Deprecated
    public JSerializationInfo(List<Integer> axisOrder, List<Integer> prePad, List<Integer> postPad, int simdAxis) {
        this.axisOrder = axisOrder;
        this.simdAxis = simdAxis;
        if (simdAxis < 0) {
            this.simdAxisOpt = Optional.empty();
        } else {
            this.simdAxisOpt = Optional.of(simdAxis);
        }

        this.axisInfo = new ArrayList<>();
        int nofAxis = axisOrder.size();
        for (int i = 0; i < nofAxis; i++) {
            int curAxisOrder = axisOrder.indexOf(i);
            // Pads are indexed by axis number, not by serial position, and each pad list needs at
            // least axisOrder.size() entries or get throws.
            int curPrePad = prePad.get(i);
            int curPostPad = postPad.get(i);
            this.axisInfo.add(new JAxisInfo(curAxisOrder, curPrePad, curPostPad));
        }
    }

    public JSerializationInfo(List<Integer> axisOrder, List<Integer> prePad, List<Integer> postPad, Optional<Integer> simdAxisOpt) {
        this.axisOrder = axisOrder;
        if (simdAxisOpt.isPresent()) {
            this.simdAxis = simdAxisOpt.get();
        } else {
            this.simdAxis = -1;
        }
        this.simdAxisOpt = simdAxisOpt;

        this.axisInfo = new ArrayList<>();
        int nofAxis = axisOrder.size();
        for (int i = 0; i < nofAxis; i++) {
            int curAxisOrder = axisOrder.indexOf(i);
            int curPrePad = prePad.get(i);
            int curPostPad = postPad.get(i);
            this.axisInfo.add(new JAxisInfo(curAxisOrder, curPrePad, curPostPad));
        }
    }

    @Deprecated
    public JSerializationInfo(int simdAxis, List<JAxisInfo> axisInfo) {
        this.axisInfo = axisInfo;
        this.simdAxis = simdAxis;
        if (simdAxis < 0) {
            this.simdAxisOpt = Optional.empty();
        } else {
            this.simdAxisOpt = Optional.of(simdAxis);
        }

        // Filled with -1 first so that set can write slots in any order; each slot is then
        // overwritten by the axis whose order names it.
        this.axisOrder = new ArrayList<>();
        for (int i = 0; i < axisInfo.size(); i++) {
            axisOrder.add(-1);
        }

        for (int i = 0; i < axisInfo.size(); i++) {
            JAxisInfo curAxisInfo = axisInfo.get(i);
            int curOrder = curAxisInfo.getOrder();
            // Inverts the per-axis orders back to serial order: orders 1, 2, 0 for axes 0, 1, 2
            // give axisOrder [2,0,1]. An order outside 0..size-1 throws IndexOutOfBoundsException,
            // and if two axes share an order the later one wins and another slot keeps -1.
            axisOrder.set(curOrder, i);
        }
    }

    public JSerializationInfo(Optional<Integer> simdAxisOpt, List<JAxisInfo> axisInfo) {
        this.axisInfo = axisInfo;
        if (simdAxisOpt.isPresent()) {
            this.simdAxis = simdAxisOpt.get();
        } else {
            this.simdAxis = -1;
        }
        this.simdAxisOpt = simdAxisOpt;

        this.axisOrder = new ArrayList<>();
        for (int i = 0; i < axisInfo.size(); i++) {
            axisOrder.add(-1);
        }

        for (int i = 0; i < axisInfo.size(); i++) {
            JAxisInfo curAxisInfo = axisInfo.get(i);
            int curOrder = curAxisInfo.getOrder();
            axisOrder.set(curOrder, i);
        }
    }

    @Override
    public String toString() {
        return "JSerializationInfo{" +
                "axisOrder=" + axisOrder +
                ", axisInfo=" + axisInfo +
                ", simdAxisOpt=" + simdAxisOpt +
                '}';
    }

    /**
     * axisOrder and axisInfo are compared as lists, so equal content built by different
     * constructors matches, and the deprecated int field is ignored.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        JSerializationInfo that = (JSerializationInfo) o;
        return axisOrder.equals(that.axisOrder) &&
                axisInfo.equals(that.axisInfo) &&
                simdAxisOpt.equals(that.simdAxisOpt);
    }

    @Override
    public int hashCode() {

        return Objects.hash(axisOrder, axisInfo, simdAxisOpt);
    }

    public List<Integer> getAxisOrder() {
        return axisOrder;
    }

    public List<JAxisInfo> getAxisInfo() {
        return axisInfo;
    }

    @Deprecated
    public int getSimdAxis() {
        return simdAxis;
    }

    public Optional<Integer> getSimdAxisOpt() {
        return simdAxisOpt;
    }

    /**
     * Builds a fresh list on each call, in axis order, from the prepad of each axisInfo entry;
     * constructors without pad lists leave every value at 0.
     */
    public List<Integer> getPrePadList() {
        int nofAxis = axisInfo.size();
        List<Integer> prePad = new ArrayList<>();
        for (int i = 0; i < nofAxis; i++) {
            prePad.add(axisInfo.get(i).getPrepad());
        }
        return prePad;
    }

    public List<Integer> getPostPadList() {
        int nofAxis = axisInfo.size();
        List<Integer> postPad = new ArrayList<>();
        for (int i = 0; i < nofAxis; i++) {
            postPad.add(axisInfo.get(i).getPostpad());
        }
        return postPad;
    }

}
