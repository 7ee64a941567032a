/*
 * Contract for looking up a configuration value as a string by key.
 */
package ml.util.config;

public interface ReadOnlyConfiguration {
    public String get ( String key );
}
