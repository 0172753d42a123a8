/*
 * Holds a context and two image configurations given at construction, and passes them with a URL
 * to Placeholder.create on each create call.
 */
package app.inject;

import android.content.Context;
import config.ImageConfig;

class ComponentFactory {

    private final Context          context;
    private final ImageConfig primaryCache, secondaryCache;

    ComponentFactory(Context context, ImageConfig primaryCache, ImageConfig secondaryCache) {
        this.context        = context;
        this.primaryCache   = primaryCache;
        this.secondaryCache = secondaryCache;
    }

    Placeholder create(String url) {
        return Placeholder.create(
                context, primaryCache, secondaryCache, url
        );
    }

}
