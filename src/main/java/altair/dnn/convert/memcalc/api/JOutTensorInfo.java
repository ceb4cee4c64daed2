/*
 * Immutable pair of a JMemAssignment and a JSerializationInfo, set once in the constructor and
 * read through two getters. equals and hashCode cover both fields, so two instances built from
 * equal parts match as map keys or set members.
 */
package altair.dnn.convert.memcalc.api;

import java.util.Objects;

public class JOutTensorInfo {

    private final JMemAssignment memAssignment;
    private final JSerializationInfo serializationInfo;

    public JOutTensorInfo(JMemAssignment memAssignment, JSerializationInfo serializationInfo) {
        this.memAssignment = memAssignment;
        this.serializationInfo = serializationInfo;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing getClass rather than using instanceof means a subclass instance never equals a
        // JOutTensorInfo, and Objects.equals lets either field be null.
        if (o == null || getClass() != o.getClass()) return false;
        JOutTensorInfo that = (JOutTensorInfo) o;
        return Objects.equals(memAssignment, that.memAssignment) &&
                Objects.equals(serializationInfo, that.serializationInfo);
    }

    @Override
    public int hashCode() {

        return Objects.hash(memAssignment, serializationInfo);
    }

    @Override
    public String toString() {
        return "JOutTensorInfo{" +
                "memAssignment=" + memAssignment +
                ", serializationInfo=" + serializationInfo +
                '}';
    }

    public JMemAssignment getMemAssignment() {
        return memAssignment;
    }

    public JSerializationInfo getSerializationInfo() {
        return serializationInfo;
    }
}
