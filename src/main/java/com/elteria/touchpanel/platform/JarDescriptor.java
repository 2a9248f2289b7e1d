package com.elteria.touchpanel.platform;

import com.elteria.touchpanel.settings.TPSettings;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.FileVisitOption;
import java.nio.file.FileVisitResult;
import java.nio.file.FileVisitor;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.Enumeration;
import java.util.List;
import java.util.StringTokenizer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

// wrap the idea of a download version of tpApp in the update directory, with methods to management the download, replication, and execution os that image
public class JarDescriptor
{
	// get a list of the downloadable JAR images
	public static interface JarListProvider { public List<JarDescriptor> get() throws IOException; }	

	public static final String FILE_ALREADY_EXISTS = "File already exists";
	 
	private static Logger logger=LoggerFactory.getLogger(JarDescriptor.class);
 
	public static enum JarDownloadStatus {onlyOnServer, downloading, locallyPresent };
	
	
	private static final String fileExtension = ".jar";
	// we are interested in the TP7 builds
	private static final String filePrefix = "TP7app_";
	
	private final String urlName;
	
	// pulled from the urlName
	private final SimpleStringProperty version;

	private SimpleObjectProperty<JarDownloadStatus> status = new SimpleObjectProperty<>(JarDownloadStatus.onlyOnServer);
		
	// only makes sense to talk about this on linux
	public static   String fileFolder = "./";
	
	public void refreshExistLocally() {
		File f = new File(getUnixFilePath());
		boolean existsLocally=f.exists();
		// Only file existence is checked here, so the downloading state is never set by this
		// method.
		status.set(existsLocally?JarDownloadStatus.locallyPresent:JarDownloadStatus.onlyOnServer);
	}
	
	/**
	 * This is fixed when the class loads, so assigning fileFolder later does not move the script
	 * path.
	 */
	private static final Path startupShellPath = Paths.get( fileFolder+"TP7start");
	
	private static String startupFilename = null;	
	
	// get the version name of the shell script link that is currently used as the startup runnable	
	private static String getStartupFileName() {
		// Only a successfully parsed name is cached. setCurrent(true) replaces it, so later
		// descriptors compare against the new target without rereading the script.
		if (startupFilename != null) {
			return startupFilename;
		}
		try {
			List<String> lines = Files.readAllLines(startupShellPath);
			
			if (lines.size() != 2) {
				logger.error("unable to parse Startup script - not 2 lines");
				if (lines.size() < 2) return startupFilename;
			}
			String line = lines.get(1);
			
			int jarOptionIndex = line.indexOf("-jar ");
			// The ".jar" search starts after "-jar ", so the "-jar" option text itself cannot be
			// taken as the extension.
			int jarExtensionIndex = line.indexOf(".jar",jarOptionIndex+1);
			
			if (jarOptionIndex<0 || jarExtensionIndex<0) {
				logger.error("can't parse the startupfilename: "+line);
				return startupFilename;
			}
			
			// The name runs from just after "-jar " (5 characters) to the end of ".jar" (4 more).
			// For example "/x/tpjava -jar TP7app_1.2.jar" gives "TP7app_1.2.jar". This must match
			// getName() for isCurrentStartup to hold.
			startupFilename = line.substring(jarOptionIndex+5, jarExtensionIndex+4);
			
		} catch (IOException e) {
			logger.error("can't parse the startupfilename",e);
		}
		return startupFilename;
	}
	
	// is THIS jarDescription the version that is currently pointed to as startup from tp7start?
	private boolean isCurrentStartup() {
		return urlName.equals(getStartupFileName());
	}
	
	public JarDescriptor(String urlName) {
		this.urlName=urlName;	
		// pull out the version numeric piece
		version = new SimpleStringProperty( this.urlName.replace(fileExtension, "").replace(filePrefix, "" ));
		refreshExistLocally();
		// This is computed once here. It changes afterwards only through setCurrent on this same
		// instance.
		isCurrent = isCurrentStartup();		
	}
	
	// return the basic name of the jar, e.g. TP7app_<version>.jar
	public String getName() {
		return urlName;
	}
	// return the full linux path of the jar, i.e. the file folder followed by the file name
	public String getUnixFilePath() {
		return fileFolder+getUnixFileName();
	}

	private boolean isCurrent=false;
	
	// is this jar the startup target?
	public boolean isCurrent() {
		return isCurrent;
	}

	// return the file name, which is basically the same as the url name, except that stuff like %20 need to be back to being just spaces
	// also, this presumes to be running on a unix file system.
	public String getUnixFileName() {
		try {
			// Percent escapes are decoded, so "%20" becomes a space. A '+' also becomes a space.
			return URLDecoder.decode(urlName,"UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return "";
	}

	public SimpleObjectProperty<JarDownloadStatus> getDownloadStatus() {
		return status;
	}

	public SimpleStringProperty getVersion() {
		return version;
	}


	@Override
    public boolean equals(final Object o) { 
        if (o == this) {
            return true;
        }
        
        if (!(o instanceof JarDescriptor)) {
            return false;
        }
        
        JarDescriptor c = (JarDescriptor) o;
        
        return c.urlName.equals(this.urlName);
    }
	
	public void deleteSelf() throws IOException {
		Files.delete(Paths.get(getUnixFilePath() ));
		
	}
	// make sure it is a valid jar file
	public boolean isValidJarFile() {
		return checkJarIntegrity( new File(getUnixFilePath() ));
	}


	// make sure the jar file is a valid jar file
	private boolean checkJarIntegrity(File jarFile) {
		try (ZipFile jarfile = new ZipFile(jarFile)) {
			Enumeration<? extends ZipEntry> e = jarfile.entries();
			
			// walk every entry so a damaged archive throws
			while (e.hasMoreElements()) {
			    e.nextElement();
			}
			jarfile.close();

		} catch (Exception e) {
			logger.error("Jar File is not valid",e);
			return false;
		}

		return true;
	}
	
	// download the jar from the update server into the file folder
	public void downloadUpdate() throws IOException  	{		

		ReadableByteChannel rbcObj = null;
		FileOutputStream fOutStream = null;
		URL urlObj = null;

		String filePath = getUnixFilePath();
		File destFile = new File(filePath);
			
		// An existing file is never overwritten; the caller must delete it first.
		if (!destFile.exists())	{
			
			// The download goes to a ".tmp" file, so the final name, which refreshExistLocally
			// checks, appears only after the integrity check passes. A failed check leaves the
			// temp file, and a retry truncates it.
			File tempFile = new File(getUnixFilePath()+".tmp");
			
			urlObj = new URL(TPSettings.getInstance().getUpdateURL()+getName());
			rbcObj = Channels.newChannel(urlObj.openStream());
			fOutStream = new FileOutputStream(tempFile);
			// This reads from position 0 until the stream ends, with no size limit.
			fOutStream.getChannel().transferFrom(rbcObj, 0, Long.MAX_VALUE);
			fOutStream.close();
			
			if (!checkJarIntegrity(tempFile)) {
				throw new IOException("downloaded image is not valid.  Try downloading again.");
			}
			
			// if it is valid, move it from temp to final
			if (!tempFile.renameTo( destFile)) {
				throw new IOException("failed to rename downloaded image.  Try downloading again.");
			}

			logger.debug("! File Successfully Downloaded From The Url !");
			fOutStream.close();
			rbcObj.close();
		} else	{
			logger.debug(FILE_ALREADY_EXISTS);
			throw new IOException ("download already exists: "+filePath);
		}
	}

	// set the jar file as the startup app on a system reboot
	public void setCurrent(boolean val ) throws IOException {
		if (! isValidJarFile()) {
			throw new IOException("This file seems to be corrupt.  Delete and re-download it." );
		}
		// if valid, write the shell file that tp7Start will run that will start up the other version over TP7
		StringBuffer fileContents = new StringBuffer();		
		fileContents.append("#!/bin/sh" +System.lineSeparator());
		// The second line must keep the "-jar <name>.jar" form, because getStartupFileName parses
		// exactly that. The name is relative, so it resolves against the script's working
		// directory.
		fileContents.append("/home/pi/tpjava -jar "+ getName()+System.lineSeparator());
		byte strToBytes[] = fileContents.toString().getBytes();
		logger.debug(fileContents.toString());
		// Validity is checked even when val is false, but in that case only the flag is cleared
		// and the script stays untouched.
		if (val) {
			Files.write(startupShellPath, strToBytes );
			startupFilename = getName();
		}
		isCurrent = val;
	}

	// return a list of JAR files available on the download server

	public static List<JarDescriptor> enumerateAvailableUpdates() throws IOException {
		BufferedReader reader=null;
		
		List<JarDescriptor> descriptors=new ArrayList<>();
            
        URL url = new URL(TPSettings.getInstance().getUpdateURL());
        HttpURLConnection conn = (java.net.HttpURLConnection)url.openConnection();
        conn.setRequestMethod("GET");            
       
        logger.debug("getUpdateDeltas(): Connection status to URL "+ url.toString() +" = "+ conn.getResponseCode() + ":"+conn.getResponseMessage() );
        
        reader  = new BufferedReader(new InputStreamReader(conn.getInputStream())); 
        StringBuffer contents = new StringBuffer();
        
        String readLine = null; 
                
        while ((readLine = reader.readLine()) != null) {
            contents.append(readLine);
            contents.append("\n");
        }        
        reader.close();
        
        String line;
        // Empty lines are skipped by the tokenizer.
        StringTokenizer lineTokenizer = new StringTokenizer(contents.toString(),"\n");
        
        while (lineTokenizer.hasMoreTokens()) {
        
        	line = lineTokenizer.nextToken();
        	// Assume the format is <A HREF="fileName.jar">fileName.jar</A>
        	// So we can get the filename fairly easily by finding the pair of double quotes
        	int hrefIndex = line.indexOf("href");
        	
        	if (hrefIndex <0)	continue;
        	
        	int firstQuoteIndex = line.indexOf('\"',hrefIndex);
        	int secondQuoteIndex = line.indexOf('\"',firstQuoteIndex+1);
        	
        	if (firstQuoteIndex <0 || secondQuoteIndex<0) {
        		logger.error("getUpdateDeltas(): Invalid line format from update page HTML.  Did not find doublequotes after href tag.");
        		continue;
        	}
        	String fileName = line.substring(firstQuoteIndex+1,secondQuoteIndex);

        	// if it is a jar file, it is a candidate
        	if	(fileName.startsWith(filePrefix) &&  fileName.endsWith(fileExtension) ) {
        		descriptors.add( new JarDescriptor(fileName));
        	}
		}
		return descriptors;	
	}
	
	public static List<JarDescriptor> enumerateLocalFiles() throws IOException {

		Path startDir = Paths.get( fileFolder );
	    String pattern = filePrefix+"*"+fileExtension;

	    FileSystem fs = FileSystems.getDefault();
	    final PathMatcher matcher = fs.getPathMatcher("glob:" + pattern);
	    
	    final List<JarDescriptor> localFiles = new ArrayList<>();

	    FileVisitor<Path> matcherVisitor = new SimpleFileVisitor<Path>() {
	      @Override
	      public FileVisitResult visitFile(Path file, BasicFileAttributes attribs) {
	        Path name = file.getFileName();
	        if (matcher.matches(name))	{
	        	JarDescriptor desc = new JarDescriptor(name.getFileName().toString());
	        	localFiles.add(desc);	        	
	        	logger.debug(String.format("Found matched file: '%s'.%n",file));
	        }
	        return FileVisitResult.CONTINUE;
	      }
	    };
    	// Depth 1 visits only the folder's direct entries; subfolders are not entered.
    	Files.walkFileTree(startDir, EnumSet.noneOf(FileVisitOption.class), 1, matcherVisitor); // the jars in the folder itself

		return localFiles;
	}
}
