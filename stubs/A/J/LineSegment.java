// Replacement written for this project: a line segment of the geometry package of the graph library that the router imports.
package A.J;

public class LineSegment {
  private final L first;
  private final L second;

  LineSegment(L first, L second) {
    this.first = first;
    this.second = second;
  }

  /** First end point. */
  public L n() {
    return first;
  }

  /** Second end point. */
  public L m() {
    return second;
  }
}
