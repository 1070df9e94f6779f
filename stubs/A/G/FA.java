// Replacement written for this project: a port candidate, of the graph library that the router imports.
package A.G;

import java.util.Objects;

/** Directions: 1 north, 2 south, 4 east, 8 west, or-ed for several sides. */
public class FA {
  /** Key of the data provider that answers the source port candidates of an edge. */
  public static final Object C = "A.G.FA.SOURCE_PORT_CANDIDATES";
  /** Key of the data provider that answers the target port candidates of an edge. */
  public static final Object G = "A.G.FA.TARGET_PORT_CANDIDATES";

  private final boolean fixed;
  private final double x;
  private final double y;
  private final int direction;
  private final double cost;

  private FA(boolean fixed, double x, double y, int direction, double cost) {
    this.fixed = fixed;
    this.x = x;
    this.y = y;
    this.direction = direction;
    this.cost = cost;
  }

  /** A free candidate of cost 0. */
  public static FA B(int direction) {
    return A(direction, 0);
  }

  /** A free candidate. */
  public static FA A(int direction, double cost) {
    return new FA(false, 0, 0, direction, cost);
  }

  /** A candidate fixed at offset (x, y) from the node center, of cost 0. */
  public static FA A(double x, double y, int direction) {
    return A(x, y, direction, 0);
  }

  /** A candidate fixed at offset (x, y) from the node center. */
  public static FA A(double x, double y, int direction, double cost) {
    return new FA(true, x, y, direction, cost);
  }

  /** Whether the candidate is fixed. */
  public boolean A() {
    return fixed;
  }

  /** x offset from the node center. */
  public double B() {
    return x;
  }

  /** y offset from the node center. */
  public double E() {
    return y;
  }

  /** The direction. */
  public int C() {
    return direction;
  }

  /** The cost. */
  public double F() {
    return cost;
  }

  public boolean equals(Object o) {
    if (!(o instanceof FA)) {
      return false;
    }
    FA other = (FA) o;
    return fixed == other.fixed && Double.compare(x, other.x) == 0 && Double.compare(y, other.y) == 0
        && direction == other.direction && Double.compare(cost, other.cost) == 0;
  }

  public int hashCode() {
    return Objects.hash(fixed, x, y, direction, cost);
  }
}
