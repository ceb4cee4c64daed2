/*
 * Immutable value of eight ints grouping window size, strides and four side paddings, as the field
 * comments label them, with equality and hashing over all eight. Nothing is validated, so zero or
 * negative values are kept as given.
 */
package altair.dnn.convert.memcalc.api;

import java.util.Objects;

public class JWindowDesc {

    // sliding window
    private final int kh;
    private final int kw;

    // strides
    private final int sh;
    private final int sw;

    // zero padding
    private final int pLeft;
    private final int pRight;
    private final int pUp;
    private final int pDown;


    /**
     * All eight parameters are plain ints taken by position: kh, kw, sh, sw, then left, right, up
     * and down padding. Swapping two of them still compiles and shows only as a different object.
     */
    public JWindowDesc(int kh, int kw, int sh, int sw, int pLeft, int pRight, int pUp, int pDown) {
        this.kh = kh;
        this.kw = kw;
        this.sh = sh;
        this.sw = sw;
        this.pLeft = pLeft;
        this.pRight = pRight;
        this.pUp = pUp;
        this. pDown = pDown;
    }

    public int getKh() {
        return kh;
    }

    public int getKw() {
        return kw;
    }

    public int getSh() {
        return sh;
    }

    public int getSw() {
        return sw;
    }

    public int getpLeft() {
        return pLeft;
    }

    public int getpRight() {
        return pRight;
    }

    public int getpUp() {
        return pUp;
    }

    public int getpDown() {
        return pDown;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        JWindowDesc that = (JWindowDesc) o;
        // Two windows match only when every field matches, so an asymmetric padding such as pLeft
        // 1, pRight 0 never equals its mirror.
        return kh == that.kh &&
                kw == that.kw &&
                sh == that.sh &&
                sw == that.sw &&
                pLeft == that.pLeft &&
                pRight == that.pRight &&
                pUp == that.pUp &&
                pDown == that.pDown;
    }

    @Override
    public int hashCode() {
        return Objects.hash(kh, kw, sh, sw, pLeft, pRight, pUp, pDown);
    }

    @Override
    public String toString() {
        return "JWindowDesc{" +
                "kh=" + kh +
                ", kw=" + kw +
                ", sh=" + sh +
                ", sw=" + sw +
                ", pLeft=" + pLeft +
                ", pRight=" + pRight +
                ", pUp=" + pUp +
                ", pDown=" + pDown +
                '}';
    }
}
