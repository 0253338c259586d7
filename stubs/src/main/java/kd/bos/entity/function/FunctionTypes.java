// Stand-in for the host platform: the function types an expression may use, and their XML form for the expression dialogs.
package kd.bos.entity.function;

import java.util.Arrays;
import java.util.List;

public class FunctionTypes {
    private final List<String> names;

    private FunctionTypes(List<String> names) {
        this.names = names;
    }

    /** The platform's function types. */
    public static FunctionTypes get() {
        return new FunctionTypes(Arrays.asList("ABS", "ROUND", "LEN", "SUBSTRING", "TODAY"));
    }

    public static String serializeToXML(FunctionTypes types) {
        StringBuilder xml = new StringBuilder("<FunctionTypes>");
        for (String name : types.names) {
            xml.append("<FunctionType Id=\"").append(name).append("\"/>");
        }
        return xml.append("</FunctionTypes>").toString();
    }
}
