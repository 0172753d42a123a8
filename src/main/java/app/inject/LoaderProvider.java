/*
 * Provider that builds a new Loader on each get call, taking a context and a parent object from
 * two untyped providers.
 */
package app.inject;

import android.content.Context;
import javax.inject.Provider;
import di.scope.ScopedProvider;

public final class LoaderProvider implements ScopedProvider {

    private final Provider contextProvider;
    private final Provider dependencyProvider;

    public LoaderProvider(Provider contextProvider, Provider dependencyProvider) {
        this.contextProvider    = contextProvider;
        this.dependencyProvider = dependencyProvider;
    }

    @Override
    public Loader get() {
        return newInstance(
                (Context) contextProvider.get(), dependencyProvider.get()
        );
    }

    public static LoaderProvider create(Provider contextProvider, Provider dependencyProvider) {
        return new LoaderProvider(
                contextProvider, dependencyProvider
        );
    }

    /**
     * The parent arrives untyped and is cast to ComponentFactory, so the dependency provider must
     * supply one or a ClassCastException follows.
     */
    public static Loader newInstance(Context context, Object parent) {
        return new Loader(context, (ComponentFactory) parent);
    }
}
