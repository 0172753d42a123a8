/*
 * Builds Placeholder and Loader through ComponentFactoryProvider and LoaderProvider from lambda
 * providers, with and without MemoizedProvider around the factory provider; primaryProvider counts
 * its calls so each test can tell how often the chain fetched the primary config.
 */
package app.inject;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import config.ImageConfig;
import di.scope.MemoizedProvider;
import java.util.concurrent.atomic.AtomicInteger;
import javax.inject.Provider;
import org.junit.Test;

public class ProvidersTest {
    private final ImageConfig primary = new ImageConfig(), secondary = new ImageConfig();
    private final AtomicInteger primaryCalls = new AtomicInteger();
    private final Provider<ImageConfig> primaryProvider = () -> {
        primaryCalls.incrementAndGet();
        return primary;
    };

    @Test
    public void memoizedFactoryChainGivesPlaceholderForUrl() {
        // A null context is enough for the chain to build a factory and a Placeholder.
        Provider<?> factories = MemoizedProvider.of(ComponentFactoryProvider.create(() -> null, primaryProvider, () -> secondary));
        ComponentFactory factory = (ComponentFactory) factories.get();
        Placeholder placeholder = factory.create("https://example.org/a.png");

        assertEquals("https://example.org/a.png", placeholder.url);
        assertSame(primary, placeholder.primaryCache);
        assertSame(secondary, placeholder.secondaryCache);
        assertSame(factory, factories.get());
        // One fetch across building the factory, create and a second get: the memoized provider
        // built the factory only once.
        assertEquals(1, primaryCalls.get());
    }

    @Test
    public void providersResolveOnEveryGetAndBuildNewInstances() {
        ComponentFactoryProvider factories = ComponentFactoryProvider.create(() -> null, primaryProvider, () -> secondary);
        LoaderProvider loaders = LoaderProvider.create(() -> null, factories);

        Loader first = loaders.get(), second = loaders.get();
        assertNotSame(first, second);
        assertNotSame(first.factory, second.factory);
        // Two loaders, two new factories, one primary fetch each.
        assertEquals(2, primaryCalls.get());
    }

    @Test(expected = ClassCastException.class)
    public void loaderRejectsParentThatIsNotAFactory() {
        // newInstance accepts any Object as the parent and fails with ClassCastException on one
        // that is not a ComponentFactory.
        LoaderProvider.newInstance(null, new Object());
    }
}
