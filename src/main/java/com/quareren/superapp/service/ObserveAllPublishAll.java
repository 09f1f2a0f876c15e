package com.quareren.superapp.service;

import org.granite.tide.data.DataObserveParams;
import org.granite.tide.data.DataPublishParams;
import org.granite.tide.data.DataTopicParams;
import org.jboss.seam.security.Identity;

/**
 * Every client observes the public topic, and also its own user name when one is known. Entities
 * are published only to the public topic, so every change reaches every observer.
 */
public class ObserveAllPublishAll implements DataTopicParams {

    /**
     * Observes the current user's name, when known, and the public topic
     */
    public void observes(DataObserveParams params) {
        // Needs an active Seam context for Identity.instance().
        String userName =  Identity.instance().getCredentials().getUsername();
        if(userName != null) {
            params.addValue("user", userName);
        }
        params.addValue("user", "__public__");
    }

    /**
     * Publishes every entity to the public topic
     */
    public void publishes(DataPublishParams params, Object entity) {
        params.setValue("user", "__public__");
    }
}
