// Replacement written for this project: an edge cursor of the graph library that the router imports.
package A.A;

import java.util.List;

public class Z extends ListCursor {
  Z(List edges) {
    super(edges);
  }

  /** The current edge. */
  public H K() {
    return (H) current();
  }
}
