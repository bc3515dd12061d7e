package lbl.akenti.util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Parses command line flags of the form -x [arg]. A flag takes the next token as its argument
 * unless that token starts with '-'; a flag may be repeated.
 */
public class ArgumentParser {

    private String[] args;

    /** Maps each flag given (a Character) to the list of its arguments. */
    private Map options = new HashMap();

    public ArgumentParser(String[] args) {
        this.args = args;
    }

    /**
     * @param flags the flags the program knows
     * @exception IOException on an unknown flag or a token that belongs to no flag
     */
    public void parseArgumentTokens(char[] flags) throws IOException {
        String known = new String(flags);
        for (int i = 0; i < args.length; i++) {
            String token = args[i];
            if (token.length() != 2 || token.charAt(0) != '-'
                || known.indexOf(token.charAt(1)) < 0) {
                throw new IOException((token.startsWith("-") ? "Unknown option: "
                                       : "Unexpected argument: ") + token);
            }
            Character flag = Character.valueOf(token.charAt(1));
            ArrayList values = (ArrayList)options.get(flag);
            if (values == null) {
                values = new ArrayList();
                options.put(flag, values);
            }
            if (i + 1 < args.length && !args[i + 1].startsWith("-")) {
                values.add(args[++i]);
            }
        }
    }

    /** True when the flag was given. */
    public boolean getOption(char flag) {
        return options.containsKey(Character.valueOf(flag));
    }

    /** The flag's (last) argument, or null when it has none. */
    public String getOptionArg(char flag) {
        ArrayList values = (ArrayList)options.get(Character.valueOf(flag));
        return (values == null || values.isEmpty()) ? null
            : (String)values.get(values.size() - 1);
    }

    /** All arguments of a repeated flag, empty when it was not given. */
    public String[] getOptionArgs(char flag) {
        ArrayList values = (ArrayList)options.get(Character.valueOf(flag));
        return (values == null) ? new String[0]
            : (String[])values.toArray(new String[values.size()]);
    }
}
