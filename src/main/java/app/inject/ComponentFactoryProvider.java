/*
 * Dependency-injection provider that builds a new ComponentFactory on every get call, taking the
 * context and both image configurations from three untyped providers and casting them.
 */
package app.inject;

import android.content.Context;
import javax.inject.Provider;
import di.scope.ScopedProvider;
import config.ImageConfig;

public final class ComponentFactoryProvider implements ScopedProvider {

    private final Provider contextProvider;
    private final Provider primaryCacheProvider;
    private final Provider secondaryCacheProvider;

    public ComponentFactoryProvider(Provider contextProvider, Provider primaryCacheProvider, Provider secondaryCacheProvider) {
        this.contextProvider        = contextProvider;
        this.primaryCacheProvider   = primaryCacheProvider;
        this.secondaryCacheProvider = secondaryCacheProvider;
    }
    @Override
    public ComponentFactory get() {
        // Each call queries all three providers again, and an object of the wrong type fails its
        // cast here with ClassCastException.
        return newInstance(
                (Context) contextProvider.get(),
                (ImageConfig) primaryCacheProvider.get(),
                (ImageConfig) secondaryCacheProvider.get()
        );
    }

    public static ComponentFactoryProvider create(Provider contextProvider, Provider primaryCacheProvider, Provider secondaryCacheProvider) {
        return new ComponentFactoryProvider(
                contextProvider, primaryCacheProvider, secondaryCacheProvider
        );
    }

    /**
     * Static route used by get, also callable directly to build a factory without providers.
     */
    public static ComponentFactory newInstance(Context context, ImageConfig primaryCache, ImageConfig secondaryCache) {
        return new ComponentFactory(context, primaryCache, secondaryCache);
    }
}
