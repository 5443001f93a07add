// Stand-in for Brigadier's CommandSyntaxException: a line that is no command for its source.
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {
    public CommandSyntaxException(String message) {
        super(message);
    }
}
