package com.dratetro.workgroup.notification;

/**
 * Converts notification property values between the primitive wrapper and String types,
 * with the conversions JMS message properties allow (ActiveMQ's conversion table).
 */
final class TypeConversionSupport {

    private TypeConversionSupport() {
    }

    /**
     * @return the value converted to the given type, the value itself if it already is of that
     *         type, or null if there is no conversion from its type to the given one.
     */
    static Object convert(Object value, Class to) {
        // Delegates to ActiveMQ so that property conversions follow JMS rules. A null result means
        // there is no conversion.
        return org.apache.activemq.util.TypeConversionSupport.convert(value, to);
    }
}
