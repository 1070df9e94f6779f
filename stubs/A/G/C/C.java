// Replacement written for this project: the grouping keys of the graph library that the router imports.
package A.G.C;

public final class C {
  /** Key of the data provider that marks group nodes. */
  public static final Object A_3 = "A.G.C.C.GROUP_NODE";
  /** Key of the data provider that answers a node's id. */
  public static final Object E = "A.G.C.C.NODE_ID";
  /** Key of the data provider that answers the id of a node's parent group node. */
  public static final Object B = "A.G.C.C.PARENT_NODE_ID";

  private C() {
  }
}
