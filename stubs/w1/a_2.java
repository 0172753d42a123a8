package w1;

/**
 * Stand-in for the Flutter engine's plug-in interface: the engine calls d when it attaches the
 * plug-in and h when it detaches it.
 */
public interface a_2 {
    void d(b_2 binding);

    void h(b_2 binding);

    /**
     * Stand-in for the engine's plug-in binding; b() is its messenger.
     */
    class b_2 {
        /**
         * Only a messenger, whereas Flutter's plug-in binding also gives the context and engine.
         */
        private final B1.k_2.b_2 messenger;

        public b_2(B1.k_2.b_2 messenger) {
            this.messenger = messenger;
        }

        public B1.k_2.b_2 b() {
            return messenger;
        }
    }
}
