// Replacement written for this project: a data provider of the graph library that the router imports.
package A.A;

public interface K {
  Object get(Object key);

  default boolean getBool(Object key) {
    return Boolean.TRUE.equals(get(key));
  }
}
