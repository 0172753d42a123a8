package di.scope;

import inject.Provider;

/**
 * Marker interface extending {@link Provider}.
 */
public interface ScopedProvider extends Provider {}
