/*
 * Writes a multipart/form-data request body straight into an HttpURLConnection's output stream.
 * The calls must come in a fixed order. First construct the builder with an unconnected connection
 * that has output enabled. Then startMultipartMessage picks a random boundary, sets the
 * Content-Type header, connects and opens the stream, wrapping it in a CountingOutputStream when a
 * ProgressListener was given. Each writePart call then adds one field, and closeMultipartMessage
 * ends the body. The shared boundary and mStream fields tie these steps together, and every part
 * is framed by openEntity and closeEntity.
 */
package com.solronex.net;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Random;

public class MultipartBuilder {	
	
	private ProgressListener mListener;
	private HttpURLConnection mConnection;
	
	private File mTempFile;
	private byte[] data;
	
	private DataOutputStream mStream;
	
	private static final char[] MULTIPART_CHARS = "-_1234567890abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();
	
	// Multipart Form Constants
	private static final String twoHyphens = "--";
	private static final String lineEnd = "\r\n";
	
    private boolean mUseFileCache = false;
    
    private String boundary;
    
    ByteArrayOutputStream logBuffer = new ByteArrayOutputStream();
    
	public MultipartBuilder( HttpURLConnection con ) throws IOException {
		mConnection = con;
	}
	
	public MultipartBuilder( HttpURLConnection con, ProgressListener listener ) throws IOException {
		mConnection = con;
		mListener = listener;		
	}
	

	/**
	 * Writes "--" + boundary + CRLF; boundary and mStream are null until startMultipartMessage
	 * runs, so calling any write method earlier throws NullPointerException.
	 */
	private void openEntity() throws IOException {
		mStream.writeBytes( twoHyphens );
	    mStream.writeBytes( boundary );
	    mStream.writeBytes( lineEnd );
	}
	
	protected String generateBoundary() {
	    final StringBuilder buffer = new StringBuilder();
	    final Random       rand   = new Random();

	    final int count = rand.nextInt(11) + 30; // a random size from 30 to 40
	    for (int i = 0; i < count; i++) {
	      buffer.append( MULTIPART_CHARS[ rand.nextInt( MULTIPART_CHARS.length ) ] );
	    }
	    
	    return buffer.toString();
	}
	
	/**
	 * Writes the final delimiter "--boundary--" plus CRLF, after which no part may follow; the
	 * stream is neither flushed nor closed here.
	 */
	public void closeMultipartMessage() throws IOException {		
		mStream.writeBytes( twoHyphens );
		mStream.writeBytes( boundary );
		mStream.writeBytes( twoHyphens );
		mStream.writeBytes( lineEnd );
	}	
	
	public void logStream() {
		Log.d("Twitter", logBuffer.toString() );
	}

	public void startMultipartMessage() throws IOException {
		
		boundary = generateBoundary();
		
		// The header has to be set before connect(), since request properties cannot change once
		// the connection is open.
		mConnection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
		
		mConnection.connect();
		
		
			if ( mListener != null ) {		  
			  CountingOutputStream counter = new CountingOutputStream( mConnection.getOutputStream(), mListener);
			  
			  mStream = new DataOutputStream(counter);
			} else {
			  mStream = new DataOutputStream(mConnection.getOutputStream());
			}
		  
		
	}

	public void writePart( File file, String name, String contentType ) throws IOException {
		writePart(file, name, contentType, null);
	}

	/**
	 * With name "img" and filename "a.png", the part header reads: Content-Disposition: form-data;
	 * name="img"; filename="a.png".
	 */
	public void writePartAsFile( byte[] data, String name, String contentType, String filename ) throws IOException {
		openEntity();
	    
		String line = "Content-Type: "+ contentType + lineEnd;
	    mStream.writeBytes( line );
	    
	    line = "Content-Disposition: form-data; name=\"" + name + "\"; filename=\"" + filename + "\"" + lineEnd;
	    mStream.writeBytes( line );

	    mStream.writeBytes( lineEnd );
	    mStream.write( data );
	    closeEntity();		
	}	
	
	public void writePart( File file, String name, String contentType, String filename ) throws IOException {
		openEntity();
	    
	    
		String line = "Content-Type: "+ contentType + lineEnd;
	    
	    mStream.writeBytes( line );
	    
	    StringBuilder builder = new StringBuilder();
	    // In this variant the name and filename are written in quotes. filename defaults to
	    // the file's own name.
	    builder.append( "Content-Disposition: form-data; name=\"" );	    
	    builder.append( name );
	    builder.append( "\"; filename=\"" );
	    
	    if ( filename != null ) {
	    	builder.append( filename );
	    } else {
	    	builder.append( file.getName() );
	    }
	    
	    builder.append( "\"" );
	    builder.append( lineEnd );

	    mStream.writeBytes( builder.toString() );
	    mStream.writeBytes( lineEnd );
	    
	    
	    
	    // The file is copied in 2048-byte chunks, and its input stream is closed even if writing
	    // to the connection fails.
	    FileInputStream instream = new FileInputStream(file);
	    int bytesRead = 0;
	    byte[] buffer = new byte[2048];

	    try {
	    	while ((bytesRead = instream.read(buffer)) != -1) {
	    		mStream.write(buffer, 0, bytesRead);
	    	}
	    } finally {
	    	instream.close();
	    }
	   
	    closeEntity();
		
	}	

	/**
	 * This CRLF ends the part's data ahead of the next delimiter, so the data needs no trailing
	 * newline of its own.
	 */
	private void closeEntity() throws IOException {
		mStream.writeBytes( lineEnd );		
	}

	public void writePart( byte[] data, String name ) throws IOException {
		openEntity();
	    
		String line = "Content-Type: application/octet-stream" + lineEnd;
	    mStream.writeBytes( line );

		line = "Content-Disposition: form-data; name=\"" + name + "\"" + lineEnd;
	    mStream.writeBytes( line );
	    
	    mStream.writeBytes( lineEnd );
	    mStream.write( data );
	    closeEntity();
	}

	
	public void writePart( String value, String name ) throws IOException {		
		
		openEntity();
		
		String line = "Content-Disposition: form-data; name=\"" + name + "\"" + lineEnd;
		mStream.writeBytes( line );
		
		line = "Content-Type: text/plain" + lineEnd;
	    mStream.writeBytes( line );
	    mStream.writeBytes( lineEnd );
	    	    
	    // The value's bytes use the platform default charset, while header lines go through
	    // writeBytes, which keeps only the low byte of each char.
	    mStream.write( value.getBytes() );
	    
	    closeEntity();
	}
}
