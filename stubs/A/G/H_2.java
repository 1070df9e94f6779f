// Replacement written for this project: the port constraint keys of the graph library that the router imports.
package A.G;

public final class H_2 {
  /** Key of the data provider that answers an edge's source port constraint. */
  public static final Object ѿ = "A.G.H_2.SOURCE_PORT_CONSTRAINT";
  /** Key of the data provider that answers an edge's target port constraint. */
  public static final Object Ҁ = "A.G.H_2.TARGET_PORT_CONSTRAINT";

  private H_2() {
  }
}
