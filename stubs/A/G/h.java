// Replacement written for this project: a port constraint, of the graph library that the router imports.
package A.G;

public class h {
  private final byte side;
  private final boolean strong;

  /** side: 0 any, 1 north, 2 south, 4 east, 8 west; strong: the port stays where it is. */
  public h(int side, boolean strong) {
    this.side = (byte) side;
    this.strong = strong;
  }

  public byte ǩ() {
    return side;
  }

  public boolean Ǩ() {
    return strong;
  }
}
