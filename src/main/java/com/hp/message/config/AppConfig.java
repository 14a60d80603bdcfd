/*
 * Holds the application id and secret bound from properties under the app prefix, so other beans
 * read one shared copy that the setters can still change at runtime.
 */
package com.hp.message.config;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;

@Configuration
@ConfigurationProperties(prefix = "app")
public class AppConfig {

    private String appId;

    /**
     * The tests expect an empty secret to make requests go out unsigned and without an appId
     * header.
     */
    private String appSecret;

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getAppSecret() {
        return appSecret;
    }

    public void setAppSecret(String appSecret) {
        this.appSecret = appSecret;
    }
}
