// Stand-in for the Paper API (no registry serves it here): only what Seasons calls.
package io.papermc.paper.plugin.bootstrap;

import java.nio.file.Path;
import org.slf4j.Logger;

public interface BootstrapContext {
    Path getDataDirectory();

    Logger getLogger();
}
