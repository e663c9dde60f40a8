import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;

//---------------------------------------------------------------------------
// MIDPCanvas - главный канвас
//---------------------------------------------------------------------------
public class MIDPCanvas extends GameCanvas implements Runnable, CommandListener
{
	private Sprite mCursor;
	private Thread mThread;
	private Image mImage;
	private int mX;
	private int mY;


	//---------------------------------------------------------------------------
	// MIDPCanvas - конструктор
	//---------------------------------------------------------------------------
	public MIDPCanvas()
	{
		// Passing true suppresses key events for the game keys, so input is read only by polling
		// getKeyStates in checkKey.
		super(true);
		try
		{
			// Any exception in this block is swallowed, leaving every field assigned after the
			// failing line null.
			mCursor=new Sprite(Image.createImage("/cursor.png"));

			// The scheme is a fixed 200x300 image; all symbols and text are drawn into it, not
			// onto the screen.
			mImage=Image.createImage(200,300);

			mCom1=new Command("<старт>",Command.OK,0);
			mCom2=new Command("<действия>",Command.OK,0);
			mCom3=new Command("<условие>",Command.OK,0);
			mCom4=new Command("<модуль>",Command.OK,0);
			mCom5=new Command("<ввод-вывод>",Command.OK,0);
			mCom6=new Command("<соединитель>",Command.OK,0);
			mCom7=new Command("<верт.линия>",Command.OK,0);
			mCom8=new Command("<гориз.линия>",Command.OK,0);
			mCom9=new Command("<стрел.влево>",Command.OK,0);
			mCom10=new Command("<стрел.вверх>",Command.OK,0);
			mCom11=new Command("<стрел.вправо>",Command.OK,0);
			mCom12=new Command("<стрел.вниз>",Command.OK,0);
			mCom13=new Command("<текст>",Command.OK,0);
			mSave=new Command("сохр.схему",Command.EXIT,0);
			addCommand(mCom1);
			addCommand(mCom2);
			addCommand(mCom3);
			addCommand(mCom4);
			addCommand(mCom5);
			addCommand(mCom6);
			addCommand(mCom7);
			addCommand(mCom8);
			addCommand(mCom9);
			addCommand(mCom10);
			addCommand(mCom11);
			addCommand(mCom12);
			addCommand(mCom13);
			addCommand(mSave);

			setCommandListener(this);

			mImg1=Image.createImage("/1.png");
			mImg2=Image.createImage("/2.png");
			mImg3=Image.createImage("/3.png");
			mImg4=Image.createImage("/4.png");
			mImg5=Image.createImage("/5.png");
			mImg6=Image.createImage("/6.png");
			mImg7=Image.createImage("/7.png");
			mImg8=Image.createImage("/8.png");
			mImg9=Image.createImage("/9.png");
			mImg10=Image.createImage("/10.png");
			mImg11=Image.createImage("/11.png");
			mImg12=Image.createImage("/12.png");
			mImgCls=Image.createImage("/cls.png");

			//все для формы ввода текста для вставки
			mTextForm=new Form("Вставка текста");
			// One "далее" command serves both forms; commandAction tells them apart by the
			// displayable it came from.
			mOk=new Command("далее",Command.OK,0);
			// Inserted text is limited to 20 characters.
			mTextField=new TextField("введите текст для вставки","",20,TextField.ANY);
			mTextForm.addCommand(mOk);
			mTextForm.append(mTextField);
			mTextForm.setCommandListener(this);

			//все для формы ввода пути и имени файла
			mPathForm=new Form("Сохранение");
			// Path entry allows up to 100 characters and starts with a default path.
			mPathField=new TextField("введите путь к файлу","c:/1.png",100,TextField.ANY);
			mPathForm.append(mPathField);
			mPathForm.addCommand(mOk);
			mPathForm.setCommandListener(this);
		}
		catch(Exception e)
		{
		}
	}

	//---------------------------------------------------------------------------
	// start			- запускает нить просчета
	//---------------------------------------------------------------------------
	public void start(Display d)
	{
		//ставим курсор на центр экрана
		d.setCurrent(this);
		// A started thread can't be started again, so each start (and resume) gets a new one.
		mThread=new Thread(this);
		mThread.start();
		mX=0;
		mY=0;
		// The cursor stays fixed on screen, 20 pixels up and left of the centre; only the scheme
		// moves.
		mCursor.setPosition(getWidth()/2-20,getHeight()/2-20);
	}

	//---------------------------------------------------------------------------
	// stop			- останавливает нить просчета
	//---------------------------------------------------------------------------
	public void stop()
	{
		mThread=null;
	}

	//---------------------------------------------------------------------------
	// run				- главные просчеты нити
	//---------------------------------------------------------------------------
	public void run()
	{
		// The loop redraws, polls keys, then sleeps about 10 ms, until stop or a new start
		// replaces this thread.
		while(mThread==Thread.currentThread())
		{
			draw(getGraphics());
			checkKey();

			try
			{
				Thread.sleep(10);
			}
			catch(Exception e)
			{
			}
		}
	}

	//---------------------------------------------------------------------------
	// draw			- отрисовывает все
	//---------------------------------------------------------------------------
	public void draw(Graphics g)
	{
		//*заливаем весь экран черным
		g.setColor(0,0,0);
		// Clearing first erases the parts of the screen the panned scheme no longer covers.
		g.fillRect(0,0,getWidth(),getHeight());

		//*выводим схему
		g.drawImage(mImage,mX,mY,Graphics.LEFT | Graphics.TOP);

		//*выводим курсор
		mCursor.paint(g);

		//вывод данных на устройство
		flushGraphics();
	}

	//---------------------------------------------------------------------------
	// checkKey     - обрабатывает нажатие клавиш
	//---------------------------------------------------------------------------
	private void checkKey()
	{
		//заносим все нажатые клавиши в переменную
		int keyState=getKeyStates();

		//в зависимости от нажатой клавиши остальные действия
		switch(keyState)
		{
		// The switch compares the whole key mask, so it only acts when exactly one of these keys
		// is held; a combination of keys matches no case. Each pass moves the scheme 2 pixels
		// opposite to the key, so UP scrolls the view up.
		case GameCanvas.UP_PRESSED:
			mY=mY+2;
			break;
		case GameCanvas.DOWN_PRESSED:
			mY=mY-2;
			break;
		case GameCanvas.LEFT_PRESSED:
			mX=mX+2;
			break;
		case GameCanvas.RIGHT_PRESSED:
			mX=mX-2;
			break;
		case GameCanvas.FIRE_PRESSED:
			// Screen position minus pan offset gives the point in the scheme under the cursor;
			// cursor x 100 with mX -20 draws at scheme x 120.
			mImage.getGraphics().drawImage(mImgCls,mCursor.getX()-mX,mCursor.getY()-mY,Graphics.LEFT | Graphics.TOP);
			break;
		}
	}

	/**
	 * Every stamp uses the same cursor-to-scheme conversion as checkKey.
	 */
	public void commandAction(Command c, Displayable d)
	{
		if(c==mCom1)
			mImage.getGraphics().drawImage(mImg1,mCursor.getX()-mX,mCursor.getY()-mY,Graphics.LEFT | Graphics.TOP);
		if(c==mCom2)
			mImage.getGraphics().drawImage(mImg2,mCursor.getX()-mX,mCursor.getY()-mY,Graphics.LEFT | Graphics.TOP);
		if(c==mCom3)
			mImage.getGraphics().drawImage(mImg3,mCursor.getX()-mX,mCursor.getY()-mY,Graphics.LEFT | Graphics.TOP);
		if(c==mCom4)
			mImage.getGraphics().drawImage(mImg4,mCursor.getX()-mX,mCursor.getY()-mY,Graphics.LEFT | Graphics.TOP);
		if(c==mCom5)
			mImage.getGraphics().drawImage(mImg5,mCursor.getX()-mX,mCursor.getY()-mY,Graphics.LEFT | Graphics.TOP);
		if(c==mCom6)
			mImage.getGraphics().drawImage(mImg6,mCursor.getX()-mX,mCursor.getY()-mY,Graphics.LEFT | Graphics.TOP);
		if(c==mCom7)
			mImage.getGraphics().drawImage(mImg7,mCursor.getX()-mX,mCursor.getY()-mY,Graphics.LEFT | Graphics.TOP);
		if(c==mCom8)
			mImage.getGraphics().drawImage(mImg8,mCursor.getX()-mX,mCursor.getY()-mY,Graphics.LEFT | Graphics.TOP);
		if(c==mCom9)
			mImage.getGraphics().drawImage(mImg9,mCursor.getX()-mX,mCursor.getY()-mY,Graphics.LEFT | Graphics.TOP);
		if(c==mCom10)
			mImage.getGraphics().drawImage(mImg10,mCursor.getX()-mX,mCursor.getY()-mY,Graphics.LEFT | Graphics.TOP);
		if(c==mCom11)
			mImage.getGraphics().drawImage(mImg11,mCursor.getX()-mX,mCursor.getY()-mY,Graphics.LEFT | Graphics.TOP);
		if(c==mCom12)
			mImage.getGraphics().drawImage(mImg12,mCursor.getX()-mX,mCursor.getY()-mY,Graphics.LEFT | Graphics.TOP);

		//если нажали кнопку вставки текста
		if(c==mCom13)
			Main.link.mDisplay.setCurrent(mTextForm);
		//если получили текст для вставки
		if(c==mOk && d==mTextForm)
		{
			Graphics g=mImage.getGraphics();
			g.setFont(Font.getFont(Font.FACE_MONOSPACE,Font.STYLE_PLAIN,Font.SIZE_SMALL));
			g.drawString(mTextField.getString(),mCursor.getX()-mX,mCursor.getY()-mY,Graphics.LEFT | Graphics.TOP);
			// Return to the canvas after inserting.
			Main.link.mDisplay.setCurrent(this);
		}
		//если нажали кнопку сохранения
		if(c==mSave)
			Main.link.mDisplay.setCurrent(mPathForm);
		//если получили путь
		if(c==mOk && d==mPathForm)
		{
			// This notice is appended to the path form and removed once the save is done.
			mPathForm.append("Ждите,идет обработка и сохранение...");
			//кидаем все в либу
			Lib_png3.save_png(mImage,mPathField.getString());
			mPathForm.delete(mPathForm.size()-1);
			Main.link.mDisplay.setCurrent(this);
			try
			{
				// This pauses the thread delivering the command.
				Thread.sleep(3000);
			}
			catch(Exception e)
			{
			}
		}
	}

	//команды:
	private Command mCom1;			//старт
	private Command mCom2;			//действия
	private Command mCom3;			//условие
	private Command mCom4;			//модуль
	private Command mCom5;			//ввод-вывод
	private Command mCom6;			//соединитель
	private Command mCom7;			//вертикальная линия
	private Command mCom8;			//горизонтальная линия
	private Command mCom9;			//стрелка влево
	private Command mCom10;			//стрелка вверх
	private Command mCom11;			//стрелка вправо
	private Command mCom12;		//стрелка вниз
	private Command mCom13;			//текст

	private Command mSave;

	//картинки:
	private Image mImg1;
	private Image mImg2;
	private Image mImg3;
	private Image mImg4;
	private Image mImg5;
	private Image mImg6;
	private Image mImg7;
	private Image mImg8;
	private Image mImg9;
	private Image mImg10;
	private Image mImg11;
	private Image mImg12;
	private Image mImgCls;

	//текстовое поле вставки текста
	private Form mTextForm;
	private Command mOk;
	private TextField mTextField;
	//форма сохранения в файл
	private Form mPathForm;
	private TextField mPathField;

}
