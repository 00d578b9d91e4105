/*
 * Holds a configuration model with its header, a capture time in milliseconds and a source, all in
 * public final fields. Only the model and header are reachable through the ConfigSnapshot getters;
 * the time and source are read straight from the fields.
 */
package app.config;

import app.model.ConfigModel;

public class ConfigSnapshotImpl implements ConfigSnapshot {

    public final long timestampMillis;

    public final ConfigSource source;

    public final ConfigModel config;

    public final ConfigHeader header;

    public ConfigSnapshotImpl(
            long timestampMillis,
            ConfigSource source,
            ConfigModel config,
            ConfigHeader header,
            int fetchTimeInSeconds,
            int unreg          ) {
        this.timestampMillis = timestampMillis;
        this.source = source;
        this.config = config;
        this.header = header;
    }

    @Override
    public ConfigModel getConfig() {
        return config;
    }

    @Override
    public ConfigHeader getHeader() {
        return header;
    }
}
