/*
 * Lists hardware targets, each paired with a string label; a static block indexes every constant
 * by that label, keeping declaration order.
 */
package altair.dnn.convert.memcalc.api;

import java.util.LinkedHashMap;
import java.util.Map;

public enum HwName {
    CARACAL("IMX500"),
    TIGER("SVP8150"),
    LYNX("CXD5623GG"),
    UNDEFINED("UNDEFINED");

    private final String str;
    HwName(String str){
        this.str = str;
    }
    private static Map<String, HwName> map = new LinkedHashMap<>();
    static {
        for(HwName hw : HwName.values()){
            map.put(hw.str, hw);
        }
    }
}
