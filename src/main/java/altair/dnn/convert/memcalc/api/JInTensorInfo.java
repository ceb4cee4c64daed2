package altair.dnn.convert.memcalc.api;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

/**
 * This class encapsulate the serialization info of input tensors.
 * It contains:
 *      serializationInfos: This class encapsulates the allocation method of a tensor.
 *      The axis order indicate how the tensor should be physically allocated in memory.
 **/
public class JInTensorInfo {
    /*********************Instance Members******************************/
    private final List<JSerializationInfo> serializationInfos;

    /*******************************Constructor*****************************/
    public JInTensorInfo(final List<JSerializationInfo> serializationInfos) {
        // The given list is kept as is, so later changes to it show up here.
        this.serializationInfos = serializationInfos;
    }
    public JInTensorInfo(final JSerializationInfo serializationInfo) {
        // Arrays.asList gives a fixed-size list: set works, but add or remove throw
        // UnsupportedOperationException.
        this.serializationInfos = Arrays.asList(serializationInfo);
    }

    /*****************************Object Methods*****************************/
    @Override
    public boolean equals(final Object o) {
        if (this == o) { return true; }
        if (o == null || getClass() != o.getClass()) { return false; }
        final JInTensorInfo that = (JInTensorInfo) o;
        // List equality, so the same infos in a different order are not equal.
        return Objects.equals(serializationInfos, that.serializationInfos);
    }
    @Override
    public int hashCode() {
        return Objects.hash(serializationInfos);
    }
    @Override
    public String toString() {
        return "JInTensorInfo{" +
                ", serializationInfo=" + serializationInfos +
                '}';
    }
    /*******************************Getter Methods****************************/
    public List<JSerializationInfo> getSerializationInfos() {
        return serializationInfos;
    }
}
