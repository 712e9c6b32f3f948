/*
 * Stand-in for the platform's Log: errors go to standard error, each {} replaced by the next
 * argument, and a trailing exception printed after them.
 */
package kd.bos.logging;

import java.util.regex.Matcher;

public class Log {
    private final String name;

    Log(String name) {
        this.name = name;
    }

    public void error(String message, Object... args) {
        for (Object arg : args) {
            message = message.replaceFirst("\\{}", Matcher.quoteReplacement(String.valueOf(arg)));
        }
        System.err.println("ERROR " + name + ": " + message);
        if (args.length > 0 && args[args.length - 1] instanceof Throwable) {
            System.err.println("  " + args[args.length - 1]);
        }
    }
}
