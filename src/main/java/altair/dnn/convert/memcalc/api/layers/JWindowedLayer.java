/*
 * Adds a JWindowDesc to a layer's id and type. equals demands the exact same runtime class, so a
 * subclass instance never equals a plain JWindowedLayer; it then checks equal base fields through
 * super.equals and an equal window. hashCode mixes the base hash with the window.
 */
package altair.dnn.convert.memcalc.api.layers;

import altair.dnn.convert.memcalc.api.JWindowDesc;

import java.util.Objects;

/**
 * Base of the layers that slide a window over their input: kernel, stride and padding.
 */
public class JWindowedLayer extends JLayer {

    private final JWindowDesc window;

    public JWindowedLayer(String layerId, String layerType, JWindowDesc window) {
        super(layerId, layerType);
        this.window = window;
    }

    public JWindowDesc getWindow() {
        return window;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;
        JWindowedLayer that = (JWindowedLayer) o;
        return Objects.equals(window, that.window);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), window);
    }

    @Override
    public String toString() {
        return "JWindowedLayer{" +
            super.toString() +
            "window=" + window +
            '}';
    }
}
