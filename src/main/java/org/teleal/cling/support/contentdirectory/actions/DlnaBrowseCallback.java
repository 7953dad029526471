/*
 * Browses up to 999 direct children of a container and logs each item's title and first resource
 * value. It then shows the item count in a long toast on the given activity. Child containers are
 * neither counted nor shown. The ContentItem list built along the way is only logged by size.
 */
package org.teleal.cling.support.contentdirectory.actions;

import android.app.Activity;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.teleal.cling.model.action.ActionInvocation;
import org.teleal.cling.model.message.UpnpResponse;
import org.teleal.cling.model.meta.Service;
import org.teleal.cling.support.contentdirectory.callback.Browse;
import org.teleal.cling.support.contentdirectory.callback.Status;
import org.teleal.cling.support.model.BrowseFlag;
import org.teleal.cling.support.model.DIDLContent;
import org.teleal.cling.support.model.SortCriterion;
import org.teleal.cling.support.model.item.Item;
import org.wireme.mediaserver.ContentItem;

public class DlnaBrowseCallback extends Browse {
    Activity activity;
    Service service;

    public DlnaBrowseCallback(Service service, String containerId, BrowseFlag browseFlag, Activity activity) {
        // Requests direct children from offset 0, at most 999 of them, sorted ascending by title.
        super(service, containerId, BrowseFlag.DIRECT_CHILDREN, "*", 0L, 999L, new SortCriterion(true, "dc:title"));
        this.service = service;
        this.activity = activity;
    }

    @Override
    public void received(ActionInvocation invocation, DIDLContent result) {
        util.log.DlnaLog.log("dlnasearch", "DlnaBrowseAction: received");
        List<Item> items = result.getItems();
        List contentItems = new ArrayList();
        // Only items are walked here, and the result's containers are skipped.
        for (Item item : items) {
            contentItems.add(new ContentItem(item,service));
            util.log.DlnaLog.log("dlnasearch", "Item:" + item.getTitle() + " , " + item.getFirstResource().getValue());
        }
        util.log.DlnaLog.log("dlnasearch", "DlnaBrowseAction:" + contentItems.size());
        // Toasts need the UI thread, so the display is posted to the activity instead of being
        // shown from inside the callback.
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Shows the size of the raw item list, which equals the number of ContentItems
                // built above.
                Toast.makeText(DlnaBrowseCallback.this.activity, "DLNA received :" + items.size(), Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    public void updateStatus(Status status) {
    }

    @Override
    public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
    }
}
