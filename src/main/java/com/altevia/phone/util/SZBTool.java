/*
 * Reads an SZB archive: a 256-byte header whose first 8 bytes must equal szb_magic, followed by
 * back-to-back 256-byte entries, each giving an image's offset and size in the same file. open
 * parses the header and entries into mImages, keyed by trimmed name. list, exists and extract then
 * work only from that map, and extractImage reopens the archive at mFileName to copy bytes out, so
 * open must come first and close empties the map. getImageInfo parses the same layout on its own
 * and keeps no state.
 */
package com.altevia.phone.util;

import android.content.Context;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SZBTool extends UnPack {

	/**
	 * Filled by open and emptied by close; it is the only source for list, exists and
	 * extractImage.
	 */
	private Map<String, szb_images_t> mImages = new HashMap<String, szb_images_t>();
	private String mFileName;
	
	/**
	 * checkType compares this against the first 8 bytes of a file, so its length must stay 8.
	 */
	private static byte[]	szb_magic="LmSzBfMt".getBytes();

	/**
	 * Returns "SZB" only when the file is readable and its first 8 bytes equal the magic. An
	 * unreadable file, a read error or a different header gives the empty string. A file shorter
	 * than 8 bytes leaves zeros in the tail of magic, so it cannot match.
	 */
	public static String checkType(String archiveFile) {
		File f = new File(archiveFile);
		if (!f.canRead()) {
			return "";
		}
		try {
			RandomAccessFile rf = new RandomAccessFile(f,"r");
			byte[] magic = new byte[8]; 
			rf.read(magic);
			rf.close();
			if( new String(magic).equals( new String(szb_magic) )) 
				return "SZB";
		} catch (IOException e) {
			e.printStackTrace();
		}
		return "";
	}
	
	public SZBTool(Context ctx) {
		super(ctx);
	}
	
	/**
	 * Header at file offset 0. After init, only imagecount is used, and it drives the entry loop.
	 */
	public class szb_info {
	    byte magic[] = new byte[8];
	    int checksum;
	    int filesize;
	    byte author[] = new byte[32];
	    byte version[] = new byte[32];
	    int timestamp;
	    int imagecount;
	    byte unknow[] = new byte[32];
	    byte[] reserve = new byte[136];
	    
	    public int getSize() { return 256; }
	    
		/**
		 * Ranges are inclusive, such as 8..11 for checksum and 84..87 for imagecount, and together
		 * they cover bytes 0..255 with no gap.
		 */
		public void init(byte[] buffer) {
			magic = catchRegionBytes(buffer, 0, 7, 8);
			checksum = getInt(buffer, 8, 11, 4);
			filesize = getInt(buffer, 12, 15, 4);
			author = catchRegionBytes(buffer, 16, 47, 32);
			version = catchRegionBytes(buffer, 48, 79, 32);
			timestamp = getInt(buffer, 80, 83, 4);
			imagecount = getInt(buffer, 84, 87, 4);
			unknow = catchRegionBytes(buffer, 88, 119, 32);
			reserve = catchRegionBytes(buffer, 120, 255, 136);
		}
	}
	
	/**
	 * Entries follow the header with no gap, so entry i starts at 256 + 256*i; the second (i = 1)
	 * starts at 512.
	 */
	public class szb_images_t {
	    byte filename[]=new byte[64];
	    byte partname[]=new byte[32];
	    int checksum;
	    int imageoffset;
	    int timestamp;
	    int imagesize;
	    int eraseflag;
	    int writeflag;
	    byte[] reserve = new byte[136];
	    
	    public int getSize() { return 256; }
	    
		/**
		 * extractImage uses imageoffset and imagesize to locate and copy the image, and the name
		 * fields become map keys.
		 */
		public void init(byte[] buffer) {
			filename = catchRegionBytes(buffer, 0, 63, 64);
			partname = catchRegionBytes(buffer, 64, 95, 32);
			checksum = getInt(buffer, 96, 99, 4);
			imageoffset = getInt(buffer, 100, 103, 4);
			timestamp = getInt(buffer, 104, 107, 4);
			imagesize = getInt(buffer, 108, 111, 4);
			eraseflag = getInt(buffer, 112, 115, 4);
			writeflag = getInt(buffer, 116, 119, 4);
			reserve = catchRegionBytes(buffer, 120, 255, 136);
		}
	}
	
	@Override
	public boolean open(String fileName, String password) {
		mLastError = ErrDef.ErrorCode.NoError;
		if( checkType(fileName) != "SZB" ) {
			return false;
		}
		
		File file=new File(fileName);
		RandomAccessFile f;
		try { 
			f = new RandomAccessFile(file, "r");
			if (!file.canRead()) {
				f.close();
				return false;
			}

			mFileName = fileName;
			MLog.i(Settings.TAG,"Opening " + mFileName );
			
			{	// 读取szb info结构，读取头256字节
				szb_info info = new szb_info();
				byte[]	buffer = new byte[info.getSize()];
				try {
					f.read(buffer);
					info.init(buffer);
				} catch (IOException e) {
					e.printStackTrace();
				}
				
				// Drops entries from an earlier open, so a reopened tool lists only this archive.
				mImages.clear();
				// A negative imagecount skips the loop; otherwise each pass consumes the next 256
				// bytes.
				for( int i = 0; i < info.imagecount; i++ ) {
					szb_images_t img = new szb_images_t();
					buffer = new byte[img.getSize()];
					try {
						f.read(buffer);
						img.init(buffer);
						// Zero-size entries are dropped and never listed.
						if( img.imagesize == 0 )
							continue;
						
						// An entry whose file name starts with a zero byte is keyed by its
						// partition name.
						if( img.filename[0] == 0 )
							img.filename = img.partname;
						
						// The key is the name without its zero padding, which no file name can
						// hold. exists and extract need the exact strings that list returns. A
						// later entry with the same name replaces an earlier one.
						mImages.put(new String(img.filename).trim(), img);
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			
			if( f != null )
				f.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return true;
	}
	
	@Override
	public List<String> list( String filter ) {
		List<String>	ret = new ArrayList<String>();
		for( String fileName : mImages.keySet() ) {
			if( filter.length() == 0 || StringUtil.wildcardMatch(filter, fileName) )
				ret.add( fileName );
		}

		
		return ret;
	}
	
	/**
	 * Maps each non-empty entry's trimmed file name to its trimmed partition name without touching
	 * mImages or mFileName, so it needs no prior open. A read error stops parsing and returns the
	 * entries gathered so far.
	 */
	public Map<String,String> getImageInfo( String archiveFile ) {
		Map<String,String>	imgs = new HashMap<String, String>();  
		if( checkType(archiveFile) != "SZB" ) {
			return imgs;
		}
		
		File file=new File(archiveFile);
		RandomAccessFile f;
		try { 
			f = new RandomAccessFile(file, "r");
			if (!file.canRead()) {
				f.close();
				return imgs;
			}
			
			{	// 读取szb info结构，读取头256字节
				szb_info info = new szb_info();
				byte[]	buffer = new byte[info.getSize()];
				f.read(buffer);
				info.init(buffer);
				
				for( int i = 0; i < info.imagecount; i++ ) {
					szb_images_t img = new szb_images_t();
					buffer = new byte[img.getSize()];
					f.read(buffer);
					img.init(buffer);
					if( img.imagesize == 0 )
						continue;
					
					if( img.filename[0] == 0 )
						img.filename = img.partname;

					imgs.put(new String(img.filename).trim(), new String(img.partname).trim());
				}

				if( f != null )
					f.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return imgs;
	}

	@Override
	public void close() {
		mImages.clear();
		mFileName = "";
	}

	@Override
	public boolean exists(String path) {
		for( String fileName : mImages.keySet() ) {
			if( fileName.equals(path) )
				return true;
		}
		return false;
	}

	@Override
	public boolean isDir(String path) {
		return false;
	}

	@Override
	public boolean extract(String outPath, String fileFilter) {
		mLastError = ErrDef.ErrorCode.NoError;
		List<String>	fileList = list( fileFilter );
		for( String file : fileList ) {
			if( !extractImage( outPath, file ) ) {
				mLastError = ErrDef.ErrorCode.ExtractError;
				return false;
			}
		}
		return true;
	}

	@Override
	public String getType() {
		return "SZB";
	}

	/**
	 * Copies imagesize bytes starting at imageoffset into outPath/fileName and returns true only
	 * when every byte was copied.
	 */
	private boolean extractImage(String outPath, String fileName) {
		if( !mImages.keySet().contains(fileName) )
			return false;
		
		int	offset = mImages.get(fileName).imageoffset;
		int	size = mImages.get(fileName).imagesize;
		RandomAccessFile out = null, in = null;
		
		try {
			File file=new File(outPath+File.separator+fileName);
			// Rejects any name whose canonical path leaves outPath, for example a name containing
			// "../".
			if( !isInside(new File(outPath+File.separator), file) )
				return false;
			out = new RandomAccessFile(file, "rw");
			if( !file.canRead() || !file.canWrite() ) {
				out.close();
				return false;
			}
			
			file=new File(mFileName);
			in = new RandomAccessFile(file, "r");
			if( !file.canRead() ) {
				out.close();
				in.close();
				return false;
			}
			
			// Copies in chunks of up to 62464 bytes. A size of 100000 reads 62464, then 37536. A
			// negative read means end of file and ends the copy early, which fails the extract.
			byte[]	buf = new byte[62464];
			// Truncates first, so a longer existing file leaves no stale tail.
			out.setLength(0);
			in.seek(offset);
			while( size > 0 ) {
				int	szRead;
				if( size > buf.length) {
					szRead = buf.length;
				} else {
					szRead = size;
				}
				szRead = in.read(buf, 0, szRead);
				if( szRead < 0 )
					break;
				out.write(buf, 0, szRead);
				
				size -= szRead;
			}

			out.close();
			in.close();
		} catch (IOException e) {
			e.printStackTrace();
			try {
				if( out != null ) out.close();
				if( in != null ) in.close();
			} catch (IOException e2) {
			}
			return false;
		}
		// size reaches 0 only when the whole image was copied. An early end of file leaves it
		// positive and yields false.
		return size == 0;
	}
	
	/**
	 * Appending the separator stops a sibling such as /out2 from passing as inside /out.
	 */
	private static boolean isInside(File base, File target) throws IOException {
		String basePath = base.getCanonicalPath();
		if( !basePath.endsWith(File.separator) )
			basePath += File.separator;
		return target.getCanonicalPath().startsWith(basePath);
	}
	
	/**
	 * Reads the 4 bytes at start as little-endian: 10 00 00 00 gives 16, and FF FF FF FF gives -1
	 * because BigInteger treats the reversed array as signed. Every call passes len 4.
	 */
	private int getInt( final byte[] buffer,final int start, final int end, final int len ) { 
		byte[] bytes = new byte[len]; 
		bytes[3] = buffer[start]; 
		bytes[2] = buffer[start+1]; 
		bytes[1] = buffer[start+2]; 
		bytes[0] = buffer[start+3]; 

		BigInteger bi = new BigInteger(bytes); 
		return bi.intValue(); 
	} 

	/**
	 * Copies buffer[start..end] inclusive into a new array of len bytes. Every call here has end -
	 * start + 1 equal to len; 120..255 gives 136.
	 */
	private byte[] catchRegionBytes(
			final byte[] buffer,
			final int start,
			final int end,
			final int len) {	// 取一段字节
		byte[] bytes = new byte[len];
		for( int i = start; i <= end; i++ ) {
			bytes[i-start] = buffer[i];
		}
		return bytes;
	} 
}
