/*
 * Collects one layer's significant type, layer object, input and output tensor descriptors, and an
 * optional window and axes through chained calls; build() then turns them into a JFlnDesc with one
 * made-up edge per tensor. Static helpers make q-infos, identity-order tensors and square windows.
 * The formatting helpers reduce advisor results to short strings such as "[0, 1, 2]/2 2048+0" that
 * tests compare directly. Until layer() is called, the layer is a plain JLayer with id "layer" and
 * the builder's type.
 */
package altair.dnn.convert;

import altair.dnn.convert.memcalc.api.JFlnDesc;
import altair.dnn.convert.memcalc.api.JInOutTensorInfos;
import altair.dnn.convert.memcalc.api.JMemAssignment;
import altair.dnn.convert.memcalc.api.JQinfoWithBuffer;
import altair.dnn.convert.memcalc.api.JFlnEdge;
import altair.dnn.convert.memcalc.api.JLayout;
import altair.dnn.convert.memcalc.api.JPair;
import altair.dnn.convert.memcalc.api.JQinfo;
import altair.dnn.convert.memcalc.api.JSerializationInfo;
import altair.dnn.convert.memcalc.api.JTensorDesc;
import altair.dnn.convert.memcalc.api.JTensorInfo;
import altair.dnn.convert.memcalc.api.JWindowDesc;
import altair.dnn.convert.memcalc.api.layers.JLayer;
import altair.dnn.convert.memcalc.services.Services;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

/** Builds layer descriptions the way the converter fills a JFlnDesc. */
final class Descs {
    /**
     * Used as the sole significant type, as the consumer type on input edges and as the producer
     * type on output edges.
     */
    final String type;
    JLayer layer;
    /**
     * Call order sets tensor indices: the i-th added input becomes port i of the layer, and in(r,
     * i) later reads the i-th result.
     */
    final List<JTensorDesc> ins = new ArrayList<>();
    final List<JTensorDesc> outs = new ArrayList<>();
    /**
     * Both stay null unless set; build() turns null into an empty Optional.
     */
    JWindowDesc window;
    List<Integer> axes;

    private Descs(String type) {
        this.type = type;
        this.layer = new JLayer("layer", type);
    }

    static Descs fln(String type) {
        return new Descs(type);
    }

    /**
     * Signed with scale 1.0, so only the bit width varies between tests; uq below is the unsigned
     * counterpart.
     */
    static JQinfo q(int nbits) {
        return new JQinfo(JQinfo.JQInfoType.SIGNED, 1.0, nbits);
    }

    static JQinfo uq(int nbits) {
        return new JQinfo(JQinfo.JQInfoType.UNSIGNED, 1.0, nbits);
    }

    /** A tensor in identity order with its last axis as simd axis. */
    static JTensorDesc t(String layerType, JLayout layout, JQinfo q, Integer... shape) {
        return t(layerType, layout, q, new JSerializationInfo(Services.getSeries(0, 1, shape.length), shape.length - 1), shape);
    }

    static JTensorDesc t(String layerType, JLayout layout, JQinfo q, JSerializationInfo ser, Integer... shape) {
        // Semantics start empty; Arrays.asList gives a fixed-size list backed by the varargs
        // array.
        return new JTensorDesc(Arrays.asList(shape), q, new ArrayList<>(), ser, layerType, layout);
    }

    static JWindowDesc win(int k, int s, int pad) {
        // Kernel, stride and pad apply to both axes, and one pad value fills all four sides, so
        // win(3, 2, 1) means a 3x3 kernel with stride 2 and pad 1 everywhere.
        return new JWindowDesc(k, k, s, s, pad, pad, pad, pad);
    }

    /**
     * Each setter returns this for chaining; in() and out() append, so repeated calls add tensors,
     * while layer, window and axes replace the earlier value.
     */
    Descs layer(JLayer layer) { this.layer = layer; return this; }
    Descs in(JTensorDesc... t) { ins.addAll(Arrays.asList(t)); return this; }
    Descs out(JTensorDesc... t) { outs.addAll(Arrays.asList(t)); return this; }
    Descs window(JWindowDesc w) { window = w; return this; }
    Descs axes(Integer... a) { axes = Arrays.asList(a); return this; }

    /**
     * Input edges run from a made-up source "src i" at port 0, typed by the tensor's layer type,
     * into port i of "layer". Output edges run from port i into "dst i" at port 0, typed by the
     * consumer. For example, in(t8("X", 8)) yields src0 of type X into port 0.
     */
    JFlnDesc build() {
        List<JPair<JFlnEdge, JTensorInfo>> inEdges = new ArrayList<>();
        for (int i = 0; i < ins.size(); i++) {
            JTensorDesc d = ins.get(i);
            JFlnEdge edge = new JFlnEdge("src" + i, "srcLayer" + i, 0, d.getLayerType(), "fln", "layer", i, type);
            inEdges.add(new JPair<>(edge, info(d)));
        }
        List<JPair<List<JFlnEdge>, JTensorInfo>> outEdges = new ArrayList<>();
        for (int i = 0; i < outs.size(); i++) {
            JTensorDesc d = outs.get(i);
            JFlnEdge edge = new JFlnEdge("fln", "layer", i, type, "dst" + i, "dstLayer" + i, 0, d.getLayerType());
            outEdges.add(new JPair<>(List.of(edge), info(d)));
        }
        // The layer list holds only the current layer, and the list after it stays empty.
        return new JFlnDesc("fln", List.of(type), ins, outs, Optional.ofNullable(axes), Optional.ofNullable(window),
                List.of(layer), new ArrayList<>(), inEdges, outEdges);
    }

    private static JTensorInfo info(JTensorDesc d) {
        return new JTensorInfo(d.getShape(), d.getJQinfo(), d.getSemantics(), d.getSerializationInfo());
    }

    /** Input i's chain of serializations, as "order/simd", with the pads where there are any. */
    static String in(JInOutTensorInfos r, int i) {
        // A graph output's input, for example, reads "[0, 1, 2]/0 -> [0, 1, 2]/-" for a chain of
        // two.
        return r.getInTensorInfos().get(i).getSerializationInfos().stream().map(Descs::ser).collect(Collectors.joining(" -> "));
    }

    /** Output i's serialization and memory as "order/simd dynamic+static". */
    static String out(JInOutTensorInfos r, int i) {
        JMemAssignment m = r.getOutTensorInfos().get(i).getMemAssignment();
        String mem = m.getDynamicSize() + "+" + m.getStaticSize();
        // Scratch and extra sizes appear only when one of them is nonzero, so "0+0+1+0" reads
        // dynamic 0, static 0, scratch 1, extra 0.
        if (m.getScratchSize() != 0 || m.getExtraSize() != 0) mem += "+" + m.getScratchSize() + "+" + m.getExtraSize();
        return ser(r.getOutTensorInfos().get(i).getSerializationInfo()) + " " + mem;
    }

    static String ser(JSerializationInfo s) {
        // Pads are printed only when some pre or post pad is nonzero, so an unpadded serialization
        // reads like "[0, 1, 2]/2".
        String pads = s.getPrePadList().stream().allMatch(p -> p == 0) && s.getPostPadList().stream().allMatch(p -> p == 0)
                ? "" : " pre" + s.getPrePadList() + " post" + s.getPostPadList();
        // "-" stands for an absent simd axis.
        return s.getAxisOrder() + "/" + s.getSimdAxisOpt().map(String::valueOf).orElse("-") + pads;
    }

    /** A q-info as "S8 0.5": type, bits and first ml; "B" marks a const buffer, a suffix the ml count. */
    static String qi(JQinfo x) {
        // A buffer-carrying q-info gets a leading B, and one with 32 mls gets a trailing " x32".
        return (x instanceof JQinfoWithBuffer ? "B" : "") + x.getQtype().toString().charAt(0) + x.getNbits() + " " + x.getFirstMl()
                + (x.getMlSize() > 1 ? " x" + x.getMlSize() : "");
    }

    static String qis(List<JQinfo> l) {
        return l.stream().map(Descs::qi).collect(Collectors.joining(", "));
    }
}
