/*
 * Bundles every port that a platform supplies, together with its name and capabilities, into one
 * value; the core reaches the platform through these components.
 */
package com.syletia.seasons.core.port;

public record Platform(
        String name,
        Capabilities capabilities,
        Players players,
        Inventories inventories,
        Advancements advancements,
        World world,
        Entities entities,
        Displays displays,
        Menus menus,
        Commands commands,
        Permissions permissions,
        Events events,
        Scheduler scheduler,
        DragonFight dragonFight,
        Statistics statistics,
        Storage storage,
        Imports imports,
        Templates templates,
        com.syletia.seasons.core.port.DroppedItems droppedItems
) { }
