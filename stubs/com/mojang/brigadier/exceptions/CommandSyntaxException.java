// Stand-in for Brigadier's CommandSyntaxException (not Mojang's code): a command line that can't be run.
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {
    public CommandSyntaxException(String message, String input, int cursor) {
        super(message + ": " + input.substring(0, Math.min(cursor, input.length())) + "<--[HERE]");
    }
}
