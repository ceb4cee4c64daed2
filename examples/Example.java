/*
 * Builds a JFlnDesc for a single convolution with its activation, filter and bias inputs and one
 * output, then hands that same description to DspAdvisor and FlnAdvisor for the CARACAL target.
 * The tensor descriptors are made first because the input edges read each producer's layer type
 * from them, and every edge carries a JTensorInfo copied from its descriptor. DspAdvisor answers
 * with serialization chains and memory per tensor, and FlnAdvisor with quantization info per
 * tensor, each with a validity flag and messages.
 */
import altair.dnn.convert.dspadvisor.flnadvisor.FlnAdvisor;
import altair.dnn.convert.dspadvisor.flnadvisor.JInOutQInfo;
import altair.dnn.convert.memcalc.DspAdvisor;
import altair.dnn.convert.memcalc.api.HwName;
import altair.dnn.convert.memcalc.api.JFlnDesc;
import altair.dnn.convert.memcalc.api.JFlnEdge;
import altair.dnn.convert.memcalc.api.JInOutTensorInfos;
import altair.dnn.convert.memcalc.api.JLayout;
import altair.dnn.convert.memcalc.api.JPair;
import altair.dnn.convert.memcalc.api.JQinfo;
import altair.dnn.convert.memcalc.api.JSerializationInfo;
import altair.dnn.convert.memcalc.api.JTensorDesc;
import altair.dnn.convert.memcalc.api.JTensorInfo;
import altair.dnn.convert.memcalc.api.JWindowDesc;
import altair.dnn.convert.memcalc.api.layers.JConvLayer;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/** Describes one 3x3 convolution the way a network converter does, and prints what the advisors answer. */
public class Example {
    /**
     * Gives every tensor identity axis order with the last axis as simd axis and no pads, so a
     * shape of [56, 56, 64] gets order [0, 1, 2] and simd axis 2; semantics stay empty and the
     * layout is H_W_C.
     */
    static JTensorDesc tensor(String layerType, JQinfo q, List<Integer> shape) {
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < shape.size(); i++) order.add(i);
        return new JTensorDesc(shape, q, List.of(), new JSerializationInfo(order, shape.size() - 1), layerType, JLayout.H_W_C);
    }

    /**
     * Copies the shape, q-info, semantics and serialization of a descriptor into the JTensorInfo
     * form that edges carry, so an edge and its descriptor describe the tensor alike.
     */
    static JTensorInfo info(JTensorDesc d) {
        return new JTensorInfo(d.getShape(), d.getJQinfo(), d.getSemantics(), d.getSerializationInfo());
    }

    public static void main(String[] args) {
        // Same argument pattern as Descs.win(3, 1, 1) in the tests: a 3x3 kernel, stride 1 on both
        // axes and all four pads 1, which keeps the 56x56 spatial size given for the output.
        JWindowDesc window = new JWindowDesc(3, 3, 1, 1, 1, 1, 1, 1);
        // Same trailing arguments as the tests' conv(groups, dilationH, dilationW): one group and
        // dilation 1 on both axes; the same window object also goes into the JFlnDesc below, so
        // both describe one kernel.
        JConvLayer conv = new JConvLayer("conv1", "CONV_TYPE", window, 1, 1, 1);
        // input types are those of the producing layers, the output's that of the consuming layer
        List<JTensorDesc> inputs = List.of(
                tensor("RELU_TYPE", new JQinfo(JQinfo.JQInfoType.UNSIGNED, 0.5, 8), List.of(56, 56, 64)),
                tensor("CONST_FILTER_CONV_TYPE", new JQinfo(JQinfo.JQInfoType.SIGNED, 0.25, 8), List.of(3, 3, 64, 64)),
                tensor("CONST_BIAS_TYPE", new JQinfo(JQinfo.JQInfoType.SIGNED, 0.125, 32), List.of(64)));
        List<JTensorDesc> outputs = List.of(tensor("ADD_TYPE", new JQinfo(JQinfo.JQInfoType.SIGNED, 2.0, 8), List.of(56, 56, 64)));

        // Input edge i ends at port i of conv1, so the edge list keeps the order of inputs, and
        // its source type is that input's own layer type; for example, edge 1 comes from a
        // CONST_FILTER_CONV_TYPE layer.
        List<JPair<JFlnEdge, JTensorInfo>> inputEdges = new ArrayList<>();
        for (int i = 0; i < inputs.size(); i++) {
            JTensorDesc in = inputs.get(i);
            inputEdges.add(new JPair<>(new JFlnEdge("fln" + i, "src" + i, 0, in.getLayerType(), "fln_conv1", "conv1", i, "CONV_TYPE"), info(in)));
        }
        // The single output leaves conv1 at port 0 and enters port 0 of the add layer, whose type
        // matches the ADD_TYPE given to the output descriptor.
        JFlnEdge outEdge = new JFlnEdge("fln_conv1", "conv1", 0, "CONV_TYPE", "fln_add", "add", 0, "ADD_TYPE");
        // Each output is paired with a list of edges, so one output can feed several consumers;
        // here the list has one edge.
        List<JPair<List<JFlnEdge>, JTensorInfo>> outputEdges = List.of(new JPair<>(List.of(outEdge), info(outputs.get(0))));

        // Exactly one significant type is given; the tests show DspAdvisor throwing when it
        // receives two. Axes stay empty, the window is set, and the list after the layers is left
        // empty.
        JFlnDesc fln = new JFlnDesc("fln_conv1", List.of("CONV_TYPE"), inputs, outputs, Optional.empty(), Optional.of(window),
                List.of(conv), new ArrayList<>(), inputEdges, outputEdges);

        // Inputs come back as a chain of serialization infos each, and outputs as one
        // serialization info with its memory assignment; an invalid result still carries a message
        // to print.
        JInOutTensorInfos tensors = new DspAdvisor(HwName.CARACAL).calcInOutTensorInfos(fln);
        System.out.println("DspAdvisor valid=" + tensors.isValid() + " " + tensors.getMessage());
        for (int i = 0; i < tensors.getInTensorInfos().size(); i++)
            System.out.println("  input " + i + ": " + tensors.getInTensorInfos().get(i).getSerializationInfos());
        for (int i = 0; i < tensors.getOutTensorInfos().size(); i++)
            System.out.println("  output " + i + ": " + tensors.getOutTensorInfos().get(i).getSerializationInfo()
                    + " " + tensors.getOutTensorInfos().get(i).getMemAssignment());

        // Reads the same description and returns q-infos per input and output, plus error
        // messages.
        JInOutQInfo qInfos = new FlnAdvisor(HwName.CARACAL).calcInOutQTypes(fln);
        System.out.println("FlnAdvisor valid=" + qInfos.isValid() + " " + qInfos.getErrorMessages());
        qInfos.getInputs().forEach(q -> System.out.println("  input: " + q));
        qInfos.getOutputs().forEach(q -> System.out.println("  output: " + q));
    }
}
