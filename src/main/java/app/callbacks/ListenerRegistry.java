/*
 * Declares how to register six kinds of callback objects, set a raw filter set, and start and
 * stop.
 */
package app.callbacks;

import c1.c_2;

import java.util.Set;

public interface ListenerRegistry {
    void registerListen(c_2.e_2 listen);

    void registerCancel(c_2.f_2 cancel);

    void registerSink(c_2.d_2 sink);

    void registerData(c_2.g_2 data);

    void setFilters(Set filters);

    void registerError(c_2.h_2 error);

    void registerEvent(c_2.c_3 event);

    void start();

    void stop();
}
