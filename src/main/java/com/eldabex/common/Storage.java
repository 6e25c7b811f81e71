/*
 * Builds absolute paths for the program's work area and offers small file helpers. A static work
 * root is resolved once at class load, two directories above the class-path root, and
 * setWorkRootPath can replace it; every path builder fails through getWorkRootPath while it is
 * unset. Instances carry a customer id whose decimal string becomes a per-customer folder, and the
 * instance builders nest their paths under it. Paths keyed by a file id go into a yyyy-MM folder
 * derived from the id's upper bits and end with the id as 16 hex digits.
 */
package com.eldabex.common;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.URLDecoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.zip.CRC32;

public final class Storage {
	private Storage() {}
	/**
	 * Zero is rejected; any other id, negative included, is stored as its decimal string, so 42
	 * gives the folder name "42".
	 */
	public Storage(int cstmId) {
		this();
		if ( cstmId==0 )
			throw new IllegalArgumentException("customer id is zero");
		cstmFlag = String.valueOf(cstmId);
	}

	// assume the class root is [*InstallPath*]/WEB-INF/classes
	// this function returns [*InstallPath*]/eldabex_work/
	protected static String getDefaultWorkRoot() {
		// Any failure, such as a missing resource or a path without two parent levels, is
		// swallowed here and the method yields null.
		try {
			String cls_path = Storage.class.getClassLoader().getResource("/").getPath();
			// The resource URL path keeps escapes such as %20; decoding restores the real
			// characters before File uses it.
			cls_path = URLDecoder.decode(cls_path, "UTF-8");
			File dir = new File(cls_path);
			dir = dir.getParentFile();					// WEB-INF directory
			dir = dir.getParentFile();					// install root
			return dir.getAbsolutePath() + File.separatorChar + "eldabex_work" + File.separatorChar;
		} catch (Exception ex) {
		}
		return null;
	}
	/**
	 * Evaluated once at class initialization; if it is null, getWorkRootPath throws until
	 * setWorkRootPath runs.
	 */
	protected static String workRoot = getDefaultWorkRoot();
	protected String cstmFlag = null;
	
	/**
	 * Resolves the path to absolute, replaces a plain file sitting there with a directory, and
	 * stores it with a trailing separator so the builders can append names directly.
	 */
	public static void setWorkRootPath(String path) {
		File dir = new File(path);
		path = dir.getAbsolutePath();
		if ( dir.exists() && !dir.isDirectory() ) {
			if ( dir.delete()==false )
				throw new IllegalArgumentException("path is not directory, delete file error: " + path);
		}
		if ( !dir.exists() )
			Storage.createDirectory(path);
		workRoot = path + File.separatorChar;
	}
	public static String getWorkRootPath() {
		if ( workRoot==null )
			throw new IllegalStateException("root work path not init");
		return workRoot;
	}
	public String getCstmBase() {
		// With root <root>/ and id 42 this gives <root>/42/.
		return getWorkRootPath() + cstmFlag + File.separatorChar;
	}
	public static String getCstmBase(int cstmId) {
		// Goes through the constructor so a zero id is rejected here too.
		Storage sobj = new Storage(cstmId);
		return sobj.getCstmBase();
	}
	
	public static void createDirectory(String dir_path) {
		File fdir = new File(dir_path);
		fdir.mkdirs();
	}
	public static void createFileDirectory(String file_path) {
		File ff = new File(file_path);
		File dir = ff.getParentFile();
		dir.mkdirs();
	}
	/**
	 * A missing path does nothing, and failed deletions are not reported.
	 */
	public static void deleteDirectory(String dir) {
		File dir_file = new File(dir);
		if ( dir_file.exists() ) {
			File[] sub_files = dir_file.listFiles();
			// listFiles yields null for a plain file or an I/O error, so such a path skips
			// straight to the final delete.
			if ( sub_files!=null && sub_files.length>0 ) {
				// Children go first because File.delete cannot remove a non-empty directory.
				for ( int i=0; i<sub_files.length; ++i ) {
					if ( sub_files[i].isDirectory() )
						Storage.deleteDirectory(sub_files[i].getAbsolutePath());
					else if ( sub_files[i].isFile() )
						sub_files[i].delete();
				}
			}
			dir_file.delete();
		}
	}
	/**
	 * Directories count as not found, so only regular files return a length.
	 */
	public static long getFileSize(String file_path) {
		File file = new File(file_path);
		if ( file.exists()==false || file.isFile()==false )
			throw new IllegalArgumentException("cannot find file: " + file_path);
		return file.length();
	}
	/**
	 * Feeds the file to CRC32 in chunks of at most 64KB and returns the 32-bit checksum in the low
	 * bits of a long; I/O errors surface as unchecked exceptions.
	 */
	protected static long getFileCRC(String file_path) {
		File file = new File(file_path);
		if ( file.exists()==false || file.isFile()==false )
			throw new IllegalArgumentException("cannot find file: " + file_path);
		
		final int BUF_SIZE = 0x10000;																	// 64KB
		
		long fileSize = file.length();																	// file size
		FileInputStream fs = null;																		// input stream of file
		byte[] buf = null;																				// buffer
		
		try {
			fs = new FileInputStream(file);
			buf = new byte[BUF_SIZE];
			
			long calculated = 0;																		// calculated bytes
			long oneceSize = 0;																			// bytes per reading

			CRC32 crc32 = new CRC32();
			while ( calculated<fileSize ) {	// 循环调用java.util.zip.CRC32类的update函数计算文件校验码
				// Each chunk is the smaller of what remains and the buffer, so a 150000-byte file
				// is read as 65536, 65536 and 18928 bytes.
				oneceSize = fileSize - calculated;
				if ( oneceSize>BUF_SIZE )
					oneceSize = BUF_SIZE;
				int read = 0;
				// read may return fewer bytes than asked, so this repeats until the chunk is full;
				// an early end of stream throws instead of looping forever.
				while ( read<oneceSize ) {
					int rlen = fs.read(buf, read, (int)oneceSize-read);
					if ( rlen<=0 )
						throw new RuntimeException("Read tar file error: " + file_path);
					read += rlen;
				}
				crc32.update(buf, 0, read);
				calculated += oneceSize;
			}
			return crc32.getValue();
			
		} catch (IOException ioex) {
			throw new RuntimeException(ioex);
		} finally {
			buf = null;
			try {
				if ( fs != null )
					fs.close();
			} catch (IOException ioex2) {
			}
		}
	}
	public static boolean existFile(String path) {
		File file = new File(path);
		return file.exists();
	}
	/**
	 * Refuses to overwrite, creates the destination's parent directories, and returns renameTo's
	 * result, which is false when the rename fails.
	 */
	public static boolean moveFile(String src, String dest) {
		File file_src = new File(src);
		File file_dest = new File(dest);
		if ( file_src.exists()==false )
			throw new IllegalArgumentException("cannot find source file: " + src);
		if ( file_dest.exists() )
			throw new IllegalStateException("exited destination file: " + dest);
		File parent = file_dest.getParentFile();
		parent.mkdirs();
		return file_src.renameTo(file_dest);
	}
	public static boolean deleteFile(String path) {
		File file = new File(path);
		// A path with nothing to delete counts as success.
		return file.exists()?file.delete():true;
	}
	public static String getDeviceScreenDirctory(long device_id) {
		if ( device_id==0 )
			throw new IllegalArgumentException("invalid device id");
		// Device folders sit directly under the work root, not under a customer; %016X zero-pads
		// to 16 uppercase hex digits, so 255 becomes 00000000000000FF.
		return getWorkRootPath() + "terminal" + File.separatorChar + String.format("%016X", device_id) + File.separatorChar;
	}
    public static String getAppPath(String version) {
    	// The version is trimmed, and null or blank versions are rejected; unlike the directory
    	// getters, the result has no trailing separator.
    	if ( version==null || (version=version.trim()).length()==0 )
    		throw new IllegalArgumentException("invalid version");
    	return getWorkRootPath() + "app" + File.separatorChar + version;
    }
    public static String getKernelPath(String version) {
    	if ( version==null || (version=version.trim()).length()==0 )
    		throw new IllegalArgumentException("invalid version");
    	return getWorkRootPath() + "kernel" + File.separatorChar + version;
    }
    public String getTodoFilePath(long file_id) {
		return getCstmBase() + "contents" + File.separatorChar + "todo_files" + File.separatorChar + String.format("%016X", file_id);
    }
	/**
	 * Shifting right by 16 drops the id's low bits; the rest is read as epoch seconds and
	 * formatted as a yyyy-MM folder, followed by the full id in hex.
	 */
	public String getFilePath(long file_id) {
		Date dt = new Date((file_id>>16)*1000L);	// seconds taken from the upper bits of file id
		// A fresh formatter per call avoids sharing SimpleDateFormat, which is not thread-safe; it
		// formats in the JVM's default time zone.
		DateFormat format = new SimpleDateFormat("yyyy-MM");
		return getCstmBase() + "contents" + File.separatorChar + "files" + File.separatorChar +
				format.format(dt) + File.separatorChar + String.format("%016X", file_id);
	}
	public String getCombinFilePath(long segment_id) {
		// The segment id shifted right by 12 gives the owning file id, whose path serves as a
		// directory, so segment 0x5000 lands under file 0x5's path.
		String base_dir = getFilePath(segment_id>>12);
		return base_dir + File.separatorChar + String.format("%016X", segment_id);
	}
	/**
	 * Same month scheme as getFilePath, under thumbnail instead of files.
	 */
	public String getThumbnailPath(long file_id) {
		Date dt = new Date((file_id>>16)*1000L);	// seconds taken from the upper bits of file id
		DateFormat format = new SimpleDateFormat("yyyy-MM");
		return getCstmBase() + "contents" + File.separatorChar + "thumbnail" + File.separatorChar +
				format.format(dt) + File.separatorChar + String.format("%016X", file_id);
	}
	public String getVideoPreviewDirectory(long file_id) {
		Date dt = new Date((file_id>>16)*1000L);	// seconds taken from the upper bits of file id
		DateFormat format = new SimpleDateFormat("yyyy-MM");
		return getCstmBase() + "contents" + File.separatorChar + "preview" + File.separatorChar +
				format.format(dt) + File.separatorChar + String.format("%016X", file_id);
	}
	public String[] getVideoPreviewPathes(long file_id, int num) {
		if ( num<=0 )
			throw new IllegalArgumentException("invalid num");
		String dir = getVideoPreviewDirectory(file_id) + File.separatorChar;
		String[] pathes = new String[num];
		// Frame names are the index zero-padded to ten digits, so index 3 gives 0000000003.jpg.
		for ( int i=0; i<num; ++i )
			pathes[i] = dir + String.format("%010d.jpg", i);
		return pathes;
	}
	public String getTaskListPath(int task_id) {
		return getCstmBase() + "contents" + File.separatorChar + "task" + File.separatorChar + String.valueOf(task_id) + File.separatorChar + "task.xml";
	}
	public String getTaskDirectory(int task_id) {
		return getCstmBase() + "contents" + File.separatorChar + "task" + File.separatorChar + String.valueOf(task_id);
	}
	public String getFileListPath(int task_id) {
		return getTaskDirectory(task_id) + File.separatorChar + "file.xml";
	}
	public String getProgramListPath(int task_id) {
		return getTaskDirectory(task_id) + File.separatorChar + "program.xml";
	}
	public String getStrategyListPath(int task_id) {
		return getTaskDirectory(task_id) + File.separatorChar + "strategy.xml";
	}
	public String getMetaFileDirectory(int task_id) {
		return getTaskDirectory(task_id) + File.separatorChar + "text_file";
	}
	/**
	 * Static: fonts sit under the work root and are shared by all customers.
	 */
	public static String getMetaFontDirectory(String fontName) {
		return getWorkRootPath() + "font" + File.separatorChar + fontName;
	}
	public String getTaskTTSDirectory(int task_id) {
		return getTaskDirectory(task_id) + File.separatorChar + "tts_file";
	}
	/**
	 * Fills exactly read_size bytes starting at offset, looping because one read may return less,
	 * and returns read_size; reaching end of file first raises IOException.
	 */
	protected static int readToBuffer(RandomAccessFile fs, byte[] buffer, int offset, int read_size) throws IOException {
		// A zero size or a range past the buffer's end is rejected before any read.
		if ( fs==null || buffer==null || read_size==0 || offset+read_size>buffer.length )
			throw new IllegalArgumentException("invalid argument");
		
		int dwRead = 0;
		int dwLen = 0;
		while ( dwRead<read_size ) {
			dwLen = fs.read(buffer, offset+dwRead, read_size-dwRead);
			if ( dwLen<=0 )
				throw new IOException("read file exception, file length is invalid");
			dwRead += dwLen;
		}
		
		return dwRead;
	}
}
