package altair.dnn.convert.memcalc.services;

import java.util.AbstractMap;
import java.util.Map;

/**
 * class meant to be used as key in maps - determine equality on the base of content
 */
public class Tuple<FIRST_TYPE, SECOND_TYPE> {
    /**
     * The fields are final, but the objects they point to can still change; changing them while
     * the tuple is a map key breaks lookup.
     */
    public final FIRST_TYPE a;
    public final SECOND_TYPE b;

    public Tuple(FIRST_TYPE first, SECOND_TYPE second) {
        this.a = first;
        this.b = second;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Tuple && this.getPair().equals(((Tuple)o).getPair());
    }

    @Override
    public int hashCode() {
        // The entry hash is hash(a) XOR hash(b), so (x,y) and (y,x) collide, and equal a and b
        // give 0.
        return this.getPair().hashCode();
    }

    private Map.Entry<FIRST_TYPE, SECOND_TYPE> getPair() {
        return new AbstractMap.SimpleEntry<>(a, b);
    }
}
