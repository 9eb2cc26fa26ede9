package uk.co.ixravio.data.network;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One value/text pair from a getOptions.aspx reply or a DefaultData list. Serializable so lists of
 * options can be put in a Bundle.
 */
public class ServerOption implements Serializable {

    private static final long serialVersionUID = 1L;

    private String value;
    private String text;

    public ServerOption(String value, String text) {
        this.value = value;
        this.text = text;
    }

    public String getValue() {
        return value;
    }

    public String getText() {
        return text;
    }

    /** The text, as adapters show it. */
    @Override
    public String toString() {
        return text;
    }

    /**
     * Parses lines of the form "value|text|", one option a line (for example
     * "19|Completed A537|\n310|Completed A55|"). The trailing "|" may be missing. Lines without a
     * "|" or without a text part are skipped, so a reply that is not an option list gives an empty
     * list. A null argument also gives an empty list.
     */
    public static ArrayList<ServerOption> parseIntoOptionsArray(String options) {
        ArrayList<ServerOption> result = new ArrayList<>();

        if (options == null)
            return result;

        for (String line : options.split("\n")) {
            line = line.trim();

            if (!line.contains("|"))
                continue;

            String[] parts = line.split("\\|");

            if (parts.length < 2)
                continue;

            result.add(new ServerOption(parts[0].trim(), parts[1].trim()));
        }

        return result;
    }
}
