/*
 * Describes one fln, the unit that advisors such as Unstack receive. It holds the fln's id,
 * significant layer types, input and output tensor descriptors, optional axes and window, inner
 * layers with their edges, boundary edges each paired with a tensor info, and an optional data
 * format. Constructors store the caller's lists by reference and getters hand back those same
 * lists, so a caller who mutates one changes the descriptor. The two deprecated constructors start
 * with empty mutable layer and edge lists. Equality and hashing skip the optional axes and window.
 */
package altair.dnn.convert.memcalc.api;

import altair.dnn.convert.memcalc.api.layers.JLayer;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

public class JFlnDesc {
    private final String flnId;
    private final List<String> significantlayertype;
    private final List<JTensorDesc> outputs;
    private final List<JTensorDesc> inputs;
    /**
     * Like windowOpt, shown by toString but ignored by equals and hashCode.
     */
    private final Optional<List<Integer>> axesOpt;
    private final Optional<JWindowDesc> windowOpt;
    private final List<JLayerEdge> innerEdges;					/* output edges of each layer */
    /**
     * Unstack takes the first entry and casts it to JAxisLayer to find the unstack axis; the
     * deprecated constructors leave this empty.
     */
    private final List<JLayer> layers;
    private final List<JPair<JFlnEdge, JTensorInfo>> inputEdges;/* (input, input edge) pair */
    private final List<JPair<List<JFlnEdge>, JTensorInfo>> outputEdges; /* (output, list of output edges) pair */
    /**
     * The constructors without a data-format argument leave this Optional.empty().
     */
    private final Optional<JDataFormat> dataFormatOpt;
    /********************************Constructor*****************************************/
    @Deprecated
    public JFlnDesc(String id, List<String> SignificantLayerType, List<JTensorDesc> inputs,
                    List<JTensorDesc> outputs, Optional<List<Integer>> axesOpt, Optional<JWindowDesc> windowOpt) {
        // Deprecated: no layers or edges are taken, so four fresh ArrayLists are created, and
        // later additions made through the getters go to lists owned by this object.
        this.flnId = id;
        this.significantlayertype = SignificantLayerType;
        this.outputs = outputs;
        this.inputs = inputs;
        this.axesOpt = axesOpt;
        this.windowOpt = windowOpt;
        this.layers = new ArrayList<>();
        this.innerEdges = new ArrayList<>();
        this.inputEdges = new ArrayList<>();
        this.outputEdges = new ArrayList<>();
        dataFormatOpt = Optional.empty();
    }
    @Deprecated
    public JFlnDesc(String id, List<String> SignificantLayerType, List<JTensorDesc> inputs, List<JTensorDesc> outputs,
                    Optional<List<Integer>> axesOpt, Optional<JWindowDesc> windowOpt, Optional<JDataFormat> dataFormatOpt) {
        // Same as the previous constructor but keeps the given data format Optional; a null
        // argument is stored as null, not as empty.
        this.flnId = id;
        this.significantlayertype = SignificantLayerType;
        this.outputs = outputs;
        this.inputs = inputs;
        this.axesOpt = axesOpt;
        this.windowOpt = windowOpt;
        this.layers = new ArrayList<>();
        this.innerEdges = new ArrayList<>();
        this.inputEdges = new ArrayList<>();
        this.outputEdges = new ArrayList<>();
        this.dataFormatOpt = dataFormatOpt;
    }

    /**
     * Full constructor: every argument is stored as given, with no null checks or defensive
     * copies.
     */
    public JFlnDesc(String id, List<String> SignificantLayerType, List<JTensorDesc> inputs, List<JTensorDesc> outputs,
                    Optional<List<Integer>> axesOpt, Optional<JWindowDesc> windowOpt,
                    List<JLayer> layers, List<JLayerEdge> innerEdges, List<JPair<JFlnEdge, JTensorInfo>> inputEdges,
                    List<JPair<List<JFlnEdge>, JTensorInfo>> outputEdges, Optional<JDataFormat> dataFormatOpt) {

        this.flnId = id;
        this.significantlayertype = SignificantLayerType;
        this.outputs = outputs;
        this.inputs = inputs;
        this.axesOpt = axesOpt;
        this.windowOpt = windowOpt;
        this.layers = layers;
        this.innerEdges = innerEdges;
        this.inputEdges = inputEdges;
        this.outputEdges = outputEdges;
        this.dataFormatOpt = dataFormatOpt;
    }

    public JFlnDesc (String id, List<String> SignificantLayerType, List<JTensorDesc> inputs, List<JTensorDesc> outputs,
               Optional<List<Integer>> axesOpt, Optional<JWindowDesc> windowOpt,
               List<JLayer> layers, List<JLayerEdge> innerEdges, List<JPair<JFlnEdge, JTensorInfo>> inputEdges,
               List<JPair<List<JFlnEdge>, JTensorInfo>> outputEdges) {

        // Takes layers and edges but leaves the data format empty.
        this.flnId = id;
        this.significantlayertype = SignificantLayerType;
        this.outputs = outputs;
        this.inputs = inputs;
        this.axesOpt = axesOpt;
        this.windowOpt = windowOpt;
        this.layers = layers;
        this.innerEdges = innerEdges;
        this.inputEdges = inputEdges;
        this.outputEdges = outputEdges;
        this.dataFormatOpt = Optional.empty();
    }

    /**************************************Getter********************************************************/
    public String getFlnId() { return flnId; }
    @Deprecated
    public List<String> getSignificantlayertype() { return significantlayertype; }
    /**
     * Unstack reads outputs through this deprecated getter, using the first entry for shape and
     * the list size as the output count.
     */
    @Deprecated
    public List<JTensorDesc> getOutputs() { return outputs; }
    /**
     * Unstack likewise reads inputs here: the first entry supplies shape, bit width and axis
     * order, and the size sets how many input infos it builds.
     */
    @Deprecated
    public List<JTensorDesc> getInputs() { return inputs; }
    @Deprecated
    public Optional<List<Integer>> getAxesOpt() { return axesOpt; }
    @Deprecated
    public Optional<JWindowDesc> getWindowOpt() { return windowOpt; }
    public Optional<JDataFormat> getDataFormatOpt() { return dataFormatOpt; }

    public List<JLayerEdge> getInnerEdges() { return innerEdges; }
    public List<JPair<JFlnEdge, JTensorInfo>> getInputEdges() { return inputEdges; }
    public List<JPair<List<JFlnEdge>, JTensorInfo>> getOutputEdges() { return outputEdges; }
    /**
     * Returns the stored list itself; with the deprecated constructors, that is the empty
     * ArrayList created there.
     */
    public List<JLayer> getLayers(){ return layers;}
    /*****************************Object Methods******************************************************/
    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        final JFlnDesc that = (JFlnDesc) o;
        // Two descriptors that differ only in axesOpt or windowOpt compare equal.
        return Objects.equals(flnId, that.flnId) && Objects.equals(significantlayertype, that.significantlayertype)
                && Objects.equals(outputs, that.outputs) && Objects.equals(inputs, that.inputs)
                && Objects.equals(layers, that.layers)
                && Objects.equals(innerEdges, that.innerEdges) && Objects.equals(inputEdges, that.inputEdges)
                && Objects.equals(outputEdges, that.outputEdges) && Objects.equals(dataFormatOpt, that.dataFormatOpt);
    }

    @Override
    public int hashCode() {
        // Hashes a subset of the fields that equals compares, leaving out innerEdges as well, so
        // equal descriptors still hash alike.
        return Objects.hash(flnId, significantlayertype, outputs, inputs, layers,
                inputEdges, outputEdges, dataFormatOpt);
    }

    @Override
    public String toString() {
        // Lists every field, including the two that equals ignores.
        return "JFlnDesc{" +
                "flnId='" + flnId + '\'' +
                ", significantlayertype=" + significantlayertype +
                ", outputs=" + outputs +
                ", inputs=" + inputs +
                ", axesOpt=" + axesOpt +
                ", windowOpt=" + windowOpt +
                ", layers=" + layers +
                ", innerEdges=" + innerEdges +
                ", inputEdges=" + inputEdges +
                ", outputEdges=" + outputEdges +
                ", dataFormatOpt=" + dataFormatOpt +
                '}';
    }
}
