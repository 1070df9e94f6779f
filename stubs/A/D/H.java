// Replacement written for this project: constant data providers of the graph library that the router imports.
package A.D;

import A.A.K;

public final class H {
  private H() {
  }

  /** A provider that answers value for every key. */
  public static K A(Object value) {
    return key -> value;
  }
}
