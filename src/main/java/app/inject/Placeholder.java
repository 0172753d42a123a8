/*
 * Bundles one image URL with its context and two ImageConfig values. The constructor is private,
 * so instances come from the static create, which hands its four arguments to it unchanged and in
 * the same order; every field is final.
 */
package app.inject;

import android.content.Context;
import config.ImageConfig;

/**
 * The placeholder for one image URL, with the context and both image configs it is shown with.
 */
public final class Placeholder {

    final Context     context;
    final ImageConfig primaryCache, secondaryCache;
    final String      url;

    private Placeholder(Context context, ImageConfig primaryCache, ImageConfig secondaryCache, String url) {
        this.context        = context;
        this.primaryCache   = primaryCache;
        this.secondaryCache = secondaryCache;
        this.url            = url;
    }

    static Placeholder create(Context context, ImageConfig primaryCache, ImageConfig secondaryCache, String url) {
        return new Placeholder(context, primaryCache, secondaryCache, url);
    }
}
