/*
 * Fetches a remote device's descriptor, binds it into a device model, describes its services, and
 * updates the device in the registry, all from run on whatever thread executes this Runnable. run
 * picks the source. When the stored St header equals the DMSALL notification header string, the
 * device descriptor is fetched with a GET. Otherwise the device XML comes from
 * DeviceDescriptionXml for the device's UDN. Both paths end in describe(String), which binds the
 * device, announces discovery start, hydrates services recursively through describeServices, and
 * then either updates the registry or reports discovery failure.
 */
package org.teleal.cling.protocol;

import com.zentalia.log.ZentaliaLog;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.logging.Logger;

import org.teleal.cling.UpnpService;
import org.teleal.cling.binding.xml.DescriptorBindingException;
import org.teleal.cling.binding.xml.DeviceDescriptorBinder;
import org.teleal.cling.binding.xml.ServiceDescriptorBinder;
import org.teleal.cling.model.ValidationError;
import org.teleal.cling.model.ValidationException;
import org.teleal.cling.model.message.StreamRequestMessage;
import org.teleal.cling.model.message.UpnpHeaders;
import org.teleal.cling.model.message.UpnpMessage;
import org.teleal.cling.model.message.UpnpRequest;
import org.teleal.cling.model.message.UpnpResponse;
import org.teleal.cling.model.meta.Icon;
import org.teleal.cling.model.meta.RemoteDevice;
import org.teleal.cling.model.meta.RemoteService;
import org.teleal.cling.model.meta.Service;
import org.teleal.cling.model.types.NotificationSubtype;
import org.teleal.cling.model.types.ServiceType;
import org.teleal.cling.model.types.UDN;
import org.teleal.cling.registry.RegistrationException;
import org.teleal.common.util.Exceptions;

/**
 * Retrieves and hydrates the descriptors of a remote device and updates it in the registry.
 */
public class UpdateRemoteDescriptors implements Runnable {

    private static final Logger log = Logger.getLogger(UpdateRemoteDescriptors.class.getName());
    /**
     * Descriptor URLs being retrieved right now, shared by every instance. run adds its URL before
     * describing and removes it in finally, so a second run for the same URL returns early instead
     * of fetching twice.
     */
    private static final Set<URL> activeRetrievals = new CopyOnWriteArraySet();
    private final UpnpService upnpService;

    private RemoteDevice rd;
    /**
     * Headers of the message that led to this retrieval; may be null, in which case run takes the
     * local-XML path.
     */
    private UpnpHeaders upnpHeaders;


    public UpdateRemoteDescriptors(UpnpService upnpService, RemoteDevice rd, UpnpHeaders upnpHeaders) {
        this.upnpService = upnpService;
        this.rd = rd;
        this.upnpHeaders = upnpHeaders;
    }

    /**
     * GETs the service descriptor and binds it with the UDA 1.0 service binder. Returns null when
     * no response arrives, when the response status is failed, or when the body is null or empty.
     * A Content-Type that is not text UDA is only logged, and the body is still bound.
     */
    private RemoteService describeMediaServerService(RemoteDevice device,RemoteService service) {

        // The service's descriptor URI may be relative, so it is resolved against its owning
        // device before the request is built.
        URL descriptorURL = service.getDevice().normalizeURI(service.getDescriptorURI());
        StreamRequestMessage deviceDescRetrievalMsg = new StreamRequestMessage(UpnpRequest.Method.GET, descriptorURL);

        log.fine("Sending service descriptor retrieval message: " + deviceDescRetrievalMsg);

        UpnpMessage deviceDescMsg = getUpnpService().getRouter().send(deviceDescRetrievalMsg);

        if (deviceDescMsg == null) {
            log.warning("Could not retrieve service descriptor: " + service);
            return null;
        }

        if (((UpnpResponse) deviceDescMsg.getOperation()).isFailed()) {
            log.warning("Service descriptor retrieval failed: " + descriptorURL + ", " + ((UpnpResponse) deviceDescMsg.getOperation()).getResponseDetails());
            return null;
        }

        if (!deviceDescMsg.isContentTypeTextUDA()) {
            log.warning("Received service descriptor without or with invalid Content-Type: " + descriptorURL);
        }

        String descriptorContent = deviceDescMsg.getBodyString();
        if (descriptorContent == null || descriptorContent.length() == 0) {
            log.warning("Received empty descriptor:" + descriptorURL);
            return null;
        }

        log.fine("Received service descriptor, hydrating service model: " + deviceDescMsg);

        ServiceDescriptorBinder serviceDescriptorBinderUDA10 = getUpnpService().getConfiguration().getServiceDescriptorBinderUDA10();
        return serviceDescriptorBinderUDA10.describe(service, descriptorContent);
    }
    
    /**
     * Lowercases the type's string form and searches it for "mediaserver"; returns true only when
     * indexOf reports the match at a position greater than zero. A null device gives false.
     */
    private boolean isRemoteMediaServer(RemoteDevice device) {
    	if(device == null)
    		return false;
    	if(device.getType().toString().toLowerCase().indexOf("mediaserver")> 0)
    		return true;
    	else
    		return false;
    }

    /**
     * Retrieves the root device descriptor through the router. Any exception from send is printed
     * and leaves response null, which is handled like no response: a warning and a return without
     * touching the registry. A failed status also returns early, while a wrong Content-Type only
     * logs. The body string is handed to describe(String) unchanged.
     */
    protected void describe() {
        StreamRequestMessage deviceDescRetrievalMsg = new StreamRequestMessage(UpnpRequest.Method.GET, rd.getIdentity().getDescriptorURL());
        log.fine("Sending device descriptor retrieval message: " + deviceDescRetrievalMsg);
        UpnpMessage response = null;
        try {
            response = getUpnpService().getRouter().send(deviceDescRetrievalMsg);
        } catch (Exception someException) {
            someException.printStackTrace();
        }

        if (response == null) {
            log.warning("Device descriptor retrieval failed, no response: " + rd.getIdentity().getDescriptorURL());
            return;
        }

        if (((UpnpResponse) response.getOperation()).isFailed()) {
            log.warning("Device descriptor retrieval failed: "
                    + rd.getIdentity().getDescriptorURL()
                    + ", "
                    + ((UpnpResponse) response.getOperation()).getResponseDetails());
            return;
        }

        if (!response.isContentTypeTextUDA()) {
            log.warning("Received device descriptor without or with invalid Content-Type: " + rd.getIdentity().getDescriptorURL());
        }

        log.fine("Received root device descriptor: " + response);
        describe(response.getBodyString());
    }

    /**
     * Registers the device in two steps: notifyDiscoveryStart with the bound device, then
     * updateDevice once its services are hydrated. deviceAdded records what notifyDiscoveryStart
     * returned. Failure notices, whether for a null hydration result or for any of the three
     * caught exceptions, are sent only when it returned true, so listeners get no failure for a
     * discovery start they were never told about.
     */
    protected void describe(String descriptorXml) {

        RemoteDevice describedDevice = null;
        boolean deviceAdded = false;
        try {
            {
                DeviceDescriptorBinder deviceDescriptorBinder = getUpnpService().getConfiguration().getDeviceDescriptorBinderUDA10();
                
                // Keep the UDN the device was discovered with
                UDN udn =rd.getIdentity().getUdn();
                describedDevice = deviceDescriptorBinder.describe(rd, descriptorXml);
                // Overwrites whatever UDN the binder read from the XML, so the device keeps its
                // registry identity even if the descriptor carries another value.
                describedDevice.getIdentity().SetUdn(udn);
    
                log.fine("Remote device described (without services) notifying listeners: " + describedDevice);
                deviceAdded = getUpnpService().getRegistry().notifyDiscoveryStart(describedDevice);
    
                log.fine("Hydrating described device's services: " + describedDevice);
                // describeServices returns null only when a recursive call for an embedded device
                // did. A single service that cannot be described is dropped instead and does not
                // fail the device.
                RemoteDevice hydratedDevice = describeServices(describedDevice);
                if (hydratedDevice == null) {
                    log.warning("Device service description failed: " + rd);
                    if (deviceAdded) {
                        getUpnpService().getRegistry().notifyDiscoveryFailure(describedDevice,
                                new DescriptorBindingException("Device service description failed: " + rd));
                    }
                    return;
                }
    
    
                log.fine("Adding fully hydrated remote device to registry: " + hydratedDevice);
                // RegistrationException thrown from here is caught below and turned into a
                // discovery failure notice.
                getUpnpService().getRegistry().updateDevice(hydratedDevice);
            }
        } catch (ValidationException v) {
            log.warning("Could not validate device model: " + rd);
            for (ValidationError error : v.getErrors()) {
                log.warning(error.toString());
            }
            // describedDevice is still null when the binder itself threw, so no failure notice
            // goes out in that case.
            if (describedDevice != null && deviceAdded) {
                getUpnpService().getRegistry().notifyDiscoveryFailure(describedDevice, v);
            }
        } catch (DescriptorBindingException e) {
            log.warning("Could not hydrate device or its services from descriptor: " + rd);
            log.warning("Cause was: " + Exceptions.unwrap(e));
            if (describedDevice != null && deviceAdded) {
            	getUpnpService().getRegistry().notifyDiscoveryFailure(describedDevice, e);
            }
        } catch (RegistrationException e) {
            log.warning("Adding hydrated device to registry failed: " + rd);
            log.warning("Cause was: " + e.toString());
            if (describedDevice != null && deviceAdded) {
                getUpnpService().getRegistry().notifyDiscoveryFailure(describedDevice, e);
            }
        }
    }

    /**
     * Same retrieval and binding as describeMediaServerService. Returns null on no response, a
     * failed status, or an empty body; a Content-Type mismatch is only logged.
     */
    protected RemoteService describeService(RemoteService service) {

        URL descriptorURL = service.getDevice().normalizeURI(service.getDescriptorURI());
        StreamRequestMessage deviceDescRetrievalMsg = new StreamRequestMessage(UpnpRequest.Method.GET, descriptorURL);

        log.fine("Sending service descriptor retrieval message: " + deviceDescRetrievalMsg);
        UpnpMessage deviceDescMsg = getUpnpService().getRouter().send(deviceDescRetrievalMsg);
        
        if (deviceDescMsg == null) {
            log.warning("Could not retrieve service descriptor: " + service);
            return null;
        }

        if (((UpnpResponse) deviceDescMsg.getOperation()).isFailed()) {
            log.warning("Service descriptor retrieval failed: " + descriptorURL + ", " + ((UpnpResponse) deviceDescMsg.getOperation()).getResponseDetails());
            return null;
        }

        if (!deviceDescMsg.isContentTypeTextUDA()) {
            log.warning("Received service descriptor without or with invalid Content-Type: " + descriptorURL);
        }

        String descriptorContent = deviceDescMsg.getBodyString();
        if (descriptorContent == null || descriptorContent.length() == 0) {
            log.warning("Received empty descriptor:" + descriptorURL);
            return null;
        }

        log.fine("Received service descriptor, hydrating service model: " + deviceDescMsg);

        ServiceDescriptorBinder serviceDescriptorBinderUDA10 = getUpnpService().getConfiguration().getServiceDescriptorBinderUDA10();
        RemoteService describedService = null;
        if(descriptorContent!= null)
        	describedService = serviceDescriptorBinderUDA10.describe(service, descriptorContent);

        return describedService;
    }
    
    /**
     * Describes a service from bundled XML chosen by service id. Only AVTransport,
     * ConnectionManager, RenderingControl, PlayQueue and QPlay have bundled XML; for other ids
     * localXML stays "" and null is returned, so describeServices drops that service.
     */
    protected RemoteService describeService_loc_xml(RemoteService service) {

		String localXML = "";
		String serviceName = service.getServiceId().getId();
		if (serviceName.equals("AVTransport")) {
			localXML = DeviceServiceXml.getAVTransportXML();
		} else if (serviceName.equals("ConnectionManager")) {
			localXML = DeviceServiceXml.getConnectionManagerXML();
		} else if (serviceName.equals("RenderingControl")) {
			localXML = DeviceServiceXml.getRenderingControlXML();
		} else if (serviceName.equals("PlayQueue")) {
			localXML = DeviceServiceXml.getPlayQueueXML();
		}else if (serviceName.equals("QPlay")) {
			localXML = DeviceServiceXml.getQPlayXML();
		}


        ServiceDescriptorBinder serviceDescriptorBinderUDA10 = getUpnpService().getConfiguration().getServiceDescriptorBinderUDA10();
        RemoteService describedService = null;
        if(localXML!= null && localXML.length() > 0)
        	describedService = serviceDescriptorBinderUDA10.describe(service, localXML);
        return describedService;
    }

    /**
     * Builds a new instance of currentDevice carrying the described services and the recursively
     * described embedded devices. Candidate services come from filterExclusiveServices, and any
     * service whose description returns null is left out. An embedded device that yields null
     * makes this whole call return null. The new instance keeps the same UDN, version, type and
     * details.
     */
    protected RemoteDevice describeServices(RemoteDevice currentDevice) throws ValidationException {
        List<RemoteService> describedServices = new ArrayList();

        if (currentDevice.hasServices()) {
            List<RemoteService> filteredServices = filterExclusiveServices(currentDevice.getServices());
            RemoteService describedService = null;
            RemoteService service;
            
            // Media servers are described remotely, everything else from the bundled XML
            boolean isRemoteMediaServer = isRemoteMediaServer(currentDevice);
             // describedService is reassigned on every pass, so one service's result never carries
             // over to the next.
             Iterator iterator = filteredServices.iterator();
            while (iterator.hasNext()) {
                service = (RemoteService) iterator.next();
                if(isRemoteMediaServer)
                	describedService = describeMediaServerService(currentDevice,service);
                else
                	describedService = describeService_loc_xml(service);
                if (describedService != null) {
                    describedServices.add(describedService);
                }
            }
        }

        List<RemoteDevice> describedEmbeddedDevices = new ArrayList();
        if (currentDevice.hasEmbeddedDevices()) {
            for (RemoteDevice embeddedDevice : currentDevice.getEmbeddedDevices()) {
                // Null entries in the embedded list are skipped rather than treated as failures.
                if (embeddedDevice != null) {
                    RemoteDevice describedEmbeddedDevice = describeServices(embeddedDevice);
                    if (describedEmbeddedDevice == null) {
                        return null;
                    }
                    describedEmbeddedDevices.add(describedEmbeddedDevice);
                }
            }
        }
        // Each icon's deepCopy goes into a fresh array of the same length, which is then passed to
        // newInstance.
        Icon[] icons =new Icon[currentDevice.getIcons().length];
         for (int i = 0; i < currentDevice.getIcons().length; i++) {
        	 icons[i] = currentDevice.getIcons()[i].deepCopy();
         }
         return currentDevice.newInstance(currentDevice.getIdentity().getUdn(),
         		currentDevice.getVersion(), 
         		currentDevice.getType(), 
         		currentDevice.getDetails(), 
         		icons, 
         		currentDevice.toServiceArray(describedServices),
         		describedEmbeddedDevices);
    }    
    
    /**
     * Gets device descriptor XML from DeviceDescriptionXml for the UDN's string form instead of
     * over the network, then runs the same binding and registration as describe().
     */
    protected void describe_local_xml()
    {
    	String deviceXml = DeviceDescriptionXml.getDescriptionXML( rd.getIdentity().getUdn().toString());
    	describe(deviceXml);
    }

    /**
     * With no exclusive types configured (null or empty), every service passes, returned as a
     * fixed-size list view of the array. Otherwise a service is kept when its type implements a
     * version of an exclusive type. The check runs once per exclusive type, so a service matching
     * two types is added twice.
     */
    protected List<RemoteService> filterExclusiveServices(RemoteService[] services) {
        ServiceType[] exclusiveServiceTypes = getUpnpService().getConfiguration().getExclusiveServiceTypes();

        if (exclusiveServiceTypes == null || exclusiveServiceTypes.length == 0) {
            return Arrays.asList(services);
        }

        List<RemoteService> wantedServices = new ArrayList();
        for (Service s : services) {
            for (ServiceType exclusiveType : exclusiveServiceTypes) {
                if (s.getServiceType().implementsVersion(exclusiveType)) {
                    log.fine("Including exlusive service: " + s);
                    wantedServices.add((RemoteService) s);
                } else {
                    log.fine("Excluding unwanted service: " + exclusiveType);
                }
            }
        }
        return wantedServices;
    }

    /**
     * @return The UPnP service this protocol runs on.
     */
    public UpnpService getUpnpService() {
        return upnpService;
    }

    @Override
    public void run() {
    	URL descriptorURI = rd.getIdentity().getDescriptorURL();
        // Returns at once when another run already has this descriptor URL in activeRetrievals.
        if (activeRetrievals.contains(descriptorURI)) {
            log.finer("Exiting early, active retrieval for URL already in progress: " + descriptorURI);
            return;
        }
        
        try {
            activeRetrievals.add(descriptorURI);
            ZentaliaLog.logInfo("UPNP-SEARCH", "remoteDevice Update RemoteDescriptors.");
            boolean needRemoteDescribe = false;
        	// Only the first St value is read. For example, an St equal to DMSALL's header string
        	// fetches the descriptor over the network, while a null header map, a missing St, or
        	// any other target uses describe_local_xml.
        	if(upnpHeaders != null && upnpHeaders.containsKey("St"))
        	{
        		String searchTarget = (String) upnpHeaders.get("St").get(0);
	        	if(searchTarget.equals(NotificationSubtype.DMSALL.getHeaderString()))
	        		needRemoteDescribe = true;
        	}
        	if(needRemoteDescribe)
        		describe();
        	else
        		describe_local_xml();
        }finally{
            // Runs even when describing throws, so the URL can be retrieved again later.
            activeRetrievals.remove(descriptorURI);
        }
    }
}
