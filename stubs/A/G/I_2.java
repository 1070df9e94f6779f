// Replacement written for this project: node boxes of a layout, of the graph library that the router imports.
package A.G;

public interface I_2 {
  /** The box of a node. */
  s L(Object node);
}
