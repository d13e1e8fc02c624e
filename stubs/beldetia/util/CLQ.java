/*
 * Stand-in for the maker's command-line query class, which can't be had: options are found when
 * looked up, and the arguments no lookup took are the inputs.
 */
package beldetia.util;

import java.util.ArrayList;
import java.util.List;

public class CLQ {

    private final String[] args;
    private final boolean[] taken;

    /** The second argument (option descriptions) is not used here. */
    public CLQ(String[] args, Object unused) {
        this.args = args.clone();
        taken = new boolean[args.length];
    }

    /**
     * The option under its short or long name, or null if it is not given. Kind 1 is a flag,
     * kind 2 an option with a value (the next argument, or after "=" in "--long=value"). The
     * argument(s) found are taken out of the inputs. The other arguments are not used here.
     */
    public Parameter lookup(String shortName, String longName, String unused, int kind, boolean b1, boolean b2) {
        for (int i = 0; i < args.length; i++) {
            String a = args[i];
            if (taken[i]) {
                continue;
            }
            if (kind == 2 && a.startsWith(longName + "=")) {
                taken[i] = true;
                return new Parameter(a.substring(longName.length() + 1));
            }
            if (a.equals(shortName) || a.equals(longName)) {
                taken[i] = true;
                if (kind != 2) {
                    return new Parameter(a);
                }
                if (i + 1 < args.length && !taken[i + 1]) {
                    taken[i + 1] = true;
                    return new Parameter(args[i + 1]);
                }
                return null;
            }
        }
        return null;
    }

    /** The arguments that no lookup took, in order. */
    public List<String> getRemaining() {
        List<String> rest = new ArrayList<>();
        for (int i = 0; i < args.length; i++) {
            if (!taken[i]) {
                rest.add(args[i]);
            }
        }
        return rest;
    }

    /** A found option; its value, or the flag itself. */
    public static class Parameter {

        private final String value;

        Parameter(String value) {
            this.value = value;
        }

        public String getString() {
            return value;
        }
    }
}
