/*
 * Worker for dropped file lists; construct() runs the whole upload by building an ActualTask from
 * the list.
 */
import java.util.List;

class ListUploadWorker extends SwingWorker {
    private final List dataList;
    private final UploadFiles task;

    ListUploadWorker(UploadFiles task, List dataList) {
	this.task = task;
	this.dataList = dataList;
    }

    
    public Object construct() {
	return task.new ActualTask(dataList);
    }
}
