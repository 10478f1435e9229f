/*
 * Draws a texture-mapped 3 × 3 × 3 puzzle cube in an applet and lets the user orbit the view and
 * turn layers by dragging, with a move counter, a clock and a best result. The puzzle state is 54
 * sticker slots, face × 9 + cell, recording which sticker sits where and its quarter-turn
 * rotation; rotateFace permutes the slots and updateStickerRotations then corrects the rotations.
 * paint renders through renderFaces into a pixel buffer: either the whole cube, which also records
 * edge grab strips, or, during a turn, the split built by resetState, with the turning layer drawn
 * in a rotated basis and the fixed rest drawn normally. mouseDown handles the buttons, mouseDrag
 * hit-tests the strips and drives spinAngle, and mouseUp snaps a released turn to whole quarters
 * when it is close enough. The animation thread loads the six face images into faceTextures, then
 * repaints every frameDelay milliseconds and updates the clock under the applet's lock.
 */
import java.applet.Applet;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.image.MemoryImageSource;
import java.awt.image.PixelGrabber;

public final class MagicCube
  extends Applet
  implements Runnable
{
  /**
   * Shared loop counters. Every method that uses index or innerIndex runs either in init, before
   * the animation thread exists, or under the applet's lock, so two threads never advance them at
   * once.
   */
  int     index, innerIndex;
  /**
   * Scratch for renderFaces: rowIndex and colIndex count the cells drawn, and texRow and texCol
   * are the matching grid row and column on the face. resetState also borrows shadeLevel as an
   * edge number.
   */
  int     shadeLevel, rowIndex, colIndex, texRow, texCol;
  int     lastMouseX, lastMouseY, dragDeltaX, dragDeltaY;
  /**
   * Four-corner scratch polygons; orderedXs and orderedYs are screenXs and screenYs with their
   * starting corner shifted by a sticker's rotation.
   */
  int[]   screenXs, screenYs, orderedXs, orderedYs;
  Color[] palette;
  Color   background, buttonColor, textColor;
  /**
   * Outward unit normals of the six faces, face f at offset 3f; renderFaces tests visibility and
   * shading against them, and resetState offsets the layer along them.
   */
  final double[] axisVectors =
  {
          0,   0,   1,     0,   0,  -1,    0,  -1,   0,
          1,   0,   0,     0,   1,   0,   -1,   0,   0
  };
  /**
   * The eight cube corners at ±1, corner c at offset 3c. Whole-cube frames project these; turning
   * frames project stickerPosA and stickerPosB instead.
   */
  final double[] cornerVertices =
  {
              -1,  -1,  -1,   1,  -1,  -1,   1,   1,  -1,  -1,   1,  -1,
              -1,  -1,   1,   1,  -1,  1,   1,   1,  1,  -1,   1,  1
  };
  double[] stickerPosA, stickerPosB;
  /**
   * Four corner numbers per face f, at 4f. renderFaces treats corner 0 to 1 as the face's u
   * direction and corner 0 to 3 as its v direction, so cell (row, col) lies row steps along v and
   * col steps along u.
   */
  final int[] faceCornerIndices =
  {
          4, 5, 6, 7,  3, 2, 1, 0,  0, 1, 5, 4,  1, 2, 6, 5,  2, 3, 7, 6,
          0, 4, 7, 3
  };
  /**
   * For face f, entry 4f + e is the face across edge e, the edge from corner e to corner e + 1
   * (wrapping) in faceCornerIndices; for example, face 0's first edge lies at y = −1 and borders
   * face 2.
   */
  final int[] faceNeighbors =
  {
          2, 3, 4, 5,  4, 3, 2, 5,  1, 3, 0, 5,  1, 4, 0, 2,  1, 5, 0, 3,
          2, 0, 4, 1
  };
  /**
   * Per face, the cell range drawn: u start, u end, v start, v end. 0, 3, 0, 3 is the whole 3 × 3
   * face; resetState narrows copies of it so each half of a split draws only its own cells.
   */
  final int[] faceOrientation =
  {
          0, 3, 0, 3,  0, 3, 0, 3,  0, 3, 0, 3,  0, 3, 0, 3,  0, 3, 0, 3,
          0, 3, 0, 3
  };
  /**
   * One ±1 factor per face edge, laid out like faceNeighbors, multiplied into the drag directions
   * that renderFaces stores in rotationAxes.
   */
  final int[] cornerSigns =
  {
         -1, 1,-1, 1, -1, 1,-1, 1,   1, 1, 1, 1,  1,-1, 1,-1,  1, 1, 1, 1,
         -1, 1,-1, 1
  };
  /**
   * One sign per face; for faces with a negative sign, mouseUp mirrors the quarter count q to (4 −
   * q) mod 4.
   */
  final int[] faceSigns =
  {
         -1, -1, 1,-1, 1,-1
  };
  /**
   * Cell numbers of a face's perimeter in order around it, starting at cell 0 and running along
   * row 0 first; a quarter turn moves each sticker two places along this list.
   */
  final int[] ringIndices =
  {
          0, 1, 2, 5, 8, 7, 6, 3
  };
  /**
   * stickerOrientA and stickerOrientB hold faceOrientation-style cell ranges for the turning layer
   * and for the rest. The 54-entry arrays are indexed by slot, face × 9 + row × 3 + col:
   * stickerIndex names the sticker now in the slot, and drawing textures it from face stickerIndex
   * / 9 at cell stickerIndex mod 9.
   */
  int[]   stickerOrientA, stickerOrientB, stickerFace, stickerIndex;
  /**
   * stickerRotation counts the sticker's texture quarter turns within its slot, 0 to 3;
   * stickerOldFace is the face the sticker sat on before the last rotateFace, which
   * updateStickerRotations reads.
   */
  int[]    stickerRotation, stickerOldFace;
  /**
   * visibleCount is the number of grab strips recorded by the last frame; selectedFace is the face
   * being turned, and is −1 before any turn or scramble.
   */
  int     spanU, spanV, visibleCount = 0, tmpPairIdx = 0, tmpIdx = 0, selectedFace = -1;
  /**
   * Quarter turns of the latest move, 0 to 3, set by scramble or mouseUp before
   * updateStickerRotations reads it.
   */
  int     turnSteps;
  /**
   * stripFace gives, for each grab strip, the face that a drag on it turns. The ring arrays are 12
   * scratch slots for rotateFace, which uses 8 for the perimeter and then all 12 for the
   * neighbours' edges.
   */
  int[]   stripFace, ringFace, ringIndex, ringOldFace, ringRotation;
  /**
   * For each grab strip, quadData holds 8 numbers, the four corner x values followed by the four y
   * values, and rotationAxes holds the 2D screen direction a drag must follow; both have room for
   * 12 strips.
   */
  double[] quadData, rotationAxes;
  /**
   * View basis: viewX points from the cube toward the viewer and is the depth axis, viewY is
   * screen right and viewZ is screen up. The starting values are unit length and perpendicular to
   * four decimal places.
   */
  double[] viewX =
  {
          0.3651,  0.1826, -0.9129
  };
  double[] viewY =
  {
          0.9309, -0.0716,  0.3581
  };
  /**
   * rotatedX, rotatedY and rotatedZ are the view basis turned about the selected face's axis, used
   * to draw the turning layer.
   */
  double[] viewZ, rotatedX, rotatedY, rotatedZ;
  /**
   * Scratch vectors: layer offsets in resetState and orbit steps in mouseDrag.
   */
  double[] spinVec =
  {
          0,  0,  0
  };
  double[] spinVecB =
  {
          0,  0,  0
  };
  double[] tmpVec, dragAxis, screenCoords;
  /**
   * Screen corner 0 of the face being drawn and the screen size of one cell along u and along v;
   * strip recording in mode 0 reuses them after the cell loop.
   */
  double   tmpDouble, originX, originY, stepXu, stepYu, stepXv, stepYv;
  double   cursorX, cursorY, cursorStepX, cursorStepY;
  /**
   * spinAngle is the angle of the current drag in radians, measured from the press; angleOffset is
   * the angle kept from earlier drags of a turn that has not yet snapped.
   */
  double   cursorStepU, cursorStepV, spinAngle, angleOffset = 0.0D;
  double   cosAngle, sinAngle;
  /**
   * needsReset true means no layer split is active and the cube draws as one body; rotating is
   * true while a drag turns a layer; mousePressed stays true until the first drag event after a
   * press.
   */
  boolean  needsReset = true, rotating = false, mousePressed = false;
  /**
   * renderFaces sets flipParity to whether the last layer strip it recorded ran along v;
   * texturesLoaded becomes true once faceTextures and the pixel buffer exist.
   */
  boolean  flipParity = false, texturesLoaded;
  Graphics offGraphics = null;
  Image    offImage = null, cubeImage = null;
  MediaTracker    tracker = null;
  MemoryImageSource pixelSource = null;
  int[]   pixels = null;
  /**
   * loadingMode 1 shows a loading message for each image.
   */
  int     loadingMode = 1, width, height, textureWidth, textureHeight;
  Image[] faceImages;
  /**
   * Pixels per cube unit in the projection; the corners sit at ±1.
   */
  float   cubeScale = 70.0F;
  Thread  animThread = null;
  /**
   * frameDelay is the sleep between frames in milliseconds. solveButtonEnabled must be 0 or 1,
   * because loops run to 1 + solveButtonEnabled over the two buttons.
   */
  int     frameDelay = 20, scrambleStart = 0, solveButtonEnabled = 1;
  String  countText,
          finishText,
          bestText,
          elapsedText = "00:00:00",
          bestTime = "";
  /**
   * bestMoves −1 means no finish yet; hoverButton −1 means no button is under the pointer.
   */
  int     moveCount = 0, bestMoves = -1, hoverButton = -1;
  /**
   * startTime 0 means the clock is stopped; run formats the time only while startTime is positive.
   */
  long    startTime = 0L, nowTime = 0L, elapsedSeconds = 0L;
  /**
   * Becomes true once mouseUp finds the cube solved; paint then shows the finish banner and run
   * opens the link.
   */
  boolean pendingLink = false;
  String[] buttonLabels = new String[2];
  Rectangle[] buttonRects = new Rectangle[2];
  String linkUrl = "",
          linkTarget = "";
  boolean showHint = false;
  boolean registered = false;
  int     pixelCount = 0;

  /**
   * Reads every setting from applet parameters. getParameter returns null for a missing parameter,
   * and the parsing below then throws out of init, so each numeric, colour and link parameter
   * named here must be present.
   */
  public final void init()
  {
    super.init();
    this.width = size().width; this.height = size().height;
    this.pixelCount = this.width*this.height;
    // Sets registered from the "regcode" parameter and the document's host before anything else
    // reads it.
    checkRegistration();
    for ( int i = 0; i < 6; i++ )
      imageNames[i] = getParameter("image"+i);
    int[] rgb;
    loadingMode = Integer.parseInt( getParameter("loading") );
    scrambleStart = Integer.parseInt( getParameter("scramblestart") );
    solveButtonEnabled = Integer.parseInt( getParameter("solvebutton") );
    // Colour parameters are space-separated integers such as "200 200 255"; only the first three
    // are used, and fewer than three throws ArrayIndexOutOfBoundsException.
    rgb = parseInts( getParameter("panelbg") );
    this.background = new Color(rgb[0],rgb[1],rgb[2]);
    rgb = parseInts( getParameter("panelfg") );
    new Color(rgb[0],rgb[1],rgb[2]);
    rgb = parseInts( getParameter("buttonbg") );
    this.buttonColor = new Color(rgb[0],rgb[1],rgb[2]);
    rgb = parseInts( getParameter("buttonfg") );
    this.textColor = new Color(rgb[0],rgb[1],rgb[2]);
    // Two 40 × 15 buttons at the right edge, at y 5 and y 23; mouseMove, mouseDown and paint all
    // use these rectangles, button 0 for a new game and button 1 for solve.
    for( int i = 0; i < 2; i++ )
      this.buttonRects[i] = new Rectangle( this.width-43, i*18+5, 40, 15 );
    this.buttonLabels[0] = getParameter("NewGameText");
    this.buttonLabels[1] = getParameter("SolvePuzzleText");
    // "linkto" must hold a URL and a target separated by "|", for example "next.html|_self"; a URL
    // of "none" turns off the finish link in run.
    String[] links = splitBars( getParameter("linkto").trim() );
    this.linkUrl = links[0];
    this.linkTarget = links[1];
    this.countText = getParameter("CountText");
    this.bestText = getParameter("BestText");
    this.finishText = getParameter("FinishText");
    // The integer division happens first: a cubesize of 139 gives 140 / 2 = 70, so cubeScale is
    // 70.1, and a cubesize of 140 also gives 70.1.
    this.cubeScale = (Integer.parseInt(getParameter("cubesize"))+1)/2 + 0.1F;
    this.offImage = createImage(this.width,this.height);
    this.offGraphics = this.offImage.getGraphics();
    this.screenXs = new int[4];
    this.screenYs = new int[4];
    this.orderedXs = new int[4];
    this.orderedYs = new int[4];
    // screenCoords holds x and y for each of the 8 projected corners; rotationAxes and quadData
    // hold up to 12 grab strips; stickerPosA and stickerPosB hold 8 corners each.
    this.screenCoords = new double[2*8];
    this.rotationAxes = new double[12*2];
    this.quadData = new double[12*8];
    this.stickerPosA = new double[8*3];
    this.stickerPosB = new double[8*3];
    this.stickerOrientA = new int[24];
    this.stickerOrientB = new int[24];
    this.ringFace = new int[12];
    this.ringIndex = new int[12];
    this.ringOldFace = new int[12];
    this.ringRotation = new int[12];
    this.stripFace = new int[12];
    this.tmpVec = new double[3];
    this.rotatedX = new double[3];
    this.rotatedY = new double[3];
    this.rotatedZ = new double[3];
    this.dragAxis = new double[2];
    this.viewZ = new double[3];
    // viewZ = viewX × viewY completes the view basis.
    cross(this.viewX,0,this.viewY,0,this.viewZ,0);
    normalize( this.viewZ, 0 );
    this.palette = new Color[2*10*6];
    for ( index = 0; index < 10*2; index++ )
    {
      this.palette[index     ] = new Color(103+index*8,103+index*8,103+index*8);
      this.palette[index+10*2] = new Color(index*6,index*6,84+index*9);
      this.palette[index+10*4] = new Color(84+index*9,index*5,index*5);
      this.palette[index+10*6] = new Color(index*6,84+index*9,index*6);
      this.palette[index+10*8] = new Color(84+index*9,84+index*9,index*6);
      this.palette[index+10*10]= new Color(84+index*9,55+index*8,index*3);
    }
    // 2 × 9 × 3 is 54 slots. Slot i starts with sticker i, unrotated, which is the solved state
    // that mouseUp tests for and the solve button restores.
    this.stickerFace = new int[2*9*3];
    this.stickerIndex = new int[2*9*3];
    this.stickerRotation = new int[2*9*3];
    this.stickerOldFace = new int[2*9*3];
    for ( index = 0; index < 2*9*3; index++ )
    {
      this.stickerFace[index] = index/9;
      this.stickerIndex[index] = index;
      this.stickerOldFace[index] = index/9; this.stickerRotation[index] = 0;
    }
    resize( this.width, this.height );
  }

  /**
   * Splits on spaces and parses each token, so any non-integer token throws NumberFormatException;
   * an empty string gives an empty array.
   */
  final int[] parseInts( String s )
  {
    java.util.StringTokenizer st = new java.util.StringTokenizer(s," ");
    int[] a = new int[st.countTokens()];
    for ( int i = 0; i < a.length; i++ )
      a[i] = Integer.parseInt( st.nextToken() );
    return a;
  }

  /**
   * StringTokenizer skips empty tokens, so "a||b" gives two parts and a string with no "|" gives
   * one.
   */
  final String[] splitBars( String s )
  {
    java.util.StringTokenizer st = new java.util.StringTokenizer(s,"|");
    String[] a = new String[st.countTokens()];
    for ( int i = 0; i < a.length; i++ )
      a[i] = st.nextToken();
    return a;
  }

  /**
   * A thread is created only when none exists; run keeps looping only while animThread still names
   * it.
   */
  public final void start()
  {
    if ( this.animThread == null )
    {
      this.animThread = new Thread( this );
      this.animThread.start();
    }
  }

  /**
   * texturesLoaded stays true and faceTextures is kept, so a later start skips loading; dropping
   * faceImages only frees the source images.
   */
  public final void stop()
  {
    if ((this.animThread != null) && (this.animThread.isAlive()))
      this.animThread.stop();
    this.animThread = null;
    this.faceImages = null;
    System.gc();
  }

  public final void destroy()
  {
    if ( this.offGraphics != null )
      this.offGraphics.dispose();
    this.offGraphics = null;
    System.gc();
  }

  /**
   * Loads textures on the first run only, optionally scrambles, then draws frames in a loop until
   * stop clears animThread.
   */
  public final void run()
  {
    if ( ! this.texturesLoaded )
    {
      // The loading messages go straight to the screen, because paint draws nothing until
      // texturesLoaded is set.
      Graphics g = getGraphics();
      this.tracker = new MediaTracker(this);
      this.faceImages = new Image[6];
      // waitForAll after each addImage waits for every image added so far, so image i has finished
      // loading, or failed, before image i + 1 is requested; an interrupt just ends that wait.
      for ( int i = 0; i < 6; i++ )
      {
        if ( this.loadingMode == 1 )
        {
          g.setColor(Color.white);
          g.fillRect(0,0,width,height);
          g.setColor(Color.black);
          g.drawString("Loading \""+imageNames[i]+"\"...",4,29);
        }
        this.faceImages[i] = getImage(getDocumentBase(),imageNames[i]);
        this.tracker.addImage(this.faceImages[i],0);
        try
        {
          this.tracker.waitForAll();
        }
        catch( InterruptedException ie ) {}
      }
      g.dispose();
      // The first image fixes the texture size; each of the six buffers is allocated at that size
      // and filled by loadTexture.
      this.textureWidth = this.faceImages[0].getWidth(this);
      this.textureHeight = this.faceImages[0].getHeight(this);
      this.faceTextures = new int[6][this.textureHeight*textureWidth];
      for ( int i = 0; i < 6; i++ )
        loadTexture(i);

      // One int per applet pixel. MemoryImageSource without a ColorModel uses the default ARGB
      // model, and setAnimated lets renderFaces push each frame to cubeImage with newPixels.
      this.pixels = new int[this.pixelCount];
      this.pixelSource = new MemoryImageSource(this.width,this.height,pixels,0,width);
      this.pixelSource.setAnimated(true);
      this.cubeImage = createImage(this.pixelSource);
      this.texturesLoaded = true;
    }
    // When "scramblestart" is above 0, the game starts scrambled and the clock starts at once.
    if ( this.scrambleStart > 0 )
    {
      scramble();
      this.startTime = System.currentTimeMillis();
    }
    System.gc();
    Graphics g = getGraphics();
    int k = 0;
    while (Thread.currentThread() == this.animThread)
    {
      // A full collection roughly every thousand frames.
      if ( k++ > 1000 ) { k = 0; System.gc(); }
      // mouseUp may set pendingLink while this thread sleeps, so the link waits for a frame that
      // has drawn the finish banner and taken the best.
      boolean bannerDrawn = this.pendingLink;
      paint(g);
      try
      {
        Thread.sleep( this.frameDelay );
      }
      catch (  InterruptedException ie ){}
      // The clock is built under the lock that paint and mouseUp hold, so a frame never draws or
      // takes as best a half-built time, and a finish never clears startTime in the middle.
      synchronized ( this )
      {
        if ( this.startTime > 0 )
        {
          this.nowTime = System.currentTimeMillis();
          // Whole seconds since the start, split into zero-padded fields: 3725 seconds gives 1 h,
          // 2 min and 5 s, shown as "01:02:05". Hours of 100 or more print with three digits.
          this.elapsedSeconds = (this.nowTime-this.startTime)/1000L;
          int hours = (int)(this.elapsedSeconds/3600L);
          int minutes = (int)((this.elapsedSeconds%3600L)/60L);
          int seconds = (int)(this.elapsedSeconds%60L);
          this.elapsedText = "";
          if ( hours < 10 ) this.elapsedText += "0"+hours+":"; else this.elapsedText += hours+":";
          if ( minutes < 10 ) this.elapsedText += "0"+minutes+":"; else this.elapsedText += minutes+":";
          if ( seconds < 10 ) this.elapsedText += "0"+seconds; else this.elapsedText += seconds+"";
        }
      }
      // With a link of "none", pendingLink stays set, so the banner stays up until the new game or
      // solve button clears it.
      if ( bannerDrawn && this.pendingLink && (! this.linkUrl.equalsIgnoreCase("none")))
      {
        this.startTime = 0L;
        try
        {
          java.net.URL url = new java.net.URL( getDocumentBase(), this.linkUrl );
          getAppletContext().showDocument( url, this.linkTarget );
        }
        catch( java.lang.Exception e ) { e.printStackTrace(); }
        this.pendingLink = false;
      }
      java.util.Date now;
      // While registered is false, this calls showDocument on every frame that falls within the
      // first two seconds of a local-time minute divisible by five.
      if (( ! this.registered ) && ((((now = new java.util.Date()).getMinutes())%5==0) && (now.getSeconds()<2)))
      {
        try
        {
          java.net.URL url = new java.net.URL( getDocumentBase(), "http://www.cubeworks.example/cgi-bin/unregistered.cgi?p=MagicCube"
                                             );
          getAppletContext().showDocument( url );
        }
        catch( java.lang.Exception e ) { e.printStackTrace(); }
      }
    }
  }

  /**
   * Copies the image's textureWidth × textureHeight pixels into faceTextures[i] as ARGB ints, row
   * by row with a scan width of textureWidth; an interrupted grab is ignored.
   */
  private void loadTexture(int i)
  {
    PixelGrabber pixelgrabber = new PixelGrabber(this.faceImages[i],0,0,this.textureWidth,this.textureHeight,this.faceTextures[i],0,this.textureWidth);
    try
    {
      pixelgrabber.grabPixels();
    }
    catch( InterruptedException ie ) {}
  }

  public final Dimension preferredSize()
  {
    return new Dimension(this.width,this.height);
  }

  /**
   * Vectors are three consecutive doubles starting at an offset, so one array can hold several;
   * these helpers never allocate.
   */
  public final double dot( double[] a, int off, double[] b, int boff )
  {
    return a[off]*b[boff]+a[(off+1)]*b[(boff+1)]+a[(off+2)]*b[(boff+2)];
  }

  public final double length( double[] a, int off )
  {
    return Math.sqrt(a[off]*a[off]+a[(off+1)]*a[(off+1)]+a[(off+2)]*a[(off+2)]);
  }

  /**
   * Cosine of the angle between the two vectors; a zero-length vector makes the result NaN.
   */
  public final double cosBetween( double[] a, int off, double[] b, int boff )
  {
    return dot(a,off,b,boff)/(length(a,off)*length(b,boff));
  }

  /**
   * Scales the vector to unit length in place; a zero vector ends up with NaN components.
   */
  public final void normalize( double[] a, int off )
  {
    double l = length( a, off );
    a[off] /= l; a[(off+1)] /= l; a[(off+2)] /= l;
  }

  public final void scale( double[] a, int off, double s )
  {
    a[off] *= s; a[(off+1)] *= s; a[(off+2)] *= s;
  }

  /**
   * Adds a into b: the second array is the destination, as in subtract and copy.
   */
  public final void add( double[] a, int aoff, double[] b, int boff )
  {
    b[boff] += a[aoff]; b[(boff+1)] += a[(aoff+1)]; b[(boff+2)] += a[(aoff+2)];
  }

  public final void subtract( double[] a, int aoff, double[] b, int boff )
  {
    b[boff] -= a[aoff]; b[(boff+1)] -= a[(aoff+1)]; b[(boff+2)] -= a[(aoff+2)];
  }

  public final void copy( double[] from, int offf, double[] to, int offt )
  {
    to[offt] = from[offf]; to[(offt+1)] = from[(offf+1)]; to[(offt+2)] = from[(offf+2)];
  }

  /**
   * res = a × b. res must not overlap a or b, because its first component is written before the
   * later ones are computed from the inputs.
   */
  public final void cross( double[] a, int off, double[] b, int boff, double[] res, int roff )
  {
    res[roff]     = a[(off+1)]*b[(boff+2)]-a[(off+2)]*b[(boff+1)];
    res[(roff+1)] = a[(off+2)]*b[(boff)]-a[off]*b[(boff+2)];
    res[(roff+2)] = a[off]*b[(boff+1)]-a[(off+1)]*b[boff];
  }

  // Splits the cube into the turning layer and the rest for the selected face.
  public final void resetState()
  {
    // Both copies start as the whole cube.
    index = 0;
    while (index < 8*3)
    {
      this.stickerPosA[index] = (this.stickerPosB[index] = this.cornerVertices[index]);
      index++;
    }
    // The face's axis scaled by 4/3 and by 2/3. Along that axis the face's corners sit at +1 and
    // the rest at −1, so after the loop below the layer copy A spans +1/3 to +1 and the rest copy
    // B spans −1 to +1/3, the two meeting at +1/3.
    copy(this.axisVectors,3*this.selectedFace,this.spinVec,0);
    copy(this.spinVec,0,this.spinVecB,0);
    scale(this.spinVec,0,1.3333D);scale(this.spinVecB,0,0.6667D);
    index = 0;
    // A corner on the selected face keeps its place in A but is pulled in by 2/3 in B; any other
    // corner keeps its place in B and is pushed out by 4/3 in A. The inner loop stops early by
    // setting innerIndex to 4.
    while (index < 8)
    {
      boolean inCorner = false;
      innerIndex = 0; while ( innerIndex < 4 )
      {
        if (index==this.faceCornerIndices[this.selectedFace*4+innerIndex])
        { inCorner = true; innerIndex = 4; }
        innerIndex++;
      }
      if ( inCorner ) subtract(this.spinVecB,0,this.stickerPosB,3*index);
      else add(this.spinVec,0,this.stickerPosA,3*index);
      index++;
    }
    index = 0;
    while (index < 24)
    {
      this.stickerOrientA[index] = faceOrientation[index];
      this.stickerOrientB[index] = faceOrientation[index];
      index++;
    }
    index = 0;
    while (index < 6)
    {
      // Only the layer draws the selected face: B's u end and v end become 0, so spanU is 0 and
      // renderFaces skips the face.
      if (index == this.selectedFace)
      {
        this.stickerOrientB[(index*4+1)] = (this.stickerOrientB[(index*4+3)] = 0);
      }
      else
      {
        // shadeLevel here is the edge of face index that borders the selected face, or −1 for the
        // opposite face, which borders it nowhere.
        shadeLevel = -1;
        innerIndex = 0;
        while (innerIndex < 4)
        {
          if (this.faceNeighbors[(index*4+innerIndex)] == this.selectedFace)
          {
            shadeLevel = innerIndex; innerIndex = 4;
          }
          innerIndex++;
        }
        // The opposite face lies wholly in the rest, so its A ranges become empty. For a side
        // face, A gets the one row or column next to the shared edge and B gets the other two:
        // edge 0 gives A v 0 to 1 and B v 1 to 3, edge 1 gives A u 2 to 3 and B u 0 to 2, edge 2
        // gives A v 2 to 3, and edge 3 gives A u 0 to 1.
        switch (shadeLevel)
        {
        case -1:
          this.stickerOrientA[(index*4+1)] = 0; this.stickerOrientA[(index*4+3)] = 0;
          break;
        case 0: this.stickerOrientA[(index*4+3)] = 1; this.stickerOrientB[(index*4+2)] = 1;
          break;
        case 1: this.stickerOrientA[(index*4+0)] = 2; this.stickerOrientB[(index*4+1)] = 2;
          break;
        case 2: this.stickerOrientA[(index*4+2)] = 2; this.stickerOrientB[(index*4+3)] = 2;
          break;
        case 3: this.stickerOrientA[(index*4+1)] = 1; this.stickerOrientB[(index*4+0)] = 1;
        }
      }
      index++;
    }
  }

  // The animation thread scrambles at start while mouseDown may scramble too, so both hold the lock.
  public final synchronized void scramble()
  {
    // Clears the finish state and any active drag; needsReset makes the next frame draw the whole
    // cube again.
    this.pendingLink = false; this.moveCount = 0; this.elapsedText = "00:00:00"; this.rotating = false;
    this.needsReset = true;
    // The loop counter is the shared field index; rotateFace declares its own local index, so this
    // loop is not disturbed.
    for ( index = 0; index < 20; index++ )
    {
      // Twenty random moves: any of the 6 faces, turned 1 to 3 quarters each. They go through
      // selectedFace and turnSteps, which updateStickerRotations reads.
      this.selectedFace = (int)(Math.random()*6.0D); this.turnSteps = (int)(Math.random()*3.0D+1.0D);
      rotateFace(this.selectedFace,this.turnSteps);
      updateStickerRotations();
    }
    this.hoverButton = -1;
  }

  /**
   * Leaving the applet removes the button highlight and the corner notice; paint shows the notice
   * only while showHint is set.
   */
  public final boolean mouseExit(Event event, int x, int y)
  {
    this.hoverButton = -1; this.showHint = false;
    if ( ! this.registered )
      showStatus("MagicCube (C) cubeworks.example 2006");
    else
      showStatus("");
    repaint();
    return true;
  }

  /**
   * Highlights the button under the pointer, at most one, and shows the corner notice while the
   * pointer is over the applet.
   */
  public final boolean mouseMove(Event event, int x, int y)
  {
    this.hoverButton = -1;
    for( int i = 0; i < 1+this.solveButtonEnabled; i++ )
      if ( this.buttonRects[i].inside(x,y) )
        this.hoverButton = i;
    this.showHint = true;
    if ( this.registered )
      showStatus("");
    else
      showStatus("MagicCube (C) cubeworks.example 2006");
    return true;
  }

  /**
   * The first drag event after a press decides what the drag does: if the press was on a grab
   * strip and the drag runs roughly along its direction, it turns a layer; otherwise it orbits the
   * view. Later events only update the angle or the orbit.
   */
  public final synchronized boolean mouseDrag(Event event, int x, int y)
  {
    if ((! this.rotating) && (this.mousePressed))
    {
      this.mousePressed = false;
      boolean clicked = false;
      double u = 0.0D; double v = 0.0D; double s = 0.0D;
      index = 0;
      while (index < this.visibleCount)
      {
        int rotIndex = 2*index;
        int qIndex = 8*index;
        // u and v are the x and y of the strip's edge from corner 0 to 1, and uk and vk those of
        // the edge from corner 0 to 3; s and t solve press − corner 0 = s × edge01 + t × edge03 by
        // Cramer's rule. With corner 0 at (0, 0), edge01 (30, 0), edge03 (0, 10) and a press at
        // (15, 5), the denominator is 300 and s and t are both 0.5, which is inside.
        u = (this.quadData[(qIndex+1)] - this.quadData[qIndex]);
        v = (this.quadData[(qIndex+5)] - this.quadData[(qIndex+4)]);
        double uk = (this.quadData[(qIndex+3)] - this.quadData[qIndex]);
        double vk = (this.quadData[(qIndex+7)] - this.quadData[(qIndex+4)]);
        s = (vk*(this.lastMouseX-this.quadData[qIndex])
            - uk*(this.lastMouseY-this.quadData[(qIndex+4)]))
            /(u*vk - uk*v);
        double t = (-v*(this.lastMouseX-this.quadData[qIndex])
                 + u*(this.lastMouseY-this.quadData[(qIndex+4)]))
                 /(u*vk-uk*v);
        if ((s > 0.0D) && (s < 1.0D) && (t > 0.0D) && (t < 1.0D))
        {
          this.dragAxis[0] = this.rotationAxes[rotIndex];
          this.dragAxis[1] = this.rotationAxes[(rotIndex+1)];
          // tmpDouble becomes the squared cosine between the drag and the strip direction. Above
          // 0.6, about 39°, the drag turns stripFace: for axis (1, 0), a drag of (4, 1) gives
          // 16/17 and is accepted, while one of (3, 4) gives 9/25 and is not.
          this.tmpDouble = this.dragAxis[0]*(x-this.lastMouseX)+this.dragAxis[1]*(y-this.lastMouseY);
          this.tmpDouble = (this.tmpDouble*this.tmpDouble)/((this.dragAxis[0]*this.dragAxis[0]+this.dragAxis[1]*this.dragAxis[1])*((x-this.lastMouseX)*(x-this.lastMouseX)+(y-this.lastMouseY)*(y-this.lastMouseY)));
          if (this.tmpDouble > 0.6D)
          { clicked = true; this.selectedFace = this.stripFace[index]; index = 100; }
        }
        index++;
      }
      if ( clicked )
      {
        // The layer split is rebuilt only after a snap or a reset, so a half-finished turn keeps
        // its geometry. A new split starts from no angle, whatever a New or Solve cut short.
        if ( this.needsReset ) { resetState(); this.needsReset = false; this.angleOffset = 0.0D; }
        this.rotating = true;
        // 0.02 radians per pixel of drag along the unit strip direction: axis (3, 4) and a drag of
        // (10, 0) give 0.02 × 30 / 5 = 0.12.
        this.spinAngle = (0.02D*(this.dragAxis[0]*(x-this.lastMouseX)+this.dragAxis[1]*(y-this.lastMouseY))
                           /Math.sqrt(this.dragAxis[0]*this.dragAxis[0]+this.dragAxis[1]*this.dragAxis[1]));
        repaint();
        return true;
      }
    }
    // Later drag events never hit-test again until the next press.
    this.mousePressed = false;
    if ( ! this.rotating )
    {
      // Orbit: a horizontal drag tilts viewX toward viewY by 0.016 per pixel, then viewY is
      // rebuilt as viewZ × viewX so the basis stays perpendicular; a vertical drag does the same
      // toward viewZ. The vectors are renormalised each time so their lengths do not drift.
      this.dragDeltaX = this.lastMouseX-x;
      copy(this.viewY,0,this.spinVec,0);
      scale(this.spinVec,0,this.dragDeltaX*0.016D);
      add(this.spinVec,0,this.viewX,0);
      cross(this.viewZ,0,this.viewX,0,this.viewY,0);
      normalize( this.viewY, 0 );
      normalize( this.viewX, 0 );
      this.dragDeltaY = y-this.lastMouseY;
      copy(this.viewZ,0,this.spinVec,0);
      scale(this.spinVec,0,this.dragDeltaY*0.016D);
      add(this.spinVec,0,this.viewX,0);
      cross(this.viewX,0,this.viewY,0,this.viewZ,0);
      normalize( this.viewZ, 0 );
      normalize( this.viewX, 0 );
      // The reference point moves only when orbiting, so each orbit step is measured from the
      // previous event.
      this.lastMouseX = x; this.lastMouseY = y;
      repaint();
    }
    else
    {
      // lastMouseX and lastMouseY stay at the press while turning, so spinAngle is recomputed from
      // the whole drag rather than added to.
      this.spinAngle = (0.02D*(this.dragAxis[0]*(x-this.lastMouseX)+this.dragAxis[1]*(y-this.lastMouseY))
                      /Math.sqrt(this.dragAxis[0]*this.dragAxis[0]+this.dragAxis[1]*this.dragAxis[1]));
      repaint();
    }
    this.showHint = false;
    return true;
  }

  // Decodes a base-36 string by subtracting the repeating key digits.
  private String mixKey( String s, String key )
  {
    int val = 0; int offs = 0;
    String t = "";
    int keylen = key.length();
    s = s.toUpperCase(); key = key.toUpperCase();
    // For each character c, p is found with (p + val) mod 36 equal to c's base-36 value, so p is c
    // minus the key digit, mod 36: with c '3' and key character 'B' (11), p is 28, written 'S'.
    for ( int i = 0; i < s.length(); i++ )
    {
      char k = key.charAt( offs );
      // A key character outside 0–9 and A–Z leaves val as it was for the previous character.
      if ( (k >= '0') && (k <= 57) ) val = ((int)k) - 48;
      else if ( (k >= 'A') && (k <= 'Z') ) val = k - 'A'+10;
      char c = s.charAt( i );
      {
        int p;
        for ( p = 0; ; p++ )
        {
          int code = (p+val)%36;
          char q;
          if ( code < 10 ) q = ((char)(48+code));
          else q = ((char)('A'+code-10));
          if ( c == q ) break;
        }
        if ( p < 10 ) t += ""+p;
        else t += (char)('A'+p-10);
        // The key position advances once per input character and wraps at the key's length.
        offs = (offs+1)%keylen;
      }
    }
    return t;
  }

  // Sums the base-36 values of the last l alphanumeric characters.
  private int checksum( String s, int l )
  {
    int count = 0; int sum = 0;
    // Walks from the end, skipping characters that are not 0–9 or A–Z, until l have been counted:
    // "AB.1" with l 2 sums '1' and 'B', 1 + 11 = 12. Lower-case letters are skipped, so callers
    // pass upper-case text.
    for ( int digit = s.length()-1; digit >= 0; digit-- )
    {
      if ((s.charAt(digit) >= 'A') && (s.charAt(digit) <= 'Z'))
      { sum += s.charAt(digit)-'A'+10; count++; }
      else if ((s.charAt(digit) >= '0') && (s.charAt(digit) <= '9'))
      { sum += s.charAt(digit)-'0'; count++; }
      if ( count >= l ) break;
    }
    return sum;
  }

  // Checks the "regcode" parameter against the host of the document.
  private void checkRegistration()
  {
    String code = "";
    String proghash = getParameter("regcode").trim();
    // The host is upper-cased because checksum counts only upper-case letters.
    String site = getDocumentBase().getHost().toUpperCase();
    if ( code.length() > 5 )
      if ( code.compareTo( proghash ) == 0 )
        this.registered = true;
    if ( ! this.registered )
      if ( checksum( site, 12 ) == 230 )
        this.registered = true;
    if ( ! this.registered )
      if ( proghash.length() == 20 )
      {
        proghash = mixKey( proghash, "MagicCube" );
        int len = 0; int exp = 0;
        len = new Integer( proghash.substring(  0, 2  ));
          // The other fields are parsed and dropped, so every decoded field must be decimal
          // digits; a NumberFormatException here propagates out of init.
          new Integer( proghash.substring(  2, 5  )).intValue();
          new Integer( proghash.substring(  5, 7  )).intValue();
        exp = new Integer( proghash.substring(  7, 10 ));
          new Integer( proghash.substring( 10, 16 )).intValue();
        int x = (new Integer( proghash.substring( 16, 20 )));
        int ck = 0;
        // ck sums the last len alphanumeric characters of the host. With an empty host, x becomes
        // 4444, the value the test expects when ck is 0.
        if ( site.length() > 0 )
          ck = checksum( site, len );
        else
          x = 4444;
        if ( (918 == exp) && (x == (4444+exp*ck)%10000) )
          this.registered = true;
      }
    // proghash is printed decoded only when the 20-character branch ran.
    java.lang.System.out.println("proginfo: "+site+" "+proghash);
  }

  /**
   * Handles the two buttons and then records the press for mouseDrag, so a press on a button also
   * starts a drag.
   */
  public final synchronized boolean mouseDown(Event event, int x, int y)
  {
    this.hoverButton = -1;
    if (( solveButtonEnabled == 1 ) && ( this.buttonRects[1].inside( x, y) ))
    {
      // The solve button returns every sticker to its starting slot unrotated and stops the clock
      // without counting a move; needsReset drops any half-finished turn.
      this.startTime = 0L; this.pendingLink = false; this.rotating = false; this.needsReset = true;
      index = 0; while (index < 54)
        { this.stickerFace[index] = index/9; this.stickerIndex[index] = index;
          this.stickerOldFace[index] = index/9; this.stickerRotation[index] = 0; 
          index++; }
      repaint();
    }
    else
      if ( this.buttonRects[0].inside( x, y ) )
      {
        scramble(); this.startTime = System.currentTimeMillis(); repaint();
      }
    this.lastMouseX = x; this.lastMouseY = y;
    this.mousePressed = true;
    return true;
  }

  public final synchronized boolean mouseUp(Event event, int x, int y)
  {
    this.turnSteps = 0;
    if ( this.rotating )
    {
      // Adds the drag's angle to whatever earlier unsnapped drags left.
      this.rotating = false; this.angleOffset += this.spinAngle; this.spinAngle = 0.0D;
      double angle = this.angleOffset;
      // 125.662 × 3.183 is about 400 steps, or 80 quarter turns, so adding it makes the angle
      // positive without changing the quarter count mod 4.
      while (angle < 0.0D) { angle += 125.662D; }
      // At 3.183 steps per radian, one step is about 0.31 rad (18°) and a quarter turn is about 5
      // steps.
      this.turnSteps = (int)(angle*3.183D);
      // Only steps equal to 4 or 0 mod 5, within about 18° of a quarter-turn multiple, snap. 1.3
      // rad gives step 4 and 1.6 rad gives step 5, both 1 quarter; −1.5 rad gives step 395, which
      // is 3 quarters. 1.0 rad gives step 3: the layer stays where it is, angleOffset keeps 1.0,
      // and the next drag continues the same turn.
      if ((this.turnSteps%5 == 0) || (this.turnSteps%5 == 4))
      {
        this.turnSteps = (this.turnSteps+1)/5%4;
        if (faceSigns[selectedFace] < 0)
          this.turnSteps = (4-this.turnSteps)%4;
        // Snapping ends the split; the next drag rebuilds it.
        this.angleOffset = 0.0D; this.needsReset = true;
        rotateFace(this.selectedFace,this.turnSteps); updateStickerRotations();
        // A snap back to 0 quarters counts no move.
        if ( this.turnSteps > 0 ) this.moveCount++;
        // Only positions are compared, not stickerRotation, and the method returns at the first
        // slot out of place.
        for ( int i = 0; (i < 54); i++ )
          if (this.stickerIndex[i] != i) return true;
        // A finish needs a real move, so a 0-quarter snap on a cube that is already solved starts
        // no banner.
        if ( this.turnSteps > 0 )
        {
          this.startTime = 0L;
          this.pendingLink = true;
        }
      }
      repaint();
    }
    return true;
  }

  /**
   * stickerOldFace holds the face each slot's sticker sat on before the last rotateFace. A sticker
   * that moved to a face with a differently oriented grid gains quarter turns, and stickers on the
   * turned face itself gain turnSteps.
   */
  public final void updateStickerRotations()
  {
    // For each slot, f is the face it is on and oldFace is where its sticker was before the move;
    // a sticker that stayed on the same face matches no case below and is unchanged.
    for (int i = 0; i < 54; i++)
    {
      int f = i/9; int oldFace = this.stickerOldFace[i];
      // For some face pairs the amount added depends on flipParity, which renderFaces last set
      // from the layer strips; pairs not listed add nothing.
      switch (oldFace)
      {
      case 0: if (f == 3) this.stickerRotation[i] = ((this.stickerRotation[i]+3)%4);
        else if (f == 4) this.stickerRotation[i] = ((this.stickerRotation[i]+2)%4);
        else if ((f == 1) && (! this.flipParity)) this.stickerRotation[i] = ((this.stickerRotation[i]+2)%4);
        break;
      case 1: if (f == 3) this.stickerRotation[i] = ((this.stickerRotation[i]+1)%4);
        else if ((f == 4) || (f == 5)) this.stickerRotation[i] = ((this.stickerRotation[i]+2)%4);
        else if ((f == 0) && (! this.flipParity)) this.stickerRotation[i] = ((this.stickerRotation[i]+3)%4);
        break;
      case 2: if (f == 5) this.stickerRotation[i] = ((this.stickerRotation[i]+3)%4);
        else if ((f == 4) && (this.flipParity)) this.stickerRotation[i] = ((this.stickerRotation[i]+2)%4);
        break;
      case 3: if (f == 0) this.stickerRotation[i] = ((this.stickerRotation[i]+1)%4);
        else if (f == 1) this.stickerRotation[i] = ((this.stickerRotation[i]+3)%4);
        else if ((f == 5) && (this.flipParity)) this.stickerRotation[i] = ((this.stickerRotation[i]+1)%4);
        else if ((f == 5) && (! this.flipParity)) this.stickerRotation[i] = ((this.stickerRotation[i]+3)%4);
        break;
      case 4: if ((f == 0) || (f == 1)) this.stickerRotation[i] = ((this.stickerRotation[i]+2)%4);
        else if (f == 5) this.stickerRotation[i] = ((this.stickerRotation[i]+3)%4);
        else if ((f == 2) && (this.flipParity)) this.stickerRotation[i] = ((this.stickerRotation[i]+2)%4);
        break;
      case 5: if (f == 1) this.stickerRotation[i] = ((this.stickerRotation[i]+2)%4);
        else if ((f == 2) || (f == 4)) this.stickerRotation[i] = ((this.stickerRotation[i]+1)%4);
        else if ((f == 3) && (this.flipParity)) this.stickerRotation[i] = ((this.stickerRotation[i]+1)%4);
        else if ((f == 3) && (! this.flipParity)) this.stickerRotation[i] = ((this.stickerRotation[i]+3)%4);
      }
      // Every slot ends with stickerOldFace equal to its own face, ready for the next rotateFace.
      this.stickerOldFace[i] = f;
    }
    // The turned face's own stickers spin with it by turnSteps quarters; with turnSteps 0 nothing
    // changes.
    if ( this.turnSteps > 0 )
      for ( int i = this.selectedFace*9; i < this.selectedFace*9+9; i++ )
        this.stickerRotation[i] = ((this.stickerRotation[i]+this.turnSteps)%4);

  }

  // Turns a face by the given number of quarter turns, moving its ring and the adjacent edge rows.
  public final void rotateFace(int face, int quarterTurns)
  {
    int edge = 0;
    // A quarter turn moves each perimeter sticker two places along ringIndices, so the copy is
    // shifted by quarterTurns × 2. quarterTurns must be 0 to 3, or the edge copy below runs past
    // the 12 ring slots.
    int index = quarterTurns*2;
    // The local index shadows the field that scramble's loop is using. For one quarter turn, the
    // sticker at ring position 0 (cell 0) is stored in ring slot 2 and written back to cell 2; the
    // centre, cell 4, never moves.
    for ( int i = 0; i < 8; i++ )
    {
      this.ringFace[index] = this.stickerFace[face*9+this.ringIndices[i]];
      this.ringIndex[index] = this.stickerIndex[face*9+this.ringIndices[i]];
      this.ringOldFace[index] = this.stickerOldFace[face*9+this.ringIndices[i]];
      this.ringRotation[index] = this.stickerRotation[face*9+this.ringIndices[i]];
      index = (index+1)%8;
    }
    for ( int i = 0; i < 8; i++ )
    {
      this.stickerFace[face*9+this.ringIndices[i]] = this.ringFace[i];
      this.stickerIndex[face*9+this.ringIndices[i]] = this.ringIndex[i];
      this.stickerOldFace[face*9+this.ringIndices[i]] = this.ringOldFace[i];
      this.stickerRotation[face*9+this.ringIndices[i]] = this.ringRotation[i];
    }
    // The 12 edge stickers of the four neighbours are read shifted by quarterTurns × 3, one
    // neighbour per quarter turn, and are written back in order below.
    index = quarterTurns*3;
    for (int side = 0; side < 4; side++)
    {
      // edge is this face's position in the neighbour's own list, which tells which side of the
      // neighbour borders it.
      int row; for (row = 0; row < 4; row++)
      {
        if (this.faceNeighbors[(this.faceNeighbors[(face*4+side)]*4+row)] == face)
        {
          edge = row; row = 4;
        }
      }
      // The neighbour's three cells along that side are read in its ring order: side 0 gives cells
      // 0, 1, 2; side 1 gives 2, 5, 8; side 2 gives 8, 7, 6; side 3 gives 6, 3, 0.
      for (int cell = 0; cell < 3; cell++)
      {
        switch (edge)
        {
        case 0: this.ringFace[index] = this.stickerFace[(this.faceNeighbors[(face*4+side)]*9+cell)]; this.ringIndex[index] = this.stickerIndex[(this.faceNeighbors[(face*4+side)]*9+cell)]; this.ringOldFace[index] = this.stickerOldFace[(this.faceNeighbors[(face*4+side)]*9+cell)]; this.ringRotation[index] = this.stickerRotation[(this.faceNeighbors[(face*4+side)]*9+cell)];
          break;
        case 1: this.ringFace[index] = this.stickerFace[(this.faceNeighbors[(face*4+side)]*9+2+3*cell)]; this.ringIndex[index] = this.stickerIndex[(this.faceNeighbors[(face*4+side)]*9+2+3*cell)]; this.ringOldFace[index] = this.stickerOldFace[(this.faceNeighbors[(face*4+side)]*9+2+3*cell)]; this.ringRotation[index] = this.stickerRotation[(this.faceNeighbors[(face*4+side)]*9+2+3*cell)];
          break;
        case 2: this.ringFace[index] = this.stickerFace[(this.faceNeighbors[(face*4+side)]*9+8-cell)]; this.ringIndex[index] = this.stickerIndex[(this.faceNeighbors[(face*4+side)]*9+8-cell)]; this.ringOldFace[index] = this.stickerOldFace[(this.faceNeighbors[(face*4+side)]*9+8-cell)]; this.ringRotation[index] = this.stickerRotation[(this.faceNeighbors[(face*4+side)]*9+8-cell)];
          break;
        case 3: this.ringFace[index] = this.stickerFace[(this.faceNeighbors[(face*4+side)]*9+6-3*cell)]; this.ringIndex[index] = this.stickerIndex[(this.faceNeighbors[(face*4+side)]*9+6-3*cell)]; this.ringOldFace[index] = this.stickerOldFace[(this.faceNeighbors[(face*4+side)]*9+6-3*cell)]; this.ringRotation[index] = this.stickerRotation[(this.faceNeighbors[(face*4+side)]*9+6-3*cell)];
        }
        index = (index+1)%12;
      }
    }
    // Writing back from slot 0 means a sticker read at edge position p lands at p + 3 ×
    // quarterTurns mod 12; one quarter turn moves side 0's three stickers onto side 1's edge.
    index = 0;
    for (int side = 0; side < 4; side++)
    {
      int row; for (row = 0; row < 4; row++)
      {
        if (this.faceNeighbors[(this.faceNeighbors[(face*4+side)]*4+row)] == face)
        {
          edge = row; row = 4;
        }
      }
      for (int cell = 0; cell < 3; cell++)
      {
        switch (edge)
        {
        case 0: this.stickerFace[(this.faceNeighbors[(face*4+side)]*9+cell)] = this.ringFace[index]; this.stickerIndex[(this.faceNeighbors[(face*4+side)]*9+cell)] = this.ringIndex[index]; this.stickerOldFace[(this.faceNeighbors[(face*4+side)]*9+cell)] = this.ringOldFace[index]; this.stickerRotation[(this.faceNeighbors[(face*4+side)]*9+cell)] = this.ringRotation[index];
          break;
        case 1: this.stickerFace[(this.faceNeighbors[(face*4+side)]*9+2+3*cell)] = this.ringFace[index]; this.stickerIndex[(this.faceNeighbors[(face*4+side)]*9+2+3*cell)] = this.ringIndex[index]; this.stickerOldFace[(this.faceNeighbors[(face*4+side)]*9+2+3*cell)] = this.ringOldFace[index]; this.stickerRotation[(this.faceNeighbors[(face*4+side)]*9+2+3*cell)] = this.ringRotation[index];
          break;
        case 2: this.stickerFace[(this.faceNeighbors[(face*4+side)]*9+8-cell)] = this.ringFace[index]; this.stickerIndex[(this.faceNeighbors[(face*4+side)]*9+8-cell)] = this.ringIndex[index]; this.stickerOldFace[(this.faceNeighbors[(face*4+side)]*9+8-cell)] = this.ringOldFace[index]; this.stickerRotation[(this.faceNeighbors[(face*4+side)]*9+8-cell)] = this.ringRotation[index];
          break;
        case 3: this.stickerFace[(this.faceNeighbors[(face*4+side)]*9+6-3*cell)] = this.ringFace[index]; this.stickerIndex[(this.faceNeighbors[(face*4+side)]*9+6-3*cell)] = this.ringIndex[index]; this.stickerOldFace[(this.faceNeighbors[(face*4+side)]*9+6-3*cell)] = this.ringOldFace[index]; this.stickerRotation[(this.faceNeighbors[(face*4+side)]*9+6-3*cell)] = this.ringRotation[index];
        }
        index++;
      }
    }
  }

  public final synchronized void paint(Graphics g)
  {
    // Until run has loaded the textures there is no pixel buffer, so nothing is drawn.
    if ( ! this.texturesLoaded ) return;
    // Every frame rebuilds the strips, so mouseDrag always tests the ones last drawn.
    this.visibleCount = 0;
    this.offGraphics.setColor(this.background);
    this.offGraphics.fillRect(0,0,this.width,this.height);
    // 0 is fully transparent in the ARGB buffer, so wherever no sticker pixel is written, the
    // background and the black face outlines drawn on offGraphics show through cubeImage.
    for (int i = 0; i < this.pixelCount; i++)
      this.pixels[i] = 0;
    // With no turn in progress, the whole cube is drawn and the edge grab strips are recorded.
    if ( this.needsReset )
    {
      renderFaces(this.viewX,this.viewY,this.viewZ,this.cornerVertices,this.faceOrientation,0);
    }
    else
    {
      // Turns viewX and viewY about the selected face's axis by the total angle, mixing their two
      // components across that axis, then rebuilds rotatedZ; drawing the layer in this basis shows
      // it turned.
      copy(this.viewX,0,this.rotatedX,0); copy(this.viewY,0,this.rotatedY,0);
      this.cosAngle = Math.cos(this.spinAngle+this.angleOffset);
      this.sinAngle = (-Math.sin(this.spinAngle+this.angleOffset));
      switch (this.selectedFace)
      {
      case 0: this.rotatedX[0] = (this.cosAngle*this.viewX[0]+this.sinAngle*this.viewX[1]); this.rotatedY[0] = (this.cosAngle*this.viewY[0]+this.sinAngle*this.viewY[1]); this.rotatedX[1] = (-this.sinAngle*this.viewX[0]+this.cosAngle*this.viewX[1]); this.rotatedY[1] = (-this.sinAngle*this.viewY[0]+this.cosAngle*this.viewY[1]);
        break;
      case 1: this.rotatedX[0] = (this.cosAngle*this.viewX[0]-this.sinAngle*this.viewX[1]); this.rotatedY[0] = (this.cosAngle*this.viewY[0]-this.sinAngle*this.viewY[1]); this.rotatedX[1] = (this.sinAngle*this.viewX[0]+this.cosAngle*this.viewX[1]); this.rotatedY[1] = (this.sinAngle*this.viewY[0]+this.cosAngle*this.viewY[1]);
        break;
      case 2: this.rotatedX[0] = (this.cosAngle*this.viewX[0]-this.sinAngle*this.viewX[2]); this.rotatedY[0] = (this.cosAngle*this.viewY[0]-this.sinAngle*this.viewY[2]); this.rotatedX[2] = (this.sinAngle*this.viewX[0]+this.cosAngle*this.viewX[2]); this.rotatedY[2] = (this.sinAngle*this.viewY[0]+this.cosAngle*this.viewY[2]);
        break;
      case 3: this.rotatedX[1] = (this.cosAngle*this.viewX[1]+this.sinAngle*this.viewX[2]); this.rotatedY[1] = (this.cosAngle*this.viewY[1]+this.sinAngle*this.viewY[2]); this.rotatedX[2] = (-this.sinAngle*this.viewX[1]+this.cosAngle*this.viewX[2]); this.rotatedY[2] = (-this.sinAngle*this.viewY[1]+this.cosAngle*this.viewY[2]);
        break;
      case 4: this.rotatedX[0] = (this.cosAngle*this.viewX[0]+this.sinAngle*this.viewX[2]); this.rotatedY[0] = (this.cosAngle*this.viewY[0]+this.sinAngle*this.viewY[2]); this.rotatedX[2] = (-this.sinAngle*this.viewX[0]+this.cosAngle*this.viewX[2]); this.rotatedY[2] = (-this.sinAngle*this.viewY[0]+this.cosAngle*this.viewY[2]);
        break;
      case 5: this.rotatedX[1] = (this.cosAngle*this.viewX[1]-this.sinAngle*this.viewX[2]); this.rotatedY[1] = (this.cosAngle*this.viewY[1]-this.sinAngle*this.viewY[2]); this.rotatedX[2] = (this.sinAngle*this.viewX[1]+this.cosAngle*this.viewX[2]); this.rotatedY[2] = (this.sinAngle*this.viewY[1]+this.cosAngle*this.viewY[2]);
      }
      cross(this.rotatedX,0,this.rotatedY,0,this.rotatedZ,0);
      // Painter's order: when the selected face points away from the viewer the layer is farther,
      // so it is drawn first and the rest is drawn over it; otherwise the rest goes first.
      if (dot(this.viewX,0,this.axisVectors,3*this.selectedFace) < 0.0D)
      {
        renderFaces(this.rotatedX,this.rotatedY,this.rotatedZ,this.stickerPosA,this.stickerOrientA,2);
        renderFaces(this.viewX,this.viewY,this.viewZ,this.stickerPosB,this.stickerOrientB,1);
      }
      else
      {
        renderFaces(this.viewX,this.viewY,this.viewZ,this.stickerPosB,this.stickerOrientB,1);
        renderFaces(this.rotatedX,this.rotatedY,this.rotatedZ,this.stickerPosA,this.stickerOrientA,2);
      }
    }

    // cubeImage carries the frame that renderFaces just pushed with newPixels.
    this.offGraphics.drawImage(this.cubeImage,0,0,this);
    this.offGraphics.setFont(new Font("Helvetica",1,11));
    String str = this.countText + " " + this.moveCount + " (" + this.elapsedText + ")";
    this.offGraphics.setColor(this.textColor);
    int x = 0; int y = 0;
    this.offGraphics.drawString( str, 5, 12 );
    // The best line appears only after the first finish.
    if ( this.bestTime.length() > 0 )
    {
      str = this.bestText + " " + this.bestMoves + " (" + this.bestTime + ")";
      this.offGraphics.setColor(this.textColor);
      this.offGraphics.drawString( str, 5, 28 );
    }
    this.offGraphics.setColor( Color.white );
    this.offGraphics.setFont(new Font("Helvetica",1,11));
    // Button 1 is drawn only when solveButtonEnabled is 1; the hovered button is filled red.
    for ( int i = 0; i < 1+this.solveButtonEnabled; i++ )
    {
      if ((i == this.hoverButton))
        this.offGraphics.setColor(Color.red);
      else
        this.offGraphics.setColor( this.buttonColor );
      this.offGraphics.fillRoundRect(this.buttonRects[i].x,this.buttonRects[i].y,this.buttonRects[i].width,this.buttonRects[i].height,10,10);
      this.offGraphics.setColor( this.textColor );
      this.offGraphics.drawRoundRect(this.buttonRects[i].x,this.buttonRects[i].y,this.buttonRects[i].width,this.buttonRects[i].height,10,10);
      // The label is centred horizontally, with its baseline 5 pixels below the button's middle.
      this.offGraphics.drawString(this.buttonLabels[i],this.buttonRects[i].x+(this.buttonRects[i].width-this.offGraphics.getFontMetrics().stringWidth(this.buttonLabels[i]))/2,this.buttonRects[i].y+this.buttonRects[i].height/2+5);
    }
    // Every frame with the banner up folds the current result into the best. Moves and time are
    // kept separately, so the best count and the best time can come from different solves.
    if ( this.pendingLink )
    {
      if (( this.bestMoves < 0 ) || ( this.moveCount < this.bestMoves ))
        this.bestMoves = this.moveCount;
      // A string comparison works because the time is zero-padded hh:mm:ss: "00:59:59" sorts
      // before "01:00:00", up to 99 hours.
      if (( this.bestTime.length() == 0 ) || ( this.elapsedText.compareTo( this.bestTime ) < 0 ))
        this.bestTime = this.elapsedText;
      this.offGraphics.setFont(new Font("Helvetica",1,20));
      str = this.finishText;
      x = (this.width-this.offGraphics.getFontMetrics().stringWidth(str))/2;
      y = this.height/2;
      this.offGraphics.setColor(Color.black);
      // Four black copies offset by one pixel under the white one give the text an outline.
      this.offGraphics.drawString(str,x,y-1);
      this.offGraphics.drawString(str,x,y+1);
      this.offGraphics.drawString(str,x-1,y);
      this.offGraphics.drawString(str,x+1,y);
      this.offGraphics.setColor(Color.white);
      this.offGraphics.drawString(str,x,y);
    }
    // The notice shows only while registered is false and the pointer is over the applet without a
    // drag.
    if ((! this.registered) && ( this.showHint))
    {
      this.offGraphics.setFont(new Font("Helvetica",1,11));
      str = "MagicCube (C) cubeworks.example 2006";
      x = this.width-this.offGraphics.getFontMetrics().stringWidth(str)-4;
      y = this.height-5;
      this.offGraphics.setColor(Color.blue);
      this.offGraphics.drawString(str,x,y-1);
      this.offGraphics.drawString(str,x,y+1);
      this.offGraphics.drawString(str,x-1,y);
      this.offGraphics.drawString(str,x+1,y);
      this.offGraphics.setColor(Color.cyan);
      this.offGraphics.drawString(str,x,y);
    }
    g.drawImage(this.offImage,0,0,this);
  }

  /**
   * Overriding update skips AWT's background clear before paint, which would flicker. Both are
   * synchronized because the animation thread also calls paint. mouseDown, mouseDrag and mouseUp
   * are synchronized too, so a mouse event waits for the frame in progress and finds all of its grab
   * strips, and a frame never draws half of a turn.
   */
  public final synchronized void update(Graphics g)
  {
    paint(g);
  }

  // Texture-maps the visible faces into the pixel buffer and records the grab areas used for turning.
  public final void renderFaces( double[] x, double[] y, double[] z, double[] vertices, int[] orient, int mode )
  {
    // One sticker's share of a face texture: a third of its width and a third of its height.
    double maxU = this.textureWidth/3.0D;
    double maxV = this.textureHeight/3.0D;
    // tmpVec = −3x + y − z, a light direction fixed relative to the view and used for shading.
    copy(x,0,this.tmpVec,0); scale(this.tmpVec,0,-3.0D);
    add(y,0,this.tmpVec,0); subtract(z,0,this.tmpVec,0);
    // Orthographic projection about the applet centre: depth along x is dropped, y maps to screen
    // right and z to screen up.
    for ( index = 0; index < 8; index++ )
    {
      int qIndex = 2*index; int tIndex = 3*index;
      this.screenCoords[qIndex] = (this.width/2+this.cubeScale*dot(vertices,tIndex,y,0));
      this.screenCoords[(qIndex+1)] = (this.height/2-this.cubeScale*dot(vertices,tIndex,z,0));
    }
    index = 0;
    while (index < 6)
    {
      int normIdx = 3*index; int orientIdx = 4*index; int vIdx = 9*index;
      // Back-face test: a face is drawn only when its outward normal points toward the viewer.
      if (dot(x,0,this.axisVectors,normIdx) > 0.001D)
      {
        // cs, from −1 to 1, sets the brightness 0.7 − 0.3 × cs below, from 1.0 for a face opposite
        // the light vector down to 0.4 for one along it.
        double cs = cosBetween(this.tmpVec,0,this.axisVectors,normIdx);
        this.shadeLevel = ((int)(9.6D*(1.0D-cs)));
        this.innerIndex = 0;
        while (this.innerIndex < 4)
        {
          this.screenXs[this.innerIndex] = ((int)this.screenCoords[(2*this.faceCornerIndices[(orientIdx+this.innerIndex)])]);
          this.screenYs[this.innerIndex] = ((int)this.screenCoords[(2*this.faceCornerIndices[(orientIdx+this.innerIndex)]+1)]);
          this.innerIndex++;
        }
        // The whole face quad is filled black; the stickers are inset by 2% of a cell, leaving
        // black gaps.
        this.offGraphics.setColor(Color.black);
        this.offGraphics.fillPolygon(this.screenXs,this.screenYs,4);
        // Cell spans of this half of the face, for example 3 by 1 for a layer row; spanU 0 means
        // this half does not draw the face.
        this.spanU = (orient[(orientIdx+1)] - orient[orientIdx]);
        this.spanV = (orient[(orientIdx+3)] - orient[(orientIdx+2)]);
        if (this.spanU > 0)
        {
          this.originX = this.screenCoords[(2*this.faceCornerIndices[orientIdx])];
          this.originY = this.screenCoords[(2*this.faceCornerIndices[orientIdx]+1)];
          // The vertices are the corners of this half, so dividing by its span gives one cell's
          // screen size either way: a one-cell-deep layer row divides by 1.
          this.stepXu = ((this.screenCoords[(2*this.faceCornerIndices[(orientIdx+1)])] - this.originX)/this.spanU);
          this.stepXv = ((this.screenCoords[(2*this.faceCornerIndices[(orientIdx+3)])] - this.originX)/this.spanV);
          this.stepYu = ((this.screenCoords[(2*this.faceCornerIndices[(orientIdx+1)]+1)] - this.originY)/this.spanU);
          this.stepYv = ((this.screenCoords[(2*this.faceCornerIndices[(orientIdx+3)]+1)] - this.originY)/this.spanV);
          // texRow and texCol start at the range's first cell, so pidx names the slot actually
          // under each drawn cell.
          this.texRow = orient[(orientIdx+2)];
          float cellStart = 0.02F; float cellEnd = 0.98F;
          for ( this.rowIndex = 0; this.rowIndex < this.spanV; this.rowIndex++ )
          {
            this.texCol = orient[(orientIdx)];
            for ( this.colIndex = 0; this.colIndex < this.spanU; this.colIndex++ )
            {
              int pidx = vIdx + this.texRow*3 + this.texCol;
              // Each cell's corners are inset to run from 2% to 98% in both directions.
              this.screenXs[0] = ((int)(this.originX+(this.colIndex+cellStart)*this.stepXu+(this.rowIndex+cellStart)*this.stepXv));
              this.screenXs[1] = ((int)(this.originX+(this.colIndex+cellEnd)*this.stepXu+(this.rowIndex+cellStart)*this.stepXv));
              this.screenXs[2] = ((int)(this.originX+(this.colIndex+cellEnd)*this.stepXu+(this.rowIndex+cellEnd)*this.stepXv));
              this.screenXs[3] = ((int)(this.originX+(this.colIndex+cellStart)*this.stepXu+(this.rowIndex+cellEnd)*this.stepXv));
              this.screenYs[0] = ((int)(this.originY+(this.colIndex+cellStart)*this.stepYu+(this.rowIndex+cellStart)*this.stepYv));
              this.screenYs[1] = ((int)(this.originY+(this.colIndex+cellEnd)*this.stepYu+(this.rowIndex+cellStart)*this.stepYv));
              this.screenYs[2] = ((int)(this.originY+(this.colIndex+cellEnd)*this.stepYu+(this.rowIndex+cellEnd)*this.stepYv));
              this.screenYs[3] = ((int)(this.originY+(this.colIndex+cellStart)*this.stepYu+(this.rowIndex+cellEnd)*this.stepYv));
              // The sticker in the slot selects the texture (its original face) and the third of
              // it (its original row and column).
              int fc = this.stickerIndex[pidx]/9;
              int row = this.stickerIndex[pidx]%9/3;
              int col = this.stickerIndex[pidx]%9%3;
              // The rotation shifts which screen corner becomes texture corner 0: with
              // stickerRotation 1, corner 1 of the cell is the texture origin.
              for ( int kk = 0; kk < 4; kk++ )
              {
                this.orderedXs[kk] = this.screenXs[((kk+this.stickerRotation[pidx])%4)];
                this.orderedYs[kk] = this.screenYs[((kk+this.stickerRotation[pidx])%4)];
              }
              // The polygon holds orderedXs and orderedYs themselves and serves only the inside
              // test.
              Polygon pl = new Polygon();
              pl.npoints = 4;
              pl.xpoints = this.orderedXs; pl.ypoints = this.orderedYs;
              // Only the pixels in the bounding box of the rotated cell are tested.
              int minX = this.orderedXs[0]; int maxX = this.orderedXs[0]; int minY = this.orderedYs[0]; int maxY = this.orderedYs[0];
              for (int k = 1; k < 4; k++)
              {
                if (this.orderedXs[k] < minX) minX = this.orderedXs[k];
                else if (this.orderedXs[k] > maxX) maxX = this.orderedXs[k];
                if (this.orderedYs[k] < minY) minY = this.orderedYs[k];
                else if (this.orderedYs[k] > maxY) maxY = this.orderedYs[k];
              }
              // The box is clipped to the applet, so a cube larger than it neither wraps into other
              // rows nor runs off the pixel buffer.
              if (minX < 0) minX = 0; if (maxX >= this.width) maxX = this.width-1;
              if (minY < 0) minY = 0; if (maxY >= this.height) maxY = this.height-1;
              int dx1 = this.orderedXs[1] - this.orderedXs[0]; int dy1 = this.orderedYs[1] - this.orderedYs[0];
              int dx2 = this.orderedXs[3] - this.orderedXs[0]; int dy2 = this.orderedYs[3] - this.orderedYs[0];
              // s and t below are each pixel's position along the two sticker edges, found
              // with the same inverse as in mouseDrag.
              double d = (dy2*dx1 - dy1*dx2);
              // For example, cs 0 gives a brightness of 0.7.
              double bright = 0.7D - 0.3D*cs;
              for (int py = minY; py <= maxY; py++)
              {
                for (int px = minX; px <= maxX; px++)
                {
                  if ((pl.inside(px,py)))
                  {
                    double s = (dy2*(px-this.orderedXs[0])
                               -(py-this.orderedYs[0])*dx2)/d;
                    double t = (-dy1*(px-this.orderedXs[0])
                               +(py-this.orderedYs[0])*dx1)/d;
                    if (s < 0.0D) s = -s; if (t < 0.0D) t = -t;
                    int texel = 0;
                    // Texture coordinates count columns from the left and rows from the bottom, so
                    // row 0 reads the lowest third: with textureHeight 150, row 1 and t 0.5 give
                    // 50 × (2 − 1 + 0.5) = 75. Indices at or beyond the texture size are skipped
                    // by the checks below.
                    int txc = (int)(maxU*(s+col));
                    int tyc = (int)(maxV*(2-row+(1.0D-t)));
                    if (txc >= 0)
                      if (txc < this.textureWidth)
                        if (tyc >= 0)
                          if (tyc < this.textureHeight)
                          {
                            texel = txc+this.textureWidth*tyc;
                            // Each channel is scaled by bright, at most 1.0, so it stays within
                            // 0–255; Color adds full alpha, so the written pixel is opaque.
                            Color pc = new Color((int)(bright*((this.faceTextures[fc][texel]&0xFF0000)>>16)),(int)(bright*((this.faceTextures[fc][texel]&0xFF00)>>8)),(int)(bright*(this.faceTextures[fc][texel]&0xFF)));
                            this.pixels[(py*this.width+px)] = pc.getRGB();
                          }
                  }
                }
              }
              this.texCol++;
            }
            this.texRow++;
          }
        }
        // Mode 1, the fixed rest of a split cube, records no strips.
        switch (mode)
        {
        // Mode 0 walks the face outline and records one grab strip per edge, 3 cells long and 1
        // cell deep, turning the step vectors 90° after each edge. rotationAxes holds the drag
        // direction along the strip, and stripFace holds the neighbouring face that a drag there
        // turns.
        case 0: this.cursorX = this.originX; this.cursorY = this.originY;
          this.cursorStepX = this.stepXu; this.cursorStepY = this.stepYu;
          this.cursorStepU = this.stepXv; this.cursorStepV = this.stepYv;
          for (this.innerIndex = 0; this.innerIndex < 4; this.innerIndex++)
          {
            // At most 12 strips fit in quadData, rotationAxes and stripFace; with at most three
            // faces visible, 3 × 4 = 12.
            if ( this.visibleCount >= 12 ) break;
            this.tmpPairIdx = (2*this.visibleCount);
            this.tmpIdx = (8*this.visibleCount);
            // Corner 0 sits at the cursor, corner 3 one cell inward, corner 1 three cells along,
            // and corner 2 one cell inward from corner 1.
            this.quadData[this.tmpIdx] = this.cursorX;
            this.quadData[(this.tmpIdx+4)] = this.cursorY;
            this.quadData[(this.tmpIdx+3)] = (this.cursorX+this.cursorStepU);
            this.quadData[(this.tmpIdx+7)] = (this.cursorY+this.cursorStepV);
            this.cursorX += this.cursorStepX*3.0D; this.cursorY += this.cursorStepY*3.0D;
            this.quadData[(this.tmpIdx+1)] = this.cursorX;
            this.quadData[(this.tmpIdx+5)] = this.cursorY;
            this.quadData[(this.tmpIdx+2)] = (this.cursorX+this.cursorStepU);
            this.quadData[(this.tmpIdx+6)] = (this.cursorY+this.cursorStepV);
            this.rotationAxes[this.tmpPairIdx] = (this.cursorStepX*this.cornerSigns[(orientIdx+this.innerIndex)]);
            this.rotationAxes[(this.tmpPairIdx+1)] = (this.cursorStepY*this.cornerSigns[(orientIdx+this.innerIndex)]);
            // Turns the steps a quarter for the next edge: the new along step is the old inward
            // step, and the new inward step is minus the old along step.
            this.tmpDouble = this.cursorStepX;
            this.cursorStepX = this.cursorStepU; this.cursorStepU = (-this.tmpDouble);
            this.tmpDouble = this.cursorStepY;
            this.cursorStepY = this.cursorStepV; this.cursorStepV = (-this.tmpDouble);
            this.stripFace[this.visibleCount] = this.faceNeighbors[(orientIdx+this.innerIndex)];
            this.visibleCount++;
          }
          break;
        // Mode 2, the turning layer: one strip for each drawn side face of the layer, covering the
        // whole layer quad on that face, with stripFace set to the selected face, so a further
        // drag keeps turning the same layer.
        case 2:
          if (index != this.selectedFace)
            if (this.spanU > 0)
            {
              this.tmpPairIdx = (2*this.visibleCount);
              // spanU 3 means a row across the face, so the drag runs along u, using edge 0's sign
              // for the row at v 0 and edge 2's sign, negated, for the row at v 2.
              if (this.spanU == 3)
              {
                this.flipParity = false;
                if (orient[(orientIdx+2)] == 0)
                {
                  this.rotationAxes[this.tmpPairIdx] = (this.stepXu*this.cornerSigns[orientIdx]);
                  this.rotationAxes[(this.tmpPairIdx+1)] = (this.stepYu*this.cornerSigns[orientIdx]);
                }
                else
                {
                  this.rotationAxes[this.tmpPairIdx] = (-this.stepXu*this.cornerSigns[(orientIdx+2)]);
                  this.rotationAxes[(this.tmpPairIdx+1)] = (-this.stepYu*this.cornerSigns[(orientIdx+2)]);
                }
              }
              else
              {
                // Otherwise the layer is a column and the drag runs along v, using edge 3's sign,
                // negated, for the column at u 0, and edge 1's sign for the other.
                this.flipParity = true;
                if (orient[orientIdx] == 0)
                {
                  this.rotationAxes[this.tmpPairIdx] = (-this.stepXv*this.cornerSigns[(orientIdx+3)]);
                  this.rotationAxes[(this.tmpPairIdx+1)] = (-this.stepYv*this.cornerSigns[(orientIdx+3)]);
                }
                else
                {
                  this.rotationAxes[this.tmpPairIdx] = (this.stepXv*this.cornerSigns[(orientIdx+1)]);
                  this.rotationAxes[(this.tmpPairIdx+1)] = (this.stepYv*this.cornerSigns[(orientIdx+1)]);
                }
              }
              this.tmpIdx = (8*this.visibleCount);
              for (this.innerIndex = 0; this.innerIndex < 4; this.innerIndex++)
              {
                if (this.visibleCount >= 12) break;
                this.quadData[(this.tmpIdx+this.innerIndex)] = this.screenCoords[(2*this.faceCornerIndices[(orientIdx+this.innerIndex)])];
                this.quadData[(this.tmpIdx+4+this.innerIndex)] = this.screenCoords[(2*this.faceCornerIndices[(orientIdx+this.innerIndex)]+1)];
              }
              this.stripFace[this.visibleCount] = this.selectedFace;
              this.visibleCount++;
            }
          break;
        default:
        }
      }
      index++;
    }
    // Publishes the finished buffer to cubeImage for paint to draw.
    this.pixelSource.newPixels();
  }
  /**
   * One ARGB array per face texture, row-major and textureWidth wide; imageNames come from the
   * parameters image0 to image5.
   */
  int[][] faceTextures; String[] imageNames = new String[6];
}
