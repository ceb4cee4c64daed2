/*
 * Adds no state to JQinfo and each constructor forwards to its JQinfo match, yet the getClass
 * check in equals keeps it from ever equalling a plain JQinfo.
 */
package altair.dnn.convert.memcalc.api;

public class JQinfoWithBuffer extends JQinfo {

    public JQinfoWithBuffer(JQInfoType jqInfoType, double[] mls, int bitSize, int axis, JQinfoShapeType shapeType) {
        super(jqInfoType, mls, bitSize, axis, shapeType);
    }

    public JQinfoWithBuffer(JQInfoType jqInfoType, double ml, int nbits) {
        super(jqInfoType, ml, nbits);
    }

    public JQinfoWithBuffer(JQinfo jqInfo) {
        super(jqInfo);
    }
}
