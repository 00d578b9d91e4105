/*
 * Read-only view exposing a configuration model together with its header.
 */
package app.config;

import app.model.ConfigModel;

public interface ConfigSnapshot {
    ConfigModel getConfig();

    ConfigHeader getHeader();
}
