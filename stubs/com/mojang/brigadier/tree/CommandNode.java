/*
 * Stand-in for Brigadier's command tree node: a literal word or a typed argument, the command it
 * runs when input ends there, and its children.
 */
package com.mojang.brigadier.tree;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.arguments.ArgumentType;

public class CommandNode<S> {
    private final String name;
    /** Null for a literal node. */
    private final ArgumentType<?> type;
    private final Command<S> command;
    private final List<CommandNode<S>> children = new ArrayList<>();
    private Predicate<S> requirement = source -> true;

    public CommandNode(String name, ArgumentType<?> type, Command<S> command) {
        this.name = name;
        this.type = type;
        this.command = command;
    }

    public String getName() { return name; }

    public ArgumentType<?> getType() { return type; }

    public Command<S> getCommand() { return command; }

    public List<CommandNode<S>> getChildren() { return children; }

    public void setRequirement(Predicate<S> requirement) { this.requirement = requirement; }

    public boolean canUse(S source) { return requirement.test(source); }

    /** Literals are tried before arguments, as the game does. */
    public void addChild(CommandNode<S> child) {
        children.removeIf(existing -> existing.name.equals(child.name));
        if (child.type == null) {
            children.add(0, child);
        } else {
            children.add(child);
        }
    }
}
