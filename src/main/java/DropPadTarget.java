/*
 * Receives files dragged onto the drop pad and starts an upload of them to the destination URL
 * given at construction. It relies on DNDUpload's static timer and task already being set, and
 * starts the timer before passing the list to the task.
 */
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTargetContext;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.util.List;

class DropPadTarget extends Thread implements DropTargetListener {
   String destPath;
   
    public DropPadTarget(String destPath) {
	this.destPath = destPath;
    }

    public void drop(DropTargetDropEvent evt) {
	DropTargetContext dtc = evt.getDropTargetContext();
	DataFlavor fileListFlavor = DataFlavor.javaFileListFlavor;
	Transferable transData;
	boolean success = false;
   	List dataList = null;

	evt.acceptDrop(DnDConstants.ACTION_COPY);
	evt.getCurrentDataFlavors();

	transData = evt.getTransferable();
    	try {
		// The file-list flavor yields a List of File objects; if the drop carries no files this
		// throws, and the timer and task are stopped.
		dataList = (List) transData.getTransferData(fileListFlavor);
		DNDUpload.timer.start();
		DNDUpload.task.go(dataList, destPath);
	} catch(Exception e) {
		DNDUpload.timer.stop();
		DNDUpload.task.stop();
		e.printStackTrace(System.err);
	}
	dtc.dropComplete(success);
    }

    /**
     * Accepting as a copy on enter and over lets the drop go ahead as a copy.
     */
    public void dragEnter(DropTargetDragEvent evt) {
	evt.acceptDrag(DnDConstants.ACTION_COPY);
    }

    public void dragScroll(DropTargetDragEvent evt) {
    }

    public void dropActionChanged(DropTargetDragEvent evt) {
    }

    public void dragOver(DropTargetDragEvent evt) {
	evt.acceptDrag(DnDConstants.ACTION_COPY);
    }

    public void dragExit(DropTargetEvent evt) {
    }
}
