/*
 * Turns scene text into a tree of nodes, then loads the resources those nodes refer to. parse or
 * parseURL sets up a StreamTokenizer, and parseNodeList, createNode and parseFieldValue then call
 * one another recursively to build nodes and fill their fields. Each node created is also recorded
 * in the defs table, under an explicit or a generated name. resolveNode looks up named nodes in
 * that table, and route statements link the nodes it holds through the browser. initializeNodes
 * must run after parsing: it walks defs and loads every node, with an optional pool of loader
 * threads and progress reports to the browser.
 */
package prirafen;

import java.io.IOException;
import java.io.StreamTokenizer;
import java.io.StringReader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import x3d.Field;
import x3d.Node;
import x3d.X3DException;

class SceneBuilder implements X3DNameTable {
  /**
   * The current token's text, number and type are copied from the tokenizer, and the previous*
   * fields keep the token before it, so nextToken and pushBack get exactly one token of lookahead.
   */
  String                                          stringValue;
  double                                          numberValue, previousNumber;
  int                                             tokenType, previousType;
  /**
   * Suffix for generated names of unnamed nodes and displaced duplicates; it only counts upward,
   * so each generated name is distinct within one builder.
   */
  private int                                     nameCounter;
  private StreamTokenizer                         tokenizer;
  /**
   * When set, the next nextToken swaps the saved previous token back in instead of reading from
   * the tokenizer.
   */
  boolean                                         pushedBack;
  String                                          previousString;
  protected String baseUrl;
  protected String url;
  private prirafen3d browser;
  /**
   * Maps each name to its node; parse replaces it, while parseText reuses the table left by the
   * last parse.
   */
  protected Hashtable defs;
  private Thread loaderThread;

  /**
   * Appends child by copying into an array one slot longer, so a field with n children has been
   * reallocated n times; the child's parent becomes the field's owning node.
   */
  private void addChild(FieldValue field, AbstractNode child) {
    if (field.nodeValues == null) {
      field.nodeValues = new Node[1];
      field.nodeValues[0] = child;
      // Only the first child is mirrored into nodeValue; later children leave it unchanged.
      field.nodeValue = child;
    } else {
      Node[] oldValues = field.nodeValues;
      field.nodeValues = new Node[oldValues.length + 1];
      System.arraycopy(oldValues, 0, field.nodeValues, 0, oldValues.length);
      field.nodeValues[oldValues.length] = child;
    }
    child.parent = field.owner;
  }

  protected SceneBuilder(prirafen3d browser) {
    this.baseUrl = "";
    this.nameCounter = 0;
    this.pushedBack = false;
    this.browser = browser;
  }

  protected SceneBuilder() {
    this.baseUrl = "";
    this.nameCounter = 0;
    this.pushedBack = false;
  }

  /**
   * Loads every node in defs in two passes: first all nodes with a typeIndex other than 7 and 10,
   * in the calling thread; then the 7/10 nodes, either inline or through at most targetFrameRate
   * loader threads when that value exceeds 1. Progress is published to the browser only for
   * non-async loading that is in progress.
   */
  public void initializeNodes() {
    float total = this.defs.size();
    int loaded = 0;
    Vector threads = new Vector();
    if (!this.browser.asyncLoading && this.browser.loading) {
      this.browser.loadProgress = 0.0F;
      this.browser.repaint();
    }

    Enumeration nodes;
    for(nodes = this.defs.elements(); nodes.hasMoreElements();) {
      AbstractNode node = (AbstractNode)nodes.nextElement();
      // Nodes of typeIndex 7 and 10 are deferred to the second pass so that they can run on loader
      // threads.
      if (node.typeIndex != 10 && node.typeIndex != 7) {
        node.loadUrl(this.baseUrl);
        ++loaded;
      }
    }

    // From here on, progress counts only the deferred nodes: with 20 defs of which 5 are deferred,
    // total becomes 5 and three finished loads report 0.6.
    total -= loaded;
    loaded = 0;

    for(nodes = this.defs.elements(); nodes.hasMoreElements();) {
      AbstractNode node = (AbstractNode)nodes.nextElement();
      if (node.typeIndex == 10 || node.typeIndex == 7) {
        if (this.browser.targetFrameRate > 1) {
          // wait until one of the running loader threads has finished
          if (threads.size() == this.browser.targetFrameRate) {
            // Polls every 10 ms until some tracked thread is no longer alive, frees its slot and
            // counts it, so no more than targetFrameRate loaders are tracked at once.
            waitForSlot:
            while(true) {
              Enumeration running = threads.elements();

              while(running.hasMoreElements()) {
                Thread thread = (Thread)running.nextElement();
                if (!thread.isAlive()) {
                  threads.removeElement(thread);
                  ++loaded;
                  if (!this.browser.asyncLoading && this.browser.loading) {
                    this.browser.loadProgress = loaded / total;
                    this.browser.repaint();
                  }
                  break waitForSlot;
                }
              }

              try {
                Thread.sleep(10L);
              } catch (Exception e) {
              }
            }
          }

          // The loader is tracked right away; completion is detected only through isAlive polling.
          LoaderThread loader = new LoaderThread(node, this.baseUrl);
          threads.addElement(loader);
        } else {
          // With a pool size of 1 or less, each deferred node loads synchronously and progress
          // advances after each one.
          node.loadUrl(this.baseUrl);
          ++loaded;
          if (!this.browser.asyncLoading && this.browser.loading) {
            this.browser.loadProgress = loaded / total;
            this.browser.repaint();
          }
        }
      }
    }

    // Drains the pool: keeps polling every 10 ms until every tracked loader has finished, counting
    // each toward progress.
    if (this.browser.targetFrameRate > 1) {
      do {
        nodes = threads.elements();

        while(nodes.hasMoreElements()) {
          Thread thread = (Thread)nodes.nextElement();
          if (!thread.isAlive()) {
            threads.removeElement(thread);
            ++loaded;
            if (!this.browser.asyncLoading && this.browser.loading) {
              this.browser.loadProgress = loaded / total;
              this.browser.repaint();
            }
          }
        }

        try {
          Thread.sleep(10L);
        } catch (Exception e) {
        }
      } while(threads.size() != 0);
    }

    // Progress is pinned at 1.0 after loading, regardless of how many loads were counted.
    System.gc();
    if (!this.browser.asyncLoading && this.browser.loading) {
      this.browser.loadProgress = 1.0F;
      this.browser.repaint();
    }

  }

  /**
   * Returns the node stored under name, or null when the name is unknown, since the instanceof
   * tests all fail on null. Containers and sensors are always cloned and get fresh matrices or an
   * empty vertexInfo, so the instance has its own per-use state. Media nodes are shared for
   * typeIndex 6, 7 and 10 and cloned otherwise. Every other kind is returned as stored.
   */
  private AbstractNode resolveNode(String name) {
    AbstractNode node = (AbstractNode)this.defs.get(name);
    if (!(node instanceof ContainerNode) && !(node instanceof SensorNode)) {
      if (node instanceof MediaNode) {
        if (node.typeIndex == 7 || node.typeIndex == 10 || node.typeIndex == 6) {
          return node;
        }

        node = node.cloneNode();
      }

      return node;
    } else {
      node = node.cloneNode();
      if (node instanceof ContainerNode) {
        ContainerNode container = (ContainerNode)node;
        // New arrays replace whatever the clone carried, so later transforms on this instance do
        // not write into the stored node's arrays.
        container.transformMatrix = new float[12];
        container.currentMatrix = new float[12];
        container.currentNormalMatrix = new float[12];
      } else if (node instanceof SensorNode) {
        ((SensorNode)node).vertexInfo = new ChildEntry[0];
      }

      return node;
    }
  }

  /**
   * Returns the next token type and updates the current-token fields, or returns 0 if the
   * tokenizer throws. After a number it always reads one token ahead: if that word matches the
   * exponent form, the two tokens become one scaled number; otherwise the lookahead is pushed back
   * and the number stays current.
   */
  private int nextToken() {
    // A pushed-back token is restored by swapping the current and previous slots, which undoes
    // pushBack exactly.
    if (this.pushedBack) {
      this.pushedBack = false;
      int type = this.tokenType;
      this.tokenType = this.previousType;
      this.previousType = type;
      double number = this.numberValue;
      this.numberValue = this.previousNumber;
      this.previousNumber = number;
      String text = this.stringValue;
      this.stringValue = this.previousString;
      this.previousString = text;
    } else {
      try {
        this.tokenizer.nextToken();
        // The old current token is shifted into the previous slot before the new one is copied,
        // which keeps pushBack able to step back one token.
        this.previousType = this.tokenType;
        this.previousNumber = this.numberValue;
        this.previousString = this.stringValue;
        this.tokenType = this.tokenizer.ttype;
        this.numberValue = this.tokenizer.nval;
        this.stringValue = this.tokenizer.sval;
      } catch (Exception e) {
        return 0;
      }
    }

    // a number followed by a matching word is folded into the number as a power of ten
    if (this.tokenType == StreamTokenizer.TT_NUMBER) {
      try {
        this.tokenizer.nextToken();
        this.previousType = this.tokenType;
        this.previousNumber = this.numberValue;
        this.previousString = this.stringValue;
        this.tokenType = this.tokenizer.ttype;
        this.numberValue = this.tokenizer.nval;
        this.stringValue = this.tokenizer.sval;
      } catch (Exception e) {
        return 0;
      }

      // Only a word token can carry an exponent; any other lookahead is pushed back untouched.
      if (this.tokenType == StreamTokenizer.TT_WORD && this.stringValue != null) {
        String word = this.stringValue.toLowerCase();
        if (word.startsWith("")) {
          word = word.substring(1);

          boolean positive;
          try {
            positive = true;
            int exponent;
            if (word.startsWith("")) {
              word = word.substring(1);
            } else if (word.startsWith("")) {
              positive = false;
              word = word.substring(1);
            }

            // A non-numeric remainder throws and is caught here, so the word is pushed back and
            // treated as an ordinary token.
            exponent = Integer.valueOf(word);
            // Restores the number token saved in the previous slot and consumes the exponent word.
            this.tokenType = this.previousType;
            this.numberValue = this.previousNumber;
            this.stringValue = this.previousString;
            // The sign selects multiply or divide: 2.5 with exponent 3 becomes 2500, or 0.0025 for
            // a negative exponent.
            if (positive) {
              this.numberValue *= Math.pow(10.0D, exponent);
            } else {
              this.numberValue /= Math.pow(10.0D, exponent);
            }

            return this.tokenType;
          } catch (Exception e) {
          }
        }

        this.pushBack();
      } else {
        this.pushBack();
      }
    }

    return this.tokenType;
  }

  /**
   * Parses a whole scene text into a fresh root container of type index 2 and starts a new defs
   * table. An IOException stops parsing, and the root still holds whatever was built before it.
   */
  protected AbstractNode parse(String text) {
    StringReader reader = new StringReader(text);
    this.tokenizer = new StreamTokenizer(reader);
    // '#' starts a comment, and the four bracket and brace characters become single-character
    // tokens that the list and body parsers test by code.
    this.tokenizer.commentChar(35);
    this.tokenizer.ordinaryChar(91);
    this.tokenizer.ordinaryChar(93);
    this.tokenizer.ordinaryChar(123);
    this.tokenizer.ordinaryChar(125);
    // Commas count as whitespace, so value lists parse the same with or without them.
    this.tokenizer.whitespaceChars(44, 44);
    // '_', '!', the range '$' to '+' and '-' are added as word characters so that names containing
    // them tokenize as single words.
    this.tokenizer.wordChars(95, 95);
    this.tokenizer.wordChars(33, 33);
    this.tokenizer.wordChars(36, 43);
    this.tokenizer.wordChars(45, 45);
    this.defs = new Hashtable();
    ContainerNode root = new ContainerNode(mapChars(""), 2, this.browser);

    try {
      // Passing true makes the loop continue until the end of the input rather than stopping after
      // one node.
      this.parseNodeList(true, root.childrenField);
    } catch (IOException e) {
    }

    return root;
  }

  /**
   * Parses text as the value of a single field with the same tokenizer settings as parse, but
   * keeps the existing defs table so that reused names still resolve.
   */
  protected void parseText(FieldValue field, String text) throws IOException {
    StringReader reader = new StringReader(text);
    this.tokenizer = new StreamTokenizer(reader);
    this.tokenizer.commentChar(35);
    this.tokenizer.ordinaryChar(91);
    this.tokenizer.ordinaryChar(93);
    this.tokenizer.ordinaryChar(123);
    this.tokenizer.ordinaryChar(125);
    this.tokenizer.whitespaceChars(44, 44);
    this.tokenizer.wordChars(95, 95);
    this.tokenizer.wordChars(33, 33);
    this.tokenizer.wordChars(36, 43);
    this.tokenizer.wordChars(45, 45);
    this.parseFieldValue(field);
  }

  /**
   * Reads one value for field from the token stream according to its type. Single-value types
   * consume a fixed number of tokens without checking their type, list types go through
   * parseValues or parseNodeList, and SFImage and unknown types consume nothing.
   */
  private void parseFieldValue(FieldValue field) throws IOException {
    Vector values = new Vector();
    switch(field.type) {
      case Field.SFBool:
        this.nextToken();
        // The boolean is true only when the word matches the mapped constant, ignoring case; any
        // other word gives false.
        if (this.stringValue.equalsIgnoreCase(mapChars(""))) {
          field.boolValue = true;
        } else {
          field.boolValue = false;
        }

        return;
      case Field.SFColor:
        field.floatValues = new float[3];
        int vectorIndex = 0;

        // Reads exactly three numbers with no bracket handling; a non-number token stores that
        // token's stale numeric value.
        while(true) {
          this.nextToken();
          field.floatValues[vectorIndex] = (float)this.numberValue;
          ++vectorIndex;
          if (vectorIndex >= 3) {
            return;
          }
        }
      case Field.SFFloat:
        this.nextToken();
        field.floatValue = (float)this.numberValue;
        return;
      case Field.SFImage:
      default:
        break;
      case Field.SFInt32:
        this.nextToken();
        field.intValue = (int)this.numberValue;
        return;
      case Field.SFNode:
        this.nextToken();
        // The first word selects the form: a naming keyword followed by name and type, a reuse
        // keyword followed by a name, or else the word is itself the type name.
        String keyword = this.stringValue;
        if (keyword.equals(mapChars(""))) {
          this.nextToken();
          String defName = this.stringValue;
          this.nextToken();
          // A node type that is not supported, or that matches the null constant, yields null, and
          // nodeValue is then cleared.
          AbstractNode defined = this.createNode(this.stringValue, defName);
          field.nodeValue = defined;
          if (defined != null) {
            defined.parent = field.owner;
          }
          return;
        }

        if (keyword.equals(mapChars(""))) {
          this.nextToken();
          // When the name is unknown, nodeValue keeps its previous value.
          AbstractNode used = this.resolveNode(this.stringValue);
          if (used != null) {
            field.nodeValue = used;
            used.parent = field.owner;
            return;
          }
        } else {
          AbstractNode created = this.createNode(keyword, "");
          field.nodeValue = created;
          if (created != null) {
            created.parent = field.owner;
            return;
          }
        }
        break;
      case Field.SFRotation:
        field.floatValues = new float[4];
        int rotationIndex = 0;

        while(true) {
          this.nextToken();
          field.floatValues[rotationIndex] = (float)this.numberValue;
          ++rotationIndex;
          if (rotationIndex >= 4) {
            return;
          }
        }
      case Field.SFString:
        this.nextToken();
        field.stringValue = this.stringValue;
        return;
      case Field.SFTime:
        this.nextToken();
        field.doubleValue = this.numberValue;
        return;
      case Field.SFVec2f:
        field.floatValues = new float[2];
        int pairIndex = 0;

        while(true) {
          this.nextToken();
          field.floatValues[pairIndex] = (float)this.numberValue;
          ++pairIndex;
          if (pairIndex >= 2) {
            return;
          }
        }
      case Field.SFVec3f:
        field.floatValues = new float[3];
        int colorIndex = 0;

        while(true) {
          this.nextToken();
          field.floatValues[colorIndex] = (float)this.numberValue;
          ++colorIndex;
          if (colorIndex >= 3) {
            return;
          }
        }
      case Field.MFColor:
        // The group size is only used when the list is not bracketed, and it then limits how many
        // tokens are read; bracketed lists read everything up to ']'.
        this.parseValues(values, 3);
        field.floatValues = new float[values.size()];

        for(int i = 0; i < values.size(); ++i) {
          field.floatValues[i] = ((Double)values.elementAt(i)).floatValue();
        }

        return;
      case Field.MFFloat:
        this.parseValues(values, 1);
        field.floatValues = new float[values.size()];

        for(int i = 0; i < values.size(); ++i) {
          field.floatValues[i] = ((Double)values.elementAt(i)).floatValue();
        }

        return;
      case Field.MFInt32:
        this.parseValues(values, 1);
        field.intValues = new int[values.size()];

        for(int i = 0; i < values.size(); ++i) {
          field.intValues[i] = ((Double)values.elementAt(i)).intValue();
        }

        return;
      case Field.MFNode:
        this.parseNodeList(false, field);
        return;
      case Field.MFRotation:
        this.parseValues(values, 4);
        field.floatValues = new float[values.size()];

        for(int i = 0; i < values.size(); ++i) {
          field.floatValues[i] = ((Double)values.elementAt(i)).floatValue();
        }

        return;
      case Field.MFString:
        // Only quoted tokens are collected here, so a bare word inside the brackets is skipped.
        this.parseValues(values, 1);
        field.stringValues = new String[values.size()];

        for(int i = 0; i < values.size(); ++i) {
          field.stringValues[i] = (String)values.elementAt(i);
        }

        return;
      case Field.MFTime:
        this.parseValues(values, 1);
        field.doubleValues = new double[values.size()];

        for(int i = 0; i < values.size(); ++i) {
          // Unboxes the Double directly, so time values keep full double precision.
          field.doubleValues[i] = (Double)values.elementAt(i);
        }

        return;
      case Field.MFVec2f:
        this.parseValues(values, 2);
        field.floatValues = new float[values.size()];

        for(int i = 0; i < values.size(); ++i) {
          field.floatValues[i] = ((Double)values.elementAt(i)).floatValue();
        }

        return;
      case Field.MFVec3f:
        this.parseValues(values, 3);
        field.floatValues = new float[values.size()];

        for(int i = 0; i < values.size(); ++i) {
          field.floatValues[i] = ((Double)values.elementAt(i)).floatValue();
        }

        return;
    }

  }

  /**
   * Creates a node of the named type, registers it in defs, and parses its braced body of fields
   * and routes. Returns null for a type that is not supported, after skipping its body, or for the
   * null constant.
   */
  private AbstractNode createNode(String typeName, String defName) throws IOException {
    int index = 0;
    AbstractNode node = null;

    while(true) {
      // Linear search of nodeNames; index is both the match position and the type index passed to
      // the node, and nodeTypes[index] chooses which of the four node classes is built.
      if (index < nodeNames.length) {
        if (!nodeNames[index].equals(typeName)) {
          ++index;
          continue;
        }

        create: {
          switch(nodeTypes[index]) {
            case 0:
              node = new ContainerNode(defName, index, this.browser);
              break create;
            case 1:
              node = new MediaNode(defName, index, this.browser);
              break create;
            case 2:
              node = new InterpolatorNode(defName, index, this.browser);
              break create;
            case 3:
              node = new SensorNode(defName, index, this.browser);
              break;
            default:
              break create;
          }
        }
      }

      // This check runs before the body skip, so tokens after the null constant are left for the
      // caller.
      if (typeName.equals(mapChars(""))) {
        return null;
      }

      if (node == null) {
        if (this.browser.showDebugInfo) {
          System.out.println(mapChars("") + typeName + mapChars("") + this.tokenizer.lineno());
        }

        // skip the body of the unsupported node
        int depth = 0;

        // Balances braces to skip the whole body. If the first token is not '{', depth stays 0 and
        // only that one token is consumed.
        do {
          this.nextToken();
          if (this.tokenType == 123) {
            ++depth;
          } else if (this.tokenType == 125) {
            --depth;
          }
        } while(depth != 0 && this.tokenType != StreamTokenizer.TT_EOF);

        if (this.browser.showDebugInfo) {
          System.out.println(mapChars("") + this.tokenizer.lineno());
        }

        return node;
      }

      // Unnamed nodes get a generated name, so initializeNodes still reaches them through defs.
      if (defName.equals("")) {
        defName = mapChars("") + this.nameCounter++;
      }

      // On a duplicate name, the new node takes the name and the displaced node is re-filed under
      // a generated name rather than dropped, so it is still loaded.
      Object replaced = this.defs.put(defName, node);
      if (replaced != null) {
        this.defs.put(mapChars("") + this.nameCounter++, replaced);
      }

      // Depth rises on '{' and falls on '}'; the first '{' puts it at 1, and the body ends when it
      // returns to 0.
      int depth = 0;

      while(true) {
        this.nextToken();
        if (this.tokenType == 123) {
          ++depth;
        } else if (this.tokenType != 125) {
          if (this.tokenType == StreamTokenizer.TT_WORD) {
            String word = this.stringValue;
            if (!word.equals(mapChars(""))) {
              FieldValue field = null;

              // getField throws X3DException for a field the node lacks; the error is only logged,
              // and the value tokens that follow are then read as the next words.
              try {
                field = (FieldValue)node.getField(word);
                this.parseFieldValue(field);
              } catch (X3DException e) {
                if (this.browser.showDebugInfo) {
                  System.out.println(mapChars("") + word + mapChars("") + this.tokenizer.lineno());
                }
              }
            } else {
              // A route reads a source token, skips the token after it, then reads a target; each
              // side is split at its first separator into a node name and a field name.
              this.nextToken();
              String source = this.stringValue;
              this.nextToken();
              this.nextToken();
              word = this.stringValue;
              String fromName = source.substring(0, source.indexOf(""));
              String fromField = source.substring(source.indexOf("") + 1);
              String toName = word.substring(0, word.indexOf(""));
              String toField = word.substring(word.indexOf("") + 1);
              // Node names are looked up in defs, so a route only reaches nodes declared earlier
              // in the text; a lookup miss passes null to addRoute.
              Node fromNode = (Node)this.defs.get(fromName);
              Node toNode = (Node)this.defs.get(toName);

              try {
                this.browser.addRoute(fromNode, fromField, toNode, toField);
              } catch (Exception e) {
                if (this.browser.showDebugInfo) {
                  System.out.println(mapChars("") + this.tokenizer.lineno());
                }
              }
            }
          }
        } else {
          --depth;
        }

        // EOF also ends the body, so truncated input returns a partly filled node instead of
        // looping.
        if (depth <= 0 || this.tokenType == StreamTokenizer.TT_EOF) {
          return node;
        }
      }
    }
  }

  /**
   * Adds nodes to field until the list ends. With inList false, the loop runs for a single token,
   * which covers an unbracketed single node; a '[' keeps it running until ']' or EOF. Words are
   * read as naming, reuse or route statements or as type names, and every other token is ignored.
   */
  private void parseNodeList(boolean inList, FieldValue field) throws IOException {
    String word = "";

    do {
      this.nextToken();
      // '[' and ']' switch list mode on and off, so one call can start unbracketed and still read
      // a bracketed list.
      if (this.tokenType == 91) {
        inList = true;
      }

      if (this.tokenType == 93) {
        inList = false;
      }

      if (this.tokenType == StreamTokenizer.TT_EOF) {
        inList = false;
      }

      if (this.tokenType == StreamTokenizer.TT_WORD) {
        word = this.stringValue;
        AbstractNode child;
        if (word.equals(mapChars(""))) {
          this.nextToken();
          String defName = this.stringValue;
          this.nextToken();
          // Null children, from unsupported types or unknown names, are silently skipped.
          child = this.createNode(this.stringValue, defName);
          if (child != null) {
            this.addChild(field, child);
          }
        } else if (word.equals(mapChars(""))) {
          this.nextToken();
          child = this.resolveNode(this.stringValue);
          if (child != null) {
            this.addChild(field, child);
          }
        } else if (word.equals(mapChars(""))) {
          // Same route handling as in createNode, but at list level, such as at the top of the
          // scene.
          this.nextToken();
          String source = this.stringValue;
          this.nextToken();
          this.nextToken();
          word = this.stringValue;
          String fromName = source.substring(0, source.indexOf(""));
          String fromField = source.substring(source.indexOf("") + 1);
          String toName = word.substring(0, word.indexOf(""));
          String toField = word.substring(word.indexOf("") + 1);
          Node fromNode = (Node)this.defs.get(fromName);
          Node toNode = (Node)this.defs.get(toName);

          try {
            this.browser.addRoute(fromNode, fromField, toNode, toField);
          } catch (Exception e) {
            if (this.browser.showDebugInfo) {
              System.out.println(mapChars("") + this.tokenizer.lineno());
            }
          }
        } else {
          child = this.createNode(word, "");
          if (child != null) {
            this.addChild(field, child);
          }
        }
      }
    } while(inList);

  }

  /**
   * Takes the base URL as everything up to and including the last separator, falling back to a
   * second separator when the first is absent. If that separator is at index 3, the base is the
   * first four characters; with no separator at all it is empty. The base is published to the
   * browser before the download.
   */
  public AbstractNode parseURL(String url) {
    this.url = url;
    int separator = -1;
    separator = this.url.lastIndexOf("");
    if (separator == -1) {
      separator = this.url.lastIndexOf("");
    }

    if (separator != -1) {
      this.baseUrl = this.url.substring(0, separator + 1);
    } else {
      this.baseUrl = "";
    }

    this.browser.currentUrl = this.baseUrl;
    byte[] data = this.browser.downloadBytes(url);
    // The bytes are decoded with the platform default charset.
    return this.parse(new String(data));
  }

  // swaps current and previous token so that the next call to nextToken returns the current one again
  private int pushBack() {
    // Only one token of history exists, so two pushBacks in a row would swap the same pair back
    // again rather than step back two tokens.
    this.pushedBack = true;
    int type = this.tokenType;
    this.tokenType = this.previousType;
    this.previousType = type;
    double number = this.numberValue;
    this.numberValue = this.previousNumber;
    this.previousNumber = number;
    String text = this.stringValue;
    this.stringValue = this.previousString;
    this.previousString = text;
    return this.tokenType;
  }

  /**
   * Collects quoted strings and numbers into values until ']' or EOF. Unbracketed, it stops after
   * count tokens: MFVec3f "1 2 3" gives three values. Bracketed, "[1 2 3 4 5 6]" gives six values,
   * and count is ignored.
   */
  private void parseValues(Vector values, int count) throws IOException {
    boolean bracketed = false;
    int read = 0;

    while(true) {
      // read counts every token, including ignored ones and the opening '[', so a stray token uses
      // up part of an unbracketed group.
      ++read;
      this.nextToken();
      if (this.tokenType == 91) {
        bracketed = true;
      } else {
        if (this.tokenType == 93 || this.tokenType == StreamTokenizer.TT_EOF) {
          return;
        }

        // Type 34 is a double-quoted string token, the tokenizer's default quote character.
        if (this.tokenType == 34) {
          values.addElement(this.stringValue);
        } else if (this.tokenType == StreamTokenizer.TT_NUMBER) {
          values.addElement(new Double(this.numberValue));
        }
      }

      // This reduces to stopping when no '[' has been seen and count tokens have been read.
      if (!bracketed && (bracketed || read == count)) {
        return;
      }
    }
  }

  /**
   * Shifts each character down by the key character at the same position modulo the key length,
   * wrapping results that are zero or below up by 127.
   */
  private static String mapChars(String text) {
    char[] chars = text.toCharArray();
    char[] key = "".toCharArray();
    int length = chars.length;
    int keyLength = key.length;

    for(int i = 0; i < length; ++i) {
      int keyIndex = i % keyLength;
      // A character of code 100 with a key character of code 120 gives -20, which wraps to 107.
      int value = chars[i] - key[keyIndex];
      if (value <= 0) {
        value += 127;
      }

      chars[i] = (char)value;
    }

    return new String(chars);
  }
}
