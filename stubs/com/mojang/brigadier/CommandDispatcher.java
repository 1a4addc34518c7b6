/*
 * Stand-in for Brigadier's CommandDispatcher: holds the registered command trees and runs a typed
 * line through them. Words are separated by single spaces; a word that matches no literal child
 * and parses as no argument, or input that ends on a node without a command, is an error. A node
 * whose requirement the source fails is skipped, as if it were not there.
 */
package com.mojang.brigadier;

import java.util.HashMap;
import java.util.Map;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;

public class CommandDispatcher<S> {
    private final CommandNode<S> root = new CommandNode<>("", null, null);

    public CommandNode<S> register(LiteralArgumentBuilder<S> command) {
        CommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    public CommandNode<S> getRoot() {
        return root;
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        StringReader reader = new StringReader(input);
        Map<String, Object> arguments = new HashMap<>();
        CommandNode<S> node = root;
        while (reader.canRead()) {
            if (node != root) {
                if (reader.peek() != ' ') {
                    throw new CommandSyntaxException("Expected whitespace at position " + reader.getCursor() + ": " + input);
                }
                reader.skip();
            }
            node = parseChild(node, reader, arguments, input, source);
        }
        if (node.getCommand() == null) {
            throw new CommandSyntaxException("Unknown or incomplete command: " + input);
        }
        return node.getCommand().run(new CommandContext<>(source, arguments));
    }

    private CommandNode<S> parseChild(CommandNode<S> node, StringReader reader, Map<String, Object> arguments,
                                      String input, S source) throws CommandSyntaxException {
        int start = reader.getCursor();
        for (CommandNode<S> child : node.getChildren()) {
            reader.setCursor(start);
            if (!child.canUse(source)) {
                continue;
            }
            try {
                if (child.getType() == null) {
                    int end = input.indexOf(' ', start);
                    if (input.substring(start, end < 0 ? input.length() : end).equals(child.getName())) {
                        reader.setCursor(start + child.getName().length());
                        return child;
                    }
                } else {
                    Object value = child.getType().parse(reader);
                    if (!reader.canRead() || reader.peek() == ' ') {
                        arguments.put(child.getName(), value);
                        return child;
                    }
                }
            } catch (CommandSyntaxException e) {
                // Try the next child, as the other branches may still match.
            }
        }
        throw new CommandSyntaxException("Unknown or incomplete command, see below for error at position "
            + start + ": " + input.substring(0, start) + "<--[HERE]");
    }
}
