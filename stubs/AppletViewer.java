// Stand-in for a browser's applet host, which no browser here offers: it reads a page's <applet>
// tag, shows the applet in a window with a status line, and hands it its parameters, document base,
// images and status line. With no browser to open other pages, showDocument prints the address.
import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Label;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class AppletViewer
  implements AppletStub, AppletContext
{
  // A browser matches parameter names without regard to case.
  final Map<String,String> params = new TreeMap<String,String>( String.CASE_INSENSITIVE_ORDER );
  URL     documentBase;
  Frame   frame;
  Label   status = new Label();
  boolean active = false;

  public static void main( String[] args ) throws Exception
  {
    open( args[0] );
  }

  // Reads the page, creates and sizes the applet in its window, then runs init() and start().
  public static Applet open( String page ) throws Exception
  {
    File file = new File( page ).getAbsoluteFile();
    String html = Files.readString( file.toPath() );
    Matcher tag = Pattern.compile( "<applet\\b([^>]*)>", Pattern.CASE_INSENSITIVE ).matcher( html );
    if ( ! tag.find() )
      throw new IllegalArgumentException( "no <applet> tag in " + page );
    Map<String,String> attributes = attributes( tag.group(1) );
    AppletViewer viewer = new AppletViewer();
    viewer.documentBase = file.toURI().toURL();
    Matcher param = Pattern.compile( "<param\\b([^>]*)>", Pattern.CASE_INSENSITIVE ).matcher( html );
    while ( param.find() )
    {
      Map<String,String> p = attributes( param.group(1) );
      // A <param> without a name puts a null key into this case-insensitive map, which throws.
      viewer.params.put( p.get("name"), p.get("value") );
    }
    String code = attributes.get("code").replaceAll( "\\.class$", "" );
    Applet applet = (Applet)Class.forName( code ).getDeclaredConstructor().newInstance();
    applet.setStub( viewer );
    viewer.frame = new Frame( code );
    viewer.frame.add( applet, BorderLayout.CENTER );
    viewer.frame.add( viewer.status, BorderLayout.SOUTH );
    viewer.frame.addWindowListener( new WindowAdapter()
    {
      public void windowClosing( WindowEvent e )
      {
        viewer.active = false;
        // stop() may end the animation thread with Thread.stop. Holding the applet's lock, which
        // its frames take, keeps that thread from dying inside AWT's drawing with AWT's lock held.
        synchronized ( applet )
        {
          applet.stop();
          applet.destroy();
        }
        viewer.frame.dispose();
        System.exit( 0 );
      }
    });
    // init() reads size() and calls createImage, so the applet is sized and displayable first.
    viewer.frame.addNotify();
    Insets in = viewer.frame.getInsets();
    viewer.frame.setSize( in.left+in.right+Integer.parseInt( attributes.get("width") ),
                          in.top+in.bottom+Integer.parseInt( attributes.get("height") )+viewer.status.getPreferredSize().height );
    viewer.frame.validate();
    applet.init();
    viewer.frame.setVisible( true );
    viewer.active = true;
    applet.start();
    return applet;
  }

  // Reads name="value" pairs from a tag, as the page writes them.
  static Map<String,String> attributes( String text )
  {
    Map<String,String> a = new TreeMap<String,String>( String.CASE_INSENSITIVE_ORDER );
    // Only double-quoted values are read here. A browser also reads single-quoted and unquoted
    // ones.
    Matcher m = Pattern.compile( "(\\w+)\\s*=\\s*\"([^\"]*)\"" ).matcher( text );
    while ( m.find() )
      a.put( m.group(1), m.group(2) );
    return a;
  }

  public boolean isActive()
  {
    return this.active;
  }

  public URL getDocumentBase()
  {
    return this.documentBase;
  }

  public URL getCodeBase()
  {
    try
    {
      return new URL( this.documentBase, "." );
    }
    catch ( java.net.MalformedURLException e ) { throw new IllegalStateException( e ); }
  }

  public String getParameter( String name )
  {
    return this.params.get( name );
  }

  public AppletContext getAppletContext()
  {
    return this;
  }

  public void appletResize( int width, int height )
  {
    this.frame.pack();
  }

  public Image getImage( URL url )
  {
    return Toolkit.getDefaultToolkit().getImage( url );
  }

  public void showStatus( String text )
  {
    this.status.setText( text );
  }

  // A browser shows a page without a target in the applet's own window.
  public void showDocument( URL url )
  {
    showDocument( url, "_self" );
  }

  public void showDocument( URL url, String target )
  {
    System.out.println( "showDocument: " + url + " " + target );
  }

  // The rest of the host's part is unused here.
  public AudioClip getAudioClip( URL url ) { return null; }
  public Applet getApplet( String name ) { return null; }
  public Enumeration<Applet> getApplets() { return null; }
  public void setStream( String key, InputStream stream ) {}
  public InputStream getStream( String key ) { return null; }
  public Iterator<String> getStreamKeys() { return null; }
}
