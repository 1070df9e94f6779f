// Replacement written for this project: a layout algorithm, of the graph library that the router imports.
package A.G;

public interface w {
  /** Whether the graph can be laid out. */
  boolean A(M graph);

  /** Lays out the graph. */
  void B(M graph);
}
