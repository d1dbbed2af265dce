import java.io.File;

class FileArrayUploadWorker extends SwingWorker {
    private final File [] fileArray;
    private final UploadFiles outer;

    FileArrayUploadWorker(UploadFiles outer, File [] fileArray) {
	this.outer = outer;
	this.fileArray = fileArray;
    }

    
    public Object construct() {
	return outer.new ActualTask(fileArray);
    }
}
