// Stand-in for Brigadier's CommandDispatcher: walks a typed line word by word down the literal tree.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class CommandDispatcher<S> {
    private final LiteralArgumentBuilder<S> root = new LiteralArgumentBuilder<>("");

    public void register(LiteralArgumentBuilder<S> command) {
        root.then(command);
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        LiteralArgumentBuilder<S> node = root;
        // The stub trims the line, splits it at runs of spaces and follows only literal nodes,
        // while Brigadier reads the line with a string reader and also parses argument nodes.
        for (String word : input.trim().split(" +")) {
            node = node == null ? null : node.getChild(word, source);
        }
        if (node == null || node.getCommand() == null) {
            throw new CommandSyntaxException("Unknown or incomplete command: " + input);
        }
        // This context holds only the source, whereas Brigadier's also carries the input and the
        // parsed arguments.
        return node.getCommand().run(new CommandContext<>(source));
    }
}
