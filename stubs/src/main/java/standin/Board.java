// Part of the stand-in server: the main scoreboard's objectives and display slots (nothing is scored).
package standin;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import net.kyori.adventure.text.Component;
import org.bukkit.scoreboard.Criteria;
import org.bukkit.scoreboard.DisplaySlot;
import org.bukkit.scoreboard.Objective;
import org.bukkit.scoreboard.Scoreboard;

/**
 * Keeps objectives by name, with each objective's slot in its props. Unlike Bukkit,
 * setDisplaySlot(null) leaves an objective on its old slot, and an unregistered objective goes on
 * working instead of throwing IllegalStateException.
 */
final class Board extends Obj {
    private final Map<String, Obj> objectives = new ConcurrentHashMap<>();

    static Obj make() {
        var board = new Board();
        board.as(Scoreboard.class);
        return board;
    }

    public Set<Objective> getObjectives() {
        return objectives.values().stream().map(o -> (Objective) o.self).collect(Collectors.toSet());
    }

    public Objective getObjective(String name) {
        var objective = objectives.get(name);
        return objective == null ? null : (Objective) objective.self;
    }

    public Objective getObjective(DisplaySlot slot) {
        return objectives.values().stream().filter(o -> o.props.get("DisplaySlot") == slot).findFirst().map(o -> (Objective) o.self).orElse(null);
    }

    public Objective registerNewObjective(String name, Criteria criteria, Component title) {
        if (objectives.containsKey(name)) throw new IllegalArgumentException("An objective of name '" + name + "' already exists");
        var objective = new Obj() {
            public String getName() {
                return name;
            }

            public void setDisplaySlot(DisplaySlot slot) {
                clearSlot(slot);
                if (slot != null) props.put("DisplaySlot", slot);
            }

            public void unregister() {
                objectives.remove(name);
            }
        };
        objective.props.put("Criteria", criteria);
        objective.props.put("DisplayName", title);
        objectives.put(name, objective);
        return objective.as(Objective.class);
    }

    public void clearSlot(DisplaySlot slot) {
        objectives.values().forEach(o -> o.props.remove("DisplaySlot", slot));
    }
}
