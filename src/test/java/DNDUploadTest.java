/*
 * Tests DNDUpload end to end against stubs/NetStorage.java, which startStub runs in its own JVM on
 * a free port and which stores uploads under the static temp folder served. Each test builds files
 * in picked with pick() and uploads them in one of two ways: by dropping them on the pad that
 * DNDUpload.main opens, or by approving them in the applet's file chooser. It then polls
 * DNDUpload.task until it is done and checks the bytes in served or the static statusText, so
 * waitForTask must return before any assertion.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDropEvent;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;

/** Runs the uploads against stubs/NetStorage.java, started in its own JVM. */
@Timeout(60)
class DNDUploadTest {
    @TempDir static File served;
    @TempDir File picked;
    static Process stub;
    static String server;
    /**
     * Left unencoded in a URL, the # would start a fragment and cut the name short.
     */
    static final String FOLDER = "a folder & #1";

    @BeforeAll
    static void startStub() throws Exception {
	int port;
	// Port 0 lets the system choose a free port; the socket is closed first so the stub can bind
	// that port.
	try (ServerSocket free = new ServerSocket(0)) {
	    port = free.getLocalPort();
	}
	// Runs the stub as a source file with the test's own JDK, so the tests must start from the
	// project root; stub errors appear in the test output.
	stub = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
				  "stubs/NetStorage.java", served.getPath(), "" + port)
	    .redirectError(ProcessBuilder.Redirect.INHERIT).start();
	// The stub prints one line once it listens.
	new BufferedReader(new InputStreamReader(stub.getInputStream())).readLine();
	// The trailing slash lets tests append folder paths such as "drop/".
	server = "http://localhost:" + port + "/";
    }

    @AfterAll
    static void stopStub() {
	stub.destroy();
    }

    @Test
    void dropUploadsFilesAndFolder() throws Exception {
	// The stub answers a POST with 404 unless its target folder exists.
	new File(served, "drop").mkdir();
	drop(server + "drop/", pick());
	assertUploaded(new File(served, "drop"));
    }

    @Test
    void dropShowsWhyTheUploadFailed() throws Exception {
	drop(server + "missing/", pick());
	assertTrue(DNDUpload.statusText.getText().contains(
	    "Upload failed: Could not upload to " + server + "missing/ POST returned 404"));
	assertFalse(new File(served, "missing").exists());
	// A file stands where the subfolder is to be made.
	new File(served, "clash").mkdir();
	// The stub's mkdir then returns false and isDirectory is false, so it answers 404.
	new File(served, "clash/" + FOLDER).createNewFile();
	drop(server + "clash/", pick());
	assertTrue(DNDUpload.statusText.getText().contains(
	    "Upload failed: Could not create folder " + FOLDER + " MKDIR returned 404"));
    }

    @Test
    void appletUploadsChosenFiles() throws Exception {
	new File(served, "applet").mkdir();
	// The trailing & is the only difference from the next test, which expects "Bad request".
	DNDUpload applet = startApplet("toFolder=%2Fapplet%2F&");
	applet.fc.setSelectedFiles(pick());
	// Acts as if the user pressed the chooser's approve button.
	applet.fc.approveSelection();
	waitForTask();
	assertUploaded(new File(served, "applet"));
    }

    @Test
    void appletWithUnparsableToFolderShowsNoChooser() throws Throwable {
	DNDUpload [] applet = new DNDUpload[1];
	// The one-slot array lets the lambda hand back the applet it creates.
	String err = stderrOf(() -> applet[0] = startApplet("toFolder=%2Fapplet%2F"));
	assertTrue(err.startsWith("Bad request"), err);
	// An empty content pane shows that init added no chooser.
	assertEquals(0, applet[0].getContentPane().getComponentCount());
    }

    /** Does the applet host's part: hands in the page's URL and "toFolder", then calls init(). */
    static DNDUpload startApplet(String toFolder) {
	DNDUpload applet = new DNDUpload();
	applet.setStub(new AppletStub() {
		public boolean isActive() {
		    return true;
		}
		public URL getDocumentBase() {
		    try {
			return new URL(server);
		    } catch (Exception e) {
			throw new IllegalStateException(e);
		    }
		}
		public URL getCodeBase() {
		    return getDocumentBase();
		}
		public String getParameter(String name) {
		    return name.equals("toFolder") ? toFolder : null;
		}
		public AppletContext getAppletContext() {
		    return null;
		}
		public void appletResize(int width, int height) {
		}
	    });
	applet.init();
	return applet;
    }

    /** Two files and a folder, its name one to be encoded in a URL, that holds a file. */
    File [] pick() throws Exception {
	File folder = new File(picked, FOLDER);
	folder.mkdir();
	Files.write(new File(picked, "a.txt").toPath(), "first file".getBytes());
	// CR, LF and dashes mimic multipart delimiters, and the 0 and -1 bytes are not text, so a part
	// that is cut short or reencoded fails the byte comparison.
	Files.write(new File(picked, "b.bin").toPath(), new byte[] {0, 13, 10, 45, 45, -1});
	Files.write(new File(folder, "c.txt").toPath(), "in the folder\r\n--".getBytes());
	return new File [] {new File(picked, "a.txt"), new File(picked, "b.bin"), folder};
    }

    void assertUploaded(File to) throws Exception {
	// The FOLDER/c.txt entry checks that the folder's file landed in a subfolder of the same name.
	for (String name : new String [] {"a.txt", "b.bin", FOLDER + "/c.txt"}) {
	    assertArrayEquals(Files.readAllBytes(new File(picked, name).toPath()),
			      Files.readAllBytes(new File(to, name).toPath()), name);
	}
	assertEquals(100, DNDUpload.task.getCurrent());
    }

    /** Starts the window as a user does and drops files on its pad. */
    static void drop(String url, File [] files) throws Exception {
	DNDUpload.main(new String [] {url});
	DropTarget target = DNDUpload.dropPad.getDropTarget();
	// Calls drop directly with an event whose transferable holds the files in javaFileListFlavor,
	// so no real drag is needed.
	target.drop(new DropTargetDropEvent(target.getDropTargetContext(), new Point(),
					    DnDConstants.ACTION_COPY, DnDConstants.ACTION_COPY) {
		public Transferable getTransferable() {
		    return new Transferable() {
			public DataFlavor [] getTransferDataFlavors() {
			    return new DataFlavor [] {DataFlavor.javaFileListFlavor};
			}
			public boolean isDataFlavorSupported(DataFlavor flavor) {
			    return DataFlavor.javaFileListFlavor.equals(flavor);
			}
			public Object getTransferData(DataFlavor flavor) {
			    return Arrays.asList(files);
			}
		    };
		}
	    });
	waitForTask();
    }

    static void waitForTask() throws InterruptedException {
	// Polls every 50 ms; the class's 60-second @Timeout ends a task that never finishes.
	while (!DNDUpload.task.done()) {
	    Thread.sleep(50);
	}
    }

    static String stderrOf(Executable run) throws Throwable {
	ByteArrayOutputStream err = new ByteArrayOutputStream();
	PrintStream old = System.err;
	// Autoflush writes every message to err at once, and the finally block restores the old stream
	// even when run throws.
	System.setErr(new PrintStream(err, true));
	try {
	    run.execute();
	} finally {
	    System.setErr(old);
	}
	return err.toString();
    }
}
