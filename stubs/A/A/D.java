// Replacement written for this project: the graph of the graph library that the router imports.
package A.A;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class D implements B {
  private final List nodes = new ArrayList();
  private final List edges = new ArrayList();
  private final Map providers = new HashMap();

  public Y createNode() {
    Y node = new Y(this);
    nodes.add(node);
    return node;
  }

  public H createEdge(Y source, Y target) {
    H edge = new H(source, target);
    edges.add(edge);
    source.outEdges.add(edge);
    return edge;
  }

  /** Registers a data provider under key. */
  public void A(Object key, K provider) {
    providers.put(key, provider);
  }

  /** Removes the data provider registered under key. */
  public void J(Object key) {
    providers.remove(key);
  }

  public K G(Object key) {
    return (K) providers.get(key);
  }

  public Iterator Æ() {
    return nodes.iterator();
  }

  /** Cursor over all nodes. */
  public E Ñ() {
    return new E(nodes);
  }

  /** Cursor over all edges. */
  public Z É() {
    return new Z(edges);
  }

  /** Number of edges. */
  public int Í() {
    return edges.size();
  }
}
