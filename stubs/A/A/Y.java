// Replacement written for this project: a node of the graph library that the router imports.
package A.A;

import java.util.ArrayList;
import java.util.List;

public class Y {
  private final D graph;
  final List outEdges = new ArrayList();

  Y(D graph) {
    this.graph = graph;
  }

  /** The graph of this node. */
  public D H() {
    return graph;
  }

  /** Cursor over the outgoing edges. */
  public Z G() {
    return new Z(outEdges);
  }
}
