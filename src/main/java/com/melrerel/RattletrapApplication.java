/*
 * Starts the Spring application either as a standalone process through main or inside a servlet
 * container through configure. It scans the whole com.melrerel package tree, enables transactions
 * and Spring MVC, and turns off JDBC DataSource auto-configuration.
 */
package com.melrerel;

import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.jdbc.DataSourceAutoConfiguration;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.web.servlet.support.SpringBootServletInitializer;
import org.springframework.transaction.annotation.EnableTransactionManagement;
import org.springframework.web.servlet.config.annotation.EnableWebMvc;

/**
 * With DataSourceAutoConfiguration excluded, Spring Boot builds no DataSource from
 * spring.datasource properties.
 */
@SpringBootApplication(
        scanBasePackages = "com.melrerel",
        exclude = DataSourceAutoConfiguration.class)
@EnableTransactionManagement
@EnableWebMvc
public class RattletrapApplication extends SpringBootServletInitializer {

    public static void main(String[] args) {
        new SpringApplicationBuilder(RattletrapApplication.class).run(args);
    }

    /**
     * A servlet container calls this instead of main, so both launch paths register the same
     * configuration class.
     */
    @Override
    protected SpringApplicationBuilder configure(SpringApplicationBuilder application) {
        return application.sources(RattletrapApplication.class);
    }

}
