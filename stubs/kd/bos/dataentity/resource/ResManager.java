// Stand-in for the platform's ResManager: gives the default-language text of a key, its {0}... filled from args.
package kd.bos.dataentity.resource;

import java.text.MessageFormat;

public class ResManager {
    public static String loadKDString(String text, String key, String project, Object... args) {
        return args.length == 0 ? text : MessageFormat.format(text, args);
    }
}
