/*
 * Builds a Swing interface that uploads local files and folders over HTTP, either as an applet or
 * as a standalone frame. Both entry points fill the static fields that DropPadTarget and
 * UploadFiles read, so they must run before any upload starts. A drop or an approved chooser
 * selection starts the shared timer and hands the files to UploadFiles.go. Each timer tick copies
 * the task's percentages into the bars until done() reports the task finished.
 */
import java.awt.Container;
import java.awt.GridLayout;
import java.awt.dnd.DropTarget;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.net.URL;
import java.net.URLDecoder;

import javax.swing.BoxLayout;
import javax.swing.JApplet;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.Timer;

/** 
 * This is the JApplet wrapper class for the Drag and Drop File Upload Utility.
 */
public class DNDUpload extends JApplet implements ActionListener {
    /**
     * Static so other classes can reach the status area, timer and task; main and init each
     * replace them on start.
     */
    static public JTextArea statusText;
    static public JLabel dropPad;
    static public JProgressBar progressBar, fileProgressBar;
    static public Timer timer;
    static public UploadFiles task;
    public final static int TIMER_DELAY = 10;

    JScrollPane textPane;
    JFileChooser fc;
    String uploadPath;
    JPanel pane;

    /** Run standalone for testing purposes. */
    public static void main(String [] args) {
	task = new UploadFiles();
	JPanel pane;
	JFrame frame = new JFrame("Drop on Me!");
	progressBar = new JProgressBar(0, 100);
	fileProgressBar = new JProgressBar(0, 100);
	dropPad = new JLabel("Drop Files Here",
			     JLabel.CENTER);
	dropPad.setDropTarget(new DropTarget(dropPad,
				      new DropPadTarget(args.length > 0 ? args[0] : "")));
	statusText = new JTextArea();
	statusText.setEditable(false);
	pane = new JPanel();
	frame.setContentPane(pane);
	pane.setLayout(new BoxLayout(pane, BoxLayout.Y_AXIS));
	pane.add(dropPad);
	pane.add(progressBar);
	pane.add(fileProgressBar);
	pane.add(statusText);
	frame.pack();
	frame.show();

	// Only started by DropPadTarget.drop, so the bars update only while an upload runs.
	timer = new Timer(TIMER_DELAY, new ActionListener() {
		public void actionPerformed(ActionEvent evt) {
		    progressBar.setValue(task.getCurrent());
		    fileProgressBar.setValue(task.getCurrentFile());
		    if (task.done()) {
			timer.stop();
		    }
		}
	    });
    }

    /** Initialization code for the DNDUpload Applet. */
    public void init() {

	URL hostURL;
	String paramValues;
	int portNum;
	String toFolder;
	task = new UploadFiles();
	Container contentPane = getContentPane();
	pane = new JPanel();
	pane.setLayout(new GridLayout(3,1));
	progressBar = new JProgressBar(0, 100);
	fileProgressBar = new JProgressBar(0, 100);
	dropPad = new JLabel("Drag and Drop Files Here",
			     JLabel.CENTER);
	hostURL = getDocumentBase();
        paramValues = getParameter("toFolder");
	// Takes the text between "toFolder=" (nine characters) and the first "&" and URL-decodes it,
	// so "toFolder=%2Fdocs%2F&x=1" yields "/docs/". With no "&" the end index is -1, substring
	// throws, and init returns before the chooser or timer exist.
	try {
	    toFolder = URLDecoder.decode(
				paramValues.substring(
				    paramValues.indexOf("toFolder=")+9,
				    paramValues.indexOf("&")));
	} catch(Exception ex) {
	    System.err.println("Bad request");
	    ex.printStackTrace(System.err);
	    return;
	}
	portNum = hostURL.getPort();
	uploadPath = hostURL.getProtocol() + "://" + hostURL.getHost();
	if (portNum != -1) {
	    uploadPath += ":" + hostURL.getPort() + toFolder;
	} else {
	    uploadPath += toFolder;
	}
	dropPad.setDropTarget(new DropTarget(dropPad,
					     new DropPadTarget(uploadPath)));
	statusText = new JTextArea();
	textPane = new JScrollPane(statusText,
				   JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
				   JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);

	pane.add(progressBar);
	pane.add(fileProgressBar);
	pane.add(textPane);
	fc = new JFileChooser();
	fc.setMultiSelectionEnabled(true);
	fc.addActionListener(this);
	fc.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
	contentPane.add(fc);
	progressBar.setStringPainted(true);
	fileProgressBar.setStringPainted(true);

	// This timer also shows the task's status text on the per-file bar and pins both bars at 100
	// once the task is done.
	timer = new Timer(TIMER_DELAY, new ActionListener() {
		public void actionPerformed(ActionEvent evt) {
		    progressBar.setValue(task.getCurrent());
		    fileProgressBar.setValue(task.getCurrentFile());
		    fileProgressBar.setString(task.getMessage());
		    if (task.done()) {
			timer.stop();
			fileProgressBar.setValue(100);
			progressBar.setValue(100);
		    }
		}
	    });
    }

    /** Starts the upload when files are approved in the file chooser. */
    public void actionPerformed(ActionEvent evt) {
	File [] files;
	Container contentPane;
	if (evt.getActionCommand().equals("ApproveSelection")) {
	    files = fc.getSelectedFiles();
	    try {
		contentPane = getContentPane();
		// Swaps the chooser for the progress pane; validate lays out the new child so it is shown.
		contentPane.removeAll();
		contentPane.add(pane);
		contentPane.validate();
		timer.start();
		task.go(files, uploadPath);
	    } catch (Exception e) {
		timer.stop();
		task.stop();
		e.printStackTrace(System.err);
	    }
	}
    }
}
