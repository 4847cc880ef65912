// Stand-in for the Paper API (no registry serves it here): only what Seasons calls.
package org.bukkit.structure;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import org.bukkit.NamespacedKey;

public interface StructureManager {
    Structure createStructure();
    void saveStructure(OutputStream out, Structure structure) throws IOException;
    Structure loadStructure(InputStream in) throws IOException;
    Structure getStructure(NamespacedKey key);
    Structure loadStructure(NamespacedKey key, boolean register);
    Map<NamespacedKey, Structure> getStructures();
}
