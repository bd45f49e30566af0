package com.netease.rpmms.email.activity.setup;

import android.content.Context;
import android.content.res.XmlResourceParser;

import com.netease.rpmms.im.service.RpmmsLog;
import com.netease.rpmms16.R;

import java.net.URI;

public class AccountSettingsUtils {
    private static final String TAG = "AccountSettingsUtils";

    /**
     * The incoming server of a known mail domain, as res/xml/providers lists it.
     */
    public static class Provider {
        /** Scheme and host of the incoming server, e.g. pop3+ssl+://pop.example.com */
        public URI incomingUriTemplate;
        /** Login name, with $email, $user and $domain to be replaced */
        public String incomingUsernameTemplate;
    }

    /**
     * Looks the domain up in res/xml/providers.
     * <pre>
     * &lt;provider domain="example.com"&gt;
     *     &lt;incoming uri="pop3://pop.example.com" username="$email" /&gt;
     * &lt;/provider&gt;
     * </pre>
     * @return the provider, or null when the domain is not listed
     */
    public static Provider findProviderForDomain(Context context, String domain) {
        XmlResourceParser xml = context.getResources().getXml(R.xml.providers);
        try {
            Provider provider = null;
            int type;
            while ((type = xml.next()) != XmlResourceParser.END_DOCUMENT) {
                if (type != XmlResourceParser.START_TAG) {
                    continue;
                }
                if ("provider".equals(xml.getName())) {
                    String providerDomain = xml.getAttributeValue(null, "domain");
                    provider = domain != null && domain.equalsIgnoreCase(providerDomain)
                            ? new Provider() : null;
                } else if (provider != null && "incoming".equals(xml.getName())) {
                    provider.incomingUriTemplate = new URI(xml.getAttributeValue(null, "uri"));
                    provider.incomingUsernameTemplate = xml.getAttributeValue(null, "username");
                    return provider;
                }
            }
        } catch (Exception e) {
            RpmmsLog.e(TAG, "Error while trying to load provider settings: " + e, 257);
        } finally {
            xml.close();
        }
        return null;
    }
}
