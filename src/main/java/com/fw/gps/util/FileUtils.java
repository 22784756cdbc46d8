/*
 * Writes stream data into files under the application's internal files directory. The constructor
 * fixes that base path, and every method prefixes its name argument with it. write2SDFromInput
 * creates the directory, then the file, and copies the stream into it in 4 KB chunks. On an
 * IOException it deletes the file and returns null. It never closes the input stream, so the
 * caller must do that.
 */
package com.fw.gps.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 文件操作类
 */
public class FileUtils {
	private String SDPATH;
	public FileUtils() {
		// The trailing slash lets names be appended directly.
		SDPATH = Application.getContext().getFilesDir().getAbsolutePath()+"/";	
	}
	public String getSDPATH() {
		return SDPATH;
	}
	/**
	 * 在应用文件目录下创建文件
	 * @param fileName 文件名
	 * @throws IOException */
	public File createSDFile(String fileName) throws IOException {
		File file = new File(SDPATH + fileName);
		System.out.println(SDPATH + fileName);
		file.createNewFile();
		return file;
	}

	/**
	 * 在应用文件目录下创建目录
	 * @param dirName  目录名称 */
	public File createSDDir(String dirName) {
		File dir = new File(SDPATH + dirName);
		// mkdir creates only the last level, and its result is ignored, so an existing directory
		// is fine.
		dir.mkdir();
		return dir;
	}
	/**
	 * 判断文件是否存在
	 * */
	public boolean isFileExist(String fileName) {
		File file = new File(SDPATH + fileName);
		return file.exists();
	}
	/**
	 * 将一个InputStream里面的数据写入到应用文件目录中
	 */
	public File write2SDFromInput(String path,String fileName,InputStream input) {
		File file = null;
		OutputStream output = null;
		try {
			createSDDir(path);
			// The path must end with a separator, for example "voice/" + "a.mp3".
			file = createSDFile(path + fileName);
			output = new FileOutputStream(file);
			byte[] buffer = new byte[4 * 1024];//缓冲区
			int count;
			while ((count=input.read(buffer))!= -1) {
				output.write(buffer, 0, count);
			}
			output.flush();
		} catch (IOException e) {
			e.printStackTrace();
			// A copy that fails leaves no partial file behind and returns null.
			if (file != null) {
				file.delete();
			}
			file = null;
		}finally {
			try {
				// If the failure happens before the stream opens, output is null, and the
				// NullPointerException is caught.
				output.close();
			} catch (IOException e) {
				e.printStackTrace();
			}catch (NullPointerException e) {
				e.printStackTrace();
			}
		}
		return file;
	}
}
