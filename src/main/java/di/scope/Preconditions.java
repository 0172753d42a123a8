/*
 * Static-only; checkNotNull returns its argument so a check and an assignment fit one expression.
 */
package di.scope;

import java.util.Objects;

final class Preconditions {
  private Preconditions() {
  }

  /**
   * Returns the reference, or throws NullPointerException when it is null.
   */
  static <T> T checkNotNull(T reference) {
    return Objects.requireNonNull(reference);
  }
}
