/*
 * Static helpers that move files between disk and HTTP responses: streaming one file or an
 * on-the-fly zip of several files as a download, building a zip on disk, copying, checking
 * existence, and deleting a file after a delay. The download methods set attachment headers before
 * they open the response stream, and they log I/O errors instead of throwing them. createZipFile
 * and copyFile pass errors on to the caller. Delayed deletes share one single-thread scheduler, so
 * they run one after another.
 */
package com.ibm.svc.gui.util;

import com.ibm.evo.util.DaemonThreadFactory;
import com.ibm.svc.util.log.LogLevel;
import com.ibm.svc.util.log.LogWriter;
import com.ibm.svc.util.log.LogWriterFactory;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;

public class FileUtils
{
	private static final LogWriter logger = LogWriterFactory.getDefaultLogger();
	/**
	 * One scheduler thread serves every scheduleDelete call.
	 */
	private static final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(new DaemonThreadFactory("FileUtils"));

	public static void writeFile( HttpServletResponse response, File file )
	{
		response.setContentType("application/octet-stream");
		response.setHeader("Content-disposition", "attachment; filename=" + file.getName());
		// setHeader replaces earlier values, so these empty values override any caching headers
		// already set on the response.
		response.setHeader("Cache-Control", "");
		response.setHeader("Pragma", "");
		ServletOutputStream sos = null;
		FileInputStream in = null;
		byte[] buffer = new byte[16 * 1024];
		
		try
		{
			// Headers are set before the output stream is used, because once the response is
			// committed later header changes are ignored.
			sos = response.getOutputStream();
			
			in = new FileInputStream( file );
			int length = 0;
			// read returns -1 at end of file; a 40 KB file is usually written as 16, 16 and 8 KB
			// chunks.
			while ((length = in.read(buffer)) > 0)
			{
				sos.write(buffer, 0, length);
			}
			sos.flush();
		}
		catch (IOException io)
		{
			logger.logException(LogLevel.ERROR, io);
		}
		finally
		{
			// Each stream is closed in its own try, so a failure closing the file still lets the
			// response stream close.
			if (in != null)
			{
				try
				{
					in.close();
				}
				catch (Exception e)
				{
					logger.logException(LogLevel.ERROR, e);
				}	
			}
			if ( sos != null )
			{
				try
				{
					sos.close();
				}
				catch( Exception e )
				{
					logger.logException(LogLevel.ERROR, e);
				}
			}
		}
	}

	/**
	 * Runs once, the given number of minutes after the call; a file that is already gone is
	 * skipped, and a failed delete is ignored.
	 */
	public static void scheduleDelete( final File file, long minutes )
	{
		scheduler.schedule(new Runnable() 
		{
			@Override
			public void run()
			{
				if( file.exists() ) 
				{
					try
					{
						file.delete();
					}
					catch (Exception e)
					{
						// Do nothing;
					}
				}
			}
		}, minutes, TimeUnit.MINUTES);
	}

	public static void createZipFile(File zipFile, List<File> files) throws IOException 
	{
		byte[] buffer = new byte[16 * 1024];

		FileOutputStream os = null;
		BufferedOutputStream bos = null;
		ZipOutputStream zos = null;

		logger.logText(LogLevel.DEBUG_MAX, "Creating ZIP file: " + zipFile.getPath());
		// These streams are opened before the try, so a failure creating the zip file reaches the
		// caller directly.
		os = new FileOutputStream(zipFile);
		bos = new BufferedOutputStream(os);
		zos = new ZipOutputStream(bos);

		try 
		{
			for (File file : files) 
			{
				BufferedInputStream in = new BufferedInputStream(new FileInputStream(file));
				logger.logText(LogLevel.DEBUG_MAX, "Adding file to ZIP: "  + file.getPath());

				try 
				{
					// Entries are named by file name only, so two inputs with the same name in
					// different directories give a duplicate entry name, and ZipOutputStream
					// rejects that with a ZipException.
					zos.putNextEntry(new ZipEntry(file.getName()));
					int len;
					while ((len = in.read(buffer)) > 0) 
					{
						zos.write(buffer, 0, len);
					}
				} 
				finally 
				{
					try 
					{
						in.close();
					} 
					catch (Exception e) 
					{
						// Go ahead and close it.  No big deal.
					}
				}

				zos.closeEntry();
			}
		} 
		finally 
		{
			// Closing zos writes the zip's central directory and closes the streams it wraps; the
			// later closes are attempted on their own in case this one fails.
			if( zos != null ) 
			{
				try 
				{
					zos.close();
				} 
				catch (Exception e) 
				{
					// Go ahead and close it.  No big deal.
				}
			}
			if( bos != null ) 
			{
				try 
				{
					bos.close();
				} 
				catch (Exception e) 
				{
					// Go ahead and close it.  No big deal.
				}
			}

			if( os != null ) 
			{
				try 
				{
					os.close();
				} 
				catch (Exception e) 
				{
					// Go ahead and close it.  No big deal.
				}
			}
		}
	}

	/**
	 * fileName goes into the header exactly as given, and the zip goes straight to the response
	 * without a temporary file.
	 */
	public static void zipOnTheFly( HttpServletResponse response, List<File> files, String fileName )
	{
		response.setContentType("application/octet-stream");
		response.setHeader("Content-disposition", "attachment; filename=" + fileName);
		response.setHeader("Cache-Control", "");
		response.setHeader("Pragma", "");
		
		ZipOutputStream _zos = null;
		try
		{
			_zos = new ZipOutputStream(response.getOutputStream() );	
			
			for( File _file: files ) {
				// writeZipEntry logs and swallows its own errors, so a file that cannot be opened
				// is left out while the rest are still added.
				writeZipEntry(_zos, _file);
			}
		}
		catch( IOException io )
		{
			logger.logException(LogLevel.ERROR, io);
		}
		finally
		{
			try
			{
				// Closing finishes the zip and also closes the response output stream.
				if( _zos != null ) _zos.close();				
			}
			catch( Exception e )
			{
				logger.logException(LogLevel.ERROR, e);
			}
		}
	}

	private static void writeZipEntry( ZipOutputStream zos, File fileToSend )
	{
		BufferedInputStream _bis = null;
		
		try
		{
			 _bis = new BufferedInputStream(new FileInputStream(fileToSend));
			 ZipEntry _ze = new ZipEntry(fileToSend.getName());
			 
			 zos.putNextEntry(_ze);
			 
			 byte[] _buffer = new byte[16 * 1024];
			 int _length;
			 while ((_length = _bis.read(_buffer)) > 0) {
				 zos.write(_buffer, 0, _length);
			 }
			 
			 zos.closeEntry();
		}
		catch( IOException ioe ) {
			logger.logException(LogLevel.ERROR, ioe);
		}
		finally
		{
			try {
				if( null != _bis ) _bis.close(); 
			}
			catch( IOException ioe )
			{
				logger.logException(LogLevel.ERROR, ioe);
			}		
		}
	}

	public static void copyFile( File src, File dest ) throws IOException
	{
		InputStream in = new FileInputStream( src );
		try {
			// out is opened inside the outer try so that in is still closed when dest cannot be
			// created; an existing dest is overwritten.
			OutputStream out = new FileOutputStream( dest );
			try {
				// Transfer bytes from in to out
				byte[] buf = new byte[1024];
				int len;
				while ((len = in.read(buf)) > 0) {
					out.write(buf, 0, len);
				}
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
	}
	
	public static boolean exists( String path )
	{
		// Works for files and directories alike; a relative path resolves against the JVM's
		// working directory.
		File file = new File( path );
		return file.exists();
	}
}
