import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

//---------------------------------------------------------------------------
// Main - мидлет
//---------------------------------------------------------------------------
public class Main extends MIDlet
{
	public MIDPCanvas mMidpCanvas;
	public Display mDisplay;
	public static Main link;

	//---------------------------------------------------------------------------
	// Main - конструктор
	//---------------------------------------------------------------------------
	public Main()
	{
		// Set first so the canvas can reach the display through Main.link once commands arrive.
		link=this;
		//создание канваса и дисплея
		mMidpCanvas=new MIDPCanvas();
		mDisplay=Display.getDisplay(this);
	}

	/**
	 * мидлет запускается здесь
	 */
	public void startApp()
	{
		//запускаем канвас
		mMidpCanvas.start(mDisplay);
	}

	/**
	 * The canvas thread stops here; startApp starts a new one on resume.
	 */
	public void pauseApp(){mMidpCanvas.stop();}

	public void destroyApp(boolean unconditional){mMidpCanvas.stop();}
}
