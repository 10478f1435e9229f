import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Frame;
import java.awt.Label;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.function.BooleanSupplier;
import javax.imageio.ImageIO;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// Each test opens the applet through the host stand-in, as the start command does, and plays it with
// AWT mouse events. They need a display: run them under xvfb-run.
class MagicCubeTest
{
  static final String PAGE = "src/main/web/MagicCube.html";
  static final double QUARTER = Math.PI/2;
  @TempDir Path dir;
  MagicCube applet;
  PrintStream stdout = System.out;

  // Opens the shipped page, or a copy of it with name, value pairs changed, and waits until the
  // animation thread sleeps between frames: it gets there only after loading, the start scramble
  // and a first frame.
  void open( String... changes ) throws Exception
  {
    String page = PAGE;
    if ( changes.length > 0 )
    {
      String html = Files.readString( Path.of( PAGE ) );
      // Changes go as name, value pairs. Only the first <param> with that name is rewritten, and
      // only when its value is in double quotes. A name not on the page changes nothing.
      for ( int i = 0; i < changes.length; i += 2 )
        html = html.replaceFirst( "name=\"" + changes[i] + "\" value=\"[^\"]*\"", "name=\"" + changes[i] + "\" value=\"" + changes[i+1] + "\"" );
      // The copy's document base is the temporary folder, so the face images go beside it for
      // names relative to the page to load.
      for ( int i = 0; i < 6; i++ )
        Files.copy( Path.of( "src/main/web/face" + i + ".png" ), this.dir.resolve( "face" + i + ".png" ), StandardCopyOption.REPLACE_EXISTING );
      page = Files.writeString( this.dir.resolve( "MagicCube.html" ), html ).toString();
    }
    this.applet = (MagicCube)AppletViewer.open( page );
    await( () -> this.applet.animThread.getState() == Thread.State.TIMED_WAITING );
  }

  @AfterEach
  void close()
  {
    System.setOut( this.stdout );
    if ( this.applet == null ) return;
    // The window goes first, so no paint is left queued for after destroy(). The applet's lock keeps
    // the animation thread out of a frame while it is stopped, as in the host.
    ((Frame)this.applet.getParent()).dispose();
    synchronized ( this.applet )
    {
      this.applet.stop();
      this.applet.destroy();
    }
    this.applet = null;
  }

  static void await( BooleanSupplier condition ) throws InterruptedException
  {
    // After five seconds the test fails instead of hanging.
    long end = System.currentTimeMillis() + 5000;
    while ( ! condition.getAsBoolean() )
    {
      assertTrue( System.currentTimeMillis() < end, "timed out" );
      Thread.sleep( 5 );
    }
  }

  void mouse( int id, int x, int y )
  {
    // Component.dispatchEvent runs the handlers on the calling thread, so their effects are
    // visible as soon as this returns.
    this.applet.dispatchEvent( new MouseEvent( this.applet, id, System.currentTimeMillis(), 0, x, y, 1, false ) );
  }

  void clickButton( int i )
  {
    Rectangle b = this.applet.buttonRects[i];
    mouse( MouseEvent.MOUSE_PRESSED, b.x+b.width/2, b.y+b.height/2 );
    mouse( MouseEvent.MOUSE_RELEASED, b.x+b.width/2, b.y+b.height/2 );
  }

  // Paints a frame now, so that the grab strips it leaves match the cube as it is.
  void frame()
  {
    this.applet.paint( this.applet.getGraphics() );
  }

  // Presses the middle of grab strip s, drags along the strip by the angle (0.02 rad a pixel) and
  // releases. Returns the face that the strip turns.
  int turn( int s, double angle )
  {
    frame();
    double[] q = this.applet.quadData;
    double ax = this.applet.rotationAxes[2*s], ay = this.applet.rotationAxes[2*s+1];
    int face = this.applet.stripFace[s];
    // quadData holds eight values for each strip: its four x, then its four y. The press point is
    // their mean.
    int x = (int)Math.round( (q[8*s]+q[8*s+1]+q[8*s+2]+q[8*s+3])/4 );
    int y = (int)Math.round( (q[8*s+4]+q[8*s+5]+q[8*s+6]+q[8*s+7])/4 );
    // The drag is angle/0.02 pixels long along the strip's axis, whatever the axis length. A
    // quarter turn is 1.5708/0.02 = 78.5 pixels. Rounding to whole pixels costs up to about 0.01
    // rad on each coordinate.
    double pixels = angle/0.02/Math.hypot( ax, ay );
    int toX = x+(int)Math.round( ax*pixels ), toY = y+(int)Math.round( ay*pixels );
    mouse( MouseEvent.MOUSE_PRESSED, x, y );
    mouse( MouseEvent.MOUSE_DRAGGED, toX, toY );
    mouse( MouseEvent.MOUSE_RELEASED, toX, toY );
    return face;
  }

  boolean solved()
  {
    // Nine stickers a face: sticker i is home in slot i, on face i/9. Sticker rotation is not
    // checked here.
    for ( int i = 0; i < 54; i++ )
      if ( this.applet.stickerIndex[i] != i || this.applet.stickerFace[i] != i/9 ) return false;
    return true;
  }

  @Test
  void startLoadsTheSixFacesAndDrawsThem() throws Exception
  {
    open();
    assertTrue( this.applet.texturesLoaded );
    int[] faces = new int[6];
    for ( int i = 0; i < 6; i++ )
      faces[i] = ImageIO.read( new File( "src/main/web/face" + i + ".png" ) ).getRGB( 0, 0 );
    // Every drawn pixel is a face colour, shaded: each channel scaled by the same brightness.
    Set<Integer> seen = new HashSet<Integer>();
    int drawn = 0;
    synchronized ( this.applet )
    {
      for ( int p : this.applet.pixels )
      {
        // A zero pixel is background and is not counted.
        if ( p == 0 ) continue;
        drawn++;
        int face = -1;
        for ( int f = 0; f < 6; f++ )
        {
          // A pixel matches a face when its blue, green and red channels are proportional to the
          // face's, compared by cross-multiplying with each one's largest channel. Face
          // (200,100,50) and pixel (100,50,25) give 100*200-200*100 = 0. The 2*fm bound allows
          // about two levels of rounding, and pm > 0 leaves black unmatched.
          int fm = 0, pm = 0, off = 0;
          for ( int shift = 0; shift < 24; shift += 8 )
          {
            fm = Math.max( fm, faces[f]>>shift&255 ); pm = Math.max( pm, p>>shift&255 );
          }
          for ( int shift = 0; shift < 24; shift += 8 )
            off = Math.max( off, Math.abs( (p>>shift&255)*fm - (faces[f]>>shift&255)*pm ) );
          if ( pm > 0 && off <= 2*fm ) face = f;
        }
        assertTrue( face >= 0, "not a face colour: " + Integer.toHexString( p ) );
        seen.add( face );
      }
    }
    // At least a tenth of a 300 by 300 area is drawn.
    assertTrue( drawn > 300*300/10 );
    assertTrue( seen.size() >= 3 );
    close();
    // A cube larger than the applet is clipped at its edges: a frame neither throws nor ends the loop.
    open( "cubesize", "300" );
    frame();
    assertTrue( this.applet.animThread.isAlive() );
  }

  @Test
  void dragOffTheStripsTurnsTheWholeCube() throws Exception
  {
    open();
    // A copy, so that the comparison still holds if the drag changes the array in place.
    double[] before = this.applet.viewX.clone();
    // Near a corner, away from every strip.
    mouse( MouseEvent.MOUSE_PRESSED, 20, 280 );
    mouse( MouseEvent.MOUSE_DRAGGED, 50, 260 );
    mouse( MouseEvent.MOUSE_RELEASED, 50, 260 );
    assertFalse( Arrays.equals( before, this.applet.viewX ) );
    double[][] axes = { this.applet.viewX, this.applet.viewY, this.applet.viewZ };
    for ( int i = 0; i < 3; i++ )
      for ( int j = 0; j < 3; j++ )
        assertEquals( i == j ? 1 : 0, this.applet.dot( axes[i], 0, axes[j], 0 ), 1e-9 );
  }

  @Test
  void quarterDragAlongAStripTurnsThatLayer() throws Exception
  {
    open();
    // Button 1 solves, so a single quarter turn is what unsolves it.
    clickButton( 1 );
    turn( 0, QUARTER );
    assertEquals( 1, this.applet.moveCount );
    assertFalse( solved() );
    // A quarter turn of the top or bottom layer and back leaves every sticker upright again.
    clickButton( 1 );
    frame();
    int s = 0;
    while ( this.applet.stripFace[s] > 1 ) s++;
    turn( s, QUARTER );
    turn( s, -QUARTER );
    assertTrue( solved() );
    assertTrue( Arrays.stream( this.applet.stickerRotation ).allMatch( r -> r == 0 ) );
  }

  @Test
  void newGameScramblesAndStartsTheClock() throws Exception
  {
    open();
    // The shipped page has scramblestart 1.
    assertFalse( solved() );
    // A start time of 0 means the clock is stopped.
    assertTrue( this.applet.startTime > 0 );
    clickButton( 1 );
    turn( 0, QUARTER );
    clickButton( 0 );
    assertFalse( solved() );
    assertEquals( 0, this.applet.moveCount );
    assertTrue( this.applet.startTime > 0 );
    // Each scrambling turn also turns its own face's stickers in place, and the centres, which never
    // move, show it. Turns that cancel on every centre in three new games are too rare to matter.
    boolean centreTurned = false;
    for ( int tries = 0; tries < 3 && ! centreTurned; tries++ )
    {
      clickButton( 1 );
      clickButton( 0 );
      for ( int f = 0; f < 6; f++ )
        centreTurned |= this.applet.stickerRotation[9*f+4] != 0;
    }
    assertTrue( centreTurned );
  }

  @Test
  void solveButtonRestoresTheCubeOnlyWhenShown() throws Exception
  {
    open();
    clickButton( 1 );
    assertTrue( solved() );
    assertEquals( 0, this.applet.startTime );
    assertTrue( Arrays.stream( this.applet.stickerRotation ).allMatch( r -> r == 0 ) );
    close();
    open( "solvebutton", "0" );
    int[] scrambled = this.applet.stickerIndex.clone();
    clickButton( 1 );
    assertArrayEquals( scrambled, this.applet.stickerIndex );
    assertTrue( this.applet.startTime > 0 );
  }

  @Test
  void clockShowsTheTimeAndAFinishSetsTheBest() throws Exception
  {
    open();
    clickButton( 1 );
    // 3725000 ms is 1 h 2 min 5 s, hence "01:02:05".
    this.applet.startTime = System.currentTimeMillis() - 3725000L;
    await( () -> this.applet.elapsedText.equals( "01:02:05" ) );
    turn( 0, QUARTER );
    turn( 0, -QUARTER );
    // Two moves: the quarter and the quarter back.
    await( () -> this.applet.bestMoves == 2 );
    // The frame that took the best moves takes the best time under the same lock.
    synchronized ( this.applet )
    {
      // Seconds may tick on between the two turns, so only the tens of seconds are fixed.
      assertTrue( this.applet.bestTime.startsWith( "01:02:0" ) );
      assertEquals( this.applet.elapsedText, this.applet.bestTime );
    }
  }

  @Test
  void finishFollowsLinktoOnceUnlessItIsNone() throws Exception
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // Autoflush, so every println reaches the buffer at once. close() puts the real stdout back.
    System.setOut( new PrintStream( out, true ) );
    open();
    clickButton( 1 );
    turn( 0, QUARTER );
    assertFalse( this.applet.pendingLink );
    turn( 0, -QUARTER );
    assertTrue( solved() );
    await( () -> ! this.applet.pendingLink );
    // Time for a second showDocument to show up, which the count of 1 rules out.
    Thread.sleep( 100 );
    String shown = "showDocument: " + this.applet.getDocumentBase() + " _self";
    assertEquals( 1, out.toString().lines().filter( shown::equals ).count() );
    close();
    // The address "none" means no link is followed. The link stays pending and nothing is printed.
    open( "linkto", "none|_self" );
    clickButton( 1 );
    turn( 0, QUARTER );
    turn( 0, -QUARTER );
    Thread.sleep( 100 );
    assertTrue( this.applet.pendingLink );
    assertFalse( out.toString().contains( "none" ) );
  }

  @Test
  void hoverMarksTheButtonAndTheStatusShowsTheCopyright() throws Exception
  {
    open();
    Rectangle b = this.applet.buttonRects[0];
    mouse( MouseEvent.MOUSE_MOVED, b.x+b.width/2, b.y+b.height/2 );
    assertEquals( 0, this.applet.hoverButton );
    Label status = (Label)((Frame)this.applet.getParent()).getComponent( 1 );
    assertEquals( "MagicCube (C) cubeworks.example 2006", status.getText() );
    mouse( MouseEvent.MOUSE_EXITED, 0, 0 );
    assertEquals( -1, this.applet.hoverButton );
  }

  @Test
  void codesThatFailLeaveItUnregistered() throws Exception
  {
    open();
    assertFalse( this.applet.registered );
    close();
    // The key repeated is a code of the right length whose fields are numbers, but not a valid one.
    open( "regcode", "MAGICCUBEMAGICCUBEMA" );
    assertFalse( this.applet.registered );
    close();
    // Fields that are not digits throw from init() and out of open().
    assertThrows( NumberFormatException.class, () -> open( "regcode", "ZZZZZZZZZZZZZZZZZZZZ" ) );
  }

  @Test
  void restartRunsTheLoopOnTheGrabbedTextures() throws Exception
  {
    open();
    synchronized ( this.applet )
    {
      this.applet.stop();
    }
    // After stop() the images are gone, so the restarted loop can only draw from textures already
    // grabbed.
    assertNull( this.applet.faceImages );
    Arrays.fill( this.applet.pixels, 0 );
    this.applet.start();
    await( () -> Arrays.stream( this.applet.pixels ).anyMatch( p -> p != 0 ) );
    assertNull( this.applet.faceImages );
  }

  @Test
  void aQuarterTurnMovesTheRingAndTheNeighboursEdgesAndTurnsBack() throws Exception
  {
    open();
    clickButton( 1 );
    for ( int f = 0; f < 6; f++ )
    {
      for ( int k = 0; k < 4; k++ )
        this.applet.rotateFace( f, 1 );
      assertTrue( solved() );
      this.applet.rotateFace( f, 1 );
      for ( int g = 0; g < 6; g++ )
      {
        int moved = 0;
        for ( int i = 9*g; i < 9*g+9; i++ )
          if ( this.applet.stickerIndex[i] != i ) moved++;
        // The face itself moves its ring of eight, not its centre; each neighbour moves one edge
        // of three; the opposite face, whose axis points the other way, stays.
        double side = this.applet.dot( this.applet.axisVectors, 3*f, this.applet.axisVectors, 3*g );
        assertEquals( side > 0.5 ? 8 : side < -0.5 ? 0 : 3, moved, "face " + f + " turned, face " + g );
      }
      assertEquals( 9*f+4, this.applet.stickerIndex[9*f+4] );
      // Three more quarters make four in all.
      this.applet.rotateFace( f, 3 );
      assertTrue( solved() );
    }
  }

  @Test
  void releaseSnapsOnlyWithinAStepOfAQuarterTurn() throws Exception
  {
    open();
    clickButton( 1 );
    // A zero-step snap on a solved cube is no move and no finish.
    turn( 0, 0.2 );
    assertEquals( 0, this.applet.moveCount );
    assertFalse( this.applet.pendingLink );
    // Just short of a quarter and just past it both snap.
    turn( 0, 1.3 );
    assertEquals( 1, this.applet.moveCount );
    turn( 0, 1.85 );
    assertEquals( 2, this.applet.moveCount );
    assertEquals( 0, this.applet.angleOffset );
    // About 1 rad keeps the angle and counts no move; the next drag, on the turning layer's side,
    // goes on from it to a quarter.
    turn( 0, 1.0 );
    assertEquals( 2, this.applet.moveCount );
    assertEquals( 1.0, this.applet.angleOffset, 0.05 );
    // 1.0 left over plus 0.5708 makes a quarter.
    turn( 0, QUARTER-1.0 );
    assertEquals( 3, this.applet.moveCount );
    // New and Solve drop an angle left by such a release, so a drag after them starts from none.
    turn( 0, 1.0 );
    clickButton( 0 );
    // Had the 1.0 been kept, 1.0+0.6 = 1.6 would snap and count a move.
    turn( 0, 0.6 );
    assertEquals( 0, this.applet.moveCount );
    clickButton( 1 );
    // This leaves 1.0. Had the 0.6 been kept, 0.6+1.0 = 1.6 would snap.
    turn( 0, 1.0 );
    assertEquals( 0, this.applet.moveCount );
  }

  @Test
  void aFaceWhoseAxisPointsTheOtherWayMirrorsTheCount() throws Exception
  {
    open();
    for ( int sign = -1; sign <= 1; sign += 2 )
    {
      clickButton( 1 );
      frame();
      int s = 0;
      while ( this.applet.faceSigns[this.applet.stripFace[s]] != sign ) s++;
      int face = turn( s, QUARTER );
      int[] turned = this.applet.stickerIndex.clone();
      clickButton( 1 );
      // A face whose axis points the other way turns the same drag as three quarters of
      // rotateFace.
      this.applet.rotateFace( face, sign < 0 ? 3 : 1 );
      assertArrayEquals( turned, this.applet.stickerIndex );
    }
  }

  @Test
  void initRejectsShortColoursAndOnePartLinktoAndSkipsEmptyParts() throws Exception
  {
    // A colour needs three numbers, and linkto needs an address and a target around "|".
    assertThrows( ArrayIndexOutOfBoundsException.class, () -> open( "panelbg", "255 255" ) );
    assertThrows( ArrayIndexOutOfBoundsException.class, () -> open( "linkto", "MagicCube.html" ) );
    open( "linkto", "MagicCube.html||_self" );
    assertEquals( "MagicCube.html", this.applet.linkUrl );
    assertEquals( "_self", this.applet.linkTarget );
  }
}
