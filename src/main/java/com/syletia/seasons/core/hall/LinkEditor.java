/*
 * Runs an admin editor for one hall link, either as a dialog form with editable fields or, failing
 * that, as chat details plus a choice menu. Opening a link builds an answer callback bound to the
 * player, link id and the link block they are looking at, and keeps it per player until answered.
 * An answer first drops that pending entry, checks admin permission and re-reads the link from the
 * current layout. It then turns the pressed button into calls on the link commands, or into a test
 * visit. Replies from those commands go back to the player as chat.
 */
package com.syletia.seasons.core.hall;

import com.syletia.seasons.core.command.Arguments;
import com.syletia.seasons.core.command.CommandSource;
import com.syletia.seasons.core.config.ConfigHolder;
import com.syletia.seasons.core.message.Message;
import com.syletia.seasons.core.message.Messages;
import com.syletia.seasons.core.port.Menus;
import com.syletia.seasons.core.port.Platform;
import com.syletia.seasons.core.port.PlayerId;
import com.syletia.seasons.core.port.Position;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public final class LinkEditor {

    private final Platform platform;
    private final ConfigHolder config;
    private final HallService hall;
    private final LinkCommands commands;
    private final HallVisits visits;

    private record Open(String link, Menus.Answered answered) {}

    /**
     * At most one pending editor per player; opening another link replaces the earlier entry, and
     * answering removes it.
     */
    private final Map<PlayerId, Open> open = new HashMap<>();

    public LinkEditor(
            Platform platform,
            ConfigHolder config,
            HallService hall,
            LinkCommands commands,
            HallVisits visits) {
        this.platform = platform;
        this.config = config;
        this.hall = hall;
        this.commands = commands;
        this.visits = visits;
    }

    public void open(PlayerId player, HallLayout.Link link) {
        // The clicked position is present only when the block the player targets (the call is
        // given 6) is one of this link's spots. It decides whether the remove-trigger button
        // appears and which trigger that button removes.
        Optional<Position> clicked = platform.players().targetBlock(player, 6).filter(link::isAt);
        Menus.Answered answered = (button, values) -> answer(player, link.id(), clicked, button, values);
        open.put(player, new Open(link.id(), answered));

        Menus.Form form = form(link, clicked.isPresent());
        // The dialog is used only when the configured ui is exactly "dialog" and the platform
        // reports that it opened the form; any other setting, or a refusal, falls through to the
        // chat menu.
        boolean shown = config.get().config().links().editor().ui().equals("dialog")
                && platform.menus().openForm(player, form, answered);
        if (!shown) {
            // Fall back to chat details plus a choice menu; the form's save button has no fields to save here.
            tell(player, messages().get("hof.link.editing", "link", link.id()));
            commands.details(link).forEach(line -> tell(player, line));
            List<Menus.Choice> choices = new java.util.ArrayList<>();
            List<String> keys = new java.util.ArrayList<>();
            for (Menus.Button button : form.buttons()) {
                if (button.key().equals("save")) continue;
                choices.add(new Menus.Choice(icon(button.key()), button.label()));
                keys.add(button.key());
            }
            // Choice indexes map one-to-one onto keys because both lists skip save in the same
            // loop; an out-of-range index only closes the menu. Answers from this menu carry no
            // values.
            platform.menus().openChoice(player, form.title(), choices, index -> {
                platform.menus().close(player);
                if (index >= 0 && index < keys.size()) {
                    answered.answered(keys.get(index), Map.of());
                }
            });
        }
    }

    /**
     * Maps each button key to an item id for the choice menu; save and any unknown key get paper.
     */
    private static String icon(String button) {
        return switch (button) {
            case "here" -> "minecraft:compass";
            case "test" -> "minecraft:ender_pearl";
            case "remove-trigger" -> "minecraft:shears";
            case "remove" -> "minecraft:barrier";
            default -> "minecraft:paper";
        };
    }

    /**
     * Body lines show the destination, every trigger numbered from 1 and the paired link if there
     * is one. The fields are prefilled from the link, so the save answer can spot which ones were
     * left unchanged.
     */
    Menus.Form form(HallLayout.Link link, boolean fromTrigger) {
        Messages m = messages();
        List<Message> body = new java.util.ArrayList<>();
        body.add(m.get(
                "hof.link.editor.leads",
                "to",
                link.to().map(t -> LinkService.describe(m, t)).orElse(m.text("hof.link.editor.nowhere"))));
        for (int i = 0; i < link.triggers().size(); i++) {
            body.add(m.get(
                    "hof.link.info-trigger",
                    "n",
                    Integer.toString(i + 1),
                    "trigger",
                    LinkCommands.describe(m, link.triggers().get(i))));
        }
        link.pair().ifPresent(p -> body.add(m.get("hof.link.info-pair", "other", p)));

        List<Menus.Field> fields = List.of(
                new Menus.Field.Text(
                        "to",
                        m.get("hof.link.editor.to"),
                        link.to().map(LinkEditor::words).orElse(""),
                        64),
                new Menus.Field.Text("name", m.get("hof.link.editor.name"), link.name().orElse(""), 120),
                new Menus.Field.Choice(
                        "access",
                        m.get("hof.link.editor.access"),
                        List.of("everyone", "op", "permission"),
                        List.of(
                                m.get("hof.link.who-everyone"),
                                m.get("hof.link.who-op"),
                                m.get("hof.link.editor.permission")),
                        link.access().word()),
                new Menus.Field.Text(
                        "node", m.get("hof.link.editor.node"), link.access().node().orElse(""), 64));

        List<Menus.Button> buttons = new java.util.ArrayList<>();
        buttons.add(new Menus.Button("save", m.get("hof.link.editor.save")));
        buttons.add(new Menus.Button("here", m.get("hof.link.editor.here")));
        buttons.add(new Menus.Button("test", m.get("hof.link.editor.test")));
        if (fromTrigger) buttons.add(new Menus.Button("remove-trigger", m.get("hof.link.editor.remove-trigger")));
        buttons.add(new Menus.Button("remove", m.get("hof.link.editor.remove")));
        return new Menus.Form(m.get("hof.link.editor.title", "link", link.id()), body, fields, buttons);
    }

    /**
     * Gives the text form of a destination, used both to prefill the "to" field and to compare
     * with it on save. A fixed position becomes block x, y, z and rounded yaw, so yaw 89.6 at 10,
     * 64, -3 gives "10 64 -3 90".
     */
    static String words(HallLayout.Target to) {
        return switch (to) {
            case HallLayout.Target.Hall h -> "hall";
            case HallLayout.Target.Return r -> "return";
            case HallLayout.Target.SeasonSpawn s -> "season " + s.season();
            case HallLayout.Target.AtPoint p -> "point " + p.point();
            case HallLayout.Target.ToLink l -> "link " + l.link();
            case HallLayout.Target.ToGallery g -> "gallery " + g.gallery();
            case HallLayout.Target.At at -> {
                Position position = at.at();
                yield position.blockX() + " " + position.blockY() + " " + position.blockZ()
                        + " " + Math.round(position.yaw());
            }
        };
    }

    void answer(PlayerId player, String id, Optional<Position> clicked, String button, Map<String, String> values) {
        // The pending entry is removed before any check, so a denied or failed answer still closes
        // this editor and a later answerFor returns false.
        open.remove(player);
        if (!platform.permissions().has(player, "seasons.admin.links")
                && !platform.permissions().has(player, "seasons.admin.hof")) {
            tell(player, messages().get("hof.link.editor.not-allowed"));
            return;
        }
        // The link is looked up again by id, because the layout may have changed or the link may
        // have been removed while the form was open.
        Optional<HallLayout.Link> link = hall.layout().link(id);
        if (link.isEmpty()) {
            tell(player, messages().get("hof.link.unknown", "link", id));
            return;
        }
        CommandSource source = source(player);
        switch (button) {
            // Only fields that differ from the link are sent, each as its own command. A blank
            // "to" or name is skipped, so these two cannot be cleared from the form.
            case "save" -> {
                String to = values.getOrDefault("to", "").trim();
                if (!to.isEmpty() && !link.get().to().map(LinkEditor::words).orElse("").equals(to)) {
                    commands.to(source, id, to);
                }
                String name = values.getOrDefault("name", "").trim();
                if (!name.isEmpty() && !link.get().name().orElse("").equals(name)) {
                    commands.name(source, new Arguments(Map.of("link", id, "text", name)));
                }
                String access = values.getOrDefault("access", link.get().access().word());
                String node = values.getOrDefault("node", "").trim();
                // The node is added only for permission access, so "permission" with node
                // "vip.hall" gives "permission vip.hall". That equals the current text for the
                // same setting, and then no access command runs.
                String who = access.equals("permission") && !node.isEmpty() ? access + " " + node : access;
                String now = link.get().access().word()
                        + link.get().access().node().map(n -> " " + n).orElse("");
                if (!who.equals(now)) commands.access(source, new Arguments(Map.of("link", id, "who", who)));
            }
            case "here" -> commands.to(source, id, "here");
            case "test" -> visits.takeLink(player, link.get());
            case "remove-trigger" -> {
                // Without a clicked block the button does nothing. Otherwise the first trigger on
                // that block is removed by its 1-based number, the same numbering the form body
                // shows.
                if (clicked.isEmpty()) return;
                List<HallLayout.Trigger> triggers = link.get().triggers();
                for (int i = 0; i < triggers.size(); i++) {
                    if (HallLayout.sameBlock(triggers.get(i).at(), clicked.get())) {
                        commands.triggerRemove(source, new Arguments(Map.of("link", id, "which", Integer.toString(i + 1))));
                        return;
                    }
                }
            }
            case "remove" -> commands.remove(source, id, "");
            default -> {}
        }
    }

    /**
     * Returns the id of the link whose editor is still waiting for this player's answer, if any.
     */
    public Optional<String> openFor(PlayerId player) {
        return Optional.ofNullable(open.get(player)).map(Open::link);
    }

    /**
     * Sends an answer that arrives from outside to the player's pending editor; returns false when
     * none is open.
     */
    public boolean answerFor(PlayerId player, String button, Map<String, String> values) {
        Open form = open.get(player);
        if (form == null) return false;
        form.answered().answered(button, values);
        return true;
    }

    /**
     * Builds a command source acting as this player, whose replies are sent to them as chat
     * messages.
     */
    private CommandSource source(PlayerId player) {
        return new CommandSource() {
            @Override public Optional<PlayerId> player() {
                return Optional.of(player);
            }

            @Override public void reply(Message message) {
                tell(player, message);
            }
        };
    }

    private void tell(PlayerId player, Message message) {
        platform.players().sendMessage(player, message);
    }

    private Messages messages() {
        return config.get().messages();
    }
}
