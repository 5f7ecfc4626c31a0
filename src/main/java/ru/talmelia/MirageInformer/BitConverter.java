/*
 * Static little-endian helpers that write and read bytes, shorts and ints in byte arrays and parse
 * hex strings. Each Put method returns the position just past what it wrote, so calls can be
 * chained along a buffer.
 */
package ru.talmelia.MirageInformer;

public class BitConverter 
{
	public interface IStreamble
	{
		int GetStructSize();
		int FromStream(byte[] dest, int pos);
		int ToStream(byte[] dest, int pos);
	}
	
	static public int PutByte(byte[] dest, int pos, byte val)
	{
		dest[pos++] = val;			
		return pos;
	}
	
	static public byte GetByte(byte[] src, int pos)
	{
		return src[pos];
	}
	
	/**
	 * Writes the low byte first: 0x1234 at pos puts 0x34 then 0x12 and returns pos + 2.
	 */
	static public int PutShort(byte[] dest, int pos, short val)
	{
		{
		
			dest[pos] = (byte)(0xff & val);
			val >>= 8;
			pos++;
		
			dest[pos] = (byte)val;
		}			
		
		return pos + 1;
	}	
	
	static public short GetShort(byte[] src, int pos)
	{
		int result = 0;
		
		result += src[pos] & 0xff;
		result += src[pos + 1] * 256;
		
		return (short)result;
	}
	
	static public int PutInt(byte[] dest, int pos, int val)
	{
		dest[pos] = (byte)(0xff & val);
		
		for(int i = 0; i < 3; i++)
		{
			pos++;
			val >>= 8;
			dest[pos] = (byte)(0xff & val);
		}
					
		return pos + 1;
	}
	
	/**
	 * Reads the PutInt layout, low byte first.
	 */
	static public int GetInt(byte[] src, int pos)
	{
		int res = 0;
		
		// Starts at the high byte (pos + 3) and shifts left after each OR, so bytes 78 56 34 12
		// yield 0x12345678.
		pos += 3;
		for(int i = 0; i < 3; i++)
		{
			res = res | (src[pos] & 0xff);
			res <<= 8;
			pos--;
		}
		
		res = res | (src[pos] & 0xff);
		
		return res;
	}	
	
	static public byte[] HexToArray(String s) 
	{
	    // Takes two hex digits per byte and ignores an odd trailing digit, so "0aff1" gives two
	    // bytes.
	    int len = s.length() / 2;
	    byte[] data = new byte[len];
	    
	    for (int i = 0; i < len; i++) 
	    {
	        data[i] = (byte)Integer.parseInt(s.substring(i*2, 2 + (i*2)), 16);
	    }
	    
	    return data;
	}	
	
	static public int IntFromHex(String s, int startpos, int len)
	{
		// With len 2 the first digit pair is the low byte, so "3412" gives 0x34 + 0x12 * 256 =
		// 4660. Any other len reads 2 * len digits as one big-endian number.
		if (len == 2)
		{
			return Integer.parseInt(s.substring(startpos, startpos + 2), 16) + 
					Integer.parseInt(s.substring(startpos + 2, startpos + 4), 16) * 256; 
		}
		else
		{
			return Integer.parseInt(s.substring(startpos, startpos + 2 * len), 16);
		}
	}
}
