/*
 * Serves static files from a document root over HTTP using HttpCore. The constructor starts a
 * daemon listener thread. That thread accepts sockets and binds each one to an HTTP connection.
 * For each connection it builds an HttpService whose handler maps the request path onto the
 * document root, then hands both to a fixed pool of worker threads. Each worker runs the service
 * for its connection and then shuts the connection down. The handler answers with the file itself,
 * a 404 page, or a 403 page that lists a directory's entries. terminate() interrupts the listener,
 * stops the pool and closes the server socket.
 */
package com.dratetro.workgroup.util;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URLDecoder;
import java.text.DateFormat;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.http.ConnectionClosedException;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.MethodNotSupportedException;
import org.apache.http.entity.ContentProducer;
import org.apache.http.entity.EntityTemplate;
import org.apache.http.entity.FileEntity;
import org.apache.http.impl.DefaultConnectionReuseStrategy;
import org.apache.http.impl.DefaultHttpResponseFactory;
import org.apache.http.impl.DefaultHttpServerConnection;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpProcessor;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpExecutionContext;
import org.apache.http.protocol.HttpRequestHandler;
import org.apache.http.protocol.HttpRequestHandlerRegistry;
import org.apache.http.protocol.HttpService;
import org.apache.http.protocol.ResponseConnControl;
import org.apache.http.protocol.ResponseContent;
import org.apache.http.protocol.ResponseDate;
import org.apache.http.protocol.ResponseServer;

/**
 * GenericHttpServer
 *
 * Simple threaded HTTP server.  Does not support any server-side 
 * processing (such as PHP, CGI, Perl).  It would be nice to display
 * a little more content on 404 and 403 messages.
*/
public class GenericHttpServer
{
	/**
	 * <b>GenericRequestTask</b> 
	 * A single threaded HTTP connection.
	 */
	private static final class GenericRequestTask 
	implements Runnable 
	{
		private static final Logger s_logger = 
			Logger.getLogger(GenericRequestTask.class.getName());
		
		/**
		 * The listener builds the service and connection for this one socket and hands them to
		 * this task, which shuts the connection down when it finishes.
		 */
		private final HttpService service;
		private final DefaultHttpServerConnection connection;

		public GenericRequestTask(HttpService service, DefaultHttpServerConnection connection) 
		{
			super();
			
			this.service = service;
			this.connection = connection;
		}

		/* (non-Javadoc)
		 * @see java.lang.Runnable#run()
		 */
		public void run() 
		{
			LogUtils.log(s_logger, Level.FINEST, "Handling new http connection.");
			// A fresh context with no parent is made for each connection, so attributes set while
			// handling one client are not shared with another.
			HttpContext context = new HttpExecutionContext(null);
			try {
				// Closing the connection after each handled request makes isOpen() false, so a
				// connection serves a single request. The interrupt check lets shutdownNow() stop
				// a task before it starts handling.
				while (!Thread.interrupted() && this.connection.isOpen()) {
					this.service.handleRequest(this.connection, context);
					this.connection.close();
				}
			} catch (ConnectionClosedException ex) {
				LogUtils.log(s_logger, Level.WARNING, "I/O error", ex);

			} catch (SocketTimeoutException ex) {
				LogUtils.log(s_logger, Level.WARNING, "I/O error", ex);

			} catch (IOException ex) {
				LogUtils.log(s_logger, Level.WARNING, "I/O error", ex);

			} catch (HttpException ex) {
				LogUtils.log(s_logger, Level.WARNING, "HTTP protocol violation", ex);

			} finally {
				// Shutting down in finally releases the socket on every exit path, including
				// unchecked exceptions. A failure here is ignored because the task is ending
				// anyway.
				try {
					this.connection.shutdown();
				} catch (IOException ignore) {
				}
			}
		}

	}
	

	/**
	 * HttpRequestListener
	 * 
	 * Listens for new incomming connections, and dispatches
	 * and assigns them to GenericRequestTasks.
	 * 
	 * A thread pool having an implementation factory is used
	 * for thread allocation.
	 */
	private static class HttpRequestListener 
	extends SulkingThread
	{
		private static final Logger s_logger = 
			Logger.getLogger(HttpRequestListener.class.getName());
		
		/**
		 * Passed to every handler the listener creates.
		 */
		private final String 	docRoot;
		/**
		 * Public so the outer class can read the bound port. Closing it in terminate() unblocks
		 * accept().
		 */
		public final ServerSocket 	socket;
		public final HttpParams params;
		/**
		 * Eight daemon workers. Connections beyond eight wait in the pool's queue, and daemon
		 * workers do not keep the JVM alive.
		 */
		private final ExecutorService executor = 
			Executors.newFixedThreadPool(8, 
					new ThreadFactory()
					{
						public Thread newThread(Runnable r) 
						{
							Thread toReturn = new Thread(r, GenericHttpServer.class.getName() + "job");
							toReturn.setDaemon(true);
							return toReturn;
						}			    	
					});
		
		private volatile boolean isTerminated = false;
		
		public HttpRequestListener(int listenPort, String docRoot) 
		throws IOException 
		{
			super();
			
			this.docRoot = docRoot;
			// Binds at once, so a port already in use fails the constructor with IOException. Port
			// 0 picks a free port, which getServerPort() then reports.
			this.socket = new ServerSocket(listenPort);
			this.params = new BasicHttpParams();
			// Sets a 5000 ms read timeout, 8192-byte buffers, no stale-connection check and Nagle
			// turned off. The origin-server value is what ResponseServer writes as the Server
			// header.
			this.params
			   .setIntParameter("http.socket.timeout", 5000)
			   .setIntParameter("http.socket.buffer-size", 8 * 1024)
			   .setBooleanParameter("http.connection.stalecheck", false)
			   .setBooleanParameter("http.tcp.nodelay", true)
			   .setParameter("http.origin-server", "Byrd-Generic/1.1");
		}

		/* (non-Javadoc)
		 * @see java.lang.Thread#run()
		 */
		@Override
		public void run() {
			
			LogUtils.logToSystem(Level.INFO, "HTTP server starting.");
			LogUtils.logToSystem(Level.CONFIG, "HTTP server listening on port " + 
					           this.socket.getLocalPort());
			
			// everInterrupted() is sticky, unlike the thread's interrupt status. The flag set by
			// interrupt() therefore survives even if some call clears the status.
			while (!this.everInterrupted()) {
				try {
					// Blocks until a client connects. If terminate() closes the socket, this
					// throws and the loop rechecks the flag.
					final Socket socket = this.socket.accept();
					final DefaultHttpServerConnection connection = new DefaultHttpServerConnection();
					connection.bind(socket, this.params);
					// Set up the HTTP protocol processor
					final BasicHttpProcessor proc = new BasicHttpProcessor();
					// The processor, registry and service are rebuilt for each connection, so
					// workers share no handler objects. These interceptors add Date, Server,
					// content length or encoding, and Connection headers to responses.
					proc.addInterceptor(new ResponseDate());
					proc.addInterceptor(new ResponseServer());
					proc.addInterceptor(new ResponseContent());
					proc.addInterceptor(new ResponseConnControl());
					// Set up request handlers
					final HttpRequestHandlerRegistry registry = new HttpRequestHandlerRegistry();
					// The "*" pattern sends every URI to the same file handler.
					registry.register("*", new GenericHttpRequestHandler(this.docRoot));
					// Set up the HTTP service
					final HttpService service = new HttpService(proc, 
							new DefaultConnectionReuseStrategy(), 
							new DefaultHttpResponseFactory());
					service.setParams(this.params);
					service.setHandlerResolver(registry);
					
				   	// execute() returns at once, and the worker thread then owns the connection.
				   	this.executor.execute(new GenericRequestTask(service, connection));
				 
				} catch (IOException e) {
					// A failed accept or bind is logged and the loop goes on. After terminate(),
					// this is how the closed socket is noticed.
					LogUtils.log(s_logger, Level.WARNING, "Unable to process incoming request.");
				}
				
			}		
			// Reached once the flag is set. It releases the pool and socket when the loop ended
			// after an interrupt() that did not come through terminate().
			this.terminate();
		}
		
		public void terminate()
		{
			if (isTerminated) return;
		
			// Sets the sticky flag first, so the run loop exits once accept() is unblocked.
			this.interrupt();
			// shutdownNow() interrupts running workers and drops queued tasks that have not
			// started.
			if (this.executor != null)
				this.executor.shutdownNow();
			if (this.socket != null) {
				try {
					// Closing the server socket makes the blocked accept() throw, which frees the
					// listener thread.
					this.socket.close();
				} catch (IOException e) {
					LogUtils.log(s_logger, Level.WARNING, "Unable to close server socket.");
				}
			}
			LogUtils.logToSystem(Level.INFO, "HTTP server stopped.");
		}
	}
	
	/**
	 * <b>GenericHttpRequestHandler</b>
	 * Really, the main service lies here.  This HTTP request handler
	 * serves the files under the document root.
	 */
	private static class GenericHttpRequestHandler
	implements HttpRequestHandler
	{
		private static final String DEFAULT_CHARSET = "UTF-8";

		private final String docRoot;
		
		public GenericHttpRequestHandler(final String docRoot) 
		{
			super();
			this.docRoot = docRoot;
		}
		
		/**
		 * Replaces the five HTML-special characters with entities so paths and names cannot break
		 * the markup. For example, a<b&c becomes a&lt;b&amp;c.
		 */
		private static String escapeHtml(final String text)
		{
			final StringBuilder sb = new StringBuilder(text.length());
			for (int i = 0; i < text.length(); i++) {
				final char c = text.charAt(i);
				switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
				}
			}
			return sb.toString();
		}
	
		public void handle(
		        final HttpRequest request, 
		        final HttpResponse response, 
		        final HttpContext context) throws HttpException, IOException 
		{
	
	        // Upper-casing makes the check case-insensitive, so get is accepted like GET. Any
	        // other method raises MethodNotSupportedException, and HttpService builds the error
	        // response.
	        String method = request.getRequestLine().getMethod().toUpperCase();
	        if (!method.equals("GET") && 
	        	!method.equals("HEAD") && 
	        	!method.equals("POST")) {
	            throw new MethodNotSupportedException(method + " method not supported"); 
	        }
	        
	        // Only the part before '?' names the file: /lib/a.jar?v=2 becomes /lib/a.jar. Decoding
	        // happens after the cut, so an encoded %3F stays part of the path.
	        final String target = request.getRequestLine().getUri();
	        final int query = target.indexOf('?');
	        final String path = URLDecoder.decode(query >= 0 ? target.substring(0, query) : target, "UTF-8");
	
	        // Refuse paths that climb out of the document root
	        for (String segment : path.split("[/\\\\]")) {
	            // The check runs on the decoded path, so %2e%2e is caught too. /a/../b splits into
	            // "", a, .., b and gets 403. Splitting on both slash kinds catches a backslash
	            // form as well.
	            if (segment.equals("..")) {
	                response.setStatusCode(HttpStatus.SC_FORBIDDEN);
	                return;
	            }
	        }
	
	        // The decoded request path, without any query string, is resolved under docRoot.
	        final File file = new File(this.docRoot, path);
	        // A missing file gets 404 and an HTML page naming the escaped resolved path, written
	        // when the entity is sent.
	        if (!file.exists()) {
	            response.setStatusCode(HttpStatus.SC_NOT_FOUND);
	            EntityTemplate body = new EntityTemplate(new ContentProducer() {
	            	
	                public void writeTo(final OutputStream outstream) throws IOException 
	                {
	                    OutputStreamWriter writer = new OutputStreamWriter(outstream, "UTF-8");
	                    writer.write("<html><body><h1>");
	                    writer.write("File ");
	                    writer.write(escapeHtml(file.getPath()));
	                    writer.write(" not found");
	                    writer.write("</h1></body></html>");
	                    writer.flush();
	                }
	                
	            });
	            body.setContentType("text/html; charset=UTF-8");
	            response.setEntity(body);
	            LogUtils.logToSystem(Level.FINEST, "File " + file.getPath() + " not found.");
	        } 
	        else if (!file.canRead() || file.isDirectory()) {
	            response.setStatusCode(HttpStatus.SC_FORBIDDEN);
	            
	            EntityTemplate body = new EntityTemplate(new ContentProducer() {
	            	
                    public void writeTo(final OutputStream outstream) throws IOException 
                    {                                                
                    	OutputStreamWriter writer = new OutputStreamWriter(outstream, "UTF-8");
                    	File[] files = file.listFiles();
                    	if (files == null) {
                    		files = new File[0];
                    	}
                    	writer.write("<html><body>");
                    	writer.write("<title>Directory Listing For Codebase</title>");
                    	writer.write("<body><h1>Directory Listing For Codebase</h1><HR size=\"1\" noshade><table width=\"100%\" cellspacing=\"0\" cellpadding=\"5\" align=\"center\">");
                    	// The '..' link is the target cut at its last slash. /lib/sub links to
                    	// /lib, and /lib gives an empty href.
                    	writer.write("<tr>" +
                    			"<td align=\"left\"><font size=\"+1\"><strong>Filename</strong></font></td>" +
                    			"<td align=\"center\"><font size=\"+1\"><strong>Size</strong></font></td>" +
                    			"<td align=\"right\"><font size=\"+1\"><strong>Last Modified</strong></font></td>" +
                    			"</tr><tr><td align=\"left\">&nbsp;&nbsp;" +
                    			"<a href=\"" + escapeHtml(target.substring(0, target.lastIndexOf("/"))) + "\">..</a></td></tr>");
                    	File f = null;
                    	for (int i = 0; i < files.length; i++) {
                    		f = files[i];
                    		
                    		// The unit switches at 1024 and 1048576 bytes, and the value is not
                    		// rounded. For example, 2048 shows 2.0 kb and 1572864 shows 1.5 mb.
                    		long size = f.length();
                    		String sizeDisplay = size+" bytes";
                    		if (size >= 1024)
                    			sizeDisplay = ((double)size/(double)1024) + " kb";
                    		if (size >= (1024*1024))
                    			sizeDisplay = ((double)size/(double)(1024*1024)) + " mb";
                    		 writer.write("<td align=\"left\">&nbsp;&nbsp;");
                    		 // When the target's only slash is its first character, that slash is
                    		 // dropped, so under /lib the file a.jar links to lib/a.jar. Deeper
                    		 // targets keep it, so /lib/sub gives /lib/sub/a.jar.
                    		 writer.write("<a href=\"" + escapeHtml((target.lastIndexOf('/') == 0 ? target.substring(1) : target).concat("/").concat(f.getName())) + "\"><tt>" + escapeHtml(f.getName()) + "</tt></a></td>");
                    		 writer.write("<td align=\"right\"><tt>" + sizeDisplay + "</tt></td>");
                    		 // Dates use the JVM's default locale and time zone.
                    		 writer.write("<td align=\"right\"><tt>" + DateFormat.getDateTimeInstance().format(new Date(f.lastModified())) + "</tt></td>");
                    		 writer.write("</tr>\n");
                    	}
                    	
                    	writer.write("</table></body></html>");
                    	writer.flush();
                    }	                
	            });
	            body.setContentType("text/html; charset=UTF-8");
	            response.setEntity(body);
	            LogUtils.logToSystem(Level.FINEST, "Cannot open file " + file.getPath());
	        } 
	        else {
	            // A readable regular file is streamed by FileEntity with an empty content type
	            // string.
	            response.setStatusCode(HttpStatus.SC_OK);
	            FileEntity body = new FileEntity(file, "");
	            response.setEntity(body);
	        }
        }
    }
	
	
	/**
	 * Holds the listener. It is typed as Thread, so terminate() and getServerPort() cast it back.
	 */
	private Thread t = null;
	/**
	 * Constructor
	 */
	public GenericHttpServer(int listenPort, String docRoot)
	throws IOException
	{
		// The listener binds its socket in its constructor, so a bind failure surfaces here before
		// any thread starts. The daemon flag keeps this thread from holding the JVM open.
		this.t = new HttpRequestListener(listenPort, docRoot);
		this.t.setDaemon(true);
		this.t.setName("HTTP listen thread.");
		t.start();		
	}
	
	public void terminate()
	{
		// Terminating the listener sets the sticky flag that its loop checks and closes the
		// server socket, so a blocked accept() returns at once.
		((HttpRequestListener)this.t).terminate();
	}
	
	public int getServerPort()
	{
		// Returns the port actually bound, which differs from the requested one when 0 was passed.
		return (((HttpRequestListener)this.t).socket.getLocalPort());
	}
}
