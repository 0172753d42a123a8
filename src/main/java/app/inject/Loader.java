/*
 * Holds the context and ComponentFactory a Loader is built with, both fixed by its package-private
 * constructor.
 */
package app.inject;

import android.content.Context;

/**
 * Loads images with the context, making its placeholders through the parent factory.
 */
public final class Loader {

    final Context          context;
    final ComponentFactory factory;

    Loader(Context context, ComponentFactory factory) {
        this.context = context;
        this.factory = factory;
    }
}
