/*
 * Shared JSemantic constants, each pairing a full dimension name with its short tag, created once
 * so all code refers to the same instances.
 */
package altair.dnn.convert.memcalc.services;

import altair.dnn.convert.memcalc.api.JSemantic;

public class SemanticDefines {
    public static final JSemantic H = new JSemantic("HEIGHT", "H");
    public static final JSemantic W = new JSemantic("WIDTH", "W");
    public static final JSemantic C = new JSemantic("CHANNELS", "C");
    public static final JSemantic BX = new JSemantic("BOXES", "BX");
    public static final JSemantic DT = new JSemantic("DETECTIONS", "DT");
    public static final JSemantic AN = new JSemantic("ANCHORS", "AN");
}
