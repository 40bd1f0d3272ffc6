package fr.zalritia.diggo.lib.externalsource;

import java.util.List;
import java.util.Optional;

/** Web-surface contribution a provider plugin offers the host. */
public interface ProviderWebContribution {

    List<ProviderRoute> routes();

    Optional<String> i18nClasspathPrefix();

    Optional<String> staticRoot();

    /** Id of the player matching this provider, or {@link Optional#empty()}
     *  if none. */
    Optional<String> playerBackendId();
}
