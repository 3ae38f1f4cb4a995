/*
 * Packs a directory tree into a ZIP archive, unpacks an archive into a directory, and copies a
 * text stream to a file line by line. compress opens the output stream and hands the root path to
 * the recursive zipDir, which strips that root from each file's absolute path to form the entry
 * name. uncompress rejects any entry whose canonical path falls outside the target directory. I/O
 * failures are logged through the shared Logger rather than thrown, so callers get no error
 * signal.
 */
package com.lorlevik.integrity.utils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class ZipUtils {

	/**
	 * Only its first character is used, by normalizePath, as the single platform separator.
	 */
	private static final String fs = System.getProperty("file.separator");
	private static final String nl = System.getProperty("line.separator");
	private static final Logger log = Logger.getInstance();

	/**
	 * Returns the given file even when nothing was written, for example when the output file
	 * cannot be opened.
	 */
	public static File compress(File dir, File filename) {
		ZipOutputStream zos = null;
		try {
			zos = new ZipOutputStream(new FileOutputStream(filename));
			// The root is passed as both arguments so it becomes the prefix stripped from every
			// entry name.
			zipDir(dir.getAbsolutePath(), dir.getAbsolutePath(), zos);
		} catch (FileNotFoundException e) {
			// File not found exception
			log.exception(e);
		} finally {
			/*
			 * Complete the ZIP file
			 */
			if (zos != null) {
				try {
					zos.close();
				} catch (IOException ioe) {
					log.exception(ioe);
				}
			}
		}
		return filename;
	}

	public static void uncompress(File dir, File filename) {
		byte[] buf = new byte[2156];
		ZipInputStream zis = null;
		ZipEntry entry = null;
		if (!dir.isDirectory()) {
			dir.mkdirs();
		}
		try {

			zis = new ZipInputStream(new FileInputStream(filename));
			// The canonical form resolves ".." and links, so the containment check below compares
			// real locations.
			String basePath = dir.getCanonicalPath();

			while ((entry = zis.getNextEntry()) != null) {
				File resFile = new File(dir, entry.getName());
				String resPath = resFile.getCanonicalPath();
				// An entry such as "../x" resolves above dir and stops the whole extraction, which
				// is logged at the outer catch; files already extracted stay. The separator suffix
				// keeps base "/out" from accepting "/out2".
				if (!resPath.equals(basePath) && !resPath.startsWith(basePath + File.separator)) {
					throw new IOException("Entry is outside of the target directory: " + entry.getName());
				}
				if (entry.isDirectory()) {
					resFile.mkdirs();
				} else {
					FileOutputStream fos = null;
					try {
						// Entries of files in subfolders come without entries of their folders.
						resFile.getParentFile().mkdirs();
						fos = new FileOutputStream(resFile);
						int len;
						// read returns -1 at the end of the current entry, so this loop copies
						// exactly one entry.
						while ((len = zis.read(buf, 0, 2156)) > -1) {
							fos.write(buf, 0, len);
						}
					} catch (IOException e) {
						// A failed write is logged, and extraction continues with the next entry.
						log.exception(e);
					} finally {
						if (fos != null) {
							try {
								fos.close();
							} catch (IOException ex) {
								log.exception(ex);
							}
						}
						try {
							zis.closeEntry();
						} catch (IOException ex) {
							log.exception(ex);
						}
					}
				}
			}

		} catch (IOException ex) {
			log.exception(ex);
		} finally {
			if (zis != null) {
				try {
					zis.close();
				} catch (IOException e) {
					log.exception(e);
				}
			}
		}
	}

	private static String normalizePath(String path) {
		// Turns both slash kinds into the platform separator so the root matches paths from
		// getAbsolutePath.
		return path.replace('/', fs.charAt(0)).replace('\\', fs.charAt(0));
	}

	private static void zipDir(String dir, String childDir, ZipOutputStream zos) {
		String zipRootDir = normalizePath(dir);
		File zipDir = new File(childDir);
		// get a listing of the directory content
		String[] dirList = zipDir.list();
		// list returns null when the path is not a directory or cannot be read.
		if (dirList == null) {
			log.error("Unable to list the folder " + childDir);
			return;
		}
		byte[] readBuffer = new byte[2156];
		// loop through dirList, and zip the files
		FileInputStream fis = null;
		for (int i = 0; i < dirList.length; i++) {
			File f = new File(zipDir, dirList[i]);
			if (f.isDirectory()) {
				// if the File object is a directory, call this
				// function again to add it's content recursively
				zipDir(zipRootDir, f.getAbsolutePath(), zos);
			} else {
				// Skips files ending in .log or .zip, which also keeps an archive written into the
				// tree being zipped out of itself if its name ends in .zip.
				if (!f.getName().endsWith(".log") && !f.getName().endsWith(".zip")) {
					try {
						fis = new FileInputStream(f);
						// The entry name is the text after the root and one separator, e.g. root
						// /data and file /data/a/b.txt give a/b.txt.
						String filename = f.getAbsolutePath();
						// Remove the dir folder name from the entry
						String strippedPath = filename.substring(filename.indexOf(zipRootDir) + zipRootDir.length() + 1);
						// Now add ZIP entry to output stream.
						zos.putNextEntry(new ZipEntry(strippedPath));

						/*
						 * Use ZipOutputStream write method to write all 'length' bytes to the ZIP File
						 */
						int bytesIn = 0;

						// read the content of the file in a byte array
						while ((bytesIn = fis.read(readBuffer)) != -1) {
							zos.write(readBuffer, 0, bytesIn);
						}
					} catch (IOException e) {
						log.exception(e);
					} finally {
						if (fis != null) {
							try {
								fis.close();
							} catch (IOException ioe) {
								log.exception(ioe);
							}
						}
					}
				}
			}

		}
	}

	/**
	 * Reads with the default charset and ends every line with the platform separator, so line
	 * endings change and a final newline is always added.
	 */
	public static void copyFile(InputStream in, File targetFile) {
		BufferedReader reader = null;
		BufferedWriter writer = null;

		try {
			reader = new BufferedReader(new InputStreamReader(in));
			writer = new BufferedWriter(new FileWriter(targetFile));

			String line = null;
			while ((line = reader.readLine()) != null) {
				writer.write(line + nl);
			}
		} catch (IOException ioe) {
			log.exception(ioe);
		} finally {
			try {
				if (reader != null) {
					reader.close();
				}
			} catch (IOException ioe) {
				log.exception(ioe);
			}
			try {

				if (writer != null) {
					writer.flush();
					writer.close();
				}
			} catch (IOException ioe) {
				log.exception(ioe);
			}
		}
	}
}
