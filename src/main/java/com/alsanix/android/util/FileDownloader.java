package com.alsanix.android.util;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.alsanix.android.application.MyToursApplication;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.Socket;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import org.apache.commons.io.IOUtils;
import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

/**
 * Downloads one URL into destFile on its own thread, resuming from the bytes already on disk.
 * Status codes reach the Handler as arg1.
 */
public class FileDownloader implements Runnable {

	// Max size of download buffer.
	private static final int MAX_BUFFER_SIZE = 1024*4;

	// These are the status codes.
	public static final int DOWNLOADING = 0;
	public static final int PAUSED = 1;
	public static final int COMPLETE = 2;
	public static final int CANCELLED = 3;
	public static final int ERROR = 4;
	public static final int HALTED = 5;
	
	private URL url; // download URL
	private File destFile; // download file
	private int size; // size of download in bytes
	private long downloaded; // number of bytes downloaded
	private String userAgentString; // user agent
	private volatile int status; // current status of download
	private DefaultHttpClient client;
	private Handler mHandler;

	// Constructor for Download.
	public FileDownloader(URL url, File destFile, int downloaded, int size, Handler handler, String userAgentString) {
		this.url = url;
		this.destFile = destFile;
		this.downloaded = downloaded;
		this.userAgentString = userAgentString;
		mHandler = handler;
		// Any negative size is stored as -1, meaning unknown. run() then fills it in from
		// Content-Length.
		this.size = (size < 0 ? -1 : size);
		this.status = DOWNLOADING;

        HttpParams httpParameters = new BasicHttpParams();
        // Set the timeout in milliseconds until a connection is established.
        int timeoutConnection = 30000;
        // The connect and read timeouts are both 30 s. They apply to the fallback client too.
        HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
        // Set the default socket timeout (SO_TIMEOUT)
        // in milliseconds which is the timeout for waiting for data.
        int timeoutSocket = 30000;
        HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

        // HTTPS sockets come from CustomSSLSocketFactory. On any setup exception, a default client
        // with the same params is used instead.
        try {
            KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
            trustStore.load(null, null);

            SSLSocketFactory sf = new CustomSSLSocketFactory(trustStore);
            sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

            SchemeRegistry registry = new SchemeRegistry();
            registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            registry.register(new Scheme("https", sf, 443));

            HttpProtocolParams.setVersion(httpParameters, HttpVersion.HTTP_1_1);
            HttpProtocolParams.setContentCharset(httpParameters, "UTF-8");

            ClientConnectionManager ccm = new ThreadSafeClientConnManager(httpParameters, registry);

            client = new DefaultHttpClient(ccm, httpParameters);
        } catch (Exception e) {
            client = new DefaultHttpClient(httpParameters);
            if (MyToursApplication.isDebugging()) {
            	Log.w("MYT", "problemcreating client for download");
            }
        }
	}
	
	/**
	 * Builds the Authorization header for HTTP Basic credentials, encoded as UTF-8.
	 */
	protected static Header constructBasicAuthHeader(final String username,
			final String password) {
		return BasicScheme.authenticate(new UsernamePasswordCredentials(
				username, password), "UTF-8", false);
	}
	
	public void setHandler(Handler h) {
		mHandler = h;
	}
	
	public Handler getHandler() {
		return mHandler;
	}
	
	// Get this download's URL.
	public String getUrl() {
		return url.toString();
	}

	// Get this download's file.
	public File getFile() {
		return destFile;
	}
	
	// Get this download's size.
	public int getSize() {
		return size;
	}

	// Get the number of bytes downloaded so far.
	public long getDownloaded() {
		return downloaded;
	}
	
	// Get this download's progress.
	public float getProgress() {
		// Percent done. For example, 512 of 2048 bytes gives 25.0.
		return ((float) downloaded / size) * 100;
	}

	// Get this download's status.
	public int getStatus() {
		return status;
	}

	// Pause this download.
	public void pause() {
		// pause, halt and cancel only change status. The running loop stops at its next chunk and
		// does not send COMPLETE.
		status = PAUSED;
		updateStatus(status);
	}
	
	// Halt this download, one step away from paused...
	public void halt() {
		status = HALTED;
		updateStatus(status);
	}	

	// Resume this download.
	public void resume() {
		// Starts a new download thread that continues from the current file length.
		status = DOWNLOADING;
		updateStatus(status);
		download();
	}

	// Cancel this download.
	public void cancel() {
		status = CANCELLED;
		updateStatus(status);
	}

	// Mark this download as having an error.
	private void error() {
		status = ERROR;
		updateStatus(status);
	}

	// Start or resume downloading.
	public void download() {
		Thread thread = new Thread(this);
		thread.start();
	}

	// Download file.
	public void run() {
		RandomAccessFile file = null;
		InputStream stream = null;

		try {
			client.getConnectionManager().closeExpiredConnections();
			// The 10 ms idle limit closes almost every pooled connection before the new request.
			client.getConnectionManager().closeIdleConnections(10, TimeUnit.MILLISECONDS);
			
			// Open the destination file.
			file = new RandomAccessFile(destFile, "rw");

			// Specify what portion of file to download.
			downloaded = file.length();
			// Any count passed to the constructor is replaced by the current file length, so the
			// Range request continues from the bytes on disk.
			file.seek(downloaded);

			// Request only the bytes not yet downloaded
			HttpGet get = new HttpGet(url.toString());
			get.addHeader("User-Agent", userAgentString);
			get.addHeader("Range", "bytes=" + downloaded + "-");
			// Basic auth with the app id and token
			get.addHeader(FileDownloader.constructBasicAuthHeader(
					String.valueOf(MyToursApplication.getProviderUtils()
							.getFirstApp().getId()), MyToursApplication
							.getProviderUtils().getFirstApp().getToken()));

			// Execute the GET call.		
			HttpResponse response = client.execute(get);		
			
			int statusCode = response.getStatusLine().getStatusCode();
			// Any 2xx code is accepted, including 206 for a ranged reply.
			if (statusCode / 100 == 2) {
				long contentLength = response.getEntity().getContentLength();

				// A 200 reply ignores the Range and carries the whole file, so it is written from
				// the start.
				if (statusCode == 200) {
					file.setLength(0);
					downloaded = 0;
				}

				if (contentLength < 1) {
					error();
				}
				
				/*
				 * Set the size for this download if it hasn't been already set. A ranged reply's
				 * length counts only the bytes after those on disk.
				 */
				if (size == -1) {
					size = (int) (downloaded + contentLength);
				}
				
				// Open the response stream.
				stream = response.getEntity().getContent();

				byte buffer[];
				// The buffer is the smaller of 4096 bytes and the bytes still expected. For
				// example, size 10000 with 8000 downloaded gives 2000.
				if (size - downloaded > MAX_BUFFER_SIZE) {
					buffer = new byte[MAX_BUFFER_SIZE];
				} else {
					buffer = new byte[size - (int) downloaded];
				}

				// Read from server into buffer.
				// Write buffer contents to file.
				int readBytesBeforeUpdate = MAX_BUFFER_SIZE*10;
				while (status == DOWNLOADING) {
					int read = stream.read(buffer);
					if (read == -1) {
						break;
					}
					
					file.write(buffer, 0, read);
					downloaded += read;
					readBytesBeforeUpdate -= read;
					
					if (readBytesBeforeUpdate < 0) {
						updateStatus(status);
						readBytesBeforeUpdate = MAX_BUFFER_SIZE*10;
					}
				}

				//	ensure all contents of byte array have been flushed before closing
				file.getFD().sync();
				
				// Change status to complete if this point was reached
				// because downloading has finished.
				if (status == DOWNLOADING) {
					updateStatus(COMPLETE);
				}
			}
			else {
				// Sends ERROR but leaves the status field as it was. The body is read and dropped so
				// the connection goes back to the pool.
				response.getEntity().consumeContent();
				updateStatus(ERROR);
			}
		} catch (Exception e) {
			e.printStackTrace();
			error();
		} finally {
			// Close file.
			if (file != null) {
				try {
					file.close();
				} catch (Exception e) {
				}
			}

			// Close connection to server.
			IOUtils.closeQuietly(stream);
		}
	}
	
	
	/**
	 * mHandler must be non-null. The message is handled on the Handler's thread.
	 */
	private void updateStatus(int status) {
		Message msg = mHandler.obtainMessage();
		msg.arg1 = status;
		mHandler.sendMessage(msg);
	}
	
	/**
	 * The empty trust store only satisfies the superclass constructor. The sockets come from a TLS
	 * context that uses the platform's default trust managers.
	 */
	class CustomSSLSocketFactory extends SSLSocketFactory {
	    SSLContext sslContext = SSLContext.getInstance("TLS");

	    public CustomSSLSocketFactory(KeyStore truststore) throws NoSuchAlgorithmException,
                KeyManagementException, KeyStoreException, UnrecoverableKeyException {
	        super(truststore);

	        // use the platform's default trust managers
	        sslContext.init(null, null, null);
	    }

	    @Override
	    public Socket createSocket(Socket socket, String host, int port, boolean autoClose)
                throws IOException, UnknownHostException {
	        SSLSocket sslSocket = (SSLSocket) sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
	        // The host is checked with the verifier set in the FileDownloader constructor after
	        // the TLS socket is layered.
	        getHostnameVerifier().verify(host, sslSocket);
	        return sslSocket;
	    }

	    @Override
	    public Socket createSocket() throws IOException {
	        return sslContext.getSocketFactory().createSocket();
	    }
	}
}
