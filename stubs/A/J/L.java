// Replacement written for this project: a point of the geometry package of the graph library that the router imports.
package A.J;

public class L {
  /** x coordinate */
  public final double A;
  /** y coordinate */
  public final double D;

  public L(double x, double y) {
    this.A = x;
    this.D = y;
  }

  /** The x coordinate. */
  public double A() {
    return A;
  }

  /** The y coordinate. */
  public double B() {
    return D;
  }

  /** Euclidean distance to other. */
  public double A(L other) {
    return Math.hypot(A - other.A, D - other.D);
  }

  public String toString() {
    return "(" + A + ", " + D + ")";
  }
}
