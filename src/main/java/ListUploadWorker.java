import java.util.List;

class ListUploadWorker extends SwingWorker {
    private final List transData;
    private final UploadFiles outer;

    ListUploadWorker(UploadFiles outer, List transData) {
	this.outer = outer;
	this.transData = transData;
    }

    
    public Object construct() {
	return outer.new ActualTask(transData);
    }
}
