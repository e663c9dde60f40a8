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

		//строки картинки: байт фильтра 0, затем пиксели RGBA
		byte[] raw=new byte[h*(1+w*4)];
		int p=0;
		for(int y=0;y<h;y++)
		{
			img.getRGB(rgb,0,w,0,y,w,1);
			raw[p++]=0;
			for(int x=0;x<w;x++)
			{
				raw[p++]=(byte)(rgb[x]>>16);
				raw[p++]=(byte)(rgb[x]>>8);
				raw[p++]=(byte)rgb[x];
				raw[p++]=(byte)(rgb[x]>>24);
			}
		}

		// CLDC has no java.util.zip: the zlib stream holds stored (uncompressed) deflate blocks
		// of at most 65535 bytes.
		byte[] z=new byte[2+raw.length+(raw.length+65534)/65535*5+4];
		z[0]=0x78;
		z[1]=1;
		p=2;
		for(int i=0;i<raw.length;i+=65535)
		{
			int n=Math.min(65535,raw.length-i);
			z[p++]=(byte)(i+n==raw.length?1:0);
			z[p++]=(byte)n;
			z[p++]=(byte)(n>>8);
			z[p++]=(byte)~n;
			z[p++]=(byte)(~n>>8);
			System.arraycopy(raw,i,z,p,n);
			p+=n;
		}
		//контрольная сумма Adler-32 несжатых данных
		int a=1;
		int b=0;
		for(int i=0;i<raw.length;i++)
		{
			a=(a+(raw[i]&0xff))%65521;
			b=(b+a)%65521;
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
		byte[] c=new byte[data.length+12];
		put(c,0,data.length);
		System.arraycopy(type.getBytes(),0,c,4,4);
		System.arraycopy(data,0,c,8,data.length);
		int crc=0xffffffff;
		for(int i=4;i<c.length-4;i++)
		{
			crc^=c[i]&0xff;
			for(int k=0;k<8;k++)
				crc=(crc>>>1)^(0xedb88320&-(crc&1));
		}
		put(c,c.length-4,~crc);
		out.write(c);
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
