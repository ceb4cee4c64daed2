/*
 * Numeric limits shared by the services; the last two are non-final statics, so any reassignment
 * changes them globally.
 */
package altair.dnn.convert.memcalc.services;

public class Constants {
    public static final int NBPV = 256;
    public static final int MAX_MEM_INC = 16383;
    public static final int L2_BYTE_SIZE = 8_388_480;

    public static int COPY_MAX_NUM_OF_DIMS_PADDING = 3;
    public static int COPY_MAX_NUM_OF_DIMS_NO_PADDING = 4;
}
