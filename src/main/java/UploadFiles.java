/*
 * Streams files to an HTTP server as multipart POSTs and keeps progress counters that the UI timer
 * polls. go resets the counters, stores the destination, sets active and starts a worker whose
 * construct() builds an ActualTask. That constructor sums the sizes, performs the upload and
 * clears active in a finally block, so done() turns true on success or failure. Plain files at
 * each level go in one POST; each folder is then created on the server with a GET and its contents
 * sent by a recursive call to a URL extended with the folder name.
 */
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.List;
import java.util.Random;

class UploadFiles {
    /**
     * Total bytes of all files, from getUploadSize; the divisor for the overall percentage.
     */
    private long lengthOfTask;
    private long current = 0;
    /**
     * Bytes sent and size of the file being sent now; these give the per-file percentage.
     */
    private long fileCurrent;
    private long fileLength;
    private String statMessage;
    private String destPath;
    /**
     * True from go until the ActualTask constructor finishes; done() returns its negation.
     */
    private boolean active = false;

    class ActualTask {
    	Thread owner;

    	void uploadFiles(File [] fileList, String toPath)
				throws IOException {
	    FileInputStream data;
	    String boundary;

	    System.err.println("toPath = " + toPath);
	    // A random number makes a boundary that is unlikely to appear inside file content.
	    boundary = "---------------------------" + new Random().nextInt();
	    statMessage = "Connecting...";	
	    DNDUpload.statusText.append(statMessage + "\n");
	    Thread.yield();
	    URL server = new URL(toPath);
	    HttpURLConnection conn =
			 (HttpURLConnection) server.openConnection();
	    conn.setAllowUserInteraction(true);
	    conn.setDoInput(true);
	    conn.setDoOutput(true);
	    conn.setRequestMethod("POST");
	    conn.setRequestProperty("Content-Type",
				 "multipart/form-data; boundary=" +
				 boundary);
	    // Chunked streaming sends the body in buffer-sized chunks without knowing the total length
	    // first.
	    conn.setChunkedStreamingMode(transBuffer.length);
	    OutputStream out = conn.getOutputStream();

	    // The body opens with "--" plus the boundary; each part below adds its headers and data
	    // and then ends with another boundary line, which also opens the next part.
	    out.write('-');
	    out.write('-');
	    out.write(boundary.getBytes());
	    for (int index = 0; index < fileList.length; index++) {
		System.err.println("Processing " + fileList[index].getName());
		if (!fileList[index].isDirectory()) {
		    // Upload files here
		    String fileName;
		    
		    fileName = fileList[index].getName();
		    statMessage = "Uploading " +
			fileName.substring(fileName.lastIndexOf(File.pathSeparator) + 1);
		    DNDUpload.statusText.append(statMessage + "\n");
		    out.write(crlf);
		    out.write(contDisp);
		    out.write(fileList[index].getName().getBytes());
		    out.write('\"');
		    out.write(crlf);
		    fileLength = fileList[index].length();
		    out.write(contLen);
		    out.write(Long.toString(fileLength).getBytes());
		    out.write(crlf);
		    out.write(crlf);
		    data = new FileInputStream(fileList[index]);
					
		    int length;
		    fileCurrent = 0;
		    do {
			length = data.read(transBuffer);
				
			if (Runtime.getRuntime().freeMemory() < 40*1024) {
				System.err.println("doing gc");
				System.gc();
			}
			// read returns -1 at end of file, which ends the loop; current and fileCurrent grow
			// together so both bars advance.
			if (length > 0) {
				out.write(transBuffer, 0, length);
				current=current+length;
				fileCurrent = fileCurrent+length;
			}
		    } while (length > 0);
		    data.close();
			
		    out.write(crlf);
		    out.write('-');
		    out.write('-');
		    out.write(boundary.getBytes());
		    try {		
			Thread.sleep(10);
		    } catch(Exception sleepEx) {
		    }
		    System.err.println(fileName.substring(
						fileName.lastIndexOf(File.pathSeparator) + 1));
		}
	    }
	    // Appending "--" to the last boundary line closes the multipart body.
	    out.write('-');
	    out.write('-');
	    out.write(crlf);
	    out.close();

	    // Reading the response code completes the request.
	    int responseCode = conn.getResponseCode();
	    System.err.println(responseCode);
	    // Any status outside 200 to 299 fails the whole upload, so folders are processed only
	    // after the plain files are accepted.
	    if ((responseCode < 200) || (responseCode > 299)) {
		throw new IOException("Could not upload to " + toPath +
				      " POST returned " + responseCode);
	    }
	    for (int index = 0; index < fileList.length; index++) {
	    System.err.println("Directory processing file " + fileList[index].getName());
		if (fileList[index].isDirectory()) {
		    // Process subfolders
		    int portNum;
		    String folderURL;
		    portNum = server.getPort();
	    	    folderURL = server.getProtocol() + "://" + server.getHost();
	    	    if (portNum != -1) {
				folderURL += ":" + portNum;
	    	    }
	    	    // The mkdir target is a fixed servlet path on the same host and port; its filename
	    	    // is the decoded server path plus the folder name, encoded again as one query
	    	    // value.
	    	    folderURL += "/NetStorage/servlet/FileServlet?method=mkdir&filename=" +
				URLEncoder.encode(URLDecoder.decode(server.getFile(), "UTF-8") +
						  fileList[index].getName(), "UTF-8");
		    URL mkdirURL = new URL(folderURL);
		    System.err.println("mkdirURL = " + mkdirURL.toString());
		    HttpURLConnection mkdir = (HttpURLConnection) mkdirURL.openConnection();
		    mkdir.setAllowUserInteraction(true);
	    	    mkdir.setDoInput(true);
	    	    mkdir.setDoOutput(false);
	    	    mkdir.setRequestMethod("GET");
		    int returnCode = mkdir.getResponseCode();
		    if ((returnCode < 200) || (returnCode > 202)) {
				throw new IOException("Could not create folder " +
						      fileList[index].getName() +
						      " MKDIR returned " +
						      returnCode);
		    }
			// URLEncoder turns spaces into "+", which is replaced with "%20" for a URL path, so
			// "My Docs" becomes "My%20Docs/".
			uploadFiles(fileList[index].listFiles(),
					    	toPath + URLEncoder.encode(fileList[index].getName(),
							"UTF-8").replace("+", "%20") + "/");

	    	    }
		}
	}

	/**
	 * Recursively sums file sizes under the list; a folder counts as the sum of its contents and
	 * sets statMessage so the UI shows which folder is being scanned.
	 */
	long getUploadSize(File [] fileList) {
		long length = 0;

		for (int index=0; index<fileList.length; index++) {
			if (fileList[index].isDirectory()) {
		    		System.err.println("directory = " + fileList[index].getName());
				statMessage = "Gathering Information... " + fileList[index].getName();
				length = length + getUploadSize(fileList[index].listFiles());
			} else {
				length = length + fileList[index].length();
			}
		}
	    	System.err.println("length = " + length);
		return length;
	}

	/**
	 * The whole upload runs in this constructor; errors go to the status area and the finally
	 * block clears active so the timer stops either way.
	 */
	ActualTask(final File [] fileList) {
		try {
			Thread.sleep(10);
	    		lengthOfTask = getUploadSize(fileList);
			uploadFiles(fileList, destPath);
		} catch (Exception e) {
			statMessage = "Upload failed: " + e.getMessage();
			DNDUpload.statusText.append(statMessage + "\n");
			e.printStackTrace(System.err);
		} finally {
			active = false;
		}
	}

	ActualTask(final List dataList) {
	    	File [] fileList;
	    	// A dropped list holds File objects, so it is copied into an array for the shared
	    	// array code path.
	    	fileList = (File []) dataList.toArray(new File[0]);
		try {
			Thread.sleep(10);
	    		lengthOfTask = getUploadSize(fileList);
			uploadFiles(fileList, destPath);
		} catch (Exception e) {
			statMessage = "Upload failed: " + e.getMessage();
			DNDUpload.statusText.append(statMessage + "\n");
			e.printStackTrace(System.err);
		} finally {
			active = false;
		}
	}

	void setThread(Thread theThread) {
	    	owner = theThread;
	}
    }

    /**
     * Construct a Task.
     */
    UploadFiles() {
	lengthOfTask = 0;
    }


    /**
     * Start the task.
     */
     void go(final List dataList, String destPath) {
	    active = true;
	    // destPath must be set before the worker starts, because ActualTask reads it when it
	    // begins the upload.
	    this.destPath = destPath;
	    statMessage = "Gathering Information...";
	    DNDUpload.statusText.append(statMessage + "\n");
	    current = 0;
	    lengthOfTask = 0;
	    fileLength = 0;
	    new ListUploadWorker(this, dataList).start();
    }

    void go(File [] fileList, String destPath) {
	    active = true;
	    this.destPath = destPath;
	    statMessage = "Gathering Information...";
	    DNDUpload.statusText.append(statMessage + "\n");
	    current = 0;
	    lengthOfTask = 0;
	    fileLength = 0;
	    new FileArrayUploadWorker(this, fileList).start();
    }

    /**
     * Returns the total number of bytes to upload.
     */
    long getLengthOfTask() {
        return lengthOfTask;
    }

    /**
     * Returns the overall progress in percent.
     */
    int getCurrent() {
        // Returns 0 while sizes are still being gathered; 512 of 2048 bytes sent gives 25.
        if (lengthOfTask != 0) {
            return (int)(100.0 * current / lengthOfTask);
        } else {
	    return 0;
	}
    }

    int getCurrentFile() {
	if (fileLength != 0) {
            return (int)(100.0 * fileCurrent / fileLength);
        } else {
	    return 0;
	}
    }

    /**
     * Does nothing; a running upload is not interrupted.
     */
    void stop() {
    }

    /**
     * Find out if the task has completed.
     */
    boolean done() {
	return !active;
    }

    String getMessage() {
	return statMessage;
    }

    /**
     * One 1 KiB buffer shared by all uploads; its length also sets the chunk size.
     */
    static byte [] transBuffer = new byte[1024];
    static byte [] crlf = {'\r','\n'};
    static byte [] contDisp = ("Content-Disposition: form-data; " +
				       "name=\"UploadFile\"; " +
				       "filename=\"").getBytes();
    static byte [] contLen = ("Content-Length: ").getBytes();
}
