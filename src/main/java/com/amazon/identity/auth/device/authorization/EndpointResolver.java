/*
 * Maps a service, stage, sandbox flag and region to a fixed endpoint URL. A static block fills two
 * maps through register: endpoint URLs keyed by a dotted string, and PANDA hosts back to their
 * region. Callers build a resolver, chain the setters, then call getUrl, which first swaps an AUTO
 * region for one inferred from the app's host. setService must run before getUrl, since buildKey
 * dereferences the service and a null one throws NullPointerException.
 */
package com.amazon.identity.auth.device.authorization;

import android.content.Context;

import com.amazon.identity.auth.device.RegionUtil;
import com.amazon.identity.auth.device.api.authorization.Region;
import com.amazon.identity.auth.device.dataobject.AppInfo;
import com.amazon.identity.auth.device.utils.EnvironmentUtils;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class EndpointResolver
{
    private static final boolean SANDBOX_ENABLED = true;
    private static final boolean DEFAULT_SANDBOX = false;
    private static final String HTTPS_PREFIX = "https://";

    /**
     * Holds nine keys, all for Stage.PROD, so getUrl returns null for any other stage or any
     * unregistered combination.
     */
    private static Map<String, String> ENDPOINTS = new HashMap<String, String>();
    /**
     * Only PANDA URLs go here, so an app host on one of the account endpoints is not mapped and
     * resolves to NA.
     */
    private static Map<String, Region> REGIONS_BY_HOST = new HashMap<String, Region>();

    static {
        register(Service.AUTHORIZATION, Stage.PROD, DEFAULT_SANDBOX, Region.NA, "https://na.account.amazon.com");
        register(Service.AUTHORIZATION, Stage.PROD, DEFAULT_SANDBOX, Region.EU, "https://eu.account.amazon.com");
        register(Service.AUTHORIZATION, Stage.PROD, DEFAULT_SANDBOX, Region.FE, "https://apac.account.amazon.com");
        register(Service.PANDA, Stage.PROD, SANDBOX_ENABLED,            Region.NA, "https://api.sandbox.amazon.com");
        register(Service.PANDA, Stage.PROD, SANDBOX_ENABLED,            Region.EU, "https://api.sandbox.amazon.co.uk");
        register(Service.PANDA, Stage.PROD, SANDBOX_ENABLED,            Region.FE, "https://api-sandbox.amazon.co.jp");
        register(Service.PANDA, Stage.PROD, DEFAULT_SANDBOX,Region.NA, "https://api.amazon.com");
        register(Service.PANDA, Stage.PROD, DEFAULT_SANDBOX,Region.EU, "https://api.amazon.co.uk");
        register(Service.PANDA, Stage.PROD, DEFAULT_SANDBOX,Region.FE, "https://api.amazon.co.jp");
    }

    private Service service;
    private Stage stage;
    private Region region;
    private String appHost;
    private boolean sandbox;

    /**
     * Region and stage come from RegionUtil and EnvironmentUtils, replacing the first assignments;
     * sandbox stays false and service stays null until their setters run.
     */
    public EndpointResolver(final Context context, final AppInfo appInfo) {
        this.stage = Stage.PROD;
        this.sandbox = DEFAULT_SANDBOX;
        this.region = Region.NA;

        region = RegionUtil.getRegion(context);
        stage = EnvironmentUtils.getStage();
        if (appInfo != null) {
            appHost = appInfo.getHost();
        }
    }

    public EndpointResolver setService(final Service service) {
        this.service = service;
        return this;
    }

    /**
     * Identifies the Region for the Application based upon the host that service
     * calls were made to. This method will return NA if we cannot resolve the region
     * or the AppInfo does not have a host.
     */
    public Region resolveRegion() {
        Region resolvedRegion = Region.NA;

            try
            {
                if (appHost != null) {
                    final Region mappedRegion = REGIONS_BY_HOST.get(toHttpsHost(appHost));
                    if (mappedRegion != null) {
                        resolvedRegion = mappedRegion;
                    }
                }
            }
            catch (final MalformedURLException e) { /* this should only happen when parsing the appHost */ }

        return resolvedRegion;
    }

    public EndpointResolver setStage(final Stage stage) {
        this.stage = stage;
        return this;
    }

    public EndpointResolver setSandbox(final boolean sandbox) {
        this.sandbox = sandbox;
        return this;
    }

    public EndpointResolver setRegion(final Region region) {
        this.region = region;
        return this;
    }

    public String getUrl() {

        // AUTO is replaced in the field itself, so later calls reuse the resolved region instead
        // of resolving again.
        if (Region.AUTO == region) {
            region = resolveRegion();
        }

        final String key = buildKey(service, stage, sandbox, region);
        return ENDPOINTS.get(key);
    }

    private static void register(final Service service, final Stage stage, final boolean sandbox,
                                 final Region region, final String url) {

        final String key = buildKey(service, stage, sandbox, region);
        ENDPOINTS.put(key, url);

        // Keeping AUTO out of the host map means resolveRegion only ever returns a concrete
        // region.
        if (Region.AUTO != region && Service.PANDA == service) {
            REGIONS_BY_HOST.put(url, region);
        }
    }

    /**
     * A string with no scheme, such as api.amazon.com, makes the URL constructor throw
     * MalformedURLException, which resolveRegion swallows, leaving NA.
     */
    private String toHttpsHost(final String urlString) throws MalformedURLException {
        return HTTPS_PREFIX + new URL(urlString).getHost();
    }

    private static String buildKey(final Service service, final Stage stage, final boolean sandbox,
                                   final Region region) {
        // Fields are joined with dots in service, stage, sandbox, region order and the boolean
        // prints as true or false; register and getUrl must both build keys here so lookups match.
        return String.format("%s.%s.%s.%s", service.toString(), stage.toString(), sandbox, region.toString());
    }
}
