/*
 * MIDlet entry point: builds a Game on this MIDlet's display, starts its loop in startApp and
 * calls its exit in destroyApp, while pausing does nothing.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class Main extends MIDlet {

	private Game game;
	private Display display = Display.getDisplay(this);
	
    public Main() {
    	game = new Game( this, display );
    }

    public final void startApp() {
    	game.startLoop();
	}

    public final void pauseApp() {
    }

    public final void destroyApp(boolean unconditional) {
    	game.exit();
    }
    
    static { System.gc(); }
}
