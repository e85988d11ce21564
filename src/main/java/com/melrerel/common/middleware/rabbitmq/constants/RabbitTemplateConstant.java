/*
 * Declares an enum with no constants and one private name field.
 */
package com.melrerel.common.middleware.rabbitmq.constants;

public enum RabbitTemplateConstant {
    ;

    private String name;
}
