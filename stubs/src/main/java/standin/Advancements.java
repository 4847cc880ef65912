// Part of the stand-in server: a few vanilla advancements, enough for progress to be awarded, revoked and listed.
package standin;

import io.papermc.paper.advancement.AdvancementDisplay;
import java.util.ArrayList;
import java.util.List;
import net.kyori.adventure.text.Component;
import org.bukkit.NamespacedKey;
import org.bukkit.advancement.Advancement;

final class Advancements {
    private Advancements() {}

    /** Key, parent (or -), title (or - for none, as recipes have), criteria. */
    private static final String[] VANILLA = {
        "story/root - Minecraft crafting_table",
        "story/mine_stone story/root Stone_Age get_stone",
        "story/enter_the_nether story/root We_Need_to_Go_Deeper entered_nether",
        "nether/root - Nether entered_nether",
        "end/root - The_End entered_end",
        "end/kill_dragon end/root Free_the_End killed_dragon",
        "recipes/misc/stick - - has_planks",
    };

    static List<Advancement> make() {
        List<Advancement> all = new ArrayList<>();
        for (String line : VANILLA) {
            String[] v = line.split(" ");
            var key = NamespacedKey.minecraft(v[0]);
            Advancement parent = v[1].equals("-") ? null : all.stream().filter(a -> a.getKey().getKey().equals(v[1])).findFirst().orElseThrow();
            AdvancementDisplay display = v[2].equals("-") ? null : new Obj() {
                public Component title() {
                    // Titles are plain text components here, while the game's advancement titles
                    // are translatable components.
                    return Component.text(v[2].replace('_', ' '));
                }
            }.as(AdvancementDisplay.class);
            all.add(new Obj() {
                public NamespacedKey getKey() {
                    return key;
                }

                public AdvancementDisplay getDisplay() {
                    return display;
                }

                public Advancement getParent() {
                    return parent;
                }

                public List<String> getCriteria() {
                    // Each advancement gets one criterion in this stub, while the game's recipe
                    // advancements such as the stick one also carry has_the_recipe.
                    return List.of(v[3]);
                }
            }.as(Advancement.class));
        }
        return List.copyOf(all);
    }
}
