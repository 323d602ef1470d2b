// Stand-in for the platform's class, which no registry serves: runs the commands that this module sends
// against the stand-in data. $1, $2 ... stand for the arguments; an unknown command throws.
package com.matrixone.apps.domain.util;

import jakarta.json.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import matrix.db.Context;
import matrix.db.PlatformData;
import matrix.util.MatrixException;

public final class MqlUtil {

    private static final Pattern WORD = Pattern.compile("\"([^\"]*)\"|(\\S+)");
    private static final Pattern ARGUMENT = Pattern.compile("\\$(\\d+)");

    private MqlUtil() {
    }

    public static String mqlCommand(Context context, String command, String... args) throws FrameworkException {
        return mqlCommand(context, command, false, args);
    }

    public static String mqlCommand(Context context, String command, boolean escape, String... args)
            throws FrameworkException {
        System.out.println("MQL [" + context.getUser() + "]: " + command + (args.length > 0 ? " " + List.of(args) : ""));
        List<String> words = new ArrayList<>();
        Matcher matcher = WORD.matcher(command);
        while (matcher.find()) {
            String word = matcher.group(1) != null ? matcher.group(1) : matcher.group(2);
            words.add(ARGUMENT.matcher(word).replaceAll(m -> Matcher.quoteReplacement(args[Integer.parseInt(m.group(1)) - 1])));
        }
        try {
            String verb = words.size() > 1 ? words.get(0) + " " + words.get(1) : command;
            switch (verb) {
                case "print page":
                    if (words.size() == 6 && "select".equals(words.get(3)) && "content".equals(words.get(4))) {
                        String content = PlatformData.root().getJsonObject("pages").getString(words.get(2), null);
                        if (content == null) {
                            throw new FrameworkException("Page '" + words.get(2) + "' does not exist");
                        }
                        return content;
                    }
                    break;
                case "modify page":
                    if (words.size() == 5 && "content".equals(words.get(3))) {
                        PlatformData.set("/pages/" + words.get(2), words.get(4));
                        return "";
                    }
                    break;
                case "promote bus":
                case "demote bus":
                    if (words.size() == 5) {
                        String id = PlatformData.objectId(words.get(2), words.get(3), words.get(4));
                        JsonObject object = PlatformData.object(id);
                        List<String> states = PlatformData.states(object);
                        int next = states.indexOf(object.getString("current")) + ("promote".equals(words.get(0)) ? 1 : -1);
                        if (next < 0 || next >= states.size()) {
                            throw new FrameworkException("No state to " + words.get(0) + " to from " + object.getString("current"));
                        }
                        PlatformData.set("/objects/" + id + "/current", states.get(next));
                        return "";
                    }
                    break;
                case "mod bus":
                    if (words.size() == 7 && "current".equals(words.get(5))) {
                        String id = PlatformData.objectId(words.get(2), words.get(3), words.get(4));
                        if (!PlatformData.states(PlatformData.object(id)).contains(words.get(6))) {
                            throw new FrameworkException("State '" + words.get(6) + "' is not in the policy");
                        }
                        PlatformData.set("/objects/" + id + "/current", words.get(6));
                        return "";
                    }
                    break;
                default:
                    break;
            }
        } catch (FrameworkException e) {
            throw e;
        } catch (MatrixException e) {
            throw new FrameworkException(e.getMessage());
        }
        // This stub runs only page print and modify, promote and demote, and setting a business
        // object's current state. Any other command throws here, unlike the platform's MqlUtil,
        // which passes the command to the database to run.
        throw new FrameworkException("Unknown command: " + command);
    }
}
