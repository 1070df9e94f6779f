// Replacement written for this project: an edge of the graph library that the router imports.
package A.A;

public class H {
  private final Y source;
  private final Y target;

  H(Y source, Y target) {
    this.source = source;
    this.target = target;
  }

  /** Source node. */
  public Y X() {
    return source;
  }

  /** Target node. */
  public Y V() {
    return target;
  }

  /** True for a self loop. */
  public boolean Y() {
    return source == target;
  }

  /** The graph of this edge. */
  public D a() {
    return source.H();
  }
}
