/*
 * Drives the MIDlet in MicroEmulator's headless mode and checks the results by reading
 * MIDPCanvas's private fields through reflection. start launches the emulator on its own thread
 * and polls until the canvas is shown. All tests then share that one canvas and its scheme image,
 * in no fixed order, so several erase the spot they check first. hold sends a key and waits for
 * the pan offsets or the pixel under the cursor to change. command finds a command by its label,
 * fill drives a text form through to "далее", and pixel maps the cursor into scheme coordinates.
 */
import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.util.Vector;
import java.util.zip.CRC32;
import javax.imageio.ImageIO;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.game.Sprite;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

//---------------------------------------------------------------------------
// MIDletTest - the jobs, run through Main in MicroEmulator's headless mode; keys and commands
// go in through the emulator's DisplayAccess, as its phone window delivers them
//---------------------------------------------------------------------------
public class MIDletTest
{
	private static final int BLACK=0xff000000;
	private static final int WHITE=0xffffffff;
	private static File mFileSystem=new File(System.getProperty("user.home"),".microemulator/filesystem");
	private static MIDPCanvas mCanvas;

	//---------------------------------------------------------------------------
	// start		- starts the MIDlet as the emulator's start command does
	//---------------------------------------------------------------------------
	@BeforeClass
	public static void start() throws Exception
	{
		// The save test reads its output from mFileSystem/c:, so that folder is made before the
		// emulator starts.
		new File(mFileSystem,"c:").mkdirs();
		Thread t=new Thread()
		{
			public void run()
			{
				// With the system class loader the test and the MIDlet share classes, so the test
				// can read Main.link.
				Headless.main(new String[]{"--rms","memory","--appclassloader","system","--impl","org.microemu.cldc.file.FileSystem","Main"});
			}
		};
		// A daemon thread lets the test JVM exit while Headless.main still runs.
		t.setDaemon(true);
		t.start();
		// Polls for up to 500 × 20 ms = 10 s; if the canvas never shows, mCanvas may be null or
		// not current and the tests fail.
		for(int i=0;i<500 && (Main.link==null || MIDletBridge.getMIDletAccess()==null || display().getCurrent()!=Main.link.mMidpCanvas);i++)
			Thread.sleep(20);
		mCanvas=Main.link.mMidpCanvas;
	}

	@Test
	public void startShowsSchemeCursorAndCommands() throws Exception
	{
		assertSame(mCanvas,display().getCurrent());
		Sprite cursor=(Sprite)field("mCursor");
		assertEquals(mCanvas.getWidth()/2-20,cursor.getX());
		assertEquals(mCanvas.getHeight()/2-20,cursor.getY());
		assertEquals(200,scheme().getWidth());
		assertEquals(300,scheme().getHeight());
		// 14 = the twelve symbol commands, plus "<текст>" and "сохр.схему".
		assertEquals(14,display().getCurrentUI().getCommandsUI().size());
		assertNotNull(command("сохр.схему"));

		// Paused and resumed, as the emulator does when its window is minimized and restored.
		MIDletBridge.getMIDletAccess().pauseApp();
		MIDletBridge.getMIDletAccess().startApp();
		assertSame(mCanvas,shown(MIDPCanvas.class));
		// A negative x offset after holding RIGHT shows that the key loop still runs after the
		// resume.
		assertTrue(hold(Canvas.RIGHT,0)<0);
	}

	@Test
	public void panMovesSchemeOppositeToTheOneHeldKey() throws Exception
	{
		int x=offset(0);
		int y=offset(1);
		// RIGHT lowers mX and leaves mY alone, LEFT raises mX, UP raises mY, DOWN lowers it.
		assertTrue(hold(Canvas.RIGHT,0)<x);
		assertEquals(y,offset(1));
		x=offset(0);
		assertTrue(hold(Canvas.LEFT,0)>x);
		assertTrue(hold(Canvas.UP,1)>y);
		y=offset(1);
		assertTrue(hold(Canvas.DOWN,1)<y);

		// Two keys held at once move nothing.
		press(Canvas.UP,true);
		press(Canvas.LEFT,true);
		// The 30 ms wait lets any step already under way finish before the offsets are sampled.
		Thread.sleep(30);
		x=offset(0);
		y=offset(1);
		Thread.sleep(100);
		assertEquals(x,offset(0));
		assertEquals(y,offset(1));
		press(Canvas.UP,false);
		press(Canvas.LEFT,false);
	}

	@Test
	public void eachSymbolCommandStampsUnderTheCursor() throws Exception
	{
		// Pans left until mX is positive, whatever earlier tests left it at.
		while(offset(0)<=0)
			hold(Canvas.LEFT,0);
		String[] names={"<старт>","<действия>","<условие>","<модуль>","<ввод-вывод>","<соединитель>",
			"<верт.линия>","<гориз.линия>","<стрел.влево>","<стрел.вверх>","<стрел.вправо>","<стрел.вниз>"};
		for(int i=0;i<names.length;i++)
		{
			erase();
			assertEquals(WHITE,pixel(0,0));
			display().commandAction(command(names[i]),mCanvas);
			// Black at both (0,0) and (19,19) means the stamp inks both corners of a 20×20 area at
			// the cursor.
			assertEquals(names[i],BLACK,pixel(0,0));
			assertEquals(names[i],BLACK,pixel(19,19));
		}
	}

	@Test
	public void fireErasesUnderTheCursor() throws Exception
	{
		display().commandAction(command("<модуль>"),mCanvas);
		assertEquals(BLACK,pixel(10,10));
		erase();
		assertEquals(WHITE,pixel(0,0));
		assertEquals(WHITE,pixel(19,19));
	}

	@Test
	public void textIsDrawnUnderTheCursor() throws Exception
	{
		erase();
		fill("<текст>","Вставка текста","HH");
		// Only counts inked pixels in the 20×20 area; the glyphs of "HH" are not checked.
		int inked=0;
		for(int x=0;x<20;x++)
			for(int y=0;y<20;y++)
				if(pixel(x,y)!=WHITE)
					inked++;
		assertTrue(inked>0);
	}

	@Test
	public void saveWritesTheSchemeAsPng() throws Exception
	{
		display().commandAction(command("<условие>"),mCanvas);
		hold(Canvas.DOWN,1);
		fill("<текст>","Вставка текста","схема 1");
		File file=new File(mFileSystem,"c:/1.png");
		// Deleted first, so a file left by an earlier run can't pass the checks.
		file.delete();
		fill("сохр.схему","Сохранение","c:/1.png");

		// javax.imageio passes over the chunks' CRC-32: the chunks are checked here.
		DataInputStream in=new DataInputStream(new FileInputStream(file));
		// Skips the 8-byte signature. Each of the three chunks, IHDR, IDAT and IEND, is then read
		// as a length, then length+4 bytes of type and data, then the CRC of those bytes. For IEND
		// that is a length of 0, 4 type bytes and a CRC.
		in.skipBytes(8);
		for(int i=0;i<3;i++)
		{
			byte[] c=new byte[in.readInt()+4];
			in.readFully(c);
			CRC32 crc=new CRC32();
			crc.update(c);
			assertEquals(crc.getValue(),in.readInt()&0xffffffffL);
		}
		// Nothing may follow IEND.
		assertEquals(-1,in.read());
		in.close();

		Image img=scheme();
		BufferedImage png=ImageIO.read(file);
		int[] rgb=new int[img.getWidth()];
		for(int y=0;y<img.getHeight();y++)
		{
			img.getRGB(rgb,0,rgb.length,0,y,rgb.length,1);
			for(int x=0;x<rgb.length;x++)
				assertEquals(rgb[x],png.getRGB(x,y));
		}
	}

	@Test
	public void saveToAnEmptyPathWritesNothingAndReturns() throws Exception
	{
		String[] before=new File(mFileSystem,"c:").list();
		fill("сохр.схему","Сохранение","");
		assertEquals(before.length,new File(mFileSystem,"c:").list().length);
		// mThread still alive shows that the canvas loop outlived the failed save.
		assertTrue(((Thread)field("mThread")).isAlive());
	}

	//---------------------------------------------------------------------------
	// helpers
	//---------------------------------------------------------------------------
	private static DisplayAccess display()
	{
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	// Waits until the emulator shows a screen of the class.
	private static Displayable shown(Class c) throws Exception
	{
		// Waits for up to 100 × 20 ms = 2 s, then returns whatever is current, even if it never
		// matched.
		for(int i=0;i<100 && !c.isInstance(display().getCurrent());i++)
			Thread.sleep(20);
		return display().getCurrent();
	}

	private static Command command(String label)
	{
		Vector v=display().getCurrentUI().getCommandsUI();
		for(int i=0;i<v.size();i++)
			if(((CommandUI)v.elementAt(i)).getCommand().getLabel().equals(label))
				return ((CommandUI)v.elementAt(i)).getCommand();
		// null when no current command has this label.
		return null;
	}

	private static Object field(String name) throws Exception
	{
		Field f=MIDPCanvas.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(mCanvas);
	}

	private static Image scheme() throws Exception
	{
		return (Image)field("mImage");
	}

	private static int offset(int axis) throws Exception
	{
		return ((Integer)field(axis==0?"mX":"mY")).intValue();
	}

	// The scheme's pixel at (dx,dy) from the point under the cursor.
	private static int pixel(int dx, int dy) throws Exception
	{
		Sprite cursor=(Sprite)field("mCursor");
		int[] rgb=new int[1];
		// Scheme point = cursor position − pan offset + (dx,dy): a cursor at x 100 with mX −30
		// reads scheme x 130.
		scheme().getRGB(rgb,0,1,cursor.getX()-offset(0)+dx,cursor.getY()-offset(1)+dy,1,1);
		return rgb[0];
	}

	private static void press(int action, boolean down) throws Exception
	{
		// The game action becomes the emulator device's key code.
		int code=mCanvas.getKeyCode(action);
		if(down)
			display().keyPressed(code);
		else
			display().keyReleased(code);
	}

	// Holds the key until the loop acts on it (a second at the most); returns the offset on the axis.
	private static int hold(int action, int axis) throws Exception
	{
		// Snapshot of both offsets and the pixel under the cursor; a change in any of them ends
		// the wait, else 50 × 20 ms pass.
		String before=offset(0)+" "+offset(1)+" "+pixel(0,0);
		press(action,true);
		for(int i=0;i<50 && before.equals(offset(0)+" "+offset(1)+" "+pixel(0,0));i++)
			Thread.sleep(20);
		press(action,false);
		// The pause lets the loop see the release before the offset is read.
		Thread.sleep(30);
		return offset(axis);
	}

	private static void erase() throws Exception
	{
		// If the spot is already white, nothing changes, so this waits the full second.
		hold(Canvas.FIRE,0);
	}

	// Opens the form by its command, types the text and confirms it with "далее".
	private static void fill(String command, String title, String text) throws Exception
	{
		display().commandAction(command(command),mCanvas);
		Form form=(Form)shown(Form.class);
		assertEquals(title,form.getTitle());
		((TextField)form.get(0)).setString(text);
		display().commandAction(command("далее"),form);
		assertSame(mCanvas,shown(MIDPCanvas.class));
	}
}
