/*
 * Routes selected edges as orthogonal polylines by trying fixed route patterns and keeping the
 * cheapest. B first checks node sizes unless a marker says this was already done. It then builds
 * two sorted sweep-event lists from node borders and from edges that keep their route. In two
 * passes over the edges it builds a pattern path for every pair of source and target port
 * candidates, in both directions, and scores each with calculateCost. buildPath rotates the layout
 * so the source port faces side 1, picks a pattern from the target's relative position and port
 * side, and rotates the result back. Crossing costs come from backward scans of the event lists,
 * and each applied route is inserted into those lists so later edges pay for crossing it.
 */
package routing.orthogonal;

import A.G.FA;
import A.G.H_2;
import A.G.I_2;
import A.G.K.D;
import A.G.M;
import A.G.s;
import A.G.t;
import A.G.w;
import A.J.L;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Per-run state lives in fields (event lists, sweepStamp, currentOrigin), which buildSweepEvents
 * and buildPath overwrite during each B call, so calls on one instance must not overlap.
 */
public class OrthogonalPatternEdgeRouter extends t {

  /**
   * Marker put on the graph while B runs so that node sizes are validated once; B removes it only
   * if it added it, so a marker already present also suppresses the checks in A and B.
   */
  private static final String NODE_SIZE_CHECKED_KEY =
      "y.layout.router.ORTHOGONAL_PATTERN_EDGE_ROUTER_NODE_SIZE_CHECKED_DPKEY";

  /** Key of the data provider that marks the edges to route */
  public static final Object AFFECTED_EDGES_KEY =
      "y.layout.router.OrthogonalPatternEdgeRouter.AFFECTED_EDGES";

  /**
   * Clearance used throughout buildPath: spacing of the eight self-loop candidates from node
   * corners, gap kept between a route and the nodes it leaves or passes, and the minimum margin
   * isBetween demands on both sides of a channel. Default 10.
   */
  private double portOffset;

  /**
   * Relative-position codes returned by relativeDirection and switched on in buildPath; they
   * describe the target as seen from the source in the rotated frame where the source port faces
   * side 1.
   */
  private static final byte TARGET_BELOW = 0;

  private static final byte TARGET_ABOVE = 1;

  private static final byte TARGET_RIGHT = 2;

  private static final byte TARGET_LEFT = 3;

  private static final byte TARGET_BELOW_RIGHT = 4;

  private static final byte TARGET_BELOW_LEFT = 5;

  private static final byte TARGET_ABOVE_RIGHT = 6;

  private static final byte TARGET_ABOVE_LEFT = 7;

  private static final byte SELF_LOOP = 8;

  /**
   * Rotation amounts for rotatePorts: each quarter turn moves a side one slot along the cyclic
   * order 1, 4, 2, 8 used by decodeDirections, so QUARTER_TURN maps 1 to 4, 4 to 2, 2 to 8 and 8
   * to 1.
   */
  private static final byte QUARTER_TURN = 0;

  private static final byte HALF_TURN = 1;

  private static final byte THREE_QUARTER_TURN = 2;

  private static final byte ORIENT_0 = 0;

  private static final byte ORIENT_1 = 1;

  private static final byte ORIENT_2 = 2;

  /**
   * Charged once per interior path point by getBendCost; it also forms the same-side surcharge in
   * getSamePortCost.
   */
  private double bendPenalty;

  /**
   * Charged by EdgeObject.getCrossingCost when a stored segment spreads along the sweep axis and
   * meets the query segment.
   */
  private double horizontalCrossingPenalty;

  /**
   * Charged by NodeObject.getCrossingCost when a segment passes through a node that is not
   * exempted for the edge being costed.
   */
  private double nodePenalty;

  /**
   * Tolerance for treating two coordinates as equal when classifying segments as vertical or
   * horizontal and when comparing port x positions.
   */
  private static final double EPSILON = 0.001d;

  /**
   * When false, every snapping helper returns its input unchanged and offsetPort centers ports
   * exactly on their side.
   */
  private boolean gridEnabled;

  /**
   * Grid origin in layout coordinates; buildPath derives currentOrigin from it for each
   * orientation.
   */
  private L gridOrigin;

  /**
   * Distance between grid lines; setGridSpacing keeps it at 2 or more, and gridOffset also guards
   * against a non-positive value.
   */
  private double gridSpacing;

  /**
   * Grid origin expressed in the rotated frame of the path being built; buildPath sets it before
   * any snapping, and gridOffset and snapToGridDirected read it, so those helpers only give
   * meaningful results inside a buildPath call.
   */
  private L currentOrigin;

  /**
   * Events sorted by x, each covering a y range: left and right node borders plus edge segments.
   * Vertical query segments are checked against this list.
   */
  private List horizontalEvents;

  /**
   * Same structure in transposed coordinates: events sorted by y with x ranges, used for
   * horizontal query segments.
   */
  private List verticalEvents;

  /**
   * Incremented once per queried segment in getCrossingCost; sumCrossings writes it into objects
   * whose close event it has passed, so their earlier open events are skipped within that one
   * query.
   */
  private int sweepStamp;

  private static final boolean debugEnabled = false;

  /**
   * Threshold on the accumulated scan debt in sweep above which long-open objects are split.
   */
  private int maxEventsBeforeSplit;

  /**
   * An active object is split only when more than this many events lie between its open event and
   * the current position.
   */
  private int maxEventGap;

  /**
   * Side-only candidates for sides 1, 4, 2 and 8 in that order; B keeps the first strictly cheaper
   * route, so this order breaks ties. filterCandidates can return this list itself, so its callers
   * must not modify the result.
   */
  private final ArrayList defaultCandidates;

  /**
   * Key used in B to fetch edgeFilter from the graph.
   */
  private Object affectedEdges;

  /**
   * Provider fetched with affectedEdges at the start of B; null means every edge is routed and
   * buildSweepEvents records no edge segments as obstacles.
   */
  private A.A.K edgeFilter;

  /**
   * Not set by the constructor, so it starts at 0 and overlaps with parallel segments cost nothing
   * unless a caller sets it.
   */
  private double verticalCrossingPenalty;

  /**
   * Defaults give bends 1, crossings 5 and nodes 50, so passing through one node costs as much as
   * fifty bends; the grid is off, with spacing 10 at the origin.
   */
  public OrthogonalPatternEdgeRouter() {
    this.portOffset = 10d;
    this.affectedEdges = AFFECTED_EDGES_KEY;
    this.bendPenalty = 1d;
    this.horizontalCrossingPenalty = 5d;
    this.nodePenalty = 50d;
    this.gridEnabled = false;
    this.gridOrigin = new L(0.0d, 0.0d);
    this.gridSpacing = 10d;
    this.maxEventsBeforeSplit = 50;
    this.maxEventGap = 20;
    this.defaultCandidates = new ArrayList();
    this.defaultCandidates.add(FA.B(1));
    this.defaultCandidates.add(FA.B(4));
    this.defaultCandidates.add(FA.B(2));
    this.defaultCandidates.add(FA.B(8));
    this.horizontalEvents = new ArrayList();
    this.verticalEvents = new ArrayList();
  }

  /**
   * Returns false when a node has zero width or height (checked only if the marker key is absent)
   * and otherwise defers to the validator from ö(); a null validator accepts the graph.
   */
  public boolean A(M graph) {
    if (graph.G(NODE_SIZE_CHECKED_KEY) == null) {
      try {
        validateNodeSizes(graph);
      } catch (IllegalArgumentException e) {
        return false;
      }
    }

    w validator = ö();
    return validator == null || validator.A(graph);
  }

  /**
   * Runs the whole routing. A zero-sized node makes validateNodeSizes throw
   * IllegalArgumentException before the marker is registered, so no marker is left behind in that
   * case.
   */
  public void B(M graph) {
    boolean marked = false;
    if (graph.G(NODE_SIZE_CHECKED_KEY) == null) {
      validateNodeSizes(graph);
      // marked records that this call owns the marker and must remove it at the end.
      graph.A(NODE_SIZE_CHECKED_KEY, A.D.H.A(Boolean.TRUE));
      marked = true;
    }

    ¥(graph);
    // Routing runs only when Í() reports a positive count; the marker is removed either way.
    if (graph.Í() > 0) {
      new D().B(graph);

      // Must be read before buildSweepEvents, which uses edgeFilter to decide which edges count as
      // fixed obstacles.
      edgeFilter = graph.G(affectedEdges);
      // Declared outside the edge loop, but rewritten whenever a cheaper candidate replaces path,
      // so whenever a path is applied it describes that path.
      boolean reversed = false;
      buildSweepEvents(graph);

      // Reused across edges and cleared at the start of each, so an edge with no candidate cheaper
      // than Double.MAX_VALUE leaves it empty and is skipped.
      A.A.a path = new A.A.a();

      // first pass routes ordinary edges, second pass routes self loops
      for (int pass = 0; pass < 2; pass++) {
        for (A.A.Z edges = graph.É(); edges.C(); edges.B()) {
          double minCost = Double.MAX_VALUE;
          path.clear();
          A.A.H edge = edges.K();
          // Pass 0 takes edges whose Y() is false and pass 1 those whose Y() is true, so each edge
          // that passes the filter is considered in exactly one pass.
          if (pass == 0 && edge.Y() || pass == 1 && !edge.Y()) {
            continue;
          }
          // Edges the filter maps to false keep their existing route and already appear as
          // obstacles in the event lists.
          if (edgeFilter != null && !edgeFilter.getBool(edge)) {
            continue;
          }

          A.A.Y source = edge.X();
          A.A.Y target = edge.V();

          // find the best routing for edge
          Collection srcCandidates = collectPortCandidates(graph, edge, true);
          // Both collections hold single-side candidates only, because collectPortCandidates
          // always passes its result through filterCandidates.
          Collection tgtCandidates = collectPortCandidates(graph, edge, false);
          // Each source/target pair yields two paths, so two sets of four candidates cost 32
          // buildPath and calculateCost calls for one edge.
          for (Iterator sourcePorts = srcCandidates.iterator();
              sourcePorts.hasNext();) {
            FA sourcePort = (FA) sourcePorts.next();
            for (Iterator targetPorts = tgtCandidates.iterator();
                targetPorts.hasNext();) {
              FA targetPort = (FA) targetPorts.next();

              // build path for current start/target port combination
              A.A.a candidatePath = buildPath(graph, source, target, sourcePort, targetPort);
              double cost = calculateCost(edge, candidatePath, sourcePort, targetPort);
              // The strict comparison keeps the first of equally cheap routes, so candidate order
              // decides ties.
              if (cost < minCost) {
                // store path with minimum edge costs
                path = candidatePath;
                minCost = cost;
                reversed = false;
              }

              // try the reversed direction
              candidatePath = buildPath(graph, target, source, targetPort, sourcePort);
              // The reversed candidate, built from the target node, runs from target to source; it
              // is still costed with sourcePort and targetPort in their original roles.
              cost = calculateCost(edge, candidatePath, sourcePort, targetPort);
              if (cost < minCost) {
                path = candidatePath;
                minCost = cost;
                reversed = true;
              }
            }
          }

          // apply best route for this edge
          if (path.size() > 1) {
            // Only routes of at least two points are applied, which skips an edge whose path
            // stayed empty. A reversed candidate starts at the target, so D() is called on it
            // before graph.B receives it.
            if (reversed) {
              path.D();
            }
            // After being handed to graph.B, the route is inserted into both event lists so edges
            // routed later are charged for crossing it.
            graph.B(edge, path);

            // update sweep line events with edge
            updateEvents(path);
          }
        }
      }
    }
    // Removes the marker only if this call added it.
    if (marked) {
      graph.J(NODE_SIZE_CHECKED_KEY);
    }
  }

  private void validateNodeSizes(M graph) {
    validateNodes(graph, graph);
  }

  /**
   * Nodes the provider under A.G.C.C.A_3 maps to true go to checkGroupNodeSize and all others to
   * checkNodeSize; without that provider a constant-false one is used, so every node gets the
   * ordinary check. The first zero-sized node ends the loop with an exception.
   */
  private void validateNodes(A.A.B ns, I_2 layout) {
    A.A.K groupNodes = ns.G(A.G.C.C.A_3);
    if (groupNodes == null) {
      groupNodes = A.D.H.A(Boolean.FALSE);
    }
    for (Iterator it = ns.Æ(); it.hasNext();) {
      Object o = it.next();
      if (!groupNodes.getBool(o)) {
        checkNodeSize(layout, o);
      } else {
        checkGroupNodeSize(layout, o);
      }
    }
  }

  /**
   * Overridable check; an exception here makes A return false and stops B before any routing.
   */
  protected void checkNodeSize(I_2 layout, Object node) throws IllegalArgumentException {
    s b = layout.L(node);
    if (b.getWidth() == 0 || b.getHeight() == 0) {
      throw new IllegalArgumentException(
          "Graph contains nodes with zero width/height. "
              + "Please enlarge those nodes manually or by using LayoutStage y.layout.MinNodeSizeStage.");
    }
  }

  /**
   * Overridable separately from checkNodeSize; the default applies the same zero width or height
   * rule to group nodes.
   */
  protected void checkGroupNodeSize(I_2 layout, Object node) throws IllegalArgumentException {
    s b = layout.L(node);
    if (b.getWidth() == 0 || b.getHeight() == 0) {
      throw new IllegalArgumentException(
          "Graph contains group nodes with zero width/height. "
              + "Please enlarge those nodes manually or by using LayoutStage y.layout.MinNodeSizeStage.");
    }
  }

  /**
   * Builds eight fixed candidates as offsets from the node center, two per side, each portOffset
   * in from a corner along that side, all with cost 0.1. For a 60 by 40 node and offset 10, side 1
   * gets (-20,-20) and (20,-20), and side 4 gets (30,-10) and (30,10).
   */
  private Collection portCandidates(s bounds) {
    Collection lst = new HashSet();

    lst.add(FA.A(-bounds.getWidth() * 0.5d + portOffset, -bounds.getHeight() * 0.5d, 1,
        0.1d));
    lst.add(FA.A(bounds.getWidth() * 0.5d - portOffset, -bounds.getHeight() * 0.5d, 1, 0.1d));

    lst.add(FA.A(bounds.getWidth() * 0.5d, portOffset - bounds.getHeight() * 0.5d, 4,
        0.1d));
    lst.add(FA.A(bounds.getWidth() * 0.5d, bounds.getHeight() * 0.5d - portOffset, 4, 0.1d));

    lst.add(FA.A(bounds.getWidth() * 0.5d - portOffset, bounds.getHeight() * 0.5d, 2,
        0.1d));
    lst.add(FA.A(-bounds.getWidth() * 0.5d + portOffset, bounds.getHeight() * 0.5d, 2, 0.1d));

    lst.add(FA.A(-bounds.getWidth() * 0.5d, bounds.getHeight() * 0.5d - portOffset, 8,
        0.1d));
    lst.add(FA.A(-bounds.getWidth() * 0.5d, -bounds.getHeight() * 0.5d + portOffset, 8,
        0.1d));

    return lst;
  }

  private boolean isNearlyStraight(A.J.V path) {
    double threshold = 0.1d;

    for (A.J.E it = path.C(); it.C(); it.B()) {
      L p1 = it.X().n();
      L p2 = it.X().m();
      double dx = p1.A() - p2.A();
      double dy = p1.B() - p2.B();
      // a segment that is neither horizontal nor vertical
      if (Math.abs(dx) > Math.abs(threshold) && Math.abs(dy) > Math.abs(threshold)) {
        return false;
      }
    }
    return true;
  }

  /**
   * Rebuilds both event lists from scratch for one run. Each node adds an open and a close event
   * to each list, and each edge the filter excludes adds its segments. Both lists are then sorted
   * and annotated by sweep, which sumCrossings relies on.
   */
  private void buildSweepEvents(M graph) {
    verticalEvents.clear();
    horizontalEvents.clear();

    A.A.E ne = graph.Ñ();
    for (; ne.C(); ne.B()) {
      A.A.Y node = ne.I();
      s b = ((M) node.H()).W(node);
      // In the horizontal list the node has its x extent on the sweep axis and its y extent as
      // span.
      NodeObject no = new NodeObject(node, b.getX(), b.getY(), b.getWidth(), b.getHeight());

      // create events for left/right border
      Event left = new Event(true, b.getX(), b.getY(), b.getY() + b.getHeight(), no);
      Event right = new Event(false, b.getX() + b.getWidth(), b.getY(), b.getY() + b.getHeight(), no);
      horizontalEvents.add(left);
      horizontalEvents.add(right);

      // create events for top/bottom border
      no = new NodeObject(node, b.getY(), b.getX(), b.getHeight(), b.getWidth());
      // For the vertical list the node is rebuilt with x and y swapped, so its minX and maxX hold
      // y values when NodeObject.getCrossingCost compares them with a query position.
      Event top = new Event(true, b.getY(), b.getX(), b.getX() + b.getWidth(), no);
      Event bottom = new Event(false, b.getY() + b.getHeight(), b.getX(), b.getX() + b.getWidth(), no);
      verticalEvents.add(top);
      verticalEvents.add(bottom);

      // collect line segments of the outgoing edges that are not routed
      A.A.Z edges = node.G();
      // Only outgoing edges are scanned, so each fixed edge is collected once, from its source
      // node.
      for (; edges.C(); edges.B()) {
        A.A.H edge = edges.K();
        // Only edges excluded by a non-null filter count as fixed obstacles; with a null filter no
        // edges are collected here.
        if (edgeFilter != null && !edgeFilter.getBool(edge)) {
          L lastPoint = null;
          for (Iterator pointItr = graph.L(edge).iterator(); pointItr.hasNext();) {
            L currentPoint = (L) pointItr.next();
            if (lastPoint != null) {
              // Endpoints ordered by x form the horizontal-list segment; endpoints ordered by y,
              // with coordinates swapped, form the vertical-list segment.
              L lastLeftPoint = currentPoint.A() <= lastPoint.A() ? currentPoint : lastPoint;
              L lastRightPoint = currentPoint.A() <= lastPoint.A() ? lastPoint : currentPoint;

              L lowerPoint = currentPoint.B() <= lastPoint.B() ? currentPoint : lastPoint;
              L upperPoint = currentPoint.B() <= lastPoint.B() ? lastPoint : currentPoint;

              addEdgeEvents(horizontalEvents, lastLeftPoint.A(), lastLeftPoint.B(), lastRightPoint.A(), lastRightPoint.B());
              addEdgeEvents(verticalEvents, lowerPoint.B(), lowerPoint.A(), upperPoint.B(), upperPoint.A());
            }
            lastPoint = currentPoint;
          }
        }
      }
    }
    // Both lists must be sorted and counted before any crossing query runs.
    sweep(horizontalEvents);
    sweep(verticalEvents);
  }

  /**
   * Candidates come from the first source that applies: the candidate provider for this edge end,
   * else a side constraint, else the defaults plus, for edges whose Y() is true, eight corner
   * candidates. A candidate provider that exists but maps the edge to null also falls through to
   * the defaults; the constraint provider is consulted only when the candidate provider is absent.
   */
  private Collection collectPortCandidates(M graph, A.A.H edge, boolean isSource) {
    FA port;
    // try to retrieve port candidates of the edge
    A.A.K portProvider = isSource ? graph
        .G(FA.C) : graph.G(FA.G);
    Collection portCandidates = null;
    if (portProvider != null) {
      portCandidates = (Collection) portProvider.get(edge);
    } else {
      // otherwise try to retrieve the port constraint of the edge
      A.A.K sdp = isSource ? graph
          .G(H_2.ѿ) : graph
          .G(H_2.Ҁ);
      if (sdp != null) {
        A.G.h cs = (A.G.h) sdp.get(edge);
        if (cs != null) {
          portCandidates = new ArrayList();
          // Sides other than exactly 1, 2, 4 or 8 become 15, all four sides, which
          // filterCandidates later splits.
          int direction = toPortDirection(cs.ǩ());

          // With a fixed position, the coordinates returned by N (source) or U (target) become the
          // candidate's offsets, which buildPath adds to the node center.
          if (cs.Ǩ()) {
            // side on node and position on side defined
            L coords = isSource ? graph.N(edge) : graph.U(edge);
            port = FA.A(coords.A(), coords.B(), direction);
          } else {
            // only side defined without position
            port = FA.B(direction);
          }

          portCandidates.add(port);
        }
      }
    }

    // The defaults are copied into a new list so adding corner candidates never changes
    // defaultCandidates.
    if (portCandidates == null) {
      // no port definition given, use the default side candidates
      portCandidates = new ArrayList(defaultCandidates);

      // self loops additionally get candidates around their node
      if (edge.Y()) {
        A.A.Y node = isSource ? edge.X() : edge.V();
        s b = graph.L(node);
        portCandidates.addAll(portCandidates(b));
      }
    }

    // filter multi side port candidates to single side ports
    return filterCandidates(portCandidates);
  }

  /**
   * Identity for the four single-side codes; anything else, including combinations and 0, maps to
   * 15 so the constraint allows every side.
   */
  private int toPortDirection(byte side) {
    switch (side) {
    case 1:
      return 1;
    case 2:
      return 2;
    case 4:
      return 4;
    case 8:
      return 8;
    default:
      break;
    }
    // all four sides
    return 15;
  }

  /**
   * Expands each candidate into one candidate per side bit it has, checked in the order 1, 4, 2,
   * 8. Fixed candidates keep their offsets and cost on every side; side-only ones keep their cost.
   * A side-only candidate with bits 15 and cost 0.5 becomes four side-only candidates with cost
   * 0.5. An empty result falls back to defaultCandidates itself.
   */
  private Collection filterCandidates(Collection portCandidates) {
    Collection filteredPorts = new ArrayList();
    if (portCandidates == null) {
      // port candidates are null -> use default ones
      filteredPorts = defaultCandidates;
    } else {
      // create single side port candidates
      for (Iterator i = portCandidates.iterator(); i.hasNext();) {
        FA fs = (FA) i.next();
        if ((fs.C() & 1) == 1) {
          if (fs.A()) {
            filteredPorts.add(FA.A(fs.B(), fs.E(), 1, fs.F()));
          } else {
            filteredPorts.add(FA.A(1, fs.F()));
          }
        }
        if ((fs.C() & 4) == 4) {
          if (fs.A()) {
            filteredPorts.add(FA.A(fs.B(), fs.E(), 4, fs.F()));
          } else {
            filteredPorts.add(FA.A(4, fs.F()));
          }
        }
        if ((fs.C() & 2) == 2) {
          if (fs.A()) {
            filteredPorts.add(FA.A(fs.B(), fs.E(), 2, fs.F()));
          } else {
            filteredPorts.add(FA.A(2, fs.F()));
          }
        }
        if ((fs.C() & 8) == 8) {
          if (fs.A()) {
            filteredPorts.add(FA.A(fs.B(), fs.E(), 8, fs.F()));
          } else {
            filteredPorts.add(FA.A(8, fs.F()));
          }
        }
      }
    }

    // use default port candidates if filtered ports are empty
    if (filteredPorts.isEmpty()) {
      filteredPorts = defaultCandidates;
    }

    return filteredPorts;
  }

  /**
   * Returns a new orthogonal path from a port on source to a port on target. The work happens in a
   * rotated frame where the source port faces side 1, so one set of patterns per relative
   * direction and target side covers every source side. Patterns start at the source port and
   * chain axis moves through the shift helpers, mostly ending with unsnapped moves that land on
   * the target port coordinates.
   */
  private A.A.a buildPath(M graph, A.A.Y source, A.A.Y target, FA sourcePort, FA targetPort) {
    FA mPort = sourcePort;
    FA nPort = targetPort;
    A.A.a path = new A.A.a();

    s bs = graph.L(source);
    s bt = graph.L(target);

    int m = mPort.C();
    // t is a 2 by 2 matrix: fixed offsets go forward as (x, y) to (x*t[0] + y*t[2], x*t[1] +
    // y*t[3]), and the final loop applies the transpose, which undoes it because every t used is a
    // rotation.
    int n = nPort.C();

    // orientation specific transformation, identity by default
    double[] t = new double[] { 1, 0, 0, 1 };

    // rotate the layout so that the source port always points in direction 1
    switch (m) {
    // Side 4 becomes side 1 by (x, y) to (y, -x): the right-side offset (w/2, 0) becomes (0,
    // -w/2), the top of the rotated box whose height is the old width. Both rectangles get the
    // same mapping, and the target side turns three quarters, so 4 becomes 1 and 1 becomes 8.
    case 4:
      t[0] = 0;
      t[1] = -1;

      t[2] = 1;
      t[3] = 0;

      bs = new A.G.Q(bs.getY(), -(bs.getX() + bs.getWidth()), bs.getHeight(), bs.getWidth());
      bt = new A.G.Q(bt.getY(), -(bt.getX() + bt.getWidth()), bt.getHeight(), bt.getWidth());

      currentOrigin = new L(gridOrigin.B(), -gridOrigin.A());
      // adjust target port
      n = rotatePorts(n, THREE_QUARTER_TURN);
      break;
    // (x, y) to (-x, -y): side 2 becomes 1, and the half turn swaps target sides 1 with 2 and 4
    // with 8.
    case 2:
      // mirror on x and y axis
      t[0] = -1;
      t[1] = 0;

      t[2] = 0;
      t[3] = -1;

      bs = new A.G.Q(-(bs.getX() + bs.getWidth()), -(bs.getY() + bs.getHeight()), bs.getWidth(),
          bs.getHeight());
      bt = new A.G.Q(-(bt.getX() + bt.getWidth()), -(bt.getY() + bt.getHeight()), bt.getWidth(),
          bt.getHeight());

      currentOrigin = new L(-gridOrigin.A(), -gridOrigin.B());
      // adjust target port
      n = rotatePorts(n, HALF_TURN);
      break;
    // (x, y) to (-y, x): the left offset (-w/2, 0) becomes (0, -w/2), and the quarter turn moves
    // target side 1 to 4.
    case 8:
      t[0] = 0;
      t[1] = 1;

      t[2] = -1;
      t[3] = 0;

      bs = new A.G.Q(-(bs.getY() + bs.getHeight()), bs.getX(), bs.getHeight(), bs.getWidth());
      bt = new A.G.Q(-(bt.getY() + bt.getHeight()), bt.getX(), bt.getHeight(), bt.getWidth());

      currentOrigin = new L(-gridOrigin.B(), gridOrigin.A());
      // adjust target port
      n = rotatePorts(n, QUARTER_TURN);
      break;
    // Side 1, or any other value, keeps the identity matrix and the plain grid origin.
    default:
      currentOrigin = gridOrigin;
      break;
    }

    // map directional ports to port positions
    if (!sourcePort.A()) {
      // After rotation the source faces side 1, so a side-only source port goes to the middle of
      // the top side; fixed ones are rotated with t.
      mPort = offsetPort(sourcePort, bs, 1);
    } else {
      mPort = FA.A(mPort.B() * t[0] + mPort.E() * t[2], mPort
          .B() * t[1] + mPort.E() * t[3], mPort.C(), mPort.F());
    }

    if (!targetPort.A()) {
      // A side-only target port is placed on the rotated side n.
      nPort = offsetPort(targetPort, bt, n);
    } else {
      nPort = FA.A(nPort.B() * t[0] + nPort.E() * t[2], nPort
          .B() * t[1] + nPort.E() * t[3], nPort.C(), nPort.F());
    }

    // determine direction of target relative to source
    byte dir;
    if (source == target) {
      // special case for self loops
      dir = SELF_LOOP;
    } else {
      dir = relativeDirection(bs, bt);
    }

    // get center coordinates of source and target nodes
    double xmPos = bs.getX() + 0.5d * bs.getWidth();
    double ymPos = bs.getY() + 0.5d * bs.getHeight();
    double xnPos = bt.getX() + 0.5d * bt.getWidth();
    double ynPos = bt.getY() + 0.5d * bt.getHeight();

    // get absolute port coordinates
    double xm = xmPos + mPort.B();
    double ym = ymPos + mPort.E();
    double xn = xnPos + nPort.B();
    double yn = ynPos + nPort.E();
    // The path starts at the source port; some patterns below clear it and restart elsewhere on
    // the source's top side.
    path.add(new L(xmPos + mPort.B(), ymPos + mPort.E()));

    // create route shape depending on relative direction of target to
    // source and on the direction of the target port
    switch (dir) {
    // dist is half the smaller node dimension, so a 60 by 40 node loops 20 beyond its border; the
    // first move rises dist above the node top before the pattern for the target side.
    case SELF_LOOP: {
      // route around loop, minimum distance is half of the minimum of
      // height,width
      double dist = Math.min(bs.getHeight(), bs.getWidth()) / 2.0;
      shiftUp(path, (ym - bs.getY()) + dist, true);

      switch (n) {
      case 1: {
        double dx = xm - xn;
        // When both ports share an x, the loop goes to the node's left border x so it still has a
        // horizontal leg.
        if (dx != 0.0) {
          shiftLeft(path, dx, false);
        } else {
          shiftLeft(path, xm - bs.getX(), false);
        }
        shiftDown(path, yn - lastY(path), false);
        break;
      }
      case 4:
        // Goes dist beyond the right border, down to the port's height, then left onto the
        // right-side port.
        shiftRight(path, (bs.getX() + bs.getWidth() - xm) + dist, true);
        shiftDown(path, yn - lastY(path), false);
        shiftLeft(path, lastX(path) - xn, false);
        break;
      case 2:
        // Wraps around the left side and under the node, ending with a move up into the bottom
        // port.
        shiftLeft(path, (xm - bs.getX()) + dist, true);
        shiftDown(path, (bs.getY() + bs.getHeight()) + dist - lastY(path), true);
        shiftRight(path, xn - lastX(path), false);
        shiftUp(path, lastY(path) - yn, false);
        break;
      case 8:
        shiftLeft(path, (xm - bs.getX()) + dist, true);
        shiftDown(path, yn - lastY(path), false);
        shiftRight(path, xn - lastX(path), false);
        break;
      default:
        break;
      }
      break;
    }
    // The source port faces away from the target below, so each pattern first rises portOffset
    // above the source. snapped is the row portOffset below the source, moved to the next grid
    // line in increasing y when the grid is on; isBetween checks that it keeps portOffset from
    // both nodes.
    case TARGET_BELOW: {
      double srcRightGap = bs.getX() + bs.getWidth() - xm;
      double tgtRightGap = bt.getX() + bt.getWidth() - xm;
      double dx = xn - xm;
      double srcBottom = bs.getY() + bs.getHeight();
      double tgtTop = bt.getY();
      double snapped;
      if (gridEnabled) {
        snapped = snapToGridDirected(bs.getY() + bs.getHeight() + portOffset, true, false);
      } else {
        snapped = bs.getY() + bs.getHeight() + portOffset;
      }

      switch (n) {
      case 1:
        shiftUp(path, ym - bs.getY() + portOffset, true);
        // A target port far enough right to clear the source's right side is reached straight
        // across and down.
        if (dx > srcRightGap + portOffset) {
          shiftRight(path, dx, false);
          shiftDown(path, yn - lastY(path), false);
          break;
        }
        shiftRight(path, srcRightGap + portOffset, true);
        // With portOffset 10, source bottom 40 and target top 60, snapped 50 leaves 10 on both
        // sides, so the route uses y = 50; with target top 55 it falls back to the middle of the
        // gap, 47.5.
        if (isBetween(srcBottom, tgtTop, snapped)) {
          shiftDown(path, bs.getY() + bs.getHeight() + portOffset - lastY(path), true);
        } else {
          double gap = bt.getY() - (bs.getY() + bs.getHeight());
          shiftDown(path, bs.getY() + bs.getHeight() + 0.5d * gap - lastY(path), false);
        }
        shiftLeft(path, lastX(path) - xn, false);
        shiftDown(path, yn - lastY(path), false);
        break;
      case 4:
        shiftUp(path, ym - bs.getY() + portOffset, true);
        // Passes right of whichever node reaches further right before coming down to the
        // right-side port.
        shiftRight(path, Math.max(tgtRightGap, srcRightGap) + portOffset, true);
        shiftDown(path, yn - lastY(path), false);
        shiftLeft(path, lastX(path) - xn, false);
        break;
      case 2:
        shiftUp(path, ym - bs.getY() + portOffset, true);
        if (tgtRightGap > srcRightGap) {
          shiftRight(path, tgtRightGap + portOffset, true);
        } else {
          shiftRight(path, srcRightGap + portOffset, true);
        }
        // Drops below the target's bottom plus portOffset, so the last move enters the bottom port
        // from below.
        shiftDown(path, bt.getY() + bt.getHeight() + portOffset - lastY(path), true);
        shiftLeft(path, lastX(path) - xn, false);
        shiftUp(path, lastY(path) - yn, false);
        break;
      case 8:
        shiftUp(path, ym - bs.getY() + portOffset, true);
        if (tgtRightGap > srcRightGap) {
          shiftRight(path, tgtRightGap + portOffset, true);
        } else {
          shiftRight(path, srcRightGap + portOffset, true);
        }
        shiftDown(path, bt.getY() + bt.getHeight() + portOffset - lastY(path), true);
        // Circles the target: right, down below it, left past its left border and back up to the
        // left port.
        shiftLeft(path, lastX(path) - bt.getX() + portOffset, true);
        shiftUp(path, lastY(path) - yn, false);
        shiftRight(path, xn - lastX(path), false);
        break;
      default:
        break;
      }
      break;
    }
    // leftOfTarget and rightOfTarget compare the source port x with the target's x extent; when
    // neither holds, the port lies under the target and the route must detour around it.
    case TARGET_ABOVE: {
      boolean leftOfTarget = xm < bt.getX();
      boolean rightOfTarget = xm > bt.getX() + bt.getWidth();

      switch (n) {
      case 1:
        if (leftOfTarget) {
          // Clears the target's top by portOffset and crosses straight to the port x.
          shiftUp(path, ym - bt.getY() + portOffset, true);
          shiftRight(path, xn - xm, false);
        } else if (rightOfTarget) {
          shiftUp(path, ym - bt.getY() + portOffset, true);
          shiftLeft(path, xm - xn, false);
        } else {
          // Port under the target: rise above the source, pass right of the target, then climb
          // bs.y - bt.y more so the route ends portOffset above the target's top before coming
          // back to the port.
          shiftUp(path, ym - bs.getY() + portOffset, true);
          shiftRight(path, bt.getX() + bt.getWidth() - xm + portOffset, true);
          shiftUp(path, bs.getY() - bt.getY(), true);
          shiftLeft(path, lastX(path) - xn, false);
        }
        shiftDown(path, yn - lastY(path), false);
        break;
      case 4:
        if (rightOfTarget) {
          // A source port already right of the target needs one bend: up to the port height, then
          // left.
          shiftUp(path, ym - yn, false);
          shiftLeft(path, xm - xn, false);
          break;
        }
        shiftUp(path, ym - bs.getY() + portOffset, true);
        shiftRight(path, bt.getX() + bt.getWidth() - xm + portOffset, true);
        shiftUp(path, lastY(path) - yn, false);
        shiftLeft(path, lastX(path) - xn, false);
        break;
      case 2: {
        // horizontal overlap of source and target
        double overlapMin = bs.getX();
        if (bt.getX() > bs.getX()) {
          overlapMin = bt.getX();
        }
        double overlapMax = bt.getX() + bt.getWidth();
        if (bs.getX() + bs.getWidth() < bt.getX() + bt.getWidth()) {
          overlapMax = bs.getX() + bs.getWidth();
        }
        double overlapCenter = overlapMin + 0.5d * (overlapMax - overlapMin);
        if (sourcePort.A() && targetPort.A()) {
          // Fixed ports whose x differs by less than EPSILON are joined by a single vertical
          // segment.
          if (Math.abs(xm - xn) < EPSILON) {
            shiftUp(path, ym - yn, false);
            break;
          }
          shiftUp(path, ym - bs.getY() + portOffset, true);
          shiftRight(path, xn - xm, false);
          shiftUp(path, lastY(path) - yn, false);
          break;
        }
        if (sourcePort.A()) {
          // A fixed source port inside the overlap goes straight up to the free target port's y,
          // ending at the source port's x on the target's bottom side.
          if (xm >= overlapMin && xm <= overlapMax) {
            shiftUp(path, ym - yn, false);
            break;
          }
          shiftUp(path, ym - bs.getY() + portOffset, true);
          shiftRight(path, overlapCenter - xm, false);
          shiftUp(path, lastY(path) - yn, false);
          break;
        }
        if (targetPort.A()) {
          if (xn >= overlapMin && xn <= overlapMax) {
            // A fixed target port inside the overlap replaces the start point with (xn, source
            // top), so the edge leaves straight up at the target's x.
            path.clear();
            path.add(new L(xn, bs.getY()));
            shiftUp(path, ym - yn, false);
            break;
          }
          shiftUp(path, ym - bs.getY() + portOffset, true);
          shiftRight(path, xn - xm, false);
          shiftUp(path, lastY(path) - yn, false);
          break;
        }
        // Both ports free: the path restarts at the overlap center on the source top and runs
        // straight to the target bottom.
        path.clear();
        path.add(new L(overlapCenter, bs.getY()));
        shiftUp(path, bs.getY() - (bt.getY() + bt.getHeight()), false);
        break;
      }
      case 8:
        // A source port left of the target needs one bend: up to the port height, then right.
        if (leftOfTarget) {
          shiftUp(path, ym - yn, false);
          shiftRight(path, xn - xm, false);
          break;
        }
        shiftUp(path, ym - bs.getY() + portOffset, true);
        shiftLeft(path, xm - bt.getX() + portOffset, true);
        shiftUp(path, lastY(path) - yn, false);
        shiftRight(path, xn - lastX(path), false);
        break;
      default:
        break;
      }
      break;
    }
    // snapped is the column portOffset right of the source, moved to the next grid line in
    // increasing x; isBetween checks that it keeps portOffset from the source's right side and the
    // target's left side.
    case TARGET_BELOW_RIGHT: {
      double srcRight = bs.getX() + bs.getWidth();
      double tgtLeft = bt.getX();
      double snapped;
      if (gridEnabled) {
        snapped = snapToGridDirected(bs.getX() + bs.getWidth() + portOffset, true, true);
      } else {
        snapped = bs.getX() + bs.getWidth() + portOffset;
      }

      switch (n) {
      // Two bends: over the source, right to the port x, down onto the target's top.
      case 1:
        shiftUp(path, ym - bs.getY() + portOffset, true);
        shiftRight(path, xn - xm, false);
        shiftDown(path, yn - lastY(path), false);
        break;
      case 4:
        shiftUp(path, ym - bs.getY() + portOffset, true);
        shiftRight(path, bt.getX() + bt.getWidth() - xm + portOffset, true);
        shiftDown(path, yn - lastY(path), false);
        shiftLeft(path, lastX(path) - xn, false);
        break;
      case 2:
        shiftUp(path, ym - bs.getY() + portOffset, true);
        // With room between the nodes the route goes down that column below the target and then
        // right; otherwise it passes right of the target and comes back left under it. Either way
        // the last move climbs into the bottom port.
        if (isBetween(srcRight, tgtLeft, snapped)) {
          shiftRight(path, bs.getX() + bs.getWidth() + portOffset - xm, true);
          shiftDown(path, bt.getY() + bt.getHeight() + portOffset - lastY(path), true);
          shiftRight(path, xn - lastX(path), false);
        } else {
          shiftRight(path, bt.getX() + bt.getWidth() + portOffset - xm, true);
          shiftDown(path, bt.getY() + bt.getHeight() + portOffset - lastY(path), true);
          shiftLeft(path, lastX(path) - xn, false);
        }
        shiftUp(path, lastY(path) - yn, false);
        break;
      case 8:
        shiftUp(path, ym - bs.getY() + portOffset, true);
        // The left port is approached through the column between the nodes when it fits, else
        // around the source's left side.
        if (isBetween(srcRight, tgtLeft, snapped)) {
          shiftRight(path, bs.getX() + bs.getWidth() + portOffset - xm, true);
        } else {
          shiftLeft(path, xm - bs.getX() + portOffset, true);
        }
        shiftDown(path, yn - lastY(path), false);
        shiftRight(path, xn - lastX(path), false);
        break;
      default:
        break;
      }
      break;
    }
    // Mirror of the below-right case, using the column portOffset left of the source, moved to the
    // next grid line in decreasing x.
    case TARGET_BELOW_LEFT: {
      double tgtRight = bt.getX() + bt.getWidth();
      double srcLeft = bs.getX();
      double snapped;
      if (gridEnabled) {
        snapped = snapToGridDirected(bs.getX() - portOffset, false, true);
      } else {
        snapped = bs.getX() - portOffset;
      }

      switch (n) {
      case 1:
        shiftUp(path, ym - bs.getY() + portOffset, true);
        shiftLeft(path, xm - xn, false);
        shiftDown(path, yn - lastY(path), false);
        break;
      case 4:
        shiftUp(path, ym - bs.getY() + portOffset, true);
        if (isBetween(tgtRight, srcLeft, snapped)) {
          shiftLeft(path, xm - bs.getX() + portOffset, true);
        } else {
          shiftRight(path, bs.getX() + bs.getWidth() - xm + portOffset, true);
        }
        shiftDown(path, yn - lastY(path), false);
        shiftLeft(path, lastX(path) - xn, false);
        break;
      case 2:
        shiftUp(path, ym - bs.getY() + portOffset, true);
        if (isBetween(tgtRight, srcLeft, snapped)) {
          shiftLeft(path, xm - bs.getX() + portOffset, true);
        } else {
          shiftRight(path, bs.getX() + bs.getWidth() - xm + portOffset, true);
        }
        shiftDown(path, portOffset + bt.getY() + bt.getHeight() - lastY(path), true);
        shiftLeft(path, lastX(path) - xn, false);
        shiftUp(path, lastY(path) - yn, false);
        break;
      case 8:
        shiftUp(path, ym - bs.getY() + portOffset, true);
        shiftLeft(path, xm - bt.getX() + portOffset, true);
        shiftDown(path, yn - lastY(path), false);
        shiftRight(path, xn - lastX(path), false);
        break;
      default:
        break;
      }
      break;
    }
    // snapped is the row portOffset above the source, moved toward smaller y; isBetween checks
    // that it fits between the target's bottom and the source's top.
    case TARGET_ABOVE_LEFT: {
      double tgtBottom = bt.getY() + bt.getHeight();
      double srcTop = bs.getY();
      double snapped;
      if (gridEnabled) {
        snapped = snapToGridDirected(bs.getY() - portOffset, false, false);
      } else {
        snapped = bs.getY() - portOffset;
      }

      switch (n) {
      case 1:
        shiftUp(path, ym - bt.getY() + portOffset, true);
        shiftLeft(path, xm - xn, false);
        shiftDown(path, yn - lastY(path), false);
        break;
      case 4:
        // The target's right port faces the source, so one bend is enough.
        shiftUp(path, ym - yn, false);
        shiftLeft(path, xm - xn, false);
        break;
      case 2:
        shiftUp(path, ym - bs.getY() + portOffset, true);
        // With room above the source the route goes left to the port x and up; otherwise it wraps
        // around the source's right side and bottom before turning left and up.
        if (isBetween(tgtBottom, srcTop, snapped)) {
          shiftLeft(path, xm - xn, false);
        } else {
          shiftRight(path, bs.getX() + bs.getWidth() + portOffset - lastX(path), true);
          shiftDown(path, bs.getY() + bs.getHeight() + portOffset - lastY(path), true);
          shiftLeft(path, lastX(path) - xn, false);
        }
        shiftUp(path, lastY(path) - yn, false);
        break;
      case 8:
        shiftUp(path, ym - bs.getY() + portOffset, true);
        if (isBetween(tgtBottom, srcTop, snapped)) {
          shiftLeft(path, xm - bt.getX() + portOffset, true);
          shiftUp(path, lastY(path) - yn, false);
        } else {
          shiftRight(path, bs.getX() + bs.getWidth() - xm + portOffset, true);
          shiftDown(path, bs.getY() + bs.getHeight() + portOffset - lastY(path), true);
          shiftLeft(path, lastX(path) - bt.getX() + portOffset, true);
          shiftUp(path, lastY(path) - yn, false);
        }
        shiftRight(path, xn - lastX(path), false);
        break;
      default:
        break;
      }
      break;
    }
    // Mirror of the above-left case, with the target to the right.
    case TARGET_ABOVE_RIGHT: {
      double tgtBottom = bt.getY() + bt.getHeight();
      double srcTop = bs.getY();
      double snapped;
      if (gridEnabled) {
        snapped = snapToGridDirected(bs.getY() - portOffset, false, false);
      } else {
        snapped = bs.getY() - portOffset;
      }

      switch (n) {
      case 1:
        shiftUp(path, ym - bt.getY() + portOffset, true);
        shiftRight(path, xn - xm, false);
        shiftDown(path, yn - lastY(path), false);
        break;
      case 4:
        shiftUp(path, ym - bs.getY() + portOffset, true);
        if (isBetween(tgtBottom, srcTop, snapped)) {
          shiftRight(path, bt.getX() + bt.getWidth() - xm + portOffset, true);
          shiftUp(path, lastY(path) - yn, false);
        } else {
          shiftLeft(path, xm - bs.getX() + portOffset, true);
          shiftDown(path, bs.getY() + bs.getHeight() + portOffset - lastY(path), true);
          shiftRight(path, bt.getX() + bt.getWidth() + portOffset - lastX(path), true);
          shiftUp(path, lastY(path) - yn, false);
        }
        shiftLeft(path, lastX(path) - xn, false);
        break;
      case 2:
        shiftUp(path, ym - bs.getY() + portOffset, true);
        if (isBetween(tgtBottom, srcTop, snapped)) {
          shiftRight(path, xn - xm, false);
          shiftUp(path, lastY(path) - yn, false);
          break;
        }
        shiftLeft(path, xm - bs.getX() + portOffset, true);
        shiftDown(path, bs.getY() + bs.getHeight() + portOffset - lastY(path), true);
        shiftRight(path, xn - lastX(path), false);
        shiftUp(path, lastY(path) - yn, false);
        break;
      case 8:
        // The left port faces the source: straight up, then right.
        shiftUp(path, ym - yn, false);
        shiftRight(path, xn - xm, false);
        break;
      default:
        break;
      }
      break;
    }
    // srcDist and tgtDist measure how far the source and target tops lie above the port; comparing
    // them routes over whichever top is higher. With the source top at 100 (port y 100) and the
    // target top at 80, the route rises to 70. dy is how far the target port lies above the source
    // port.
    case TARGET_RIGHT: {
      double srcDist = ym - bs.getY();
      double tgtDist = ym - bt.getY();
      double dy = ym - yn;
      double srcRight = bs.getX() + bs.getWidth();
      double tgtLeft = bt.getX();
      double snapped;
      if (gridEnabled) {
        snapped = snapToGridDirected(bs.getX() + bs.getWidth() + portOffset, true, true);
      } else {
        snapped = bs.getX() + bs.getWidth() + portOffset;
      }

      switch (n) {
      case 1:
        if (srcDist > tgtDist) {
          shiftUp(path, ym - bs.getY() + portOffset, true);
        } else {
          shiftUp(path, ym - bt.getY() + portOffset, true);
        }
        shiftRight(path, xn - xm, false);
        shiftDown(path, yn - lastY(path), false);
        break;
      case 4:
        if (srcDist > tgtDist) {
          shiftUp(path, ym - bs.getY() + portOffset, true);
        } else {
          shiftUp(path, ym - bt.getY() + portOffset, true);
        }
        shiftRight(path, bt.getX() + bt.getWidth() - xm + portOffset, true);
        shiftDown(path, yn - lastY(path), false);
        shiftLeft(path, lastX(path) - xn, false);
        break;
      case 2:
        shiftUp(path, ym - bs.getY() + portOffset, true);
        if (isBetween(srcRight, tgtLeft, snapped)) {
          shiftRight(path, bs.getX() + bs.getWidth() - xm + portOffset, true);
          shiftDown(path, bt.getY() + bt.getHeight() + portOffset - lastY(path), true);
        } else {
          shiftLeft(path, xm - bs.getX() + portOffset, true);
          // Passes below whichever bottom, plus portOffset, lies lower.
          if (bs.getY() + bs.getHeight() + portOffset > bt.getY() + bt.getHeight()) {
            shiftDown(path, bs.getY() + bs.getHeight() + portOffset - lastY(path), true);
          } else {
            shiftDown(path, bt.getY() + bt.getHeight() + portOffset - lastY(path), true);
          }
        }
        shiftRight(path, xn - lastX(path), false);
        shiftUp(path, lastY(path) - yn, false);
        break;
      case 8:
        // If the left port lies at least portOffset above the source top, one bend suffices.
        // Otherwise the route rises above the source and comes down in the column between the
        // nodes, at source right plus portOffset when that fits or in the middle of the gap.
        if (dy >= srcDist + portOffset) {
          shiftUp(path, dy, false);
          shiftRight(path, xn - xm, false);
          break;
        }
        shiftUp(path, srcDist + portOffset, true);
        if (isBetween(srcRight, tgtLeft, snapped)) {
          shiftRight(path, bs.getX() + bs.getWidth() + portOffset - lastX(path), true);
        } else {
          double gap = bt.getX() - (bs.getX() + bs.getWidth());
          // With source right 100, target left 115 and offset 10, snapped 110 leaves only 5 to the
          // target, so the route uses the gap middle, 107.5.
          shiftRight(path, bt.getX() - 0.5d * gap - lastX(path), false);
        }
        shiftDown(path, yn - lastY(path), false);
        shiftRight(path, xn - lastX(path), false);
        break;
      default:
        break;
      }
      break;
    }
    // Mirror of the target-right case, with the channel left of the source.
    case TARGET_LEFT: {
      double srcDist = ym - bs.getY();
      double tgtDist = ym - bt.getY();
      double dy = ym - yn;
      double tgtRight = bt.getX() + bt.getWidth();
      double srcLeft = bs.getX();
      double snapped;
      if (gridEnabled) {
        snapped = snapToGridDirected(bs.getX() - portOffset, false, true);
      } else {
        snapped = bs.getX() - portOffset;
      }

      switch (n) {
      case 1:
        if (srcDist > tgtDist) {
          shiftUp(path, ym - bs.getY() + portOffset, true);
        } else {
          shiftUp(path, ym - bt.getY() + portOffset, true);
        }
        shiftLeft(path, xm - xn, false);
        shiftDown(path, yn - lastY(path), false);
        break;
      case 4:
        if (dy >= srcDist + portOffset) {
          shiftUp(path, dy, false);
          shiftLeft(path, xm - xn, false);
          break;
        }
        shiftUp(path, srcDist + portOffset, true);
        if (isBetween(tgtRight, srcLeft, snapped)) {
          shiftLeft(path, xm - bs.getX() + portOffset, true);
        } else {
          double gap = bs.getX() - (bt.getX() + bt.getWidth());
          // Moves to the middle of the gap between the target's right side and the source's left
          // side.
          shiftLeft(path, xm - (bt.getX() + bt.getWidth()) - 0.5d * gap, false);
        }
        shiftDown(path, yn - lastY(path), false);
        shiftLeft(path, lastX(path) - xn, false);
        break;
      case 2:
        shiftUp(path, ym - bs.getY() + portOffset, true);
        if (isBetween(tgtRight, srcLeft, snapped)) {
          shiftLeft(path, xm - bs.getX() + portOffset, true);
          shiftDown(path, bt.getY() + bt.getHeight() + portOffset - lastY(path), true);
        } else {
          shiftRight(path, bs.getX() + bs.getWidth() - xm + portOffset, true);
          if (bs.getY() + bs.getHeight() + portOffset > bt.getY() + bt.getHeight()) {
            shiftDown(path, bs.getY() + bs.getHeight() + portOffset - lastY(path), true);
          } else {
            shiftDown(path, bt.getY() + bt.getHeight() + portOffset - lastY(path), true);
          }
        }
        shiftLeft(path, lastX(path) - xn, false);
        shiftUp(path, lastY(path) - yn, false);
        break;
      case 8:
        if (srcDist > tgtDist) {
          shiftUp(path, ym - bs.getY() + portOffset, true);
        } else {
          shiftUp(path, ym - bt.getY() + portOffset, true);
        }
        shiftLeft(path, xm - bt.getX() + portOffset, true);
        shiftDown(path, yn - lastY(path), false);
        shiftRight(path, xn - lastX(path), false);
        break;
      default:
        break;
      }
      break;
    }
    default:
      break;
    }

    // rotate edge back
    A.A.L lp = path.K();
    // Maps every point back with the transpose of t; for side 4, (X, Y) returns to (-Y, X).
    for (; lp != null; lp = lp.C()) {
      L point = (L) lp.A();
      lp.A(new L(point.A * t[0] + point.D * t[1], point.A * t[2] + point.D * t[3]));
    }
    return path;
  }

  /**
   * Sums the component costs; edges whose Y() is true leave out the length term, others leave out
   * the same-side term. The result is only compared among candidates of one edge in B.
   */
  protected double calculateCost(A.A.H edge, A.A.a path, FA sourcePort, FA targetPort) {
    double lengthCosts = getLengthCost(edge, path, sourcePort, targetPort);
    double bendCosts = getBendCost(edge, path, sourcePort, targetPort);
    double crossingCosts = getCrossingCost(edge, path, sourcePort, targetPort);
    double samePortCosts = getSamePortCost(edge, path, sourcePort, targetPort);
    double portCosts = getPortWeightCost(edge, path, sourcePort, targetPort);

    // loops don't create edge length costs
    return (edge.Y()) ? bendCosts + crossingCosts + samePortCosts + portCosts : lengthCosts
        + bendCosts + crossingCosts + portCosts;
  }

  protected double getPortWeightCost(A.A.H edge, A.A.a path,
      FA sourcePort, FA targetPort) {
    return sourcePort.F() + targetPort.F();
  }

  /**
   * Counts interior points: a straight two-point path costs 0 and a route with three bends (five
   * points) costs three times bendPenalty.
   */
  protected double getBendCost(A.A.H edge, A.A.a path, FA sourcePort,
      FA targetPort) {
    return bendPenalty * (path.size() - 2);
  }

  /**
   * A same-side loop pays bendPenalty + 1, which is 2 with the defaults.
   */
  protected double getSamePortCost(A.A.H edge, A.A.a path,
      FA sourcePort, FA targetPort) {
    if (sourcePort.C() == targetPort.C() && edge.X() == edge.V()) {
      // self loop leaving and entering on the same side
      return bendPenalty + 1d;
    }
    return 0;
  }

  /**
   * Sums last.A(current) over consecutive points as len and returns 1 - 1/len: 10 gives 0.9 and
   * 100 gives 0.99. For lengths of at least 1 the value stays in [0, 1), so length cannot outweigh
   * a difference of 1 or more in the other costs.
   */
  protected double getLengthCost(A.A.H edge, A.A.a path, FA sourcePort,
      FA targetPort) {
    double len = 0d;
    L last = null;
    for (Iterator pIt = path.iterator(); pIt.hasNext();) {
      L current = (L) pIt.next();
      if (last != null) {
        len += last.A(current);
      }
      last = current;
    }
    if (len > 0) {
      return 1d - 1d / len;
    }
    return 0;
  }

  /**
   * Queries each segment against the event list of the perpendicular sweep axis. A fresh
   * sweepStamp per segment lets sumCrossings skip objects that closed before the segment's
   * position. A segment whose endpoints differ by more than EPSILON in both x and y throws
   * IllegalStateException.
   */
  protected double getCrossingCost(A.A.H edge, A.A.a path,
      FA sourcePort, FA targetPort) {
    double sum = 0d;

    // With all three penalties at zero the scans are skipped.
    if (getHorizontalCrossingPenalty() == 0
        && getVerticalCrossingPenalty() == 0 && getNodePenalty() == 0) {
      return sum;
    }

    L p1 = null;
    for (Iterator pIt = path.iterator(); pIt.hasNext();) {
      L p2 = (L) pIt.next();
      if (p1 != null) {
        sweepStamp++;
        // A vertical segment has its x as pos and its y range as span, checked against
        // horizontalEvents; horizontal segments use verticalEvents with the roles swapped.
        if (Math.abs(p2.A() - p1.A()) <= EPSILON) {
          // vertical segment
          sum = sumCrossings(edge, sum, horizontalEvents, p2.A(),
              Math.min(p2.B(), p1.B()), Math.max(p2.B(), p1
                  .B()));
        } else if (Math.abs(p2.B() - p1.B()) <= EPSILON) {
          // horizontal segment
          sum = sumCrossings(edge, sum, verticalEvents, p2.B(),
              Math.min(p2.A(), p1.A()), Math.max(p2.A(), p1
                  .A()));
        } else {
          throw new IllegalStateException(
              "Edge is not routed orthogonally!");
        }
      }
      p1 = p2;
    }

    return sum;
  }

  /**
   * Starts at the last event at or before pos and walks backward. The openEventCount there tells
   * how many objects are open; each close event passed stamps its object so its earlier open event
   * is ignored, and each open event of an unstamped object adds that object's cost and lowers the
   * counter. The walk stops when the counter reaches 0 or the list start is reached.
   */
  private double sumCrossings(A.A.H edge, double cost,
      List events, double pos, double start, double end) {
    // An index of -1 means pos lies before every event and nothing is charged.
    int idx = findIndexByX(pos, events) - 1;
    int open = idx >= 0 ? ((Event) events.get(idx)).openEventCount
        : 0;
    Event event = idx >= 0 ? (Event) events.get(idx) : null;
    for (; open != 0 && event != null;) {
      if (!event.open) {
        event.graphicalObject.sweepIndex = sweepStamp;
      } else if (event.open) {
        if (event.graphicalObject.sweepIndex != sweepStamp) {
          cost += event.graphicalObject.getCrossingCost(edge, pos,
              start, end, this);
          open--;
        }
      } else {
        throw new InternalError("Event Type undefined!");
      }
      event = idx > 0 ? (Event) events.get(--idx) : null;
    }
    return cost;
  }

  /**
   * Binary search for the index just past the last event with x at most the given x, then steps
   * back over close events at exactly x so objects ending there still count as open. With [open A
   * at 0, close A at 10] and x = 10 the result is 1, so a query at 10 sees A. Returns 0 for an
   * empty list or an x before the first event.
   */
  private int findIndexByX(double x, List list) {
    if (list.isEmpty()) {
      return 0;
    }

    if (((Event) list.get(0)).x > x) {
      return 0;
    }

    int start = 0;
    int end = list.size();
    int mid;

    while (true) {
      mid = (start + end) / 2;
      Event event = (Event) list.get(mid);
      if (event.x <= x) {
        start = mid;
      } else {
        end = mid;
      }

      if (end - start <= 1) {
        break;
      }
    }
    while (end > 0 && ((Event) list.get(end - 1)).x == x && !((Event) list.get(end - 1)).open) {
      end--;
    }
    return end;
  }

  /**
   * Returns the position after the last event comparing at most equal to event, so equal events
   * keep insertion order; the cases before all and after all are handled before the search.
   */
  private int findInsertIndex(Event event, List list) {
    if (list.isEmpty()) {
      return 0;
    }

    if (((Event) list.get(0)).compareTo(event) > 0) {
      return 0;
    }

    if (((Event) list.get(list.size() - 1)).compareTo(event) < 0) {
      return list.size();
    }

    int start = 0;
    int end = list.size();
    int mid;

    while (true) {
      mid = (start + end) / 2;
      Event current = (Event) list.get(mid);
      if (current.compareTo(event) <= 0) {
        start = mid;
      } else {
        end = mid;
      }
      if (end - start <= 1) {
        break;
      }
    }
    return end;
  }

  // true if value lies between lower and upper with at least the port offset to both
  private boolean isBetween(double lower, double upper, double value) {
    return value - lower >= portOffset && upper - value >= portOffset;
  }

  private double lastX(A.A.a path) {
    return ((L) path.H()).A();
  }

  private double lastY(A.A.a path) {
    return ((L) path.H()).B();
  }

  /**
   * Places a side-only port at the middle of the given side as an offset from the node center;
   * with the grid on, the coordinate along the side moves to the nearest grid line. Side 1 and any
   * value other than 2, 4 and 8 use the top side. The side and cost of port are kept.
   */
  private FA offsetPort(FA port, s bounds, int side) {
    double offsetX;
    double offsetY;

    switch (side) {
    case 2:
      offsetX = gridEnabled ? gridOffset(bounds.getX() + 0.5d * bounds.getWidth(),
          true) : 0;
      offsetY = bounds.getHeight() * 0.5d;
      break;
    case 4:
      offsetX = bounds.getWidth() * 0.5d;
      offsetY = gridEnabled ? gridOffset(bounds.getY() + 0.5d * bounds.getHeight(),
          false) : 0;
      break;
    case 8:
      offsetX = -bounds.getWidth() * 0.5d;
      offsetY = gridEnabled ? gridOffset(bounds.getY() + 0.5d * bounds.getHeight(),
          false) : 0;
      break;
    default:
      offsetX = gridEnabled ? gridOffset(bounds.getX() + 0.5d * bounds.getWidth(),
          true) : 0;
      offsetY = -bounds.getHeight() * 0.5d;
      break;
    }

    return FA.A(offsetX, offsetY, port.C(),
        port.F());
  }

  /**
   * Returns the signed shift from d to the nearest grid line in the current frame, taking the
   * larger line on ties. With spacing 10 and origin 0, d = 53 gives -3 and d = 55 gives 5. Returns
   * 0 when the grid is off or the spacing is not positive.
   */
  private double gridOffset(double d, boolean isXCoord) {
    if (gridEnabled && gridSpacing > 0) {
      double origin = isXCoord ? currentOrigin.A() : currentOrigin.B();
      double leftOffset = Math.floor((d - origin) / gridSpacing) * gridSpacing + origin - d;
      double rightOffset = Math.ceil((d - origin) / gridSpacing) * gridSpacing + origin - d;

      if (Math.abs(leftOffset) < Math.abs(rightOffset)) {
        return leftOffset;
      }
      return rightOffset;
    }
    return 0;
  }

  /**
   * Classifies b2 relative to b1. Overlapping or touching x extents give below or above, decided
   * by strict separation and then by comparing tops, with equal tops giving above; overlapping y
   * extents give right or left the same way; otherwise a diagonal code. Source (0,0,40,40) and
   * target (100,100,40,40) are separated both ways, giving TARGET_BELOW_RIGHT.
   */
  private byte relativeDirection(s b1, s b2) {
    double x1 = b1.getX();
    double y1 = b1.getY();
    double w1 = b1.getWidth();
    double h1 = b1.getHeight();

    double x2 = b2.getX();
    double y2 = b2.getY();
    double w2 = b2.getWidth();
    double h2 = b2.getHeight();

    boolean left = x1 < x2 && x1 + w1 < x2;
    boolean right = x1 > x2 && x1 > x2 + w2;
    boolean top = y1 < y2 && y1 + h1 < y2;
    boolean bottom = y1 > y2 && y1 > y2 + h2;

    // horizontal extents overlap
    if (!left && !right) {
      if (y1 + h1 < y2) {
        return TARGET_BELOW;
      }
      if (y1 > y2 + h2) {
        return TARGET_ABOVE;
      }

      if (y1 < y2) {
        return TARGET_BELOW;
      }
      return TARGET_ABOVE;
    }

    // vertical extents overlap
    if (!top && !bottom) {
      if (x1 + w1 < x2) {
        return TARGET_RIGHT;
      }
      if (x1 > x2 + w2) {
        return TARGET_LEFT;
      }

      if (x1 < x2) {
        return TARGET_RIGHT;
      }
      return TARGET_LEFT;
    }

    // diagonal relation
    if (x1 < x2) {
      if (y1 < y2) {
        return TARGET_BELOW_RIGHT;
      }
      if (y1 > y2) {
        return TARGET_ABOVE_RIGHT;
      }
      return TARGET_BELOW;
    }

    if (x1 > x2) {
      if (y1 < y2) {
        return TARGET_BELOW_LEFT;
      }
      if (y1 > y2) {
        return TARGET_ABOVE_LEFT;
      }
    }

    return TARGET_BELOW;
  }

  // only the first set direction bit is decoded
  private static boolean[] decodeDirections(int sides) {
    // Slots follow the order 1, 4, 2, 8, which rotatePorts treats as cyclic; 15 decodes as side 1
    // alone.
    boolean[] directions = new boolean[4];
    if ((sides & 1) != 0) {
      directions[0] = true;
      return directions;
    }
    if ((sides & 4) != 0) {
      directions[1] = true;
      return directions;
    }
    if ((sides & 2) != 0) {
      directions[2] = true;
      return directions;
    }
    if ((sides & 8) != 0) {
      directions[3] = true;
    }
    return directions;
  }

  // only the first set direction is encoded
  private static int encodeDirections(boolean[] dirs) {
    // Inverse of decodeDirections; an all-false array gives 0.
    int sides = 0;
    if (dirs[0]) {
      sides |= 1;
      return sides;
    }
    if (dirs[1]) {
      sides |= 4;
      return sides;
    }
    if (dirs[2]) {
      sides |= 2;
      return sides;
    }
    if (dirs[3]) {
      sides |= 8;
    }
    return sides;
  }

  /**
   * Moves the decoded side forward by one, two or three slots: side 8 (slot 3) with QUARTER_TURN
   * becomes slot 0, side 1. Input 0 decodes to no side and comes back as 0.
   */
  private int rotatePorts(int ports, byte times) {
    boolean[] dirs = decodeDirections(ports);
    for (int i = 0; i < dirs.length; ++i) {
      if (dirs[i]) {
        int shifted = 0;
        switch (times) {
        case QUARTER_TURN:
          shifted = (i + 1) % dirs.length;
          break;
        case HALF_TURN:
          shifted = (i + 2) % dirs.length;
          break;
        case THREE_QUARTER_TURN:
          shifted = (i + 3) % dirs.length;
          break;
        default:
          throw new IllegalArgumentException("Undefined angle given: "
              + times);
        }
        dirs[shifted] = true;
        dirs[i] = false;
        // Stops after the first move, so a side moved to a later slot is not moved again.
        break;
      }
    }
    return encodeDirections(dirs);
  }

  /**
   * Rounds coord onto the grid in the direction of travel, ceil when isInc and floor otherwise,
   * relative to currentOrigin. With spacing 10 and origin 5, 53 becomes 55 when increasing and 45
   * when decreasing. Returns coord unchanged when the grid is off.
   */
  private double snapToGridDirected(double coord, boolean isInc,
      boolean isXCoord) {

    if (gridEnabled) {
      if (isInc) {
        if (isXCoord) {
          return Math.ceil((coord - currentOrigin.A()) / gridSpacing)
              * gridSpacing + currentOrigin.A();
        }
        return Math.ceil((coord - currentOrigin.B()) / gridSpacing)
            * gridSpacing + currentOrigin.B();
      }
      if (isXCoord) {
        return Math.floor((coord - currentOrigin.A()) / gridSpacing)
            * gridSpacing + currentOrigin.A();
      }
      return Math.floor((coord - currentOrigin.B()) / gridSpacing)
          * gridSpacing + currentOrigin.B();
    }
    return coord;
  }

  /**
   * Appends a point shift below the last point; a negative shift moves up. With snap on, the new y
   * goes to the next grid line in increasing y, so a positive move is never shortened.
   */
  private void shiftDown(A.A.a path, double shift, boolean snap) {
    double x = lastX(path);
    double y = lastY(path);

    if (snap && gridEnabled) {
      y = snapToGridDirected(y + shift, true, false);
    } else {
      y += shift;
    }
    path.add(new L(x, y));
  }

  /**
   * Appends a point shift left of the last point; with snap on, the new x goes to the next grid
   * line in decreasing x.
   */
  private void shiftLeft(A.A.a path, double shift, boolean snap) {
    double x = lastX(path);
    double y = lastY(path);

    if (snap && gridEnabled) {
      x = snapToGridDirected(x - shift, false, true);
    } else {
      x -= shift;
    }
    path.add(new L(x, y));
  }

  /**
   * Appends a point shift right of the last point; with snap on, the new x goes to the next grid
   * line in increasing x.
   */
  private void shiftRight(A.A.a path, double shift, boolean snap) {
    double x = lastX(path);
    double y = lastY(path);

    if (snap && gridEnabled) {
      x = snapToGridDirected(x + shift, true, true);
    } else {
      x += shift;
    }
    path.add(new L(x, y));
  }

  /**
   * Appends a point shift above the last point; with snap on, the new y goes to the next grid line
   * in decreasing y.
   */
  private void shiftUp(A.A.a path, double shift, boolean snap) {
    double x = lastX(path);
    double y = lastY(path);

    if (snap && gridEnabled) {
      y = snapToGridDirected(y - shift, false, false);
    } else {
      y -= shift;
    }
    path.add(new L(x, y));
  }

  /**
   * Callers pass the endpoint with the smaller key coordinate first, so the open event precedes
   * the close event after sorting; the span is stored low to high.
   */
  private void addEdgeEvents(List list, double ax, double ay,
      double ax2, double ay2) {
    EdgeObject eo = new EdgeObject(ax, ay, ax2, ay2);
    Event beginEvent = new Event(true, ax, Math.min(ay, ay2), Math
        .max(ay, ay2), eo);
    Event endEvent = new Event(false, ax2, Math.min(ay, ay2), Math
        .max(ay, ay2), eo);
    list.add(beginEvent);
    list.add(endEvent);
  }

  /**
   * Sorts the events and sets each event's openEventCount to the number of objects open right
   * after it. debt tracks how long backward scans in sumCrossings would become; once it exceeds
   * maxEventsBeforeSplit at a new x, every active object opened more than maxEventGap events
   * earlier is closed and reopened just before the current event, so later scans meet a recent
   * open event for it.
   */
  private void sweep(List events) {
    Collections.sort(events);
    Set active = new HashSet();
    int openEvents = 0;
    int debt = 0;
    double currentX = -Double.MAX_VALUE;
    int idx = 0;
    while (idx < events.size()) {
      Event event = (Event) events.get(idx);
      // split long-open objects to keep the backward scan short
      if (event.x > currentX && debt > maxEventsBeforeSplit) {
        // Splitting happens only at the first event of a new x, so the inserted events share that
        // x and the list stays ordered by x.
        List splitList = new ArrayList();
        for (Iterator gIt = active.iterator(); gIt.hasNext();) {
          GraphicalObject go = (GraphicalObject) gIt.next();
          if (idx - go.sweepIndex > maxEventGap) {
            splitList.add(go);
            // The close event goes before the current event; the count drops because the object is
            // no longer open after it.
            Event splitEvent = go.createEvent(false, event.x);
            splitEvent.openEventCount = --openEvents;
            events.add(idx, splitEvent);

            debt -= idx - go.sweepIndex;

            idx++;
          }
        }

        // Reopen events go after all the inserted close events, and each object's sweepIndex moves
        // to its new open event.
        for (int i = splitList.size() - 1; i >= 0; --i) {
          GraphicalObject go = (GraphicalObject) splitList.get(i);
          Event splitEvent = go.createEvent(true, event.x);
          splitEvent.openEventCount = ++openEvents;
          events.add(idx, splitEvent);
          go.sweepIndex = idx;
          idx++;

          debt += openEvents;
        }
      }
      currentX = event.x;

      if (event.open) {
        active.add(event.graphicalObject);
        // During sweep, sweepIndex holds the list index of the object's open event; distances to
        // it feed debt and the split test.
        event.graphicalObject.sweepIndex = idx;
        openEvents++;
      } else {
        active.remove(event.graphicalObject);
        debt -= idx - event.graphicalObject.sweepIndex;
        event.graphicalObject.sweepIndex = 0;
        openEvents--;
      }

      debt += openEvents;
      event.openEventCount = openEvents;
      idx++;
    }
  }

  /**
   * Adds each consecutive point pair of a routed path to both lists: unchanged to horizontalEvents
   * and with x and y swapped to verticalEvents, matching how node borders are stored.
   */
  private void updateEvents(A.A.a path) {
    L p1 = null;
    for (Iterator pIt = path.iterator(); pIt.hasNext();) {
      L p2 = (L) pIt.next();
      if (p1 != null) {
        addSegmentEvents(new L(p2.D, p2.A),
          new L(p1.D, p1.A), verticalEvents);
        addSegmentEvents(p2, p1, horizontalEvents);
      }
      p1 = p2;
    }
  }

  /**
   * Inserts one segment into an already sorted and counted list without re-sorting. Endpoints are
   * ordered by x, and events between the two insertion points gain one open object.
   */
  private void addSegmentEvents(L p1, L p2, List events) {
    L lp = p1.A() <= p2.A() ? p1 : p2;
    L rp = p1.A() <= p2.A() ? p2 : p1;

    EdgeObject eo = new EdgeObject(lp.A(), lp.B(), rp
        .A(), rp.B());
    Event beginEvent = new Event(true, lp.A(), lp.B(), rp.B(), eo);
    Event endEvent = new Event(false, rp.A(), rp.B(), lp.B(), eo);

    int idx1 = findInsertIndex(endEvent, events);
    int idx2 = findInsertIndex(beginEvent, events);

    // The close event's count is the count before its position, read before the increments below,
    // since the new segment is no longer open after it.
    endEvent.openEventCount = events.size() > idx1 - 1 && idx1 > 0 ? ((Event) events
        .get(idx1 - 1)).openEventCount
        : 0;
    for (int i = idx2; i < idx1; ++i) {
      ((Event) events.get(i)).openEventCount++;
    }

    // Read after the increments, from an index below idx2 that the loop did not touch.
    int beginningCount = events.size() > idx2 - 1 && idx2 > 0 ? ((Event) events
        .get(idx2 - 1)).openEventCount : 0;

    beginEvent.openEventCount = beginningCount + 1;
    // The close event goes in first: idx2 is at most idx1, so inserting at idx1 leaves idx2 valid,
    // whereas the other order would shift the close position by one.
    events.add(idx1, endEvent);
    events.add(idx2, beginEvent);
  }

  private void verifyEventOrder(List list) {
    for (int i = 1; i < list.size(); ++i) {
      Event e1 = (Event) list.get(i - 1);
      Event e2 = (Event) list.get(i);
      if (e1.x > e2.x) {
        throw new InternalError("Ah!");
      }
    }

    int openEvents = 0;
    for (int i = 0; i < list.size(); ++i) {
      Event event = (Event) list.get(i);
      if (event.open) {
        openEvents++;
      } else {
        openEvents--;
      }

      if (event.openEventCount != openEvents) {
        throw new InternalError("Uh!");
      }
    }
  }

  /**
   * Obstacle stored in the event lists. sweepIndex is reused: sweep keeps the open event's index
   * there, and sumCrossings keeps the stamp of the last query that passed its close event.
   */
  abstract static class GraphicalObject {
    int sweepIndex;

    /**
     * pos is the query segment's coordinate on the list's sweep axis and start..end its span on
     * the other axis; returns what that segment pays for meeting this object.
     */
    abstract double getCrossingCost(A.A.H edge, double pos,
        double start, double end,
        OrthogonalPatternEdgeRouter router);

    /**
     * Used by sweep to close and reopen an object at x.
     */
    abstract Event createEvent(boolean open, double x);
  }

  /**
   * Segment in the coordinates of the list it belongs to.
   */
  static class EdgeObject extends GraphicalObject {
    private final double x1;
    private final double y1;
    private final double x2;
    private final double y2;

    EdgeObject(double x1, double y1, double x2, double y2) {
      this.x1 = x1;
      this.y1 = y1;
      this.x2 = x2;
      this.y2 = y2;
    }

    public String toString() {
      return "EdgeObject{}";
    }

    Event createEvent(boolean open, double x) {
      return new Event(open, x, Math.min(y1, y2), Math.max(y1, y2),
          this);
    }

    /**
     * Spans that miss the segment's range cost nothing; touching counts. A segment spread along
     * the sweep axis is intersected at pos: (0,0)-(100,0) against a query at pos 50 spanning
     * -10..10 meets it at 0 and costs the horizontal penalty. A segment with a single sweep
     * coordinate lies parallel to the query, and overlapping ranges cost the vertical penalty.
     */
    double getCrossingCost(A.A.H edge, double pos, double start,
        double end, OrthogonalPatternEdgeRouter router) {
      if (end < y1 && end < y2) {
        return 0;
      }
      if (start > y1 && start > y2) {
        return 0;
      }

      final double hcp = router.getHorizontalCrossingPenalty();
      if (x2 != x1) {
        final double m = (y2 - y1) / (x2 - x1);
        double y = y1 + m * (pos - x1);
        return y <= end && y >= start ? hcp : 0;
      } else {
        final double vcp = router.getVerticalCrossingPenalty();
        if (y2 > y1) {
          return start <= y2 && end >= y1 ? vcp : 0;
        } else {
          return start <= y1 && end >= y2 ? vcp : 0;
        }
      }
    }
  }

  /**
   * Node rectangle in the coordinates of its list; in verticalEvents x and y are swapped, so minX
   * and maxX hold y values.
   */
  static class NodeObject extends GraphicalObject {
    private final A.A.Y node;
    private final double minX;
    private final double minY;
    private final double maxX;
    private final double maxY;

    NodeObject(A.A.Y node, double minX, double minY, double width,
        double height) {
      this.node = node;
      this.minX = minX;
      this.minY = minY;
      this.maxX = width + minX;
      this.maxY = height + minY;
    }

    /**
     * Free when the node is the edge's source or target, or when groupNodes flags it and its value
     * in nodeIds equals the value parentIds holds for the source or target. Otherwise nodePenalty
     * is charged if pos lies within the node's sweep extent and the span overlaps its other
     * extent, borders included.
     */
    double getCrossingCost(A.A.H edge, double pos, double start,
        double end, OrthogonalPatternEdgeRouter router) {
      A.A.D data = edge.a();

      A.A.K groupNodes = data.G(A.G.C.C.A_3);
      A.A.K nodeIds = data.G(A.G.C.C.E);
      A.A.K parentIds = data.G(A.G.C.C.B);
      if (nodeIds != null && parentIds != null && groupNodes != null && groupNodes.getBool(node)) {
        Object groupId = nodeIds.get(node);
        Object sourceParent = parentIds.get(edge.X());
        Object targetParent = parentIds.get(edge.V());
        if (sourceParent != null && sourceParent.equals(groupId) || targetParent != null
            && targetParent.equals(groupId)) {
          return 0;
        }
      }
      if (node == edge.X() || node == edge.V()) {
        return 0;
      }

      return pos >= minX && pos <= maxX && start <= maxY
          && end >= minY ? router.getNodePenalty() : 0;
    }

    Event createEvent(boolean open, double x) {
      return new Event(open, x, minY, maxY, this);
    }

    public String toString() {
      return "NodeObject{" + "node=" + node + '}';
    }
  }

  /**
   * Open or close point of one object at sweep coordinate x with span yBegin..yEnd, stored low to
   * high; openEventCount is filled in by sweep or addSegmentEvents.
   */
  static class Event implements Comparable {
    final boolean open;
    final double x;
    final double yBegin;
    final double yEnd;
    int openEventCount;

    final GraphicalObject graphicalObject;

    Event(boolean open, GraphicalObject graphicalObject) {
      this(open, 0d, 0d, 0d, graphicalObject);
    }

    Event(boolean open, double x, double yBegin, double yEnd,
        GraphicalObject graphicalObject) {
      this.open = open;
      this.graphicalObject = graphicalObject;
      this.x = x;
      if (yBegin < yEnd) {
        this.yBegin = yBegin;
        this.yEnd = yEnd;
      } else {
        this.yBegin = yEnd;
        this.yEnd = yBegin;
      }
    }

    /**
     * Orders by x; at equal x open events come before close events, so objects that only touch at
     * x are both open there. Equal events compare 0, and Collections.sort is stable, so they keep
     * insertion order.
     */
    public int compareTo(Object o) {
      Event e2 = (Event) o;
      double xComp = (x - e2.x);
      if (xComp > 0) {
        return 1;
      }
      if (xComp < 0) {
        return -1;
      }

      if (open) {
        return e2.open ? 0 : -1;
      }
      return e2.open ? 1 : 0;
    }

    public String toString() {
      return "Event{" + "open=" + open + ", x=" + x + ", yBegin="
          + yBegin + ", yEnd=" + yEnd + ", openEventCount="
          + openEventCount + ", graphicalObject="
          + graphicalObject + '}';
    }
  }

  /**
   * Sets the key of the data provider that marks the edges to route.
   *
   * @see #getAffectedEdges()
   */
  public void setAffectedEdges(Object dp) {
    // Read at the start of B, so a change takes effect on the next call.
    affectedEdges = dp;
  }

  /**
   * Gets the key of the data provider that marks the edges to route.
   *
   * @see #setAffectedEdges(Object)
   */
  public Object getAffectedEdges() {
    return affectedEdges;
  }

  /**
   * Sets the distance of the port candidates of self loops to the node corners.
   */
  public void setPortOffset(double d) {
    // Besides placing the self-loop candidates, this value is the clearance used by every route
    // pattern and by isBetween.
    portOffset = d;
  }

  /**
   * Gets the distance of the port candidates of self loops to the node corners.
   */
  public double getPortOffset() {
    return portOffset;
  }

  public void setGridSpacing(double spacing) {
    // Values below 2 are rejected; 2 itself is accepted.
    if (spacing < 2)
      throw new IllegalArgumentException("Grid width must be greater than 2");
    this.gridSpacing = spacing;
  }

  public double getGridSpacing() {
    return gridSpacing;
  }

  public void setGridOrigin(L origin) {
    // Stored as given and read in every buildPath call to derive currentOrigin.
    this.gridOrigin = origin;
  }

  public L getGridOrigin() {
    return gridOrigin;
  }

  public void setGridEnabled(boolean enabled) {
    // Controls snapping in buildPath and in the shift helpers, and grid alignment of side-only
    // ports in offsetPort.
    this.gridEnabled = enabled;
  }

  public boolean isGridEnabled() {
    return gridEnabled;
  }

  /**
   * Sets the cost that is added per crossing of a non-vertical edge segment.
   */
  public void setHorizontalCrossingPenalty(double d) {
    this.horizontalCrossingPenalty = d;
  }

  /**
   * Gets the cost that is added per crossing of a non-vertical edge segment.
   */
  public double getHorizontalCrossingPenalty() {
    return horizontalCrossingPenalty;
  }

  /**
   * Gets the cost that is added per crossing of a node.
   */
  public double getNodePenalty() {
    return nodePenalty;
  }

  /**
   * Sets the cost that is added per crossing of a node.
   */
  public void setNodePenalty(double penalty) {
    this.nodePenalty = penalty;
  }

  /**
   * Sets the cost that is added per bend on an edge.
   */
  public void setBendPenalty(double d) {
    this.bendPenalty = d;
  }

  /**
   * Gets the cost that is added per bend on an edge.
   */
  public double getBendPenalty() {
    return bendPenalty;
  }

  /**
   * Gets the cost that is added per crossing of a vertical edge segment.
   */
  public double getVerticalCrossingPenalty() {
    return verticalCrossingPenalty;
  }

  /**
   * Sets the cost that is added per crossing of a vertical edge segment.
   */
  public void setVerticalCrossingPenalty(double d) {
    this.verticalCrossingPenalty = d;
  }
}
