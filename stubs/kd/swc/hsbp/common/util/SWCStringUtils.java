// Stand-in for the platform's SWCStringUtils.
package kd.swc.hsbp.common.util;

public class SWCStringUtils {
    public static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }
}
