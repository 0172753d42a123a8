package c1;

/**
 * Stand-in for the callback types that ListenerRegistry registers: listen, cancel, sink, data,
 * error and event.
 */
public interface c_2 {
    interface e_2 {
    }

    interface f_2 {
    }

    interface d_2 {
    }

    interface g_2 {
    }

    interface h_2 {
    }

    interface c_3 {
    }
}
