package lanleto;

/**
 * An encoding of 0 means 16-bit big-endian characters; 1 means 8-bit characters. Bit 7 marks a
 * mutable buffer.
 */
public class PackedString
{
	/*a string stored in a byte buffer, as either 8- or 16-bit
	characters. a string created with the PackedString(int)
	constructor is mutable and can be used as a string buffer
	through the append() overloads.
	*/
	
	byte[] data;
	int offset;
	short length;
	byte encoding; // set MSB if this string is mutable
	private byte[] scratch;
	
	public PackedString()
	{
		//
	}
	
	public PackedString(String s)
	{
		encoding = 1;
		offset = 0;
		length = (short) s.length();
		data = new byte[
			length];
		
		for (int i = 0;
			i < length; i += 1)
		{
			// Each char is stored through CharCodec, as setCharAt stores it.
			data[i] = (byte) CharCodec.encodeChar((short) s.charAt(i));
		}
	}
	
	public PackedString(int maxLength)
	{
		/*allocate an expandable buffer for a packed string
		that can hold maxLength 16-bit characters; this constructor
		is meant for the case where a large string is to be assembled
		within this one string by appending several fragments together
		to a large array buffer
		*/
		encoding = (byte) (1 << 7);
		// The buffer is sized for 16-bit characters, but the encoding is 0 with the mutable bit
		// set, so it stores 16-bit text. Appends are not bounds checked.
		data = new byte[maxLength << 1];
		offset = 0;
		length = 0;
	}
	
	private boolean isMutable(){
	/*return true if the flag bit in variable encoding is set
	false if otherwise
	*/
		if ((encoding & (byte) (1 << 7)) != 0){
			return true;
		}
		else return false;
	}
	
	public final PackedString append(PackedString str)
	{
		/*append another packed string to this packed string (if mutable)*/
		if (!isMutable()) return this;
		
		final byte srcEncoding = (byte) (str.encoding & (byte) ~(1 << 7));
		final byte thisEncoding = (byte) (encoding & (byte) ~(1 << 7));
		
		// A string that needs 16 bits is refused when this buffer is 8-bit; 8-bit text can always
		// be widened.
		final boolean flag = srcEncoding != thisEncoding
			&& srcEncoding != 1 && thisEncoding != 0;
		
		if (flag) return this;
		
		copyChars(str.data,
			str.offset,
			data,
			offset + ((thisEncoding == 0) ? length << 1 : length),
			str.length,
			srcEncoding,
			thisEncoding);
		
		length += str.length;
		return this;
	}
	
	public PackedString append(String str)
	{
		if (!isMutable()) return this;
		final short baseIndex = length;
		
		length += str.length();
		
		for (int i = 0; i < str.length(); i += 1)
		{
			setCharAt(baseIndex + i, str.charAt(i));
		}
		
		return this;
	}
	
	public final PackedString append(int n)
	{
		/*append the decimal representation of an integer
		to the end of this packed string
		*/
		if (!isMutable()) return this;
		if (scratch == null) scratch = new byte[11];
		// Negating in long lets Integer.MIN_VALUE produce its digits.
		long number = n;
		int offset = 10;
		
		if (n < 0)
		{
			number = -number;
		}
		
		for (int i = 10; i >= 0; i -= 1)
		{
			// Digits are produced right to left; OR with 0x30 gives ASCII. offset ends at the
			// leftmost non-zero digit, so 0 produces the single digit "0" from index 10.
			scratch[i] = (byte) ((number % 10L) | 0x30);
			number /= 10L;
			
			if (scratch[i] != '0')
			{
				offset = i;
			}
		}
		
		if (n < 0)
		{
			offset -= 1;
			scratch[offset] = (byte) '-';
		}
		
		short numLength = (short) (11 - offset);
		byte thisEncoding = (byte) (encoding & (byte) ~(1 << 7));
		
		copyChars(scratch,
			offset,
			data,
			this.offset + ((thisEncoding == 0) ? length << 1 : length),
			numLength,
			(byte) 1,
			thisEncoding);
		
		length += numLength;
		return this;
	}
	
	public final void setCharAt(int pos, char c)
	{
		/* copy a character into position "pos"
		if this packed string is mutable; does nothing otherwise*/
		
		if (!isMutable()) return;
		
		byte thisEncoding = (byte) (encoding & (byte) ~(1 << 7));
		
		short character = (short) c;
		
		// Only non-ASCII characters go through CharCodec when stored in the 8-bit form.
		if (character > 0x007F && thisEncoding != 0)
		{
			character = CharCodec.encodeChar(
				character);
		}
		
		int index = (thisEncoding == 0) ?
			((offset) + (pos << 1))
			: (offset) + pos;
		
		if (thisEncoding == 0)
		{
			data[index] = (byte) (character >> 8);
			index += 1;
		}
		
		data[index] = (byte) character;
	}
	
	public final char charAt(int n)
	{
		short character = rawCharAt(n);
		
		if (character > 0x007F) // apply substitution table
		{
			byte thisEncoding = (byte) (encoding & (byte) 0x7F);
			
			if (thisEncoding != 0)
			{
				character = CharCodec.decodeChar(
					character);
			}
		}
		return (char) character;
	}
	
	final short rawCharAt(int n)
	{
		/*return the raw-encoded character packed at index n*/
		byte thisEncoding = (byte) (encoding & (byte) 0x7F);
		short character;
		
		if (thisEncoding == 0)
		{
			final int bufPos = offset + (n << 1);
			
			character = (short) 
				(((short)
					((data[bufPos] & 0xFF)) << 8)
					| (short)
					(data[bufPos + 1] & 0xFF));
		}
		
		else
		{
			character = (short)
				(data[offset + n] & 0xFF);
		}
		
		return character;
	}
	
	public final PackedString substitute(PackedString[] array)
	{
		byte thisEncoding = (byte) (encoding & (byte) 0x7F);
		PackedString result = new PackedString();
		result.encoding = thisEncoding;
		result.offset = 0;
		int totalLength = 0;
		
		for (int i = 0; i < array.length; i += 1)
		{
			/*we now want to determine the total length of the destination
			string, which is dependent upon how wide all of the
			source strings are - if the strings have different
			encoding then the result will be encoded to support
			16-bit text
			*/
			
			if (array[i] == null)
			{
				continue;
			}
			
			else
			{
				// Each placeholder is two characters long, so the estimate subtracts 2 for every
				// entry; the buffer is still expanded later if the estimate is too small.
				totalLength += array[i].length - 2;
				
				byte e = (byte) (array[i].encoding & (byte) 0x7F);
				if (e != result.encoding && e != 1)
				{
					result.encoding = 0;
				}
			}
		}
		
		int resultLengthMultiplier = (result.encoding == 0) ? 1 : 0;
		if (totalLength < 0) totalLength = 0;
		
		result.data = new byte[(totalLength + this.length) << resultLengthMultiplier];
		
		int i = 0;
		int destBase = 0;
		
		int sourceLengthShifter = (thisEncoding == 0) ? 1 : 0;
		int copyBase = 0;
		
		// "\\" escapes a backslash, "\" followed by '0'..'Z' inserts an array entry
		while (i < this.length)
		{
			final int sourceIndex
				= offset + (i << sourceLengthShifter);
			
			final short cha = (thisEncoding == 0) ?
				(
				(short)
				(((data[sourceIndex] & 0xFF) << 8)
				| (data[sourceIndex + 1] & 0xFF))
				)
				:
				
				((short) (data[sourceIndex] & 0xFF));
			
			// A backslash flushes the text pending since copyBase, then looks at the next
			// character.
			if (cha == '\\')
			{
				// copy from copyBase to the cached index position
				short count = (short) (i - copyBase);
				
				if (destBase + (count << resultLengthMultiplier) > result.data.length)
				{
					byte[] expand = new byte[destBase + (count << resultLengthMultiplier)];
					System.arraycopy(result.data, 0, expand, 0, destBase);
					result.data = expand;
				}
				
				destBase += copyChars(
					this.data,
					offset + (copyBase << sourceLengthShifter),
					result.data,
					destBase,
					count,
					thisEncoding,
					result.encoding);
				
				copyBase = i;
				i += 1;
				
				if (i < this.length)
				{
					final int nextOffset
						= sourceIndex + (1 << sourceLengthShifter);
						
					final short next = (thisEncoding == 0) ?
						(
						(short)
						(((data[nextOffset] & 0xFF) << 8)
						| (data[nextOffset + 1] & 0xFF))
						)
						:
						
						((short) (data[nextOffset] & 0xFF));
					
					if (next == '\\')
					{
						// With a doubled backslash, the second one starts the next literal run, so
						// it is copied as a single backslash.
						copyBase = i;
					}
					
					else if (next >= '0' && next <= 'Z')
					{
						// '0'..'Z' maps to indexes 0..42; that entry must exist and not be null.
						int index = next - '0';
						
						if (destBase + (array[index].length << resultLengthMultiplier) > result.data.length)
						{
							byte[] expand = new byte[destBase + (array[index].length << resultLengthMultiplier)];
							System.arraycopy(result.data, 0, expand, 0, destBase);
							result.data = expand;
						}
						
						//copy array to this string
						destBase += copyChars(
							array[index].data,
							array[index].offset,
							result.data,
							destBase,
							array[index].length,
							(byte) (array[index].encoding & (byte) 0x7F),
							result.encoding);
						
						copyBase = i + 1;
					}
				}
			}
			
			i += 1;
		}
		
		// perform the final copy
		
		int copyCount = this.length - copyBase;
		
		if (destBase + (copyCount << resultLengthMultiplier) > result.data.length)
		{
			byte[] temp = new byte[destBase + (copyCount << resultLengthMultiplier)];
			
			System.arraycopy(result.data, 0, temp, 0, destBase);
			result.data = temp;
		}
		
		destBase += copyChars(
			this.data,
			offset + (copyBase << sourceLengthShifter),
			result.data,
			destBase,
			(short) copyCount,
			thisEncoding,
			result.encoding);
		
		// The buffer is trimmed so that data.length matches the content.
		if (destBase < result.data.length)
		{
			// discard the overcommited data
			byte[] discard = new byte[destBase];
			System.arraycopy(result.data, 0, discard, 0, destBase);
			
			result.data = discard;
		}
		
		result.length = (short) (destBase >> resultLengthMultiplier);
		return result;
	}
	
	public final String toString()
	{
		StringBuffer buffer = new StringBuffer(length);
		
		for (int i = 0; i < length; i += 1)
		{
			buffer.append(this.charAt(i));
		}
		
		return buffer.toString();
	}

	public final PackedString duplicate(){
		// concatenate this string with an empty string into a new buffer
		PackedString s2 = new PackedString("");
		byte thisEncoding = (byte) (encoding & (byte) 0x7F);
		byte otherEncoding = (byte) (s2.encoding & (byte) 0x7F);
		PackedString result = new PackedString();
		result.length = (short) (length + s2.length);
		result.offset = 0;
		
		if (thisEncoding != otherEncoding && otherEncoding != 1)
		{
			result.encoding = 0;
		}
		
		else
		{
			result.encoding = thisEncoding;
		}
		
		result.data = new byte[(result.encoding == 0) ? result.length << 1 : result.length];
		
		int written = copyChars(data, offset, result.data, 0,
			length, thisEncoding, result.encoding);
		
		copyChars(s2.data, s2.offset, result.data, written,
			s2.length, otherEncoding, result.encoding);
		
		return result;
	}
	
	private static int copyChars(byte[] src, int srcOffset,
		byte[] dest, int destOffset, short length,
		int sourceEncoding, int destEncoding)
	{
		/*copy 'length' characters from src to dest, expanding
		8-bit characters to 16 bits where the encodings require it
		
		returns the number of bytes written to dest
		*/
		
		// if the source and destination have same parity on
		// their encoding do not perform the expansion
		
		int encodedLength
			= ((destEncoding == 0) ? length << 1 : length);
		
		// The bytes are copied raw when no widening is needed; only 8 to 16-bit conversion
		// decodes, character by character.
		if (sourceEncoding == destEncoding
			|| (sourceEncoding == 1) && destEncoding != 0)
		{
			System.arraycopy(
				src,
				srcOffset,
				dest,
				destOffset,
				encodedLength);
			
			return encodedLength;
		}
		
		short character;
		// correct the character for display
		
		for (int i = srcOffset;
			i < srcOffset + length; i += 1)
		{
			character
				= (short)
					(src[i] & 0xFF);
			
			if (character > 0x007F)
			{
				character =
					CharCodec.decodeChar(
						character);
			}
			
			dest[destOffset++]
				= (byte) (character >> 8);
			
			dest[destOffset++]
				= (byte) (character);
		}
		
		return encodedLength;
	}
	
	public final int getLength()
	{
		return length;
	}
	
	public final int getEncoding()
	{
		return encoding & 0x7F;
	}
	
	public final PackedString substituteInt(int n)
	{
		// This fills placeholder 0 by substitution, so other backslash escapes in this string are
		// processed too; with no placeholder nothing is added.
		return substitute(new PackedString[]{
			new PackedString("" + n)});
	}
	
	public final PackedString substituteString(String s)
	{
		return substitute(new PackedString[]{
			new PackedString(s)});
	}
	
	public final PackedString substitutePacked(PackedString s)
	{
		return substitute(new PackedString[]{
			(s)});
	}
	
	public final void setLength(int n){
		/*set field length to n, if this string
		is mutable
		*/
		if (!isMutable()) return;
		length = (short) n;
	}

	// RaceScene.getLabelText(105): puts n in place of the template's first argument.
	public final PackedString bind(int n)
	{
		return substitute(new PackedString[] {new PackedString(12).append(n)});
	}
}
