/*
 * Worker for files picked in the chooser; construct() runs the whole upload, since building an
 * ActualTask performs it.
 */
import java.io.File;

class FileArrayUploadWorker extends SwingWorker {
    private final File [] fileArray;
    private final UploadFiles task;

    FileArrayUploadWorker(UploadFiles task, File [] fileArray) {
	this.task = task;
	this.fileArray = fileArray;
    }

    
    public Object construct() {
	return task.new ActualTask(fileArray);
    }
}
