import java.io.IOException;
import java.io.OutputStream;
import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Image;

//---------------------------------------------------------------------------
// Lib_png3 - сохранение картинки в файл png
//---------------------------------------------------------------------------
public class Lib_png3
{
	//---------------------------------------------------------------------------
	// save_png		- кодирует картинку в png и пишет в файл по пути path
	//---------------------------------------------------------------------------
	public static void save_png(Image img, String path)
	{
		int w=img.getWidth();
		int h=img.getHeight();
		int[] rgb=new int[w];

		// CLDC has no java.util.zip: the zlib stream holds one stored (uncompressed) deflate
		// block per row, written straight into it; a row of n=1+w*4 bytes fits a block's 65535.
		int n=1+w*4;
		byte[] z=new byte[2+h*(5+n)+4];
		z[0]=0x78;
		z[1]=1;
		int p=2;
		//контрольная сумма Adler-32 несжатых данных
		int a=1;
		int b=0;
		for(int y=0;y<h;y++)
		{
			img.getRGB(rgb,0,w,0,y,w,1);
			z[p++]=(byte)(y==h-1?1:0);
			z[p++]=(byte)n;
			z[p++]=(byte)(n>>8);
			z[p++]=(byte)~n;
			z[p++]=(byte)(~n>>8);
			//строка: байт фильтра 0, затем пиксели RGBA
			int row=p;
			z[p++]=0;
			for(int x=0;x<w;x++)
			{
				z[p++]=(byte)(rgb[x]>>16);
				z[p++]=(byte)(rgb[x]>>8);
				z[p++]=(byte)rgb[x];
				z[p++]=(byte)(rgb[x]>>24);
			}
			for(int i=row;i<p;i++)
			{
				a=(a+(z[i]&0xff))%65521;
				b=(b+a)%65521;
			}
		}
		put(z,p,(b<<16)|a);

		//заголовок: ширина, высота, 8 бит на канал, RGBA
		byte[] ihdr=new byte[13];
		put(ihdr,0,w);
		put(ihdr,4,h);
		ihdr[8]=8;
		ihdr[9]=6;

		try
		{
			FileConnection fc=(FileConnection)Connector.open("file:///"+path);
			if(!fc.exists())
				fc.create();
			OutputStream out=fc.openOutputStream();
			out.write(new byte[]{(byte)137,80,78,71,13,10,26,10});
			chunk(out,"IHDR",ihdr);
			chunk(out,"IDAT",z);
			chunk(out,"IEND",new byte[0]);
			out.close();
			fc.close();
		}
		catch(Exception e)
		{
			// A path that can't be written saves nothing; the caller goes back to the canvas.
		}
	}

	//---------------------------------------------------------------------------
	// chunk		- пишет блок png: длина, тип, данные, CRC-32 типа и данных
	//---------------------------------------------------------------------------
	private static void chunk(OutputStream out, String type, byte[] data) throws IOException
	{
		byte[] c=new byte[8];
		put(c,0,data.length);
		System.arraycopy(type.getBytes(),0,c,4,4);
		out.write(c);
		out.write(data);
		put(c,0,~crc(crc(0xffffffff,c,4,8),data,0,data.length));
		out.write(c,0,4);
	}

	//---------------------------------------------------------------------------
	// crc			- продолжает CRC-32 по байтам d[from..to)
	//---------------------------------------------------------------------------
	private static int crc(int crc, byte[] d, int from, int to)
	{
		for(int i=from;i<to;i++)
		{
			crc^=d[i]&0xff;
			for(int k=0;k<8;k++)
				crc=(crc>>>1)^(0xedb88320&-(crc&1));
		}
		return crc;
	}

	//---------------------------------------------------------------------------
	// put			- пишет число в массив, старший байт первым
	//---------------------------------------------------------------------------
	private static void put(byte[] d, int p, int v)
	{
		d[p]=(byte)(v>>24);
		d[p+1]=(byte)(v>>16);
		d[p+2]=(byte)(v>>8);
		d[p+3]=(byte)v;
	}
}
