package com.syletia.seasons.core.port;

import com.syletia.seasons.core.message.Message;

public interface ProgressBar {
    /** Set the label and fill fraction in one update. */
    void update(Message title, float progress);

    void hide();
}
