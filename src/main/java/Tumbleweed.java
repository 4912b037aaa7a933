import java.applet.Applet;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * This is an applet that shows the web pages given as parameters
 * as an animated graph of nodes and links that you can navigate.
 */
public class Tumbleweed extends Applet {
  static final java.awt.Color NODE_DOT_COLOR = new Color(80, 100, 150);
  static final java.awt.Color NODE_TEXT_COLOR = new Color(200, 200, 200);
  static final java.awt.Color LINK_COLOR = new Color(80, 100, 120);
  static final java.awt.Color BACKGROUND_COLOR = new Color(0, 0, 0);

  static final java.awt.Color BASIC_COLOR = new Color(151, 151, 151);
  static final java.awt.Color QUOTE_COLOR = new Color(255, 200, 200);
  static final java.awt.Color NEWS_COLOR = new Color(100, 200, 255);
  static final java.awt.Color HUMOR_COLOR = new Color(255, 255, 100);
  static final java.awt.Color COMMENTARY_COLOR = new Color(255, 200, 120);
  static final java.awt.Color PRO_BUSH_COLOR = new Color(255, 140, 140);
  static final java.awt.Color ANTI_BUSH_COLOR = new Color(140, 140, 255);
  static final java.awt.Color ORGANIZATION_COLOR = new Color(170, 255, 200);

  static final java.awt.Color COPYRIGHT_NOTICE_COLOR = new Color(100, 120, 120);

  static final java.awt.Color REDISH = new Color(255, 100, 100);
  static final java.awt.Color ORANGEISH = new Color(255, 180, 100);
  static final java.awt.Color YELLOWISH = new Color(230, 230, 100);
  static final java.awt.Color GREENISH = new Color(100, 255, 100);
  static final java.awt.Color BLUEISH = new Color(130, 180, 255);
  static final java.awt.Color PURPLEISH = new Color(190, 100, 255);

  static final int MAX_LINKS = 100;
  static final int MAX_NODES = 100;
  static final int MAX_IMAGES = 100;
  static final int MAX_ENTRIES = 1000;
  /**
   * Also sets the length of the label color cycle and the number of slots positioned and
   * hit-tested per link.
   */
  static final int MAX_WEB_PAGE_NODES_PER_LINK = 6;

  static final double LINK_BOUNDARY_RADIUS = 1.0;
  static final double WEB_PAGE_NODE_VERTICAL_SPAN = 60;
  static final double WEB_PAGE_NODE_HORIZONTAL_SPAN = 100;

  // Forces used by the node physics:
  static final double HIGH_PRIORITY_VERTICALITY_FORCE = 0.02;
  static final double HIGH_PRIORITY_CENTER_FORCE = 0.01;
  static final double SWIRL_FORCE = 0.0015;
  /**
   * Also used in init as a fraction of the width to spread starting y positions.
   */
  static final double RANDOM_JITTER = 0.1;
  static final double AIR_FRICTION = 0.3;
  static final double BOUNDARY_COLLISION_FORCE = 0.08;
  static final double REPULSION_FORCE = 20.0;
  // This attraction is nominal and subtle:
  static final double CENTER_ATTRACTION_FORCE = 0.015;
  static final double LINK_ATTRACTION_FORCE = 0.004;

  static final int WEB_PAGE_NODE_KIND_BASIC = 0;
  static final int WEB_PAGE_NODE_KIND_QUOTE = 1;
  static final int WEB_PAGE_NODE_KIND_NEWS = 2;
  static final int WEB_PAGE_NODE_KIND_HUMOR = 3;
  static final int WEB_PAGE_NODE_KIND_COMMENTARY = 4;
  static final int WEB_PAGE_NODE_KIND_RIGHT = 5;
  static final int WEB_PAGE_NODE_KIND_LEFT = 6;
  static final int WEB_PAGE_NODE_KIND_ORGANIZATION = 7;
  
  static final int DESIRED_ANIMATION_FPS = 30;
  
  Thread animationThread;

  static final double ONE_HALF = 0.5;

  volatile boolean stopRequested = false;

  Point mouseLocation = new Point();

  int numLinks = 0;
  int numNodes = 0;

  int chosenLink = -1;

  boolean mouseOverVentrellaWebSiteAddress = false;

  // Note: offscreenImage(etc.) are for double-buffering
  Image offscreenImage;
  Dimension offscreenSize;
  Graphics offscreenGraphics;

  // We will track things in nodes and anchor branches at each node:
  private Node[] node = new Node[MAX_NODES];
  private Link[] link = new Link[MAX_LINKS];

  /**
   * A click on a hovered slot of the chosen link opens its URL in a new window and keeps the
   * selection. Any other click demotes the chosen link and its end nodes to medium priority, then
   * tries to select the link under the cursor.
   */
  void TriggerActionsWhenMouseJustPressed() {
    // First find out if we need to do something with a web page node:
    boolean aWebPageNodeHasBeenClicked = false;
    if (chosenLink != -1) {
      for (int n = 0; n < MAX_WEB_PAGE_NODES_PER_LINK; n++) {
        if (link[chosenLink].webPageNode[n].mouseRollingOverMe) {
          aWebPageNodeHasBeenClicked = true;
          getAppletContext().showDocument(link[chosenLink].webPageNode[n].url,
                                          "_blank");
        }
      }
      if (!aWebPageNodeHasBeenClicked) {
        // This is a bit of a hack! I would rather wait for the explosion to finish
        link[chosenLink].priority = 2;
        node[link[chosenLink].node1].priority = 2;
        node[link[chosenLink].node2].priority = 2;

        chosenLink = -1;
      }
    }

    // Then see if it is OK to choose a link:
    if (!aWebPageNodeHasBeenClicked) {
      chosenLink = testForChoosingLinkViaMouseClick();
    }
  }

  void Tumbleweed_MouseDragged(MouseEvent event) {
    mouseLocation.setLocation(event.getPoint());
  }

  void Tumbleweed_MousePressed(MouseEvent event) {
    mouseLocation.setLocation(event.getPoint());
    TriggerActionsWhenMouseJustPressed();
  }

  void Tumbleweed_MouseReleased(MouseEvent event) {
    mouseLocation.setLocation(event.getPoint());
  }

  // call this to add a new entry to the world
  // node1Name and node2Name are the identifiers for the two nodes anchoring the new link.
  // They are just text strings.
  // webPageNodeName is the identifier for this particular web page node on this particular link:
  // They are just text strings.
  void addEntry(String node1Name, String node2Name, String image1Name,
                String image2Name, String webPageNodeName, int kind,
                String webPageNodeURLString) {
    int linkIndex;
    System.out.println(" ");
    System.out.println("You have requested a new web page entry on the link between '" +
                       node1Name + "' and '" + node2Name + "'.");
    System.out.println("You have requested that the web page entry be called '" +
                       webPageNodeName + "' and with URL string '" +
                       webPageNodeURLString + "'.");

    // Reuses the link between the two names in either order; otherwise creates it along with any
    // missing nodes.
    linkIndex = getLinkBetweenNodes(node1Name, node2Name);
    if (linkIndex == -1) {
      linkIndex = createNewLink(node1Name, node2Name, image1Name, image2Name);
    }

    // Either way, we add a web page to the link
    link[linkIndex].addWebPageNode(webPageNodeName, kind, webPageNodeURLString);
  }

  void calculateNodePhysics() {

    for (int l = 0; l < numLinks; l++) {
      // Links cause nodes to attract by themselves.
      int node1 = link[l].node1;
      int node2 = link[l].node2;

      double dx = node[node2].x - node[node1].x;
      double dy = node[node2].y - node[node1].y;

      // A node is pulled toward its partner only when that partner is not hidden (priority 3), so
      // hidden nodes never drag visible ones. Example: dx = 100 adds 0.4 to xv.
      if (node[node2].priority != 3) {
        node[node1].xv += dx * LINK_ATTRACTION_FORCE;
        node[node1].yv += dy * LINK_ATTRACTION_FORCE;
      }

      if (node[node1].priority != 3) {
        node[node2].xv -= dx * LINK_ATTRACTION_FORCE;
        node[node2].yv -= dy * LINK_ATTRACTION_FORCE;
      }

      // Priority 1 marks the chosen link. Its ends are pulled to the same x and toward the
      // horizontal center, and pushed apart in y in proportion to their x gap, so the link settles
      // upright.
      if (link[l].priority == 1) {
        // We are doing something with the chosen link:

        // make them like each other
        double xComponent = node[link[l].node2].x - node[link[l].node1].x;
        node[link[l].node1].xv += xComponent * HIGH_PRIORITY_VERTICALITY_FORCE;
        node[link[l].node2].xv -= xComponent * HIGH_PRIORITY_VERTICALITY_FORCE;

        double vectorToCenterX1 = getSize().width * ONE_HALF - node[
            link[l].node1].x;
        double vectorToCenterX2 = getSize().width * ONE_HALF - node[
            link[l].node2].x;
        node[link[l].node1].xv += vectorToCenterX1 * HIGH_PRIORITY_CENTER_FORCE;
        node[link[l].node2].xv += vectorToCenterX2 * HIGH_PRIORITY_CENTER_FORCE;

        double yComponent = node[link[l].node2].y - node[link[l].node1].y;
        if (yComponent > 0.0) {
          node[link[l].node1].yv -= Math.abs(xComponent) *
              HIGH_PRIORITY_VERTICALITY_FORCE;
          node[link[l].node2].yv += Math.abs(xComponent) *
              HIGH_PRIORITY_VERTICALITY_FORCE;

        }
        else {
          node[link[l].node1].yv += Math.abs(xComponent) *
              HIGH_PRIORITY_VERTICALITY_FORCE;
          node[link[l].node2].yv -= Math.abs(xComponent) *
              HIGH_PRIORITY_VERTICALITY_FORCE;
        }
      }
    }

    for (int n = 0; n < numNodes; n++) {
      // Constant force to get a nice swirl going:
      // Vector to the center
      double vectorToCenterX = getSize().width * ONE_HALF - node[n].x;
      double vectorToCenterY = getSize().height * ONE_HALF - node[n].y;

      // Perpendicular Vector:
      double SwirlForceX = vectorToCenterY;
      double SwirlForceY = -vectorToCenterX;

      // Turning the center vector a quarter turn gives a sideways push, so every node circles the
      // center. Example: a node 100 px left of center gets yv -= 0.15 each frame.
      node[n].xv += SwirlForceX * SWIRL_FORCE;
      node[n].yv += SwirlForceY * SWIRL_FORCE;

      // Nodes repel each other; each pair is handled once.
      for (int nn = n; nn < numNodes; nn++) {
        if (nn != n) {
          double xx = node[nn].x - node[n].x;
          double yy = node[nn].y - node[n].y;
          double d = Math.sqrt(xx * xx + yy * yy);
          // The force is scaled by the width of the applet.
          double f = REPULSION_FORCE * getSize().width / (1 + d * d);

          // The force falls off with the square of the distance and is scaled by the applet width.
          // Example: width 400 and d = 10 give f = 20 * 400 / 101, about 79.
          if (node[nn].priority == 3 && node[n].priority == 3) {
            // Both low priority nodes repel each other:
            node[n].xv -= (xx / d) * f;
            node[n].yv -= (yy / d) * f;

            node[nn].xv += (xx / d) * f;
            node[nn].yv += (yy / d) * f;
          }
          else if (node[nn].priority != 3 && node[n].priority != 3) {
            node[n].xv -= (xx / d) * f;
            node[n].yv -= (yy / d) * f;

            node[nn].xv += (xx / d) * f;
            node[nn].yv += (yy / d) * f;
          } else {
            // In a mixed pair only the hidden node is pushed away, so visible nodes are never
            // displaced by hidden ones.
            if (node[nn].priority != 3) {
              node[n].xv -= (xx / d) * f;
              node[n].yv -= (yy / d) * f;
            }
            if (node[n].priority != 3) {
              node[nn].xv += (xx / d) * f;
              node[nn].yv += (yy / d) * f;
            }

          }
        }
      }

      // Random jitter to break up symmetry:
      node[n].xv += (-RANDOM_JITTER * ONE_HALF +
                              RANDOM_JITTER * Math.random());
      // Together with the x line above, each axis gets uniform jitter in [-0.05, 0.05) every
      // frame.
      node[n].yv += (-RANDOM_JITTER * ONE_HALF +
                              RANDOM_JITTER * Math.random());

      // Nodes are attracted to the center.
      node[n].xv += vectorToCenterX * CENTER_ATTRACTION_FORCE;
      node[n].yv += vectorToCenterY * CENTER_ATTRACTION_FORCE;

      // Airy damping for nodes:
      node[n].xv *= (1.0 - AIR_FRICTION);
      // Both axes keep 70% of their velocity per frame. Damping comes after all forces and before
      // the position step.
      node[n].yv *= (1.0 - AIR_FRICTION);

      // Node position incremented by velocity:
      node[n].x += node[n].xv;
      node[n].y += node[n].yv;

      // Nodes bounce off the borders, using single-tail spring force:
      double left_boundary = node[n].width;
      double top_boundary = node[n].height;
      double right_boundary = getSize().width - node[n].width;
      double bottom_boundary = getSize().height - node[n].height;

      // Bounce off the left edge:
      if (node[n].x < left_boundary) {
        node[n].xv += BOUNDARY_COLLISION_FORCE * (left_boundary - node[n].x);
      }
      // Bounce off the top edge:
      if (node[n].y < top_boundary) {
        node[n].yv +=
            (BOUNDARY_COLLISION_FORCE * (top_boundary - node[n].y));
      }
      // Bounce off the right edge:
      if (node[n].x > right_boundary) {
        node[n].xv +=
            (BOUNDARY_COLLISION_FORCE * (right_boundary - node[n].x));
      }
      // Bounce off the bottom edge:
      if (node[n].y > bottom_boundary) {
        node[n].yv +=
            (BOUNDARY_COLLISION_FORCE * (bottom_boundary - node[n].y));
      }
    }
  }

  /**
   * Create a new link between node 1 and node 2
   */
  int createNewLink(String node1Name, String node2Name, String image1Name,
                    String image2Name) {
    int node1 = -1;
    int node2 = -1;
    if (nodeExists(node1Name)) {
      node1 = getNodeIndexFromName(node1Name);
    }
    else {
      System.out.println("There is no node called '" + node1Name + "'.");
      node1 = createNewNode(node1Name, image1Name);
    }

    if (nodeExists(node2Name)) {
      node2 = getNodeIndexFromName(node2Name);
    }
    else {
      System.out.println("There is no node called '" + node2Name + "'.");
      node2 = createNewNode(node2Name, image2Name);
    }
    System.out.println("I am creating a new link between nodes '" + node1Name +
                       "' and '" + node2Name + "' ");
    link[numLinks].name = node1Name + "-" + node2Name;
    // New links start hidden (3) until a priority pass selects them. Requires numLinks <
    // MAX_LINKS, since the slot is filled in place.
    link[numLinks].priority = 3;
    link[numLinks].node1 = node1;
    link[numLinks].node2 = node2;
    link[numLinks].xAnchor = 0.0;
    link[numLinks].yAnchor = 0.0;
    numLinks++;
    return numLinks - 1;
  }

  int createNewNode(String name, String imageName) {
    System.out.println("I am creating a new node with index " + numNodes +
                       " called '" + name + "'.");

    // Requires numNodes < MAX_NODES. The position set in init is kept; only the name, index and
    // image are filled in.
    node[numNodes].name = name;
    node[numNodes].index = numNodes;
    // The image path is resolved against the page holding the applet.
    node[numNodes].image = getImage(getDocumentBase(), imageName);

    numNodes++;
    return numNodes - 1;
  }

  void drawBoundary(Graphics g) {

    g.setColor(Color.white);
    int w = getSize().width - 1;
    int h = getSize().height - 1;
    g.drawLine(0, 0, w, 0);
    g.drawLine(w, 0, w, h);
    g.drawLine(w, h, 0, h);
    g.drawLine(0, h, 0, 0);
  }

  void drawImages(Graphics g) {
    for (int n = 0; n < numNodes; n++) {
      if (node[n].priority == 1 || node[n].priority == 2) {
        // Only chosen and neighbour nodes show their image, offset 5 px right of and below the
        // node.
        g.drawImage(node[n].image, (int) node[n].x + 5, (int) node[n].y + 5,
                    this);
      }
    }
  }

  void drawLinks(Graphics g) {
    for (int l = 0; l < numLinks; l++) {
      link[l].draw(g);
      if (l == chosenLink) {
        link[l].drawWebPageNodes(g);
      }
    }
  }

  void drawNodes(Graphics g) {
    for (int n = 0; n < numNodes; n++) {
      node[n].draw(g);
    }
  }

  /**
   * Only the link's filled slots are cleared and tested, and the vertically closest one becomes the
   * candidate.
   */
  void findClosestWebPageNodeToMouseCursor(int linkIndex) {
    double closestVerticalDistance = Double.MAX_VALUE;

    double lowest = 0.0;
    double highest = getSize().height;
    int closestWebPageNodeIndex = -1;

    for (int n = 0; n < link[linkIndex].numWebPageNodes; n++) {
      // I'm zeroing it out this way so I can do more complex logic
      // when more than one web page node is under the mouse cursor.
      link[linkIndex].webPageNode[n].mouseRollingOverMe = false;

      double yy = mouseLocation.y - link[linkIndex].webPageNode[n].y;
      double verticalDistance = Math.abs(yy);

      // Screen y grows downward, so lowest ends up as the largest slot y and highest as the
      // smallest.
      if (link[linkIndex].webPageNode[n].y > lowest) {
        lowest = link[linkIndex].webPageNode[n].y;
      }
      if (link[linkIndex].webPageNode[n].y < highest) {
        highest = link[linkIndex].webPageNode[n].y;
      }

      if (verticalDistance < closestVerticalDistance) {
        closestVerticalDistance = verticalDistance;
        closestWebPageNodeIndex = n;
      }
    }
    // The hit box runs from 20 px left of the candidate to 100 px right of it, and from 10 px
    // above the top slot to 10 px below the bottom one. At most one slot is flagged.
    double xx = mouseLocation.x -
        link[linkIndex].webPageNode[closestWebPageNodeIndex].x;

    // See if the mouse location is in between the extremes:

    if (xx > -20 &&
        xx < (WEB_PAGE_NODE_HORIZONTAL_SPAN * LINK_BOUNDARY_RADIUS) &&
        mouseLocation.y < lowest + 10 &&
        mouseLocation.y > highest - 10
        ) {
      link[linkIndex].webPageNode[closestWebPageNodeIndex].mouseRollingOverMe = true;
    }

  }

  // create a function to see if a link exists between two nodes
  int getLinkBetweenNodes(String node1Name, String node2Name) {
    int index = -1;
    System.out.println(
        "I am looking to see if link exists between two nodes named '" +
        node1Name + "' and '" + node2Name + "'.");
    if (nodeExists(node1Name) && nodeExists(node2Name)) {
      System.out.println("OK, the nodes '" + node1Name + "' and '" +
                         node2Name + "' exist.");
      for (int l = 0; l < numLinks; l++) {
        // Names are compared by reference, so this matches only the canonical instances set up in
        // readParametersFromWebPage. Either direction counts, and when several links match the
        // last one wins.
        if ( (node[link[l].node1].name == node1Name &&
              node[link[l].node2].name == node2Name) ||
            (node[link[l].node1].name == node2Name &&
             node[link[l].node2].name == node1Name)) {
          System.out.println("I found a link between nodes '" + node1Name +
                             "' and '" + node2Name + "'.");
          System.out.println("The index of the link is " + l);
          System.out.println("The name of the link is '" + link[l].name + "'.");
          index = l;
        }
      }
    }
    else {
      System.out.println("I cannot find two nodes named '" + node1Name +
                         "' and '" + node2Name + "'.");
    }

    return index;
  }

  // In this version, the index is returned.
  int getLinkIndexFromNodeNames(String node1Name, String node2Name) {
    int index = -1;
    int node1 = getNodeIndexFromName(node1Name);
    int node2 = getNodeIndexFromName(node2Name);

    if (node1 != -1 && node2 != -1) {
      for (int l = 0; l < numLinks; l++) {
        if ( (node[link[l].node1].name == node1Name &&
              node[link[l].node2].name == node2Name) ||
            (node[link[l].node1].name == node2Name &&
             node[link[l].node2].name == node1Name)) {
          index = l;
        }
      }
    }
    return index;
  }

  int getNodeIndexFromName(String name) {
    int index = -1;
    for (int i = 0; i < numNodes; i++) {
      // Reference comparison, as in getLinkBetweenNodes. Returns the last matching index, or -1
      // when no node has this name.
      if (node[i].name == name) {
        index = i;
      }
    }
    return index;
  }

  /**
   * Initialization. You could think of this as a constructor, except that there is no constructor.
   */
  public void init() {
    setLayout(null);
    setSize(getSize().width, getSize().height);

    SymMouse aSymMouse = new SymMouse(this);
    addMouseListener(aSymMouse);
    SymMouseMotion aSymMouseMotion = new SymMouseMotion(this);
    addMouseMotionListener(aSymMouseMotion);

    // Every slot is allocated up front because createNewLink and createNewNode fill slots in
    // place.
    for (int i = 0; i < MAX_LINKS; i++) {
      link[i] = new Link();
    }

    double jitter = getSize().width * RANDOM_JITTER;
    for (int n = 0; n < MAX_NODES; n++) {
      node[n] = new Node();
      // Nodes start spread across the width and about twice the height down, below the visible
      // area, so they drift in. Example: at 400x300, x = 4 * n and y falls in [560, 640).
      node[n].x = getSize().width * (n / (double) MAX_NODES);
      node[n].y = ( (int) (getSize().height * 2.0) - jitter + jitter * 2.0 *
                   Math.random());
      node[n].xv = 0.0;
      node[n].yv = 0.0;
      node[n].width = 20;
      node[n].height = 20;
      node[n].name = "NULL";
      node[n].focus = false;
      // Every node starts hidden; only a later priority pass makes it visible.
      node[n].priority = 3;
    }

    // Must run after the slots exist. Node 0, the first node named by the parameters, then starts
    // as the focus.
    readParametersFromWebPage();
    setNodeToHighPriority(0);
  }

  // create a function to see if a node exists
  boolean nodeExists(String name) {
    // Is there another node which has the same name?

    boolean exists = false;
    for (int i = 0; i < numNodes; i++) {
      // Reference comparison; see readParametersFromWebPage for why equal names share one
      // instance.
      if (node[i].name == name) {
        exists = true;
      }
    }
    return exists;
  }

  public void paint(Graphics gOriginal) {
    // Graphics g: This is the graphics context of the on-screen canvas.
    Graphics g; // an "alias" of the variable offscreenGraphics.

    Dimension d = getSize();
    // The buffer is created on the first paint and recreated whenever the applet size changes.
    if ( (offscreenImage == null) || (d.width != offscreenSize.width) ||
        (d.height != offscreenSize.height)) {
      offscreenImage = createImage(d.width, d.height);
      offscreenSize = d;

      offscreenGraphics = offscreenImage.getGraphics();
      offscreenGraphics.setFont(getFont());
    }
    g = offscreenGraphics;

    //Paint the background:
    g.setColor(BACKGROUND_COLOR);
    // The buffer still holds the previous frame, so it is filled before anything is drawn.
    g.fillRect(0, 0, getSize().width, getSize().height);

    // Drawing order sets the stacking: images at the bottom, then links, nodes, and the boundary
    // last.
    drawImages(g);
    drawLinks(g);
    drawNodes(g);
    drawBoundary(g);

    g.setColor(COPYRIGHT_NOTICE_COLOR);
    g.drawString(
        "Tumbleweed Browser - (c)copyright 2004 by A. Author (www.author.example)",
        4, getSize().height - 4);

    // This is the final step in double-buffering:
    gOriginal.drawImage(offscreenImage, 0, 0, this);
  }

  // Here we read in the initial web content parameters,
  // which are assumed to come from the current web page:
  void readParametersFromWebPage() {
    // make an array of unique node identifiers:
    String[] uniqueNodeName = new String[MAX_NODES];
    int u = 0; // unique node index

    for (int i = 0; i < MAX_NODES; i++) {
      uniqueNodeName[i] = "-";
    }

    // See if we have any web parameters!
    for (int n = 0; n < MAX_ENTRIES; n++) {
      boolean valid = true;

      // Parameters are read as "1_node1", "1_node2", "1_image1", "1_image2", "1_name" and "1_url",
      // then "2_..." and so on.
      String countString = String.valueOf(n + 1) + "_"; // Form is "1_", "2_",...

      String node1Name = getParameter(countString + "node1");
      String node2Name = getParameter(countString + "node2");
      String image1Name = getParameter(countString + "image1");
      String image2Name = getParameter(countString + "image2");
      String webPageNodeName = getParameter(countString + "name");
      String webPageNodeURLString = getParameter(countString + "url");

      // Entries missing node1, node2 or url are skipped, but scanning continues to MAX_ENTRIES, so
      // the numbering may have gaps.
      if (node1Name == null ||
          node2Name == null ||
          webPageNodeURLString == null
          ) {
        valid = false;
      }
      // An entry with no name gets the empty one, for which no label is drawn.
      if (webPageNodeName == null) {
        webPageNodeName = "";
      }

      if (valid) {
        // make sure that each name passed in is unique:
        boolean node1Exists = false;
        boolean node2Exists = false;
        int t = 0;
        while (t < u) {
          if (node1Name.equals(uniqueNodeName[t])) {
            node1Exists = true;
            // Reuse the String instance already stored so that the == comparisons in nodeExists,
            // getNodeIndexFromName and getLinkBetweenNodes match. Equal names from separate
            // getParameter calls need not be the same object.
            node1Name = uniqueNodeName[t];
          }
          if (node2Name.equals(uniqueNodeName[t])) {
            node2Exists = true;
            node2Name = uniqueNodeName[t];
          }
          t++;
        }

        if (node1Exists == false) {
          uniqueNodeName[u] = node1Name;
          u++;
        }

        if (node2Exists == false) {
          uniqueNodeName[u] = node2Name;
          u++;
        }

        // Every parameter entry is given the HUMOR kind.
        addEntry(node1Name,
                 node2Name,
                 image1Name,
                 image2Name,
                 webPageNodeName,
                 WEB_PAGE_NODE_KIND_HUMOR,
                 webPageNodeURLString);
      }
    }
  }

  /**
   * Priorities are 1 for chosen, 2 for neighbour and 3 for hidden. Only links, and nodes attached
   * to some link, are reset first.
   */
  void setLinkToHighPriority(int linkIndex) {
    // At this point, all the other links will be re-assigned their proper priority:
    for (int l = 0; l < numLinks; l++) {
      link[l].priority = 3; // low priority
      node[link[l].node1].priority = 3; // low priority
      node[link[l].node2].priority = 3; // low priority
    }

    // Set the priority of the targeted link and its two anchor nodes:
    link[linkIndex].priority = 1;
    node[link[linkIndex].node1].priority = 1;
    node[link[linkIndex].node2].priority = 1;

    // Any link sharing an endpoint with the chosen one becomes medium, along with its far node.
    for (int l = 0; l < numLinks; l++) {
      if (l != linkIndex) {
        // Links sharing the first anchor node, and their other nodes, get medium priority:
        if (link[l].node1 == link[linkIndex].node1) {
          link[l].priority = 2;
          node[link[l].node2].priority = 2;
        }

        if (link[l].node2 == link[linkIndex].node1) {
          link[l].priority = 2;
          node[link[l].node1].priority = 2;
        }

        // Links sharing the second anchor node, and their other nodes, get medium priority:
        if (link[l].node1 == link[linkIndex].node2) {
          link[l].priority = 2;
          node[link[l].node2].priority = 2;
        }

        if (link[l].node2 == link[linkIndex].node2) {
          link[l].priority = 2;
          node[link[l].node1].priority = 2;
        }

      }
    }

  }

  /**
   * Same scheme as setLinkToHighPriority, but centered on one node: its links and their far nodes
   * become medium.
   */
  void setNodeToHighPriority(int nodeIndex) {
    // It is only called from init();

    if (nodeIndex > numNodes - 1) {
      System.out.print(
          "Oops - you asked me to setNodeToHighPriority, ");
      System.out.println("with node " + nodeIndex +
                         " but there are only " + numNodes + " nodes.");
    }
    for (int l = 0; l < numLinks; l++) {
      link[l].priority = 3; // low priority
      node[link[l].node1].priority = 3; // low priority
      node[link[l].node2].priority = 3; // low priority
    }
    node[nodeIndex].priority = 1;
    for (int l = 0; l < numLinks; l++) {
      if (link[l].node1 == nodeIndex) {
        link[l].priority = 2;
        node[link[l].node2].priority = 2;
      }
      if (link[l].node2 == nodeIndex) {
        link[l].priority = 2;
        node[link[l].node1].priority = 2;
      }
    }
  }

  /**
   * Causes the applet to begin execution. This method starts the animation thread.
   */
  public void start() {
    // Requests a repaint about every 33 ms (1000 / 30 in integer division). The frame work itself
    // runs in update on the AWT event thread.
    stopRequested = false;
    animationThread = new Thread(new Runnable() {
      public void run() {
        while (!stopRequested) {
          repaint();
          try {
            Thread.sleep(1000 / DESIRED_ANIMATION_FPS);
          }
          catch (Exception e) {
          }
        }
        animationThread = null;
      }
    });
    animationThread.start();
  }

  /**
   * Asks the applet to stop. This method sets the stopRequested flag to true.
   */
  public void stop() {
    if (animationThread != null) {
      // The thread sees the flag after its current sleep, then exits and clears animationThread.
      stopRequested = true;
    }
  }

  /**
   * Uses the hover flags from the most recent frame. If several links are hovered the last one
   * wins, because each setLinkToHighPriority call resets the others.
   */
  int testForChoosingLinkViaMouseClick() {
    // Find the link which the mouse cursor is on:
    int result = -1;
    for (int l = 0; l < numLinks; l++) {
      if (link[l].mouseRollingOverMe) {
        result = l;
        setLinkToHighPriority(l);
              // Restarts the fly-out. update multiplies this by 1.4 per frame, so 0.1 reaches the
              // 1.0 cap on the seventh frame (0.1 * 1.4^7 is about 1.05).
              link[l].webPageNodeSpreadAmount = 0.1;
      }
    }
    return result;
  }

  /**
   * Marks the links under the cursor for this frame: every visible link of a hovered node, plus
   * the visible link nearest the cursor. update clears the flags before this runs.
   */
  void testForMouseCursorOverLink() {
    for (int n = 0; n < numNodes; n++) {
      if (mouseLocation.x > node[n].x - node[n].width * ONE_HALF &&
          mouseLocation.x < node[n].x + node[n].width * ONE_HALF &&
          mouseLocation.y > node[n].y - node[n].height * ONE_HALF &&
          mouseLocation.y < node[n].y + node[n].height * ONE_HALF
          ) {
        // We are over a certain node -- find the link connected to it:
        for (int l = 0; l < numLinks; l++) {
          // Hidden links cannot be hovered.
          if (link[l].priority != 3 &&
              (link[l].node1 == n ||
               link[l].node2 == n)) {
            link[l].mouseRollingOverMe = true;
          }
        }
      }
    }
    // Every result of mouseCursorDistance is below 1, so starting at the width (at least 1) lets
    // the nearest visible link win. It is marked only when under 0.01, which is about 7 px off the
    // midpoint of a 100 px link.
    double smallestDistance = getSize().width;
    int closestLink = -1;
    for (int l = 0; l < numLinks; l++) {
      // We only care about the high and medium priority nodes

      if (link[l].priority != 3) {
        double distance = link[l].mouseCursorDistance();

        if (distance < smallestDistance) {
          smallestDistance = distance;
          closestLink = l;
        }
      }

    }

    // Now we link the closest link.
    // Make sure the link is really close to the mouse cursor:
    if (smallestDistance < 0.01) {
      link[closestLink].mouseRollingOverMe = true;
    }
    else {
      closestLink = -1;
    }
  }

  void testForMouseOverNode() {
    for (int n = 0; n < numNodes; n++) {
      // Clear the focus state:
      node[n].focus = false;

      // See if the mouse is over this thing:
      if (mouseLocation.x > node[n].x - node[n].width * ONE_HALF &&
          mouseLocation.x < node[n].x + node[n].width * ONE_HALF &&
          mouseLocation.y > node[n].y - node[n].height * ONE_HALF &&
          mouseLocation.y < node[n].y + node[n].height * ONE_HALF
          ) {
        node[n].focus = true;
      }
    }
  }

  /**
   * Update the animation state.
   */
  public void update(Graphics g) {
    // re-calculate the forces on all the nodes:
    calculateNodePhysics();

    // this is how the web page nodes of the chosen link fly out:
    if (chosenLink != -1) {
      // Clamped to exactly 1.0, which drawWebPageNodes tests with == before showing labels.
      link[chosenLink].webPageNodeSpreadAmount *= 1.4;
      if (link[chosenLink].webPageNodeSpreadAmount > 1.0) {
        link[chosenLink].webPageNodeSpreadAmount = 1.0;
      }
      double x1 = node[link[chosenLink].node1].x;
      double y1 = node[link[chosenLink].node1].y;
      double x2 = node[link[chosenLink].node2].x;
      double y2 = node[link[chosenLink].node2].y;
      link[chosenLink].xAnchor = x1 + ONE_HALF * (x2 - x1);
      link[chosenLink].yAnchor = y1 + ONE_HALF * (y2 - y1);

      for (int n = 0; n < MAX_WEB_PAGE_NODES_PER_LINK; n++) {
        link[chosenLink].webPageNode[n].x =
            link[chosenLink].xAnchor +
            (link[chosenLink].webPageNodeSpreadAmount *
             WEB_PAGE_NODE_HORIZONTAL_SPAN);
        // Slots sit in a vertical column centered on the link midpoint. With full spread the span
        // is 60, so the six slots sit at -30, -18, -6, 6, 18 and 30 px, 100 px to the right.
        double fraction = n / (double) (MAX_WEB_PAGE_NODES_PER_LINK - 1);
        double span = (link[chosenLink].webPageNodeSpreadAmount *
                       WEB_PAGE_NODE_VERTICAL_SPAN);
        link[chosenLink].webPageNode[n].y =
            link[chosenLink].yAnchor + -span *
            ONE_HALF + span * fraction;
      }
    }

    // Hover flags are rebuilt from scratch each frame.
    for (int l = 0; l < numLinks; l++) {
      link[l].mouseRollingOverMe = false;
    }

    testForMouseCursorOverLink();
    testForMouseOverNode();

    // see if we're even rolling over a web page node:
    if (chosenLink != -1) {
      findClosestWebPageNodeToMouseCursor(chosenLink);
    }

    // Painting directly, instead of the inherited update that clears the component first, keeps
    // frames from flickering. paint refills the whole buffer itself.
    paint(g);
  }

  static class SymMouse extends MouseAdapter {
    private final Tumbleweed tumbleweed;

    SymMouse(Tumbleweed tumbleweed) {
      this.tumbleweed = tumbleweed;
    }

    /**
     * Forwards only events whose source is this applet.
     */
    public void mousePressed(MouseEvent event) {
      Object object = event.getSource();
      if (object == tumbleweed) {
        tumbleweed.Tumbleweed_MousePressed(event);
      }
    }

    public void mouseReleased(MouseEvent event) {
      Object object = event.getSource();
      if (object == tumbleweed) {
        tumbleweed.Tumbleweed_MouseReleased(event);
      }
    }
  }

  class Node {
    private double x = 0;
    private double y = 0;
    private double xv = 0;
    private double yv = 0;
    private double width = 0;
    private double height = 0;
    private boolean focus = false;
    private String name = "-";
    /**
     * Set to 3 (hidden) for every node in init; 1 means chosen and 2 means neighbour.
     */
    private int priority = 0;
    private int index = -1;
    private Image image = null;

    /**
     * Hidden nodes draw nothing. Focus turns the dot white but leaves the label color set by
     * priority.
     */
    void draw(Graphics g) {
      // Only draw nodes that are not low priority.
      if (priority != 3) {
        int radius = 7;

        if (priority == 1) {
          g.setColor(Color.white);
        }
        else if (priority == 2) {
          g.setColor(NODE_DOT_COLOR);
        }

        if (focus) {
          g.setColor(Color.white);
        }
        g.fillOval( (int) (x - radius * ONE_HALF), (int) (y - radius * ONE_HALF),
                   radius, radius);

        // Only draw the names of the nodes with high and medium priority:

        if (priority == 1) {
          g.setColor(Color.white);
        }
        else if (priority == 2) {
          g.setColor(Color.gray);
        }

        g.drawString(name, (int) (x + 7.0), (int) (y + 3.0));
      }
    }
  }

  // Each link can have several Web Page Nodes.
  // When a link is selected, we show which Web Page Nodes are attached.
  class WebPageNode {
    URL url = null;
    String urlString = " ";
    String name = " ";
    double x = 0;
    double y = 0;
    double radius = 0;
    boolean mouseRollingOverMe = false;
    int kind = -1;
  }

  class Link {
    private String name = "no name yet";
    private boolean mouseRollingOverMe = false;
    private int priority = 0;
    private int numWebPageNodes = 0;
    private int node1 = -1;
    private int node2 = -1;
    private double xAnchor = 0;
    private double yAnchor = 0;

    private WebPageNode[] webPageNode = new WebPageNode[MAX_WEB_PAGE_NODES_PER_LINK];
    private double webPageNodeSpreadAmount = 0;

    /**
     * Every slot is created up front so update can position all of them, filled or not.
     */
    public Link() {
      // We must create the web page node objects
      for (int n = 0; n < MAX_WEB_PAGE_NODES_PER_LINK; n++) {
        webPageNode[n] = new WebPageNode();
      }
    }

    private void addWebPageNode(String name, int kind, String URLString) {
      System.out.println("I am adding a web page node called '" +
                         name + "' to the link called '" + this.name + "'.");

      // At most MAX_WEB_PAGE_NODES_PER_LINK (six) entries are stored per link; extra ones are only
      // logged.
      if (numWebPageNodes < MAX_WEB_PAGE_NODES_PER_LINK) {
        // A slot counts as free while its name is still the " " literal set in WebPageNode.
        if (webPageNode[numWebPageNodes].name == " ") {
          webPageNode[numWebPageNodes].name = name;
          webPageNode[numWebPageNodes].urlString = URLString;
          webPageNode[numWebPageNodes].kind = kind;
          // A malformed URL string leaves url null, and the entry is still counted.
          try {
            webPageNode[numWebPageNodes].url = new URL(webPageNode[
                numWebPageNodes].urlString);
          }
          catch (MalformedURLException e) {}

          System.out.println("The web page link is: '" +
                             webPageNode[numWebPageNodes].url + "'.");

          numWebPageNodes++;
        }
        else {
          System.out.println("The web page link name is empty! ");
        }
      }
      else {
        System.out.println("I'm sorry, link '" + this.name +
                           "' cannot hold any mode web page nodes.");
        System.out.println("The maximum is " +
                           MAX_WEB_PAGE_NODES_PER_LINK + ".");
      }
    }

    void draw(Graphics g) {

      // A hovered link gets a white midpoint dot, and its line is drawn white as well.
      if (mouseRollingOverMe) {
        g.setColor(Color.white);
        double midX = node[node1].x +
            (node[node2].x - node[node1].x) * ONE_HALF;
        double midY = node[node1].y +
            (node[node2].y - node[node1].y) * ONE_HALF;

        double radius = 7;
        g.fillOval( (int) (midX - radius * ONE_HALF),
                   (int) (midY - radius * ONE_HALF), (int) radius, (int) radius);

      }
      else {
        if (priority == 1) {
          g.setColor(Color.white);
        }
        else if (priority == 2) {
          g.setColor(LINK_COLOR);

        }
        else if (priority == 3) {
          g.setColor(Color.black);
        }
      }
      // Hidden links are not drawn.
      if (priority != 3) {
        g.drawLine( (int) node[node1].x, (int) node[node1].y,
                   (int) node[node2].x, (int) node[node2].y);
      }
    }

    void drawWebPageNodes(Graphics g) {
      int c;
      for (int n = 0; n < numWebPageNodes; n++) {

        double radius = 5;
        g.setColor(Color.white);
        g.fillOval( (int) (xAnchor - radius * ONE_HALF),
                   (int) (yAnchor - radius * ONE_HALF), (int) radius, (int) radius);

        if (webPageNode[n].name != "") {

          // Once fully spread out, erase the rectangle behind the label text.

          if (webPageNodeSpreadAmount == 1) {
            // The 100x16 box hides the connector line behind the label text.
            g.setColor(BACKGROUND_COLOR);
            g.fillRect( (int) (webPageNode[n].x + 0),
                       (int) (webPageNode[n].y - 7), 100, 16);
          }

          // The color cycle is offset by the chosen link index, so different links start on
          // different colors. c always lands in 0..5 here.
          c = (n + chosenLink) % MAX_WEB_PAGE_NODES_PER_LINK;
          if (c == 0) {
            g.setColor(REDISH);
          }
          else if (c == 1) {
            g.setColor(ORANGEISH);
          }
          else if (c == 2) {
            g.setColor(YELLOWISH);
          }
          else if (c == 3) {
            g.setColor(GREENISH);
          }
          else if (c == 4) {
            g.setColor(BLUEISH);
          }
          else if (c == 5) {
            g.setColor(PURPLEISH);
          }
          else {
            g.setColor(Color.lightGray);
          }

          // the line anchors on the middle of the link:

          g.drawLine( (int) xAnchor, (int) yAnchor,
                     ( (int) webPageNode[n].x
                      ),
                     ( (int) webPageNode[n].y
                      )
             );
        }

        // Labels appear only once the spread has been clamped to exactly 1.0.
        if (webPageNodeSpreadAmount == 1) {
          if (webPageNode[n].mouseRollingOverMe) {
            g.setColor(Color.white);
          }
          g.drawString(webPageNode[n].name, (int) (webPageNode[n].x + 3),
                       (int) (webPageNode[n].y + 4));
        }
      }
    }

    /**
     * Returns 1 - L / (d1 + d2). This is 0 when the cursor lies on the segment and rises toward 1
     * far away. Example: 5 px off the midpoint of a 100 px link, d1 + d2 is about 100.5, giving
     * about 0.005.
     */
    double mouseCursorDistance() {
      // this is for figuring out how close the mouse cursor is from the link.
      // It will be the closest if you are over the link.

      // Length of the link.
      double xx = node[node2].x - node[node1].x;
      double yy = node[node2].y - node[node1].y;
      double linkLength = Math.sqrt(xx * xx + yy * yy);

      double xx1 = node[node1].x - mouseLocation.x;
      double yy1 = node[node1].y - mouseLocation.y;

      double xx2 = node[node2].x - mouseLocation.x;
      double yy2 = node[node2].y - mouseLocation.y;

      // Distance from the mouse cursor to each end of the link:
      double distance1 = Math.sqrt(xx1 * xx1 + yy1 * yy1);
      double distance2 = Math.sqrt(xx2 * xx2 + yy2 * yy2);

      // The smaller this value, the closer the cursor is to the link.
      return 1.0 - linkLength / (distance1 + distance2);
    }

    boolean mouseCursorOnLink() {
      // Not used.

      boolean result = false;

      // Length of the link.
      double xx = node[node2].x - node[node1].x;
      double yy = node[node2].y - node[node1].y;
      double linkLength = Math.sqrt(xx * xx + yy * yy);

      double xx1 = node[node1].x - mouseLocation.x;
      double yy1 = node[node1].y - mouseLocation.y;

      double xx2 = node[node2].x - mouseLocation.x;
      double yy2 = node[node2].y - mouseLocation.y;

      // Distance from the mouse cursor to each end of the link:
      double distance1 = Math.sqrt(xx1 * xx1 + yy1 * yy1);
      double distance2 = Math.sqrt(xx2 * xx2 + yy2 * yy2);

      if (distance1 + distance2 < linkLength + LINK_BOUNDARY_RADIUS) {
        result = true;
      }
      return result;
    }

  }

  static class SymMouseMotion extends MouseMotionAdapter {
    private final Tumbleweed tumbleweed;

    SymMouseMotion(Tumbleweed tumbleweed) {
      this.tumbleweed = tumbleweed;
    }

    public void mouseDragged(MouseEvent event) {
      Object object = event.getSource();
      if (object == tumbleweed) {
        tumbleweed.Tumbleweed_MouseDragged(event);
      }

    }

    public void mouseMoved(MouseEvent event) {
      Object object = event.getSource();
      if (object == tumbleweed) {
        // Only the position is stored here; hover tests run once per frame in update.
        tumbleweed.mouseLocation.setLocation(event.getPoint());
      }

    }

  }
}
