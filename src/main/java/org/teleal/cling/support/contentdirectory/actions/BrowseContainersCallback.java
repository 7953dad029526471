/*
 * Browses the direct children of a container and turns them into ContentItem objects for
 * onChildrenReceived. The results are requested sorted ascending by title. In the delivered list,
 * containers come first and items follow. Status updates and failures are ignored, so callers hear
 * back only when a browse succeeds.
 */
package org.teleal.cling.support.contentdirectory.actions;

import java.util.ArrayList;
import java.util.logging.Logger;

import org.teleal.cling.model.action.ActionInvocation;
import org.teleal.cling.model.message.UpnpResponse;
import org.teleal.cling.model.meta.Service;
import org.teleal.cling.support.contentdirectory.callback.Browse;
import org.teleal.cling.support.contentdirectory.callback.Status;
import org.teleal.cling.support.model.BrowseFlag;
import org.teleal.cling.support.model.DIDLContent;
import org.teleal.cling.support.model.SortCriterion;
import org.teleal.cling.support.model.container.Container;
import org.teleal.cling.support.model.item.Item;
import org.wireme.mediaserver.ContentItem;

public abstract class BrowseContainersCallback extends Browse {
    private static Logger logger;
    /**
     * Kept so that each ContentItem can be built with the service it came from.
     */
    private Service service;

    public abstract void onChildrenReceived(ArrayList<ContentItem> arrayList);

    static {
        logger = Logger.getLogger(ContentBrowseCallback.class.getName());
    }

    /**
     * Requests a page of count entries starting at from. For example, from 20 and count 10 asks
     * for entries 20 to 29.
     */
    public BrowseContainersCallback(Service service, int from, int count, Container container) {
        super(service, container.getId(), BrowseFlag.DIRECT_CHILDREN, "*", from, (long) count, new SortCriterion(true, "dc:title"));
        this.service = service;
    }

    public BrowseContainersCallback(Service service, Container container) {
        // Starts at offset 0 and passes no maximum count.
        super(service, container.getId(), BrowseFlag.DIRECT_CHILDREN, "*", 0L, null, new SortCriterion(true, "dc:title"));
        this.service = service;
    }

    @Override
    public void received(ActionInvocation invocation, DIDLContent result) {
        logger.fine("Received browse action DIDL descriptor, creating tree nodes");
        // One list collects containers first, then the items gathered separately below.
        ArrayList list = new ArrayList();
        try {
            for (Container container : result.getContainers()) {
                logger.fine("add child container " + container.getTitle());
                list.add(new ContentItem(container,service,false));
            }
            util.log.DlnaLog.d("didl", "DIDLContent扫描器: " + result.getContainers().size() + "," + result.getItems().size());

            ArrayList itemList = new ArrayList();
            for (Item item : result.getItems()) {
                logger.fine("add child item" + item.getTitle());
                itemList.add(new ContentItem(item,service));
            }
            // Items are appended after all containers, so their relative order from the result is
            // kept.
            list.addAll(itemList);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Runs even after a caught exception, so the subclass receives a list that may be partial
        // or empty.
        onChildrenReceived(list);
    }

    @Override
    public void updateStatus(Status status) {
    }

    @Override
    public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
    }
}
