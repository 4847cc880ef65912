/*
 * Builds the admin command tree under hof, with three branches: display, area and gallery
 * showcase. Each branch carries the seasons.admin.hof permission, and every leaf hands its command
 * context to one HallDisplays method. Display add and display move are executable both with and
 * without their trailing argument, so their handlers receive contexts where that argument may be
 * absent. Suggestions for display kinds come from HallDisplays.Kind, while the suggestions for
 * facing, scale and showcase measures are fixed lists.
 */
package com.syletia.seasons.core.hall;

import com.syletia.seasons.core.command.ArgumentType;
import com.syletia.seasons.core.command.CommandNode;

import java.util.Arrays;
import java.util.List;

/** The command tree for hall displays, display areas and gallery showcases. */
final class HallDisplayCommands {

  private HallDisplayCommands() {
  }

  /** Builds the {@code /hof} tree whose commands run on {@code displays}. */
  static CommandNode root(final HallDisplays displays) {
    // The permission sits on each branch literal rather than on the root. Kind suggestions read
    // the enum ids each time, so every declared kind is offered.
    return CommandNode.literal("hof")
        .then(CommandNode.literal("display").permission("seasons.admin.hof")
            .then(CommandNode.literal("add")
                .then(CommandNode.argument("id", ArgumentType.id())
                    .then(CommandNode.argument("kind", ArgumentType.word())
                        .suggests((s, t) -> Arrays.stream(HallDisplays.Kind.values()).map(HallDisplays.Kind::id).toList())
                        .executes(displays::add)
                        .then(CommandNode.argument("options", ArgumentType.greedy()).executes(displays::add)))))
            .then(CommandNode.literal("move")
                .then(CommandNode.argument("id", ArgumentType.id()).executes(displays::move)
                    .then(CommandNode.argument("position", ArgumentType.greedy()).executes(displays::move))))
            .then(CommandNode.literal("turn")
                .then(CommandNode.argument("id", ArgumentType.id()).executes(displays::turn)))
            .then(CommandNode.literal("set")
                .then(CommandNode.argument("id", ArgumentType.id())
                    .then(CommandNode.argument("what", ArgumentType.word()).suggests((s, t) -> List.of("facing", "scale"))
                        .then(CommandNode.argument("value", ArgumentType.word())
                            .suggests((s, t) -> List.of("viewer", "fixed", "0.5", "1", "2"))
                            .executes(displays::set)))))
            .then(CommandNode.literal("remove")
                .then(CommandNode.argument("id", ArgumentType.id()).executes(displays::remove)))
            .then(CommandNode.literal("list").executes(displays::list))
            .then(CommandNode.literal("info")
                .then(CommandNode.argument("id", ArgumentType.id()).executes(displays::info))))
        .then(CommandNode.literal("area").permission("seasons.admin.hof")
            .then(CommandNode.literal("add")
                .then(CommandNode.argument("id", ArgumentType.id()).executes(displays::areaAdd)))
            .then(CommandNode.literal("remove")
                .then(CommandNode.argument("id", ArgumentType.id()).executes(displays::areaRemove)))
            .then(CommandNode.literal("list").executes(displays::areaList)))
        .then(CommandNode.literal("gallery").permission("seasons.admin.hof")
            .then(CommandNode.literal("showcase")
                .then(CommandNode.argument("gallery", ArgumentType.id())
                    .then(CommandNode.argument("measure", ArgumentType.word())
                        .suggests((s, t) -> List.of("off", "play-time", "deaths", "travelled"))
                        .executes(displays::showcaseSet)))))
        .build();
  }
}
