/*
 * Has the Retrofit Spring Boot starter scan com.hp.message for Retrofit client interfaces.
 */
package com.hp.message.config;

import com.github.lianjiatech.retrofit.spring.boot.annotation.RetrofitScan;

import org.springframework.context.annotation.Configuration;

@Configuration
@RetrofitScan({
        "com.hp.message"
})
public class RetrofitConfig {
}
