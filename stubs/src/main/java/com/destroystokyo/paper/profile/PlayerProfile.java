// Stand-in for the Paper API (no registry serves it here): only what Seasons calls.
package com.destroystokyo.paper.profile;

import java.util.Set;

public interface PlayerProfile {
    Set<ProfileProperty> getProperties();
}
