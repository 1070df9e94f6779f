// Replacement written for this project: a segment cursor of the geometry package of the graph library that the router imports.
package A.J;

import java.util.List;

public class E {
  private final List points;
  private int index;

  E(List points) {
    this.points = points;
  }

  /** True while there is a current segment. */
  public boolean C() {
    return index + 1 < points.size();
  }

  /** Moves to the next segment. */
  public void B() {
    index++;
  }

  /** The current segment. */
  public LineSegment X() {
    return new LineSegment((L) points.get(index), (L) points.get(index + 1));
  }
}
