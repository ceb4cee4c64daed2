/*
 * Immutable pair of a name and a short form, both strings, with value equality over the two.
 */
package altair.dnn.convert.memcalc.api;

import java.util.Objects;

public class JSemantic {

    private final String name;
    private final String sShort;

    public JSemantic(String name, String sShort) {
        this.name = name;
        this.sShort = sShort;
    }

    @Override
    public String toString() {
        return "JSemantic{" +
                "name='" + name + '\'' +
                ", sShort='" + sShort + '\'' +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Objects.equals tolerates null in either string, and the getClass check blocks equality
        // with subclasses; hashCode uses the same two fields, so the two methods stay consistent.
        if (o == null || getClass() != o.getClass()) return false;
        JSemantic semantic = (JSemantic) o;
        return Objects.equals(name, semantic.name) &&
                Objects.equals(sShort, semantic.sShort);
    }

    @Override
    public int hashCode() {

        return Objects.hash(name, sShort);
    }

    public String getsShort() {
        return sShort;
    }

    public String getName() {
        return name;
    }

}
