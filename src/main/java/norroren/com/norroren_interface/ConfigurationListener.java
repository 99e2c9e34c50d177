package norroren.com.norroren_interface;

/**
 * Told of each step of fetching the remote configuration.
 */
public interface ConfigurationListener {
    void beforeConfigure();

    void afterConfigure();

    void noRemoteConfigureFound();

    void failedToConfigure();
}
