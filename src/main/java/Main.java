import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class Main extends MIDlet {

	private GameScreen2 game;
	private Display display = Display.getDisplay(this);
	
    public Main() {
    	game = new GameScreen2( this, display );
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
